/*
 * Resolves the named producer first through an alias, where only the alias's own expiry check
 * applies, otherwise through the access manager's map2 "map" rule, and stops with an error
 * response when either fails. It then takes the view from the parameters, falling back to the
 * producer's snapshot, and computes half the view extent. It writes an image that requests GetMap
 * and links back to this page whose queries carry name, key, size and a moved or rescaled view.
 * The optional style sheet is read per request and embedded in the page.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A plain HTML page that shows the map of a producer with links to move and zoom it.
 * <p />
 * Parameters: name (producer or alias, required), key, width and height of the map image (600
 * and 400 by default), x, y and scale as for GetMap, and style, the name of a style sheet
 * <code>&lt;name&gt;.css</code> in the module's styles folder that is put into the page.
 */
public final class MapPageServlet extends HttpServlet {
	private final MapProducers producers;
	private final File stylesDir;
	private final BaseAccessController aliasService;
	private final ServiceAccessManager accessControl;

	public MapPageServlet(MapProducers producers, File stylesDir, BaseAccessController aliasService, ServiceAccessManager accessControl) {
		this.producers = producers;
		this.stylesDir = stylesDir;
		this.aliasService = aliasService;
		this.accessControl = accessControl;
	}

	@Override
	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		final String name = request.getParameter("name");
		if (name == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: name");
			return;
		}
		// Aliases have their own access rule, as in GetMap.
		final MapProducerInfo producer;
		if (producers.aliases.get().hasAlias(name)) {
			// A check result of 3 is answered as an expired alias; any other result lets the alias
			// through to the producer it resolves to.
			if (aliasService.checkAccess(name, request.getRequestURL().toString()) == 3) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Alias '%s' has expired.", name));
				return;
			}
			producer = producers.getProducer(producers.resolveAlias(name));
		} else {
			final ServiceAccessManager.AccessResult access = accessControl.checkAccess(request, "map2", "map", name, false);
			if (!access.isGranted()) {
				access.writeResponse(response);
				return;
			}
			// The producer is found by the service URL the access manager gives for the name; a
			// miss leaves null, answered just below.
			producer = producers.getProducer(accessControl.getServiceUrlFor("map2", "map", name));
		}
		if (producer == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No map producer with name '%s'.", name));
			return;
		}

		final MapSnapshot map = producer.snapshot;
		final int width = intParameter(request, "width", 600);
		final int height = intParameter(request, "height", 400);
		// The default centre is the snapshot's geographic centre converted by coordFactor into the
		// units that x and y use.
		final double x = doubleParameter(request, "x", map.geoCenterX * producer.coordFactor);
		final double y = doubleParameter(request, "y", map.geoCenterY * producer.coordFactor);
		// Clamping to 1 keeps the half view and the zoom links positive even for a scale parameter
		// of 0 or below.
		final int scale = Math.max(1, intParameter(request, "scale", map.scale));
		// half the view in client units, for moving by half a view
		final double halfWidth = (double) scale * width * new MapSettings().pixelSize
				/ GeoMapProperties.metersPerUnit(map.lengthUnitCode) * producer.coordFactor / 2.0;
		// The height follows the image's aspect ratio, e.g. width 600, height 400 and halfWidth
		// 300 give halfHeight 200.
		final double halfHeight = halfWidth * height / width;

		final String key = request.getParameter("key");
		final String style = request.getParameter("style");
		// The key goes into the links only when the request had one, so later requests pass the
		// same access check.
		final String common = "name=" + enc(name) + (key != null ? "&key=" + enc(key) : "")
				+ "&width=" + width + "&height=" + height;
		final String styleParam = style != null ? "&style=" + enc(style) : "";

		ServerUtil.setNoCacheHeaders(response);
		response.setContentType("text/html; charset=UTF-8");
		final PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html>");
		out.println("<html><head><meta charset=\"UTF-8\"><title>" + html(name) + "</title>");
		final String css = readStyle(style);
		if (css != null) {
			out.println("<style>" + css + "</style>");
		}
		out.println("</head><body><h1>" + html(name) + "</h1>");
		// The image request leaves out styleParam, since the style only concerns this page; the
		// whole query is HTML-escaped because it sits in an attribute.
		out.println("<p><img alt=\"map\" width=\"" + width + "\" height=\"" + height + "\" src=\"GetMap?" + html(common + view(x, y, scale)) + "\"></p>");
		out.println("<p>");
		// Integer halving of scale 1 gives 0, which view raises back to 1; zoom out multiplies by
		// 2L so a large scale cannot overflow int.
		link(out, common + view(x, y, scale / 2) + styleParam, "Zoom in");
		link(out, common + view(x, y, scale * 2L) + styleParam, "Zoom out");
		link(out, common + view(x - halfWidth, y, scale) + styleParam, "West");
		link(out, common + view(x + halfWidth, y, scale) + styleParam, "East");
		link(out, common + view(x, y + halfHeight, scale) + styleParam, "North");
		link(out, common + view(x, y - halfHeight, scale) + styleParam, "South");
		out.println("</p></body></html>");
		out.flush();
	}

	/**
	 * Every link and the image pass through here, so none ever carries a scale below 1.
	 */
	private static String view(final double x, final double y, final long scale) {
		return "&x=" + x + "&y=" + y + "&scale=" + Math.max(1, scale);
	}

	private static void link(final PrintWriter out, final String query, final String text) {
		out.println("<a href=\"MapPage?" + html(query) + "\">" + text + "</a>");
	}

	/** The style sheet of that name in the styles folder, or null when there is none. */
	private String readStyle(final String style) throws IOException {
		if (style == null) {
			return null;
		}
		final File file = new File(stylesDir, style + ".css");
		// a name such as ../x must not leave the styles folder
		if (!file.isFile() || !file.getCanonicalPath().startsWith(stylesDir.getCanonicalPath() + File.separator)) {
			// A missing file or one outside the styles folder gives null, and the page is then
			// written without a style element.
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static int intParameter(final HttpServletRequest request, final String name, final int defaultValue) {
		try {
			final String value = request.getParameter(name);
			// Parsing as a double accepts "600.7" as 600; a text that does not parse falls back to
			// the default.
			return value == null ? defaultValue : (int) Double.parseDouble(value);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	private static double doubleParameter(final HttpServletRequest request, final String name, final double defaultValue) {
		try {
			final String value = request.getParameter(name);
			return value == null ? defaultValue : Double.parseDouble(value);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String enc(final String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String html(final String s) {
		// Escaping is needed for both the page text and the href and src attributes built from
		// request values.
		return StringEscapeUtils.escapeHtml4(s);
	}
}
