package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Diagnostics pages of the tile cachers: a page per cacher that shows its tile grid and some of
 * its tiles.
 */
public final class TileCacherDiagnosticsServlet extends AbstractDiagnosticsServlet {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.DiagnosticsPagesServlet");

	/** The part of the page address after the tile service's own. */
	private static final String PAGES = "tiling/cacher/diagnostics_pages/";

	private final TileCacherRegistry cachers;

	/**
	 * @param cachers the tile cachers shown
	 * @param debugMode loads the page templates from the source folder instead of the class path
	 */
	public TileCacherDiagnosticsServlet(final TileCacherRegistry cachers, final boolean debugMode) {
		super("/prirotor/server/mapmodule/tiling/cacher/diagnostics_pages/name/html/", debugMode);
		this.cachers = cachers;
	}

	/**
	 * The values a page shows: name, moduleUrl (the tile service's address), producerName,
	 * imageFormat, originX, originY, tileWidthPix, tileHeightPix, minZoomStep, maxZoomStep,
	 * zoomSteps (tile width and height of each) and includeAreas (their names).
	 */
	@Override
	protected final Map<String, Object> buildModel(final HttpServletRequest req, final String requestedName) throws HttpStatusException {
		final LocalTileCacher cacher = this.cachers.getCacher(requestedName);
		// getCacher resolves aliases too, so this also covers an alias with no cacher behind it.
		if (cacher == null) {
			logger.warn("Can't get diagnostics page since a tile cacher named " + requestedName + " does not exist.");
			throw new HttpStatusException(404);
		}
		final String url = req.getRequestURL().toString();
		final int end = url.lastIndexOf(PAGES);
		final TileGrid grid = cacher.producer.grid;
		final List<Map<String, Object>> zoomSteps = new ArrayList<>();
		// There is one entry per zoom step index, so tileHeightGeo must have at least as many
		// entries as tileWidthGeo.
		for (int i = 0; i < grid.tileWidthGeo.length; i++) {
			final Map<String, Object> zoomStep = new HashMap<>();
			zoomStep.put("width", Double.valueOf(grid.tileWidthGeo[i]));
			zoomStep.put("height", Double.valueOf(grid.tileHeightGeo[i]));
			zoomSteps.add(zoomStep);
		}
		final List<String> includeAreas = new ArrayList<>();
		// A cacher without include areas still gives the template a list, just an empty one.
		if (cacher.includeAreas != null) {
			for (LocalTileCacher.IncludeRectangle area : cacher.includeAreas) {
				includeAreas.add(area.name);
			}
		}
		final Map<String, Object> model = new HashMap<>();
		// This is the name as requested, which may be an alias rather than the cacher's own name.
		model.put("name", requestedName);
		model.put("moduleUrl", end < 0 ? "" : url.substring(0, end));
		model.put("producerName", cacher.producer.name);
		model.put("imageFormat", cacher.producer.imageFormat);
		model.put("originX", Double.valueOf(grid.originX));
		model.put("originY", Double.valueOf(grid.originY));
		model.put("tileWidthPix", Integer.valueOf(grid.tileWidthPix));
		model.put("tileHeightPix", Integer.valueOf(grid.tileHeightPix));
		model.put("minZoomStep", Integer.valueOf(cacher.minZoomStep));
		model.put("maxZoomStep", Integer.valueOf(cacher.maxZoomStep));
		model.put("zoomSteps", zoomSteps);
		model.put("includeAreas", includeAreas);
		return model;
	}
}
