/*
 * Decides whether a map session may open by chaining three checks: the page permissions, then an
 * optional external AccessController, then the AccessInfoMap. When a session log is set, it logs
 * each session that is allowed.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import prirotor.server.common.AccessController;

public final class WebMapAccessController {

	static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.WebMapAccessController");

	private final AccessInfoMap accessInfoMap;
	private final AccessController accessController;
	public RollingLogger sessionLog;
	final BaseAccessController pagePermissions;

	public WebMapAccessController(AccessInfoMap accessInfoMap,
			AccessController accessController, AliasMap nameResolver) {
		this.accessInfoMap = accessInfoMap;
		this.accessController = accessController;
		this.pagePermissions = new BaseAccessController(nameResolver);
	}

	public final int checkAccess(String sectionName, String callerKey, String caller, 
			int[] additionalValue, boolean isApplet) {
		int result;
		// A result of 0 leaves the decision to the next check.
		if ((result = pagePermissions.checkAccess(sectionName, caller)) == 0) {
			if (accessController != null) {
				// The external controller receives the caller prefixed with "applet|" or "tiled|",
				// which marks the kind of session.
				result = accessController.openSession(sectionName, callerKey,
						(isApplet ? "applet|" : "tiled|") + caller, additionalValue);
			}
			if (result == 0) {
				// As in AccessInfoMap, 1 allows, 2 denies and 3 reports an expired site.
				result = accessInfoMap.checkAccess(sectionName, caller);
			}
		}

		// Only allowed sessions are logged: as SV for applet sessions and ST for tiled ones,
		// together with the caller's origin.
		if (result == 1 && sessionLog != null) {
			sessionLog.logEvent(isApplet ? "SV" : "ST", sectionName, RequestUtil.getUrlOrigin(caller));
		}

		return result;
	}

	public final void setSessionLog(File sessionLog) {
		if (sessionLog != null) {
			try {
				this.sessionLog = RollingLogger.create("prirotor.server.webmapmodule.access", sessionLog);
			}
			catch (IOException e) {
				logger.error("Failed to create session log. Session logging disabled.");
			}
		}
		else
			this.sessionLog = null;
	}

}
