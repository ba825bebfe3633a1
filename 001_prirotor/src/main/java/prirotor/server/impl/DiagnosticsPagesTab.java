/*
 * Lists one row per alias name, with an enabled checkbox, the name and a link to that alias's
 * diagnostics pages. The table is sorted by name. Ticking a checkbox sets the flag in the
 * DiagnosticsPagesConfig from the store and saves the store at once; a failed save is only logged.
 * refresh() clears the layout and builds the heading and table again from the current alias names.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import org.apache.log4j.Logger;

public final class DiagnosticsPagesTab extends BaseWindow {
	final static Logger logger = Logger.getLogger("prirotor.server.webmapmodule.admin.DiagnosticsPagesWindow");

	private final AliasMap config;
	final ConfigStore<DiagnosticsPagesConfig> pagesStore;

	private final VerticalLayout layout;

	public DiagnosticsPagesTab(final AliasMap config, final ConfigStore<DiagnosticsPagesConfig> pagesStore) {
		super("Available Diagnostics Pages", "diagnostics_pages");
		this.config = config;
		this.pagesStore = pagesStore;

		this.layout = (VerticalLayout) super.getContent();
		buildTable();

		addView(this.config);
	}

	@Override
	public void refresh() {
		// buildTable also adds the heading, so everything must be removed first or the heading and
		// table would appear twice.
		this.layout.removeAllComponents();
		buildTable();
	}

	private void buildTable() {
		final Label heading = ServiceSelectWindow.createHeading1("Available Diagnostics Pages");
		this.layout.addComponent(heading);

		final Table table = new Table();

		table.addContainerProperty("ENABLED", CheckBox.class, null);
		table.addContainerProperty("NAME", Label.class, null);
		table.addContainerProperty("LINK", Link.class, null);

		table.setColumnExpandRatio("ENABLED", .10f);
		table.setColumnExpandRatio("NAME", .45f);
		table.setColumnExpandRatio("LINK", .45f);
		table.setColumnAlignment("ENABLED", Table.ALIGN_CENTER);

		table.setSortContainerPropertyId("NAME");

		// Alias rows are added without bold labels.
		addPageRows(table, this.config.getAliasNames(), false);

		table.setSizeFull();
		table.sort();

		this.layout.addComponent(table);
		this.layout.setExpandRatio(table, 1);
		table.setSizeFull();
		this.layout.setSpacing(true);
		this.layout.setSizeFull();
	}

	/**
	 * Each row's item id is the alias name itself. When bold is set, the name is placed inside
	 * XHTML markup.
	 */
	private void addPageRows(final Table table, final Iterable<String> aliases, final boolean bold) {
		for (final String s : aliases) {
			final Label l;
			if (bold) {
				l = new Label("<b>" + s + "</b>");
				l.setContentMode(Label.CONTENT_XHTML);
			} else {
				l = new Label(s);
			}

			// For an alias "roads", the link is
			// "../../webmap2/diagnostics_pages/html/roads/index.html", relative to the admin
			// page's URL.
			final String url = "../../webmap2/diagnostics_pages/html/" + s + "/index.html";
			final ExternalResource link = new ExternalResource(url);
			final Link l2 = new Link("Go to Diagnostics Pages", link);

			final CheckBox enabled = new CheckBox();
			// The initial state comes from the stored config, where an unknown alias reads as
			// disabled.
			enabled.setValue(this.pagesStore.get().isEnabled(s));
			enabled.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(final Property.ValueChangeEvent event) {
					// Each listener captures its own alias name s, so toggling one row changes
					// only that page's flag.
					final Boolean value = (Boolean) enabled.getValue();
					DiagnosticsPagesTab.this.pagesStore.get().setEnabled(s, value);
					try {
						DiagnosticsPagesTab.this.pagesStore.save();
					} catch (final SaveException e) {
						// The flag has already been changed through setEnabled before the save is
						// tried, and nothing resets it or the checkbox when saving fails.
						logger.error("Failed to save DiagnosticsPages.", e);
					}
				}
			});
			// Immediate mode sends each toggle to the server at once, so it is saved without
			// waiting for another event.
			enabled.setImmediate(true);

			table.addItem(new Object[] {
				enabled,
				l,
				l2
			}, s);
		}
	}
}
