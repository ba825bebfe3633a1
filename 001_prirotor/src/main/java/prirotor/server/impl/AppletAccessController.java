package prirotor.server.impl;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import prirotor.server.common.AccessController;
import prirotor.server.vectormodule.VectorServiceAccessController;

/**
 * Access controller for sessions requested by the web map applet. The opening
 * of sessions is checked by the web map access controller, and a database may
 * only be opened while an applet map holds it (addApplet, removeApplet);
 * datasets and tiles are always allowed. It expects a key of the pattern
 * "<section name>|<connection key>|<caller document>".
 */
public final class AppletAccessController implements AccessController, VectorServiceAccessController {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.MyVectorServiceAccessController");
	private final WebMapAccessController webMapAccess;
	/** The databases of the applet maps, by the names the vector service serves them under. */
	private final Set<String> applets = ConcurrentHashMap.newKeySet();
	
	public AppletAccessController(WebMapAccessController webMapAccess) {
		this.webMapAccess = webMapAccess;
	}

	@Override
	public final void config(Properties props) throws Exception {}

	/** Lets the applets open the database of that name. */
	public final void addApplet(String databaseName) {
		// The set is concurrent, so adding and removing may run alongside openDatabase checks.
		applets.add(databaseName);
	}

	/** The database of that name may no longer be opened. */
	public final void removeApplet(String databaseName) {
		applets.remove(databaseName);
	}
	
	@Override
	public final int openSession(String sectionName, String key, String url, int[] additionalValue) {
		String[] keyComponents;
		// The key is split on every "|" with empty tokens kept, so "a||c" gives three parts with
		// an empty connection key. Parts after the third are ignored.
		if ((keyComponents = StringUtils.splitByWholeSeparatorPreserveAllTokens(key, "|")) == null
				|| keyComponents.length < 3) {
			logger.warn("Invalid key received from applet.");
			return 2;
		}
		
		String sectionName2 = keyComponents[0],
			requestKey = keyComponents[1],
			caller = keyComponents[2];
		
		// true marks an applet request: the inner controller sees the caller prefixed with
		// "applet|", and a granted session is logged as "SV".
		return webMapAccess.checkAccess(sectionName2, requestKey, caller, additionalValue, true);
	}
	
	@Override
	public final int readTile(int tileSource, String datasetName, String dbLayer, int LOD,
			double minX, double minY, double maxX, double maxY) {
		return 1;
	}

	@Override
	public final int openDataset(int tileSource, String datasetName, String databaseName) {
		return 1;
	}

	@Override
	public final int openDatabase(int tileSource, long checksum, String databaseName) {
		// The tile source and checksum play no part. Only a name added by addApplet and not yet
		// removed is allowed.
		return applets.contains(databaseName) ? 1 : 2;
	}
	
}
