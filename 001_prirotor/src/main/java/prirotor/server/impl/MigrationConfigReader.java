/*
 * Reads a legacy keys file from the config folder under the module's data directory and turns each
 * sub-node into a ServiceKey. The key, user, expiration, description and allowedReferrer values
 * are taken from each node. A file that cannot be loaded gives an empty list, and an entry that
 * cannot be parsed is logged and skipped.
 */
package prirotor.server.impl;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Class responsible for loading and translating old configuration files for migration.
 */
final class MigrationConfigReader {
	private static final Logger logger = Logger.getLogger("prirotor.server.accessmodule.admin.MigrationConfigReader");
	/**
	 * The instance of the server module handled by the configurator.
	 */
	private final @NonNull ServerModule instance;

	MigrationConfigReader(@NonNull ServerModule module) {
		this.instance = module;
	}

	/**
	 * Loads a keys.xml-file and reads its entries.
	 * @param fn The filename of the keys-file.
	 */

	final @NonNull ArrayList<ServiceKey> readKeys(final @NonNull String fn) {
		ArrayList<ServiceKey> result = new ArrayList<>();

		final ConfigNode[] cnsa = loadConfigNodes(fn);
		if (cnsa == null) {
			return result;
		}

		for (ConfigNode cn : cnsa) {
			// A missing value comes back as null because of the explicit null default.
			String key = cn.getValue("key", (String) null);
			String user = cn.getValue("user", (String) null);
			String expire = cn.getValue("expiration", (String) null);
			String description = cn.getValue("description", (String) null);
			String patternString = cn.getValue("allowedReferrer", (String) null);

			// A null or empty user is replaced by a fixed placeholder name, so every migrated key
			// has an owner.
			if (user == null || user.isEmpty()) {
				user = "unspecifiedMigratedUser";
			}

			// Entries without a key value are dropped without logging.
			if (key != null) {
				try {
					result.add(new ServiceKey(
						new SecretKeySpec(new byte[] {0}, "dummy"),
						user.trim(),
						key,
						expire,
						description,
                        patternString
					));
				} catch (ParseException | KeyConfigException | PatternSyntaxException e) {
					logger.error("Failed to add Key to temporary list.", e);
				}
			}
		}
		return result;
	}

    @Nullable
    private ConfigNode[] loadConfigNodes(@NonNull String fn) {
        // The path is dataDir/config/fn; without a data directory it stays null and is passed to
        // XmlConfig as is.
        String path = null;
		NormalServerModule nsm =(NormalServerModule)instance;
        if(nsm.dataDir != null)
        {
            File f = new File(nsm.dataDir, "config");
            File file = new File(f, fn);
            path = file.getPath();
        }

        ConfigNode[] nodes;
        try {
            XmlConfig c = new XmlConfig(path);
            nodes = c.getSubNodes();
            return nodes;
        } catch (Exception e) {
            return null;
        }
    }
}
