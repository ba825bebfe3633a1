/*
 * Builds the page model for the diagnostics page of a named web map and keeps the page permissions
 * in step with it. On each request, the page's own URL is added to or removed from the
 * allowedPrefixes of the permissions that WebMapAccessController checks first. Which of the two
 * happens depends on whether diagnostics are enabled for that name.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class WebMapDiagnosticsServlet extends AbstractDiagnosticsServlet {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.WebMapDiagnosticsPagesServlet");
	private final WebMapConfigs webMapConfigs;
	private final DiagnosticsPagesConfig enabledChecker;
	private final WebMapAccessController webMapAccess;

	public WebMapDiagnosticsServlet(WebMapConfigs webMapConfigs,
	DiagnosticsPagesConfig enabledChecker, WebMapAccessController webMapAccess,
	boolean development) {
		super("/prirotor/server/webmapmodule/diagnostics_pages/name/html/", development);
		this.webMapConfigs = webMapConfigs;
		this.enabledChecker = enabledChecker;
		this.webMapAccess = webMapAccess;
	}

	@Override
	protected final Map<String, Object> buildModel(HttpServletRequest req, String name)
			throws HttpStatusException {
		
		String requestPath = req.getRequestURL().toString();
		// The path runs up to the first occurrence of the name and ends with it, so
		// ".../diagnostics/foo/index" with the name "foo" gives ".../diagnostics/foo".
		String path = requestPath.substring(0, requestPath.indexOf(name)) + name;

		if (!enabledChecker.isEnabled(name)) {
			BaseAccessController permissions = this.webMapAccess.pagePermissions;
			if (BaseAccessController.logger.isDebugEnabled())
				BaseAccessController.logger.debug("forbid diagnostic pages with url: " + path);
			// A disabled name loses its page prefix and gets 403.
			permissions.allowedPrefixes.remove(path);
			logger.warn("Trying to access diagnostics page that is disabled.");
			throw new HttpStatusException(HttpServletResponse.SC_FORBIDDEN);
		}
		
		BaseAccessController permissions = this.webMapAccess.pagePermissions;
		if (BaseAccessController.logger.isDebugEnabled())
			BaseAccessController.logger.debug("allow diagnostic pages with url: " + path);
		// The prefix is added before the web map lookup, so it stays even when the lookup then
		// gives 404.
		permissions.allowedPrefixes.add(path);
		
		WebMapDefinition mapConfig;
		if ((mapConfig = this.webMapConfigs.getWebMap(name)) == null) {
			logger.warn("Can't get diagnostics page since a configuration named " + name + "does not exist.");
			throw new HttpStatusException(HttpServletResponse.SC_NOT_FOUND);
		}
		
		String debugArg = req.getParameter("debug");
		// Only "true", in any letter case, turns debug on; an absent or different value gives
		// false.
		boolean isDebug = "true".equalsIgnoreCase(debugArg);

		Map<String, Object> model = new HashMap<>();
		model.put("mapConfigurationName", name);
		model.put("debug", isDebug);
		return model;
	}

}
