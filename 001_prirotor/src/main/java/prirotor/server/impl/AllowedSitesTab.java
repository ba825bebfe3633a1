/*
 * Shows a sorted list of alias names beside a detail area. Choosing an alias replaces the detail
 * area with a new AllowedSitesPanel, built from the access info store, for that alias. refresh()
 * rebuilds the name list from the AliasMap.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableSortedSet;
import com.vaadin.data.Property;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.VerticalLayout;

import java.util.Set;

public final class AllowedSitesTab extends BaseWindow {
	private final AliasMap config;
	private final ConfigStore<AccessInfoMap> aliasStore;

	private final GridLayout detailLayout;
	private final ListSelect aliasList;

	public AllowedSitesTab(final AliasMap config, final ConfigStore<AccessInfoMap> aliasStore) {
		super("Allowed Sites");

		this.config = config;
		this.aliasStore = aliasStore;
		setName("allowed_sites");

		// ================= UI =================================
		final VerticalLayout layout = (VerticalLayout) super.getContent();

		final Label heading = ServiceSelectWindow.createHeading1("Allowed Sites");
		layout.addComponent(heading);
		
		final HorizontalLayout horizontal = new HorizontalLayout();

		// ImmutableSortedSet gives alphabetical order and drops duplicate names.
		final Set<String> aliases = ImmutableSortedSet.copyOf(config.getAliasNames());
		this.aliasList = new ListSelect("Select alias to configure", aliases);
		this.aliasList.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(final Property.ValueChangeEvent event) {
				// The selection is taken from the property's string form and checked against the
				// current alias names, so an unknown name leaves the detail area empty.
				final String alias = event.getProperty().toString();

				// Cleared first so the area never holds more than one panel.
				AllowedSitesTab.this.detailLayout.removeAllComponents();
				if (alias != null && config.getAliasNames().contains(alias)) {
					// A new panel is built for each selection, so it reads the alias's access info
					// from the store at that moment.
					final AllowedSitesPanel p = new AllowedSitesPanel(alias, aliasStore, AllowedSitesTab.this);
					AllowedSitesTab.this.detailLayout.addComponent(p);
				}
			}
		});
		addView(config);

		// Once an alias is chosen, the list cannot go back to having no selection.
		this.aliasList.setNullSelectionAllowed(false);
		this.aliasList.setImmediate(true);
		this.aliasList.setSizeFull();
		horizontal.addComponent(this.aliasList);
		horizontal.setSpacing(true);
		horizontal.setExpandRatio(this.aliasList, 0.15f);
		horizontal.setSizeFull();

		// A 1x1 grid holds the single panel for the chosen alias.
		this.detailLayout = new GridLayout(1, 1);
		this.detailLayout.setSizeFull();
		horizontal.addComponent(this.detailLayout);
		horizontal.setExpandRatio(this.detailLayout, 0.85f);

		layout.addComponent(horizontal);
		layout.setExpandRatio(horizontal, 1);
		layout.setSizeFull();
	}

	@Override
	public void refresh() {
		// Only the name list is rebuilt; a panel already in the detail area stays until a new
		// alias is chosen.
		this.aliasList.removeAllItems();
		final Set<String> aliases = ImmutableSortedSet.copyOf(this.config.getAliasNames());
		for (final String alias : aliases) {
			this.aliasList.addItem(alias);
		}
	}
}
