/*
 * Shows the allowed-site rules of one alias in a table and edits them in place. The AccessInfo's
 * allowedSites list is the model, and refreshTable() rebuilds the table from it, using each site's
 * list index as the row id. Edit and Remove work from the selected row or the row context menu;
 * Add, Edit and Remove all change the list, save the store through saveAndNotify and then refresh.
 * The checkbox toggles allowNotReferred and saves the same way. Add and Edit open an AddSiteWindow
 * on the parent window and act in its listener.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.log4j.Logger;

public final class AllowedSitesPanel extends Panel {
	private final static Logger logger = Logger.getLogger("prirotor.server.webmapmodule.admin.AllowedSitesForAlias");
	/**
	 * Shared static actions; getActions returns the same array for every row.
	 */
	private final static Action editAction = new Action("Edit");
	private final static Action removeAction = new Action("Remove");
	private final static Action[] actions = new Action[] {
		editAction,
		removeAction
	};

	private final ConfigStore<AccessInfoMap> aliasStore;
	/**
	 * Looked up once in the constructor; every later change goes through this object.
	 */
	final AccessInfo alias;
	private final Window parentWindow;
	private final Table table;
	private final Button editButton;
	private final Button removeButton;
	/**
	 * Item id of the selected row, which refreshTable makes equal to the list index; null while
	 * nothing is selected.
	 */
	private Integer selectedRow;

	public AllowedSitesPanel(final String alias, final ConfigStore<AccessInfoMap> aliasStore, final Window parentWindow) {
		super(alias);
		this.aliasStore = aliasStore;
		this.alias = aliasStore.get().getAccessInfo(alias);
		this.parentWindow = parentWindow;
		final AllowedSitesPanel panel = this;

		// Init table
		final Table table = new Table();
		table.addContainerProperty("Order", Label.class, null);
		table.addContainerProperty("URL Prefix", Label.class, null);
		table.addContainerProperty("Expiration Date", Label.class, null);
		table.addContainerProperty("Comment", Label.class, null);
		table.setSizeFull();
		table.setSelectable(true);
		// Immediate mode sends selection changes to the server at once, so the buttons enable as
		// soon as a row is clicked.
		table.setImmediate(true);
		table.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(final Property.ValueChangeEvent event) {
				panel.selectedRow = (Integer) event.getProperty().getValue();
				panel.setButtonsEnabled(panel.selectedRow != null);
			}
		});
		table.addActionHandler(new Action.Handler() {
			@Override
			public Action[] getActions(final Object target, final Object sender) {
				return actions;
			}

			@Override
			public void handleAction(final Action action, final Object sender, final Object target) {
				if (editAction.equals(action)) {
					// The context-menu target is the row's item id, which is the index into
					// allowedSites.
					final int row = (Integer) target;
					final AddSiteWindow w = new AddSiteWindow(new AddSiteWindow.SiteListener() {
						@Override
						public void accept(final AllowedSite newSite) {
							// Null means the dialog was cancelled, so the list is left unchanged.
							if (newSite != null) {
								panel.alias.allowedSites.set(row, newSite);
								panel.saveAndNotify("Saved access rule");
								panel.refreshTable();
							}
						}
					});

					final AllowedSite site = panel.alias.allowedSites.get(row);
					w.addButton.setCaption("Save");
					w.setCaption("Edit an Allowed Site");
					// The warning shown for loose prefixes then offers "Save Anyway" instead of
					// "Add Anyway".
					w.confirmCaption = "Save Anyway";
					w.prefixField.setValue(site.prefix);
					w.expiryField.setDate(site.getExpireDate());
					w.commentField.setValue(site.comment);
					panel.parentWindow.addWindow(w);
				} else if (removeAction.equals(action)) {
					final int row = (Integer) target;
					// Because row is an int, this calls List.remove(int index) and removes by
					// position. The later sites shift down one place, and refreshTable renumbers
					// them.
					panel.alias.allowedSites.remove(row);
					panel.saveAndNotify("Removed access rule");
					panel.refreshTable();
				}
			}
		});

		this.table = table;
		refreshTable();

		final CheckBox allowNoReferrer = new CheckBox("Allow non-referred requests", this.alias.allowNotReferred);
		allowNoReferrer.setImmediate(true);
		allowNoReferrer.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(final Property.ValueChangeEvent event) {
				final Boolean allowNotReferred = (Boolean) event.getProperty().getValue();
				panel.alias.allowNotReferred = allowNotReferred;
				panel.saveAndNotify((allowNotReferred ? "Allowing" : "Not allowing") + " non-referred requests.");
			}
		});

		// Reuses the panel's own content layout instead of creating a new one.
		final VerticalLayout content = (VerticalLayout) super.getContent();

		final Button addButton = new Button("Add");
		addButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				panel.parentWindow.addWindow(new AddSiteWindow(new AddSiteWindow.SiteListener() {
					@Override
					public void accept(final AllowedSite newSite) {
						if (newSite != null) {
							panel.alias.allowedSites.add(newSite);
							panel.saveAndNotify("Added access rule");
							panel.refreshTable();
						}
					}
				}));
			}
		});
		this.editButton = new Button("Edit");
		this.editButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				// Edit and Remove are enabled only through setButtonsEnabled(selectedRow != null),
				// so unboxing here expects a selected row.
				final int row = panel.selectedRow;
				final AddSiteWindow w = new AddSiteWindow(new AddSiteWindow.SiteListener() {
					@Override
					public void accept(final AllowedSite newSite) {
						if (newSite != null) {
							panel.alias.allowedSites.set(row, newSite);
							panel.saveAndNotify("Saved access rule");
							panel.refreshTable();
						}
					}
				});

				final AllowedSite site = panel.alias.allowedSites.get(row);
				w.addButton.setCaption("Save");
				w.setCaption("Edit an Allowed Site");
				w.confirmCaption = "Save Anyway";
				w.prefixField.setValue(site.prefix);
				w.expiryField.setDate(site.getExpireDate());
				w.commentField.setValue(site.comment);

				panel.parentWindow.addWindow(w);
			}
		});
		this.removeButton = new Button("Remove");
		this.removeButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				final int row = panel.selectedRow;
				// This is index removal, as in the context-menu handler.
				panel.alias.allowedSites.remove(row);
				panel.saveAndNotify("Removed access rule");
				panel.refreshTable();
				panel.refreshTable();
			}
		});

		// Nothing is selected at first, so both row buttons start disabled.
		setButtonsEnabled(false);

		content.addComponent(this.table);
		// The table takes all height left over after the checkbox and button row.
		content.setExpandRatio(this.table, 1);
		content.addComponent(allowNoReferrer);

		final HorizontalLayout layout = ServiceSelectWindow.wrapInHorizontal(addButton, this.editButton, this.removeButton);
		content.addComponent(layout);

		content.setSizeFull();
		setSizeFull();
	}

	@SuppressWarnings("boxing")
	void refreshTable() {
		this.table.removeAllItems();
		int i = 0;
		for (final AllowedSite site : this.alias.allowedSites) {
			final String date = ExpiryDateField.formatDate(site.getExpireDate());
			this.table.addItem(new Object[] {
				i,
				site.prefix,
				date,
				site.comment
			}, i);
			i++;
		}
	}

	/**
	 * When saving fails, the error is logged and shown; the list change already made by the caller
	 * is kept.
	 */
	private void saveAndNotify(final String message) {
		try {
			this.aliasStore.save();
			this.parentWindow.showNotification(message);
		} catch (final SaveException e) {
			logger.error("Failed to save access info.", e);
			this.parentWindow.showNotification("Failed to save access info", Window.Notification.TYPE_ERROR_MESSAGE);
		}
	}

	private void setButtonsEnabled(final boolean enabled) {
		this.editButton.setEnabled(enabled);
		this.removeButton.setEnabled(enabled);
	}
}
