/*
 * Shows what can be migrated from a single old module and runs the migration when the user
 * confirms. For a WebMap5Module it lists the keys read from keys.xml in the module's data
 * directory. For a WebMapModule2 it lists the tile cacher names that still lack an alias. Refresh
 * fills both the table and the keys or aliasNames field. Confirm hands those same lists to the
 * MigrationHelper, runs the migration, opens an AdminWindow with the report and refreshes again.
 * The panel also listens to the module, so a module change refreshes it too.
 */
package prirotor.server.impl;

import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;
import prirotor.server.webmap5module.WebMap5Module;
import prirotor.server.webmapmodule.WebMapModule2;

/**
 * Panel used to help with the migration of keys and aliases from older modules to the new access module.
 */
final class MigratePanel extends HorizontalLayout implements ModelListener
{
	private static final Logger logger = Logger.getLogger("prirotor.server.accessmodule.admin.MigratePanel");

	private final ServerModule module;
	private final Table table;
	private final Button confirmBtn;
	/**
	 * Candidate lists filled by refresh and handed by reference to the helper on confirm; only the
	 * one matching the module type is ever used.
	 */
	private ArrayList<ServiceKey> keys;
	private ArrayList<String> aliasNames;

    /**
     * Migration Helper
     */
	private MigrationHelper helper;

    /**
     * Config reader
     */
	private MigrationConfigReader reader;

	/**
     * Creates a migration panel for a given module and config store.
     * @param store the common keystore
    */
	MigratePanel(final @NonNull ServerModule moduleToMigrate, final @NonNull ConfigStore<KeyStore> store) {
        module = moduleToMigrate;
        Table t = new Table();

        // The columns depend on the module type and must match the rows added later: five values
        // per key row for WebMap5, one name per row for WebMapModule2.
        if (module instanceof NormalServerModule) {
            if (module instanceof WebMap5Module) {
                t.addContainerProperty("User", String.class, null);
                t.addContainerProperty("Key", String.class, null);
                t.addContainerProperty("Expiration", String.class, null);
                t.addContainerProperty("Description", String.class, null);
                t.addContainerProperty("Allowed Referrer", String.class, null);

            } else if (module instanceof WebMapModule2) {
                t.addContainerProperty("Name", String.class, null);
                t.setWidth("300px");
            }
        }
        t.setSizeFull();;

		this.table = t;

        // The helper and the reader are created for every module type, but only NormalServerModule
        // subclasses get buttons and a listener below.
        helper = new MigrationHelper(moduleToMigrate, store);
        reader = new MigrationConfigReader(moduleToMigrate);

		confirmBtn = new Button("Confirm Migration");
		// The button stays disabled until a refresh finds at least one key or alias to migrate.
		confirmBtn.setEnabled(false);

        if (module instanceof NormalServerModule) {
            Button refreshBtn = new Button("Refresh");
            refreshBtn.setEnabled(true);
            refreshBtn.addListener(new Button.ClickListener() {
                @Override
                public final void buttonClick(Button.ClickEvent event) {
                    refresh();
                }
            });

            confirmBtn.addListener(new Button.ClickListener() {
                @Override
                public final void buttonClick(Button.ClickEvent event) {
                    // The helper reads these fields instead of taking parameters, so they must be
                    // set before any migrate call.
                    helper.keys = keys;
                    helper.aliasNames = aliasNames;

                    StringBuilder info = new StringBuilder();

                    if (helper.module instanceof WebMap5Module) {
                        helper.migrateKeys(info);

						
                        // After the keys are migrated, the keys file that refresh reads is renamed
                        // to keys.xml.bak, and then WebMap5Module is restarted.
                        String fn = "keys.xml";
			NormalServerModule serverModule = (NormalServerModule) helper.module;
                        if (serverModule.dataDir != null) {
                            File f = new File(serverModule.dataDir, "config");
                            File config = new File(f, fn);
                            String path = config.getPath();

                            File oldFile = new File(path);
                            File newFile = new File(path + ".bak");
                            oldFile.renameTo(newFile);
                        }
						
			helper.restartModule(info, WebMap5Module.class.getCanonicalName());
                    }
                    else if (helper.module instanceof WebMapModule2) {
                        helper.migrateMapAliases(info);
                    }
					

                    // The report dialog opens only when the builder has text; after a successful
                    // save the helper has always inserted a summary line.
                    if (info.length() > 0) {
                        getWindow().addWindow(new AdminWindow(info));
                    }
                    refresh();
                    getWindow().showNotification("Successfully migrated keys and aliases");
                }
            });

            // compose GUI
            setSpacing(true);
            setMargin(true);
            // A null height makes the panel size itself to its content instead of filling its
            // parent.
            setHeight(null);

            VerticalLayout p1 = new VerticalLayout();
            p1.setSpacing(true);
            p1.setMargin(true);
            p1.setWidth(600, Sizeable.UNITS_PIXELS);

            Label warning = new Label();
            warning.setContentMode(Label.CONTENT_XHTML);
            warning.setValue("<h2>Beware</h2>Pressing the 'Confirm Migration' button will try to migrate all keys from " +
                "the old module to the new Access Module or creating aliases in order to ensure that older configurations will " +
                "work with the new access control system.");

            Label info = new Label();
            info.setContentMode(Label.CONTENT_XHTML);
            if(module instanceof WebMap5Module) {
                info.setValue("<b>Migration</b><br>" +
                    "Migrates the old type of WebMap5 keys to the new kind of keys and adds them to the new access control system.<br><br>" +
                    "By default all migrated keys will have access to a multi alias called 'webmap5default' which needs to exist and" +
                    " contain the right services for the migrated keys to work (see documentation).<br>" +
					"<br><b>Duplicates</b><br>" +
					"<br>"
                );
            }
			else if (module instanceof WebMapModule2) {
                info.setValue("<b>Migration</b><br>" +
                       "In order for the old WebMap configurations to be allowed access to their required tile cachers, " +
                       "the migration code will need to create some new aliases in the old alias system for the map module."
                        + "<br><br>"
                );
             }

             p1.addComponent(warning);
             p1.addComponent(info);

            VerticalLayout panel = new VerticalLayout();
            panel.setSpacing(true);
            panel.setMargin(true);
            panel.addComponent(ServiceSelectWindow.createHeading1(this.module.getTitle()));
            panel.addComponent(table);
            HorizontalLayout btnbar = new HorizontalLayout();
            btnbar.setSpacing(true);
            btnbar.addComponent(confirmBtn);
            btnbar.addComponent(refreshBtn);
            panel.addComponent(btnbar);

            addComponent(panel);
            addComponent(p1);

            // The initial fill happens here, before the model listener is registered.
            refresh();

			((NormalServerModule) module).addListener(new WeakModelListener(this, ((NormalServerModule) module)));
        }
	}

