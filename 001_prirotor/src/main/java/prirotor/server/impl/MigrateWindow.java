/*
 * Builds the migration window, with one tab for each installed module among WebMapModule2 and
 * WebMap5Module, in that order. A tab holds a MigratePanel when its module has a server set and,
 * for WebMapModule2, when MapModule2 is registered and started too. Otherwise the tab holds a
 * notice with a Refresh button, which swaps the notice for a MigratePanel once the same conditions
 * hold. allStarted decides "started" by checking that each named module is registered and has its
 * server field set. An exception while building a tab is logged and that module gets no tab.
 */
package prirotor.server.impl;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;
import prirotor.server.mapmodule.MapModule2;
import prirotor.server.webmap5module.WebMap5Module;
import prirotor.server.webmapmodule.WebMapModule2;

/**
 * A window containing a number of MigratePanels bundled into a TabSheet.
 *
 */
public final class MigrateWindow extends Window {
	private static final Logger logger = Logger.getLogger("prirotor.server.accessmodule.admin.MigrateWindow");

	public MigrateWindow(
		final @NonNull AccessModule am,
		final @NonNull ConfigStore<KeyStore> ksc
	) {
		super("Migration");
		setName("migrationwindow");

        TabSheet tabSheet = new TabSheet();

        final VerticalLayout main = (VerticalLayout) getContent();
		main.addComponent(ServiceSelectWindow.createHeading1(getCaption()));
		main.addComponent(tabSheet);
		main.setExpandRatio(tabSheet, 1);
		main.setSpacing(true);
		main.setSizeFull();

        PriroTorServer server = am.server;
		ModuleManager moduleManager = server.moduleManager;

        // Arrays.asList keeps null entries, so modules that are not installed reach the loop as
        // null and are skipped there.
        List<ModuleHolder> holders = Arrays.asList(
                moduleManager.getModule(WebMapModule2.class.getCanonicalName()),
                moduleManager.getModule(WebMap5Module.class.getCanonicalName()));

        for (final ModuleHolder holder : holders) {
            try {
            	if (holder == null) {
                	//mh == null => modul finns inte => Skipa
                	continue;
            	}
            	final ServerModule module = holder.module;

                AbstractOrderedLayout layout;
				// This negated test takes the notice branch when the module has no server, or when
				// it is a WebMapModule2 and MapModule2 is not started.
				if(!(((NormalServerModule)module).server != null
						&& (!(module instanceof WebMapModule2) || allStarted(module, MapModule2.class.getCanonicalName())))) {
					VerticalLayout container = new VerticalLayout();
					container.setSpacing(true);
					container.setMargin(true);

					Label exception = new Label("<h1>"+ module.getTitle() + " is not started.</h1><br>");
					exception.setContentMode(Label.CONTENT_XHTML);
					Label information = new Label("In order to migrate you need to start the module ("+ module.getTitle()
							+ ") and then hit the refresh button below.");
					information.setContentMode(Label.CONTENT_XHTML);

					// Modules other than WebMapModule2 add this empty label, so the notice always
					// has the same four components.
					Label dependency = new Label();
					if (module instanceof WebMapModule2) {
						dependency = new Label("To migrate this module you also need to have the following module running<br><b> "
								+ MapModule2.class.getName() + "</b>");
						dependency.setContentMode(Label.CONTENT_XHTML);
					}
					Button refresh = new Button("Refresh");
					refresh.addListener(new Button.ClickListener() {
						public final void buttonClick(Button.ClickEvent event) {
							if((((NormalServerModule) module).server != null)) {
								if(module instanceof WebMapModule2) {
									// For WebMapModule2 the refresh requires both MapModule2 and
									// WebMapModule2 to be registered with a server set before the
									// panel replaces the notice.
									if (allStarted(module, MapModule2.class.getCanonicalName(), WebMapModule2.class.getCanonicalName())) {
										tabSheet.replaceComponent(container, new MigratePanel(module, ksc));
									}
								}
								else {
									tabSheet.replaceComponent(container, new MigratePanel(module, ksc));
								}
							}
						}
					});
					container.addComponent(exception);
					container.addComponent(information);
					container.addComponent(dependency);
					container.addComponent(refresh);
					layout = container;
				}
				else {
					layout = new MigratePanel(module, ksc);
				}
                tabSheet.addTab(layout, module.getTitle());
            } catch (Exception e) {
                logger.error("Failed to create migrate panel for module '" + holder.getDisplayName() + "'", e);
            }
        }
		tabSheet.setSizeFull();
	}


	/**
	 * Returns false on the first class name that is not registered or whose module has no server
	 * set. It returns true when every name passes, including when no names are given at all.
	 */
	private static boolean allStarted(@NonNull ServerModule module, @NonNull String... requiredModuleClasses) {
		PriroTorServer s = ((NormalServerModule)module).server;
		ModuleManager mm = s.moduleManager;

		for (String cn : requiredModuleClasses) {
			ModuleHolder mh = mm.getModule(cn);
			if (mh == null) {
				return false;
			}

			NormalServerModule m = (NormalServerModule) mh.module;
			if (m.server == null) {
				return false;
			}
		}

		return true;
	}
}
