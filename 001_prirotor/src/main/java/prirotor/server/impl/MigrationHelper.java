/*
 * Carries out the migration for one module. The caller first sets keys or aliasNames, then calls
 * migrateKeys or migrateMapAliases, and for WebMap5 may call restartModule afterwards. Keys are
 * added to the shared key store with access to the webmap5default multi alias, and alias names are
 * added as identity aliases to MapModule2's tile cacher aliases. Each run saves once at the end.
 * Problems are appended to the caller's StringBuilder, and a summary is inserted at its front.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;

/**
 * Class responsible for the migration logic related to each type of module.
 */
final class MigrationHelper {
    private static final Logger logger = Logger.getLogger("prirotor.server.accessmodule.admin.MigrationHelper");

    final ServerModule module;
    private final ConfigStore<KeyStore> keyStore;
    /**
     * Set by MigratePanel just before a migrate call and read by reference; migrateKeys needs keys
     * and migrateMapAliases needs aliasNames.
     */
    ArrayList<ServiceKey> keys;
    ArrayList<String> aliasNames;

    MigrationHelper(@NonNull ServerModule module, @NonNull ConfigStore<KeyStore> keyStore) {
        this.module = module;
        this.keyStore = keyStore;
    }

    @Nullable
    final ModuleHolder findModule(@NonNull Class type) {
        NormalServerModule nsm = (NormalServerModule) module;
        final PriroTorServer server = nsm.server;
        final ModuleManager moduleManager = server.moduleManager;
        final ModuleHolder moduleHolder = moduleManager.getModule(type.getCanonicalName());
        return moduleHolder;
    }

    /**
     * Returns without writing to the builder when MapModule2 is missing, is not a MapModule2, or
     * has no cacher registry.
     */
    void migrateMapAliases(@NonNull StringBuilder errors) {
        ModuleHolder moduleHolder = findModule(MapModule2.class);
        if (moduleHolder == null) {
            return;
        }

        final ServerModule sm = moduleHolder.module;
        if (!(sm instanceof MapModule2)) {
            return;
        }

        MapModule2 aliasService = (MapModule2) sm;
        final TileService ts = aliasService.tilingProducers;
        TileCacherRegistry cacherRegistry  = ts == null ? null : ts.tileCacher;
        if (cacherRegistry == null) {
            return;
        }

        AliasMap aliasMap = cacherRegistry.aliases.get();
        for (String aliasName : this.aliasNames) {
            // Each new alias maps the name to itself.
            aliasMap.addAlias(aliasName, new AliasEntry(aliasName, aliasName));
        }

        try {
            cacherRegistry.aliases.save();

            // Every name counts as migrated, because nothing in the loop is caught as a failure.
            appendSummary(errors, aliasNames.size(), aliasNames.size());
        } catch (SaveException e) {
            reportError(errors, "Failed to save map module aliases", e);
        }
    }

    void migrateKeys(final @NonNull StringBuilder errors) {
        // migrate to the new scheme
        int ok = 0;

        for(ServiceKey key : keys) {
            final String username = key.user;
            final String secret = key.key;
            final Date expiration = key.expiration;
            final String description = key.description;
            final String allowedReferrer = key.getAllowedReferrer();
            try {
                // Each key is granted the single permission access:multi:webmap5default, so that
                // multi alias must exist for the keys to work.
                keyStore.get().addKey(username, secret, expiration, description, allowedReferrer, new String[]{"access:multi:webmap5default"});
                ++ok;
            }
            catch (ValidationException e) {
                String what = String.format("Failed to add key '%s' for user '%s': Key is not unique.", secret, username);
                reportError(errors, what, null);
            }
            catch (KeyConfigException e) {
                String what = String.format("Failed to add key '%s' for user '%s': Key contain invalide characters.", secret, username);
                reportError(errors, what, null);
            }
        }

        try {
            keyStore.save();

            // With 5 keys and one duplicate, the summary reads "4 aliases of 5 migrated." followed
            // by the separator line, with the error line below it.
            appendSummary(errors, ok, keys.size());
        } catch (SaveException ex) {
            reportError(errors, "Could not save keys.", ex);
        }
    }

    private static void appendSummary(@NonNull StringBuilder errors, int ok, int of) {
        StringBuilder sb = new StringBuilder();
        sb.append(ok).append(" aliases of ").append(of).append(" migrated.\n");
        if (ok != of) {
            sb.append("See below for errors.\n--------------------------------------------------\n");
        }

        // Inserting at position 0 puts the summary ahead of the errors already appended.
        errors.insert(0, sb);
    }

    /**
     * Stops and starts the named module only if it is registered. Any exception is reported using
     * the title of this helper's module, without the stack trace.
     */
    void restartModule(@NonNull StringBuilder result, @NonNull String moduleName) {
        try {
            NormalServerModule nsm = (NormalServerModule) module;
            ModuleManager mm = nsm.server.moduleManager;
            ModuleHolder mh;

            if ((mh = mm.getModule(moduleName)) != null) {
                mh.stop();
                mh.start();
            }
        } catch (Exception e) {
            String message = String.format("Failed to restart module '%s'.", module.getTitle());
            reportError(result, message, null);
        }
    }

    /**
     * Appends the message as one line of the report and logs it, with the stack trace when an
     * exception is given.
     */
    private static void reportError(@NonNull StringBuilder result, @NonNull String message, @Nullable Exception e) {
        result.append(message);
        result.append("\n");
        if (e == null) {
            logger.error(message);
        } else {
            logger.error(message, e);
        }
    }
}