	@Override
	public final void modelChanged() {
		refresh();
	}

    /**
     * Refreshes the table with the keys or aliases that can be migrated from the module.
     */
	private void refresh() {
        if(module instanceof WebMap5Module) {
            if (keys == null) {
                keys = new ArrayList<ServiceKey>();
            }
            else {
                keys.clear();
            }

            // readKeys returns a new list, and an unreadable file gives an empty one, which leaves
            // the confirm button as it was.
            keys = reader.readKeys("keys.xml");
            populateTable(keys);

            if (!keys.isEmpty()) {
                    confirmBtn.setEnabled(true);
            }
        }
        else if(module instanceof WebMapModule2) {
            // The table is cleared first, so each early return below leaves it empty.
            table.removeAllItems();
            if (aliasNames == null) {
                aliasNames = new ArrayList<String>();
            }
            else {
                aliasNames.clear();
            }

            // Both lookups go through the module manager by class name and yield null when a
            // module is not registered, which fails the instanceof test.
            ServerModule webmap = this.findModule(WebMapModule2.class);
            ServerModule aliasService = this.findModule(MapModule2.class);
             if (!(webmap instanceof WebMapModule2 && aliasService instanceof MapModule2)) {
                return;
             }

            WebMapModule2 webmap2Instance = (WebMapModule2) webmap;
            MapModule2 aliasServiceInstance = (MapModule2) aliasService;

             WebMapConfigs webconfigs = webmap2Instance.webMap;

             final TileService ts = aliasServiceInstance.tilingProducers;
             // A missing tiling service is treated the same as a missing cacher registry.
             TileCacherRegistry cacherRegistry  = ts == null ? null : ts.tileCacher;
             if (cacherRegistry == null || webconfigs == null) {
                return;
             }

             AliasMap aliasMap = cacherRegistry.aliases.get();
             for (String name : webconfigs.getWebMapNames()) {
                TiledMapConfig mapconfig = webconfigs.getTiledMap(name);
                if (mapconfig == null) {
                    logger.warn("Tiled map config '" + name + "' not found.");
                    continue;
                }

                // Only maps without an external URL are candidates, and only when a local cacher
                // named like the map exists and no alias of that name does. For example, a map
                // "roads" with a cacher "roads" and no alias is listed; after migration, hasAlias
                // is true and the name drops out on the next refresh.
                if (mapconfig.externalUrl == null) {
                    String sourcename = mapconfig.name;
                    LocalTileCacher tc = cacherRegistry.getCacher(sourcename);

                    if (tc == null || aliasMap.hasAlias(sourcename)) {
                        continue;
                    }

                    aliasNames.add(sourcename);
                }
             }

             for (String aliasName : aliasNames) {
                // The alias name is used as the row's item id.
                table.addItem(new Object[] {aliasName}, aliasName);
             }

             if (!aliasNames.isEmpty()) {
                confirmBtn.setEnabled(true);
             }

        }
	}

	/**
	 * Fills the table with one row per key, showing its user, key, expiration, description and allowed referrer.
	 */
	private void populateTable(@NonNull ArrayList<ServiceKey> keys) {
		// The row ids are the list indexes 0 to n-1, and each row's values follow the order of the
		// five columns set up in the constructor.
		table.removeAllItems();

		for (int some = 0; some < keys.size(); some++) {
            ServiceKey currentKey = keys.get(some);
			Object[] row = new Object[] { currentKey.user, currentKey.key, currentKey.getExpiration(), currentKey.description, currentKey.getAllowedReferrer() };
			table.addItem(row, some); // tuple id is the simply index
		}
	}

    @Nullable
    private ServerModule findModule(@NonNull Class type) {
        ModuleHolder holder = helper.findModule(type);
        if (holder == null) {
            return null;
        }

        return holder.module;
    }
}
