package prirotor.server.impl;

import java.awt.Color;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/**
 * A GetMap request to a map producer. Its name is the producer's image format, which the encoder
 * is chosen by.
 * <p />
 * Parameters: width and height of the image in pixels (required, 1 to the largest image side);
 * x and y, the centre in client coordinates (map coordinates times the producer's coordFactor);
 * scale, the map scale denominator; layers, a comma list of the layers to show; bgcolor, a
 * background colour as RRGGBB or #RRGGBB; transparent=true for a transparent background. The
 * centre and scale default to those the map is configured with, and all layers are shown by
 * default.
 */
public final class MapRequest extends MapRequestHandler {
	@NonNull private final MapProducerInfo producer;
	private final int maxSize;

	private int width;
	private int height;
	private double centerX;
	private double centerY;
	private int scale;
	private String[] layers;

	private final LayerVisibilityState layerSelector = new LayerVisibilityState();

	public MapRequest(@NonNull final MapProducerInfo producer, @NonNull final HttpServletRequest request, final int maxSize) {
		super(producer.imageFormat, request);
		this.producer = producer;
		this.maxSize = maxSize;
	}

	/**
	 * Reads the parameters. A missing or bad parameter throws IllegalArgumentException whose
	 * message lists the names of all such parameters.
	 */
	@Override
	protected final void parseRequest(final HttpServletRequest request) throws IllegalArgumentException {
		final StringBuilder bad = new StringBuilder();
		width = readSize(request, "width", bad);
		height = readSize(request, "height", bad);
		final MapSnapshot map = producer.snapshot;
		// x and y arrive in client coordinates and are divided by coordFactor. The default is the
		// map's centre multiplied by it, so an absent x gives back that centre. With coordFactor
		// 100, x=150000 gives 1500.
		centerX = readDouble(request, "x", map.geoCenterX * producer.coordFactor, bad) / producer.coordFactor;
		centerY = readDouble(request, "y", map.geoCenterY * producer.coordFactor, bad) / producer.coordFactor;
		// The scale is read as a double and cut to an int: "2500.9" gives 2500, and "0.5" gives 0,
		// which the check below reports.
		scale = (int) readDouble(request, "scale", map.scale, bad);
		if (scale <= 0) {
			append(bad, "scale");
		}
		final String layerList = request.getParameter("layers");
		// An empty layers parameter counts as absent, so all layers stay shown.
		layers = layerList == null || layerList.length() == 0 ? null : layerList.split(",");
		// Cleared first, so with neither transparent nor bgcolor no background colour is set.
		color = null;
		// transparent=true wins: bgcolor is then neither read nor checked.
		if ("true".equalsIgnoreCase(request.getParameter("transparent"))) {
			color = PlatformSpecifics.createColor(0, 0, 0, 0);
		} else {
			final String background = request.getParameter("bgcolor");
			if (background != null) {
				try {
					// A missing "#" is added so that both RRGGBB and #RRGGBB decode.
					color = Color.decode(background.startsWith("#") ? background : "#" + background);
				} catch (final NumberFormatException e) {
					append(bad, "bgcolor");
				}
			}
		}
		// All bad parameters are collected first, so one exception names them all.
		if (bad.length() > 0) {
			throw new IllegalArgumentException(bad.toString());
		}
	}

	private int readSize(final HttpServletRequest request, final String name, final StringBuilder bad) {
		// A missing parameter is null, which parseInt rejects, so width and height are required. 0
		// is only returned together with a report.
		final String value = request.getParameter(name);
		try {
			final int size = Integer.parseInt(value);
			if (size > 0 && size <= maxSize) {
				return size;
			}
		} catch (final NumberFormatException e) {
			// reported below
		}
		append(bad, name);
		return 0;
	}

	private static double readDouble(final HttpServletRequest request, final String name, final double defaultValue, final StringBuilder bad) {
		final String value = request.getParameter(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value);
		} catch (final NumberFormatException e) {
			append(bad, name);
			return defaultValue;
		}
	}

	private static void append(final StringBuilder bad, final String name) {
		if (bad.length() > 0) {
			bad.append(", ");
		}
		bad.append(name);
	}

	@Override
	protected final void prepareMap(final GeoMap map) throws RaveException {
		map.setWidth(width);
		map.setHeight(height);
		map.setGeoCenter(centerX, centerY);
		map.setScale(scale);
		// Layers are narrowed here, and restored in unprepareMap, only when a layers list was
		// given; the two must stay paired.
		if (layers != null) {
			layerSelector.showOnlyLayers(map, layers);
		}
	}

	@Override
	protected final void unprepareMap(final GeoMap map) {
		if (layers != null) {
			layerSelector.restore(map);
		}
	}
}
