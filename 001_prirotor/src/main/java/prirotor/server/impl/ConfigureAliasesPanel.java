/*
 * Shows a tree whose top-level items are the given configuration names and whose leaves are the
 * AliasEntry objects attached to them, and lets the user add, edit, remove and drag aliases
 * between names. Each change is applied to the AliasMap held by the ConfigStore, mirrored in the
 * tree, then saved, with a notification for success or failure. selectedItem, set by tree clicks,
 * is the shared state that the button handlers read, and the buttons are enabled according to
 * whether it is a name or an entry. Model change events from the map or the module rebuild the
 * whole tree.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableSortedSet;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A {@code ConfigureAliasesPanel} shows a panel where users can manage their aliases.
 */
public final class ConfigureAliasesPanel extends VerticalLayout {
	final static Logger LOG = Logger.getLogger("prirotor.server.misc.config.ConfigureAliasesPanel");
	final ConfigStore<AliasMap> configStore;
	final Window parentWindow;
	final Tree aliasTree;
	private final Button addButton;
	private final Button removeButton;
	private final Button editButton;

	// all the configurations that serves as potential parents for the aliases
	Collection<String> aliasNames;
	/**
	 * Last clicked tree item, either a String configuration name or an AliasEntry; the Add handler
	 * casts it to String and the Edit and Remove paths cast it to AliasEntry, which the enabling
	 * logic in the click listener keeps consistent.
	 */
	Object selectedItem;
	/**
	 * Held in a field so the listener object stays strongly referenced for as long as the panel
	 * exists; every registration below wraps this one instance.
	 */
	private final ModelListener modelListener = new ModelListener() {
		@Override
		public final void modelChanged() {
			refresh();
		}
	};

