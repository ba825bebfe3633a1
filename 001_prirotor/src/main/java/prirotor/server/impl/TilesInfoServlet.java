package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class TilesInfoServlet extends HttpServlet {

	/**
	 * Maps an alias or a service URL to a grid; a null result is reported as an unknown cacher
	 * name.
	 */
	public interface CacherLookup {
		public TileGrid lookup(String alias) throws IOException;
	}

	private final CacherLookup cacherLookup;
	private final BaseAccessController aliasRegistry;
	private final ServiceAccessManager accessChecker;

	public TilesInfoServlet(CacherLookup cacherLookupFunc, BaseAccessController aliasRegistry, ServiceAccessManager accessChecker) {
		this.cacherLookup = cacherLookupFunc;
		this.aliasRegistry = aliasRegistry;
		this.accessChecker = accessChecker;
	}

	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		RequestUtil.setCorsHeaders(resp, "*", "GET,POST");
		// No-cache headers are set before any branch, so both the info response and every error
		// response carry them.
		ServerUtil.setNoCacheHeaders(resp);
		final ResponseWriter writer;
		final String alias;
		// A missing name is reported through the writer's error format rather than through
		// sendError.
		if ((alias = req.getParameter("name")) == null) {
			writer = ServerUtil.createOutput(req, resp, "javascript", null, true);
			writer.writeError("PARAM_ERROR", "Missing parameter: name", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		final TileGrid grid;
		if(aliasRegistry.aliasStore.hasAlias(alias)) {
			final int accessStatus;
			//  Status 3 marks an expired alias.
			if ((accessStatus = aliasRegistry.checkAccess(alias, req.getRequestURL().toString())) == 3) {
				writer = ServerUtil.createOutput(req, resp, "javascript", null, true);
				writer.writeError("ACCESS_DENIED", String.format("Alias '%s' has expired.", alias), HttpServletResponse.SC_OK);
				return;
			}
			grid = cacherLookup.lookup(alias);
			// Usage is logged only when the alias resolves to a grid.
			if(grid != null) {
				accessChecker.logUsage(req, "map2", "tilecacher", alias, 1);
			}
		}
		else {
			final ServiceAccessManager.AccessResult accessResult;
			if (!(accessResult = accessChecker.checkAccess(req, "map2", "tilecacher", alias, false)).isGranted()) {
				writer = ServerUtil.createOutput(req, resp, "javascript", null, true);
				writer.writeError("ACCESS_DENIED", accessResult.getMessage(), accessResult.getStatusCode());
				return;
			}
			// A name that is not an alias is looked up by the service URL the access manager maps
			// it to, not by the raw name.
			final String cacherUrl = accessChecker.getServiceUrlFor("map2", "tilecacher", alias);
			grid = cacherLookup.lookup(cacherUrl);
		}
		//  Check if we got a valid cacher
		if (grid == null) {
			writer = ServerUtil.createOutput(req, resp, "javascript", null, true);
			writer.writeError("PARAM_ERROR", String.format("No tile cacher with name '%s'.", alias), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		writer = ServerUtil.createOutput(req, resp, "javascript", null, true);
		writer.beginRoot("tilesInfo");
		// Write attributes
		if (StringUtils.isNotEmpty(grid.copyright)) {
			writer.writeAttribute("copyright", grid.copyright);
		}
		writer.writeValue("originX", Double.toString(grid.originX));
		writer.writeValue("originY", Double.toString(grid.originY));
		writer.writeValue("tileWidthPix", Integer.toString(grid.tileWidthPix));
		writer.writeValue("tileHeightPix", Integer.toString(grid.tileHeightPix));
		writer.writeValue("nominalToMeter", Double.toString(grid.nominalToMeter));
		writer.writeAttribute("projection", grid.projection);
		writer.beginArray("zoomStepExtents");
		// The loop length comes from tileWidthGeo alone, so tileHeightGeo must have at least as
		// many entries.
		for (int i = 0; i < grid.tileWidthGeo.length; ++i) {
			writer.beginElement("zoomStepExtent");
			writer.writeValue("width", Double.toString(grid.tileWidthGeo[i]));
			writer.writeValue("height", Double.toString(grid.tileHeightGeo[i]));
			writer.endElement();
		}
		writer.endElement(); // zoomStepExtents
		writer.endRoot();
		writer.finish();
	}

}
