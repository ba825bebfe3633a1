/*
 * Builds a window with one sortable two-column table per tab name. Each table is kept in a map
 * keyed by tab name, so refresh can clear and refill all of them through the subclass's
 * populateTable. Links added to these tables carry the diagnostic key from the server's access
 * configuration as a query parameter. With several tab names the tables sit in a tab sheet; with
 * one name or none, a single table fills the window.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Link;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base class for diagnostic pages. Generates tables with links.
 */
public abstract class DiagnosticsPagesWindow
          extends BaseWindow {

    // Used to quickly locate and refresh tables based on their names
    public final Map<String, Table> tables = new ConcurrentHashMap<>();

    /**
     * Taken from the access configuration at construction; addLink appends its key to every link.
     */
    public final LicenseKey2 diagnosticsSettings;

    public DiagnosticsPagesWindow(NormalServerModule parent, String... tabs) {
        super("Available Diagnostics Pages");
        this.setName("diagnostics_pages");

        final ServiceAccessManager srvmgr = parent.server.getAccessConfig();
        addView(parent);
        this.diagnosticsSettings = srvmgr.diagnosticKey;

        final VerticalLayout content = (VerticalLayout) this.getContent();
        content.setSpacing(true);
        content.addComponent(ServiceSelectWindow.createHeading1("Available Diagnostics Pages"));

        // Only more than one name gets a TabSheet. Otherwise no tab strip is shown, and an empty
        // argument list yields a single table registered under "unnamed".
        if (tabs.length > 1) {

            final TabSheet tabbedLayout = new TabSheet();
            for (String tab : tabs) {
                tabbedLayout.addTab(createTabLayout(tab), tab, null);
            }
            tabbedLayout.setSizeFull();

            content.addComponent(tabbedLayout);
            content.setExpandRatio(tabbedLayout, 1);
            content.setSizeFull();

        } else {
            final String tabName = (tabs.length > 0) ? tabs[0] : "unnamed";
            final Layout tabContent = createTabLayout(tabName);
            tabContent.setMargin(false);

            content.addComponent(tabContent);
            content.setExpandRatio(tabContent, 1);
            tabContent.setSizeFull();
            content.setSizeFull();
        }
    }

    private Layout createTabLayout(String tab) {

        final VerticalLayout layout = new VerticalLayout();

        final Table table = new Table();

        // Registering the table here lets refresh find it later. A repeated tab name replaces the
        // earlier map entry, so only the last table with that name is refilled.
        tables.put(tab, table);

        final String colNameTitle = "NAME";
        final String colStatusTitle = "LINK";
        table.addContainerProperty(colNameTitle, Label.class, null);
        table.addContainerProperty(colStatusTitle, Link.class, null);
        table.setColumnExpandRatio(colNameTitle, 0.6f);
        table.setColumnExpandRatio(colStatusTitle, 0.4f);
        // The table sorts by the NAME column, and refresh applies that order by calling sort after
        // each fill.
        table.setSortContainerPropertyId(colNameTitle);

        layout.setMargin(true);
        layout.addComponent(table);
        layout.setExpandRatio(table, 1.0f);

        table.setSizeFull();
        layout.setSizeFull();

        return layout;
    }

    @Override
    public final void refresh() {
        for (Map.Entry<String, Table> entry : tables.entrySet()) {
            final Table table = entry.getValue();
            // Items are removed first so that populateTable always starts from an empty table.
            table.removeAllItems();
            populateTable(entry.getKey(), table);
            table.sort();
        }
    }

    /**
     * Fills the table of the given tab with links.
     */
    public abstract void populateTable(String tab, Table table);

    public final @Nullable Object addLink(Table table, String text, String link) {

        final String key = diagnosticsSettings.key;
        // The separator depends on whether a query string already exists: "status" becomes
        // "status?key=K", and "status?x=1" becomes "status?x=1&key=K".
        link = link + (link.contains("?") ? "&" : "?") + "key=" + key;

        // The label text doubles as the item id. Vaadin's Table returns null instead of adding a
        // row when that id is already present, which is why the result is nullable.
        return table.addItem(new Object[] {
                  new Label(text),
                  new Link("Go to Diagnostics Pages", new ExternalResource(link))}, text);
    }
}