	public ConfigureAliasesPanel(NormalServerModule model, Collection<String> aliasNames, ConfigStore<AliasMap> aliasMap,
			Window parent, boolean editable) {
		setMargin(true);
		setSpacing(true);

		// Listen for changes to the model and update the view when it happens
		this.aliasNames = aliasNames;
		this.configStore = aliasMap;
		aliasMap.get().addListener(new WeakModelListener(modelListener, aliasMap.get()));

		model.addListener(new WeakModelListener(modelListener, model));
		this.parentWindow = parent;

		Tree tree = new Tree();
		ServiceSelectWindow.addExpandOnClick(tree);
		tree.setSizeFull();
		tree.setImmediate(true);
		aliasTree = tree;

		aliasTree.addListener(new ItemClickEvent.ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent event) {
				final Object itemId = event.getItemId();
				disableButtons();
				selectedItem = itemId;
				// Buttons are enabled only when the clicked item was not already selected, so
				// clicking a selected item leaves all three disabled; entries enable Edit and
				// Remove, and configuration names enable Add.
				if (itemId != null && !aliasTree.isSelected(itemId)) {
					if (selectedItem instanceof AliasEntry) {
						removeButton.setEnabled(true);
						editButton.setEnabled(true);
					} else {
						addButton.setEnabled(true);
					}
				}
			}
		});

		// the user drags and drops aliases to the configuration whom it should
		// map to
		aliasTree.setDragMode(Tree.TreeDragMode.NODE);
		aliasTree.setDropHandler(new AliasDropHandler(aliasTree));
		aliasTree.setSizeFull();
		populateTree();

		Panel panel = new Panel();
		panel.setSizeFull();
		panel.setWidth("100%");
		panel.addComponent(aliasTree);
		panel.setScrollable(true);
		addComponent(panel);
		setExpandRatio(panel, 1.0f);
		setMargin(false);
		if (!editable) {
			panel.setStyleName("empty");
		}

		addButton = new Button("Add Alias");
		addButton.addListener(new Button.ClickListener() {
			@Override
			public final void buttonClick(Button.ClickEvent event) {
				// The cast holds because Add is only enabled after clicking a non-AliasEntry item,
				// which here is a configuration name.
				final AliasEditWindow requestAliasWindow = new AliasEditWindow((String) selectedItem,
						new AliasEditWindow.SubmitListener() {
							@Override
							public final void onSubmit(AliasEntry alias) {
								if (null != alias) {
									if (LOG.isDebugEnabled()) {
										LOG.debug("Adding alias " + alias.alias + " for " + alias.aliasFor);
									}
									final AliasMap aliases = configStore.get();
									aliases.addAlias(alias.alias, alias);
									addAliasItem(aliasTree, alias);
									try {
										configStore.save();
										parentWindow.showNotification("Alias added");
									} catch (SaveException ex) {
										showSaveError(ex);
									}
								}
							}
						});
				parentWindow.addWindow(requestAliasWindow);
			}
		});

		removeButton = new Button("Remove");
		removeButton.addListener(new Button.ClickListener() {
			@Override
			public final void buttonClick(Button.ClickEvent event) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Removing alias " + selectedItem);
				}
				// removeSelected treats selectedItem as an AliasEntry, which holds because Remove
				// is only enabled for entries; the map is changed even if the save below fails.
				removeSelected();
				aliasTree.removeItem(selectedItem);
				try {
					configStore.save();
					disableButtons();
					parentWindow.showNotification("Alias removed");
				} catch (SaveException ex) {
					showSaveError(ex);
				}

			}
		});

		editButton = new Button("Edit");
		editButton.addListener(new Button.ClickListener() {

			@Override
			public final void buttonClick(Button.ClickEvent event) {
				final AliasEntry alias = (AliasEntry) selectedItem;
				final AliasEditWindow requestAliasWindow = new AliasEditWindow(alias,
						new AliasEditWindow.SubmitListener() {
							@Override
							public final void onSubmit(AliasEntry alias) {
								if (null != alias) {
									if (LOG.isDebugEnabled()) {
										LOG.debug("Editing alias " + alias.alias + " for " + alias.aliasFor);
									}
									// The old entry is removed by its alias name and the edited
									// one is put back under the same name, since the edit dialog
									// does not let the name change; the tree item is swapped the
									// same way.
									removeSelected();
									final AliasMap aliases = configStore.get();
									aliases.addAlias(alias.alias, alias);
									aliasTree.removeItem(selectedItem);
									addAliasItem(aliasTree, alias);
									try {
										configStore.save();
										parentWindow.showNotification("Alias modified");
									} catch (SaveException ex) {
										showSaveError(ex);
									}
								}
							}
						});
				parentWindow.addWindow(requestAliasWindow);
			}
		});

		disableButtons();
		addComponent(ServiceSelectWindow.wrapInHorizontal(addButton, editButton, removeButton));
		setSizeFull();
	}

	void refresh() {
		aliasTree.removeAllItems();
		populateTree();
	}

	final void removeSelected() {
		final AliasEntry selectedEntry = (AliasEntry) selectedItem;
		final AliasMap aliases = configStore.get();
		aliases.removeAlias(selectedEntry.alias);
	}

	final void showSaveError(SaveException ex) {
		LOG.error("Failed to save aliases.", ex);
		parentWindow.showNotification("Failed to save aliases", Window.Notification.TYPE_ERROR_MESSAGE);
	}

	/**
	 * Names are copied into a sorted set first, so top-level items appear in natural String order
	 * with duplicates collapsed; a null name would make the copy throw.
	 */
	private void populateTree() {
		// first add all the potential parents
		aliasTree.removeAllItems();
		for (final String parentAbsoluteConfigName : ImmutableSortedSet.copyOf(aliasNames)) {
			aliasTree.addItem(parentAbsoluteConfigName);
		}

		final AliasMap aliases = configStore.get();
		// then create "leaf" entries for each alias
		for (final String alias : aliases.getAliasNames()) {
			final AliasEntry aliasEntry = aliases.getAlias(alias);
			addAliasItem(aliasTree, aliasEntry);
		}
	}

	/**
	 * Entries whose target name is not among aliasNames stay in the map but are not shown; shown
	 * entries become leaves under their target's item.
	 */
	final void addAliasItem(Tree aliasTree, AliasEntry aliasEntry) {
		// since the alias might not be available, it may not display.
		if (!aliasNames.contains(aliasEntry.aliasFor)) {
			// not available
			return;
		}

		aliasTree.addItem(aliasEntry);
		aliasTree.setChildrenAllowed(aliasEntry, false);
		aliasTree.setParent(aliasEntry, aliasEntry.aliasFor);
	}

	private void disableButtons() {
		addButton.setEnabled(false);
		removeButton.setEnabled(false);
		editButton.setEnabled(false);
	}

	final class AliasDropHandler implements DropHandler {
		private final Tree tree;

		public AliasDropHandler(Tree tree) {
			this.tree = tree;
		}

		@Override
		public final AcceptCriterion getAcceptCriterion() {
			// Drops are accepted only onto the middle of an item that allows children, which
			// excludes alias leaves, so an alias can only be dropped onto a configuration name.
			return new And(Tree.TargetItemAllowsChildren.get(), AbstractSelect.VerticalLocationIs.MIDDLE);
		}

		@Override
		public final void drop(DragAndDropEvent event) {
			// Wrapper for the object that is dragged
			Transferable t = event.getTransferable();

			// Make sure the drag source is the same tree
			if (t.getSourceComponent() != tree || !(t instanceof DataBoundTransferable)) {
				return;
			}

			Tree.TreeTargetDetails target = (Tree.TreeTargetDetails) (Object) event.getTargetDetails();

			// Get ids of the dragged item and the target item
			Object sourceItemId = ((DataBoundTransferable) t).getItemId();
			Object targetItemId = target.getItemIdOver();

			if (sourceItemId == null || targetItemId == null || !(sourceItemId instanceof AliasEntry)) {
				return;
			}
			final String newTargetItemId = targetItemId.toString();
			// Dropping onto the alias's current parent does nothing, so no save happens.
			final String oldTargetItemId = aliasTree.getParent(sourceItemId).toString();
			if (newTargetItemId.equals(oldTargetItemId)) {
				return;
			}
			final AliasEntry alias = (AliasEntry) sourceItemId;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Moving alias " + alias.alias + " to configuration " + targetItemId);
			}
			// The tree item is the same AliasEntry object stored in the map, so changing its field
			// in place is what the save persists; its map key, the alias name, is unchanged.
			alias.aliasFor = (String) targetItemId;
			aliasTree.setParent(alias, targetItemId);
			try {
				configStore.save();
				parentWindow.showNotification("Alias moved");
			} catch (SaveException ex) {
				showSaveError(ex);
			}
		}

	}

}
