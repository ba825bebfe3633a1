/*
 * Builds a fresh set of admin windows on each getWindows() call: diagnostics pages, model, allowed
 * sites and module status, in that order. The diagnostics and allowed-sites tabs get the AliasMap
 * current at call time, and the model window gets the store itself. A model listener keeps the
 * model window's alias names in step with the module's web map.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import prirotor.server.webmapmodule.WebMapModule2;

public final class AdminWindowFactory implements WindowProvider {
	/**
	 * Package-visible field, read from the anonymous model listener through
	 * AdminWindowFactory.this.
	 */
	final WebMapModule2 module;
	private final ConfigStore<AliasMap> configStore;
	private final ConfigStore<AccessInfoMap> aliasStore;
	private final ConfigStore<DiagnosticsPagesConfig> diagnosticsStore;

	public AdminWindowFactory(final WebMapModule2 module, final ConfigStore<AliasMap> configStore, final ConfigStore<AccessInfoMap> aliasStore, final ConfigStore<DiagnosticsPagesConfig> diagnosticsStore) {
		this.module = module;
		this.configStore = configStore;
		this.aliasStore = aliasStore;
		this.diagnosticsStore = diagnosticsStore;
	}

	@Override
	public Collection<Window> getWindows() {
		final List<Window> list = new ArrayList<Window>();

		list.add(new DiagnosticsPagesTab(this.configStore.get(), this.diagnosticsStore));

		final ModelWindow modelWindow = new ModelWindow(this.module, this.module.webMap.getWebMapNames(), this.configStore);
		list.add(modelWindow);
		list.add(new AllowedSitesTab(this.configStore.get(), this.aliasStore));
		final WebMapModuleStatusWindow statusTab = new WebMapModuleStatusWindow(this.module);
		list.add(statusTab);

		statusTab.addView(this.module);

		// The names are re-read from module.webMap on every change, rather than reusing the list
		// passed to the ModelWindow constructor.
		modelWindow.setModelListener(new ModelListener() {
			@Override
			public void modelChanged() {
				modelWindow.setAliasNames(AdminWindowFactory.this.module.webMap.getWebMapNames());
			}
		});

		return list;
	}
}
