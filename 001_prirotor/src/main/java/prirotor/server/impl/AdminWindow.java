/*
 * Builds the admin windows for four purposes, one per constructor: key management with a tree tab
 * and a list tab of key panels, a fixed-size read-only dialog that shows a migration result text,
 * a multi-alias editor, and an alias editor with a tab for each producer or cacher source that is
 * present. The key and multi-alias windows reuse the window's default vertical content, put a
 * heading on top and let a full-size tab sheet fill the rest. The alias window installs its own
 * vertical layout instead. Each panel receives this window so it can open further windows from it.
 */
package prirotor.server.impl;

import com.vaadin.event.ShortcutAction;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Set;

import prirotor.server.accessmodule.AccessModule;
import prirotor.server.mapmodule.MapModule2;

/**
 * A window with information about keys, multi aliases, migration results and configurations of aliases for some modules.
 */
public class AdminWindow extends Window {

	public AdminWindow(AccessModule module, ConfigStore<KeyStore> ksc, ServiceMap serviceMap) {
		// The caption depends on whether the module has a remote cache, and the heading below
		// reuses the caption, so both always show the same text.
		super(module.hasRemoteCache() ? "Show Keys" : "Users and Keys");
		setName("configure_keys");
		
		// Each view mode gets its own panel in its own layout, so the tree tab and the list tab
		// share the module and stores but no component.
		final Layout treeTab = buildTab(module, ksc, serviceMap, KeyPanel.ViewMode.TREE);
		final Layout listTab = buildTab(module, ksc, serviceMap, KeyPanel.ViewMode.LIST);

		final TabSheet tabSheet = new TabSheet();
		tabSheet.addTab(treeTab, "By User", null);
		tabSheet.addTab(listTab, "By Service", null);

		tabSheet.setSizeFull();

		// Window's default content in this framework is a VerticalLayout, which this cast relies
		// on.
		final VerticalLayout main = (VerticalLayout) getContent();
		main.addComponent(ServiceSelectWindow.createHeading1(getCaption()));
		main.addComponent(tabSheet);
		// An expand ratio of 1 gives the tab sheet all the height left under the heading.
		main.setExpandRatio(tabSheet, 1);
		main.setSpacing(true);
		main.setSizeFull();
	}

	/**
	 * Builds the layout of one tab, holding a key panel in the given view mode.
	 */
	private Layout buildTab(
            final AccessModule module,
            final ConfigStore<KeyStore> ksc,
            final ServiceMap serviceMap,
            final int viewMode)
	{
		final HorizontalLayout ret = new HorizontalLayout();
		// The panel receives its own wrapping layout before it is added to it, together with this
		// window.
		final KeyPanel panel = new KeyPanel(module, ksc, serviceMap, this, viewMode, ret);
		ret.addComponent(panel);
		ret.setExpandRatio(panel, 1);
		ret.setMargin(true);
		ret.setSizeFull();
		return ret;
	}

	/**
	 * Result dialog that the migrate panel opens with the text built during a migration; it has a
	 * fixed position and size and cannot be resized.
	 */
	public AdminWindow(StringBuilder str) {
		super("Migration Result");
		setPositionX(200);
		setPositionY(100);
		setWidth(600, Sizeable.UNITS_PIXELS);
		setHeight(400, Sizeable.UNITS_PIXELS);
		setResizable(false);

		TextArea textArea = new TextArea();
		textArea.setValue(str);
		textArea.setRows(13);
		textArea.setWidth("100%");
		// Read-only is set after the value, because setting a value on a read-only field throws.
		textArea.setReadOnly(true);

		Button okButton = new Button("OK", new Button.ClickListener() {
			private AdminWindow window;
			{
				window = AdminWindow.this;
			}
			
			public final void buttonClick(Button.ClickEvent event) {
				// Closing removes this dialog from the parent window it was added to.
				window.getWindow().getParent().removeWindow(window.getWindow());
			}
		});
		okButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
		okButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
		HorizontalLayout buttons = ServiceSelectWindow.wrapInHorizontal(okButton);

		VerticalLayout content = ServiceSelectWindow.wrapInVertical(textArea, buttons);

		content.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
		addComponent(content);
	}

	/**
	 * Constructs the window for configuring multi aliases
	 */
	public AdminWindow(final AccessModule module, ConfigStore<ServiceMap> aliasStore) {
		// Multi-alias window; it uses a single tab so its layout matches the key window.
		super(module.hasRemoteCache() ? "Show Multialiases" : "Multialiases");
		setName("configure_multialiases");
		
		final MultiAliasPanel listTab = new MultiAliasPanel(module, this, aliasStore);
		HorizontalLayout wrappedInH = ServiceSelectWindow.wrapInHorizontal(listTab);
		
		wrappedInH.setSizeFull();//gör att sizefull ska funka på barnets (listTabs)
		wrappedInH.setMargin(true);
		final TabSheet tabSheet = new TabSheet();
		tabSheet.addTab(wrappedInH, "Multialiases", null);

		tabSheet.setSizeFull();

		final VerticalLayout main = (VerticalLayout) getContent();
		main.addComponent(ServiceSelectWindow.createHeading1(getCaption()));
		main.addComponent(tabSheet);
		main.setExpandRatio(tabSheet, 1);
		main.setSpacing(true);
		main.setSizeFull();
	}



	/**
	 * Creates a window for configuring the aliases of the given producers and tile cachers.
	 */
	public AdminWindow(
            MapModule2 aliasService,
            MapProducers mapProducers,
            TileCacherRegistry cacherRegistry,
            WmsProducers wmsProducers)
	{

		// The caption and the heading use the same literal text.
		super("Configure Aliases");

		setName("configure_aliases");

		final VerticalLayout content = new VerticalLayout();
		setContent(content);
		content.setMargin(true);
		content.setSpacing(true);
		content.setSizeFull();

		content.addComponent(ServiceSelectWindow.createHeading1("Configure Aliases"));

		// where the tabs for various different aliases will go
		final TabSheet tabSheet = new TabSheet();
		tabSheet.setSizeFull();
		content.addComponent(tabSheet);
		content.setExpandRatio(tabSheet, 1);

        // A tab is added only for each source that is non-null, so the tab sheet can end up with
        // anywhere from zero to three tabs.
        if (mapProducers != null) {
			// yikes, that producersByName map is concurrent and can have changes during iteration, but it's probably better than
			// copying the iteration and the cost associated therewith
            ConfigureAliasesPanel ap = new ConfigureAliasesPanel(aliasService, mapProducers.producersByName.keySet(), mapProducers.aliases, this, false);
			ap.setMargin(true);
			tabSheet.addTab(ap, "Map Producer", null);
		}

		if (cacherRegistry != null) {
			// Cacher names are derived from the registry's cachers, while the producer tabs take
			// names directly from their own producer collections.
			final Set<String> names = TileCacherRegistry.getNames(cacherRegistry.cachers);
			ConfigureAliasesPanel ap = new ConfigureAliasesPanel(aliasService, names, cacherRegistry.aliases, this, false);
			ap.setMargin(true);
			tabSheet.addTab(ap, "Tile Cacher", null);
		}

		if (wmsProducers != null) {
			// For WMS producers the config store is passed as the alias source, where the other
			// tabs pass an aliases field.
			ConfigureAliasesPanel ap  = new ConfigureAliasesPanel(aliasService, wmsProducers.getProducerNames(), wmsProducers.store, this, false);
			ap.setMargin(true);
			tabSheet.addTab(ap, "WMS Producer", null);
		}
	}
}
