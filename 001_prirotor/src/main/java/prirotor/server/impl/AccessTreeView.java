package prirotor.server.impl;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Resource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

@SuppressWarnings("serial")
public abstract class AccessTreeView<T extends ConfigurableMap> extends VerticalLayout implements ModelListener {
	/** Synchronized tree component. */
	protected final SynchronizedTree tree;

	protected final Window window;

	protected final ServiceAccessManager model;

	/** Manager for tree. */
	protected final T manager;

	/** Holder for manager. */
	private final ConfigStore<T> holder;

	/** Currently selected item. */
	protected Object selected;

	/** If true the control will not be editable. */
	protected final boolean readOnly;

	/** Drop handler class. Enables dropping tree items onto other items. */
	final class TreeDropHandler implements DropHandler {
		/** Tree we are handling drop from. */
		private final Tree tree;
		/**
		 * Holds the enclosing view so drops are forwarded to its onItemDropped.
		 */
		private AccessTreeView<T> owner = AccessTreeView.this;

		/** Constructs drop handler.
		 * @param tree to handle drop from. */
		TreeDropHandler(final Tree tree) {
			this.tree = tree;
		}

		@Override
		public final void drop(final DragAndDropEvent event) {
			// Call the drop functions
			final Transferable transferable = event.getTransferable();
			// Drops that start in another component, or that carry no item id, are ignored.
			if (transferable.getSourceComponent() != this.tree || !(transferable instanceof com.vaadin.event.DataBoundTransferable)) {
				return;
			}

			final Tree.TreeTargetDetails dropData = (Tree.TreeTargetDetails)event.getTargetDetails();
			final Object sourceItemId = ((DataBoundTransferable)transferable).getItemId();
			final Object targetItemId = dropData.getItemIdOver();

			// ignore drop outside nodes
			if (sourceItemId != null && targetItemId != null) {
				this.owner.onItemDropped(targetItemId, sourceItemId);
			}
		}

		@Override
		public final AcceptCriterion getAcceptCriterion() {
			// Accept drops only in the middle of nodes that allow children
			return new And(Tree.TargetItemAllowsChildren.get(), AbstractSelect.VerticalLocationIs.MIDDLE);
		}
	}

	AccessTreeView(final AccessModule am, final Window window, final ConfigStore<T> holder, final boolean enableDragging) {
		// Views over remotely cached data are read-only, which also turns off drag and drop below.
		this.readOnly = am.hasRemoteCache();
		this.model = am.state;
		this.holder = holder;
		this.manager = holder.get();
		// Listeners are registered through weak wrappers so that registration alone does not keep
		// a closed view alive.
		this.manager.addListener(new WeakModelListener(this, this.manager));

		setMargin(true);
		setSpacing(true);

		this.model.addListener(new WeakModelListener(this, this.model));
		this.window = window;

		// Create tree
		final HierarchicalContainer treeContainer = new RefreshingContainer();

		treeContainer.addContainerProperty("value", Object.class, "");
		treeContainer.addContainerProperty("name", String.class, "");
		treeContainer.addContainerProperty("icon", Resource.class, null);
		// Items are sorted with a collator comparator, so name order follows locale rules, not raw
		// character codes.
		treeContainer.setItemSorter(new DefaultItemSorter(new CollatorComparator()));

		this.tree = new SynchronizedTree(treeContainer);
		ServiceSelectWindow.addExpandOnClick(this.tree);
		this.tree.setItemIconPropertyId("icon");
		this.tree.setItemCaptionPropertyId("name");

		this.tree.setImmediate(true);

		this.tree.setNullSelectionAllowed(true);
		this.tree.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(final com.vaadin.data.Property.ValueChangeEvent event) {
				onItemSelected(AccessTreeView.this.tree.getValue());
			}
		});

		final Panel panel = new Panel();
		panel.setStyleName("empty");
		panel.setSizeFull();
		panel.setWidth("100%");
		panel.addComponent(this.tree);
		panel.setScrollable(true);
		addComponent(panel);

		setExpandRatio(panel, 1);

		if (!this.readOnly && enableDragging ) {
			this.tree.setDragMode(Tree.TreeDragMode.NODE);
			this.tree.setDropHandler(new TreeDropHandler(this.tree));
		}
	}

	public final void removeListeners() {
		this.manager.removeListener(this);
		this.model.removeListener(this);
	}

	@Override
	public void modelChanged() {

		// The tree is emptied before the rebuild so that entries removed from the model do not
		// remain in the view.
		this.tree.removeAllItems();
		rebuild();
	}

	/** Rebuild tree from manager state.
	 */
	protected abstract void rebuild();

	/** When item is selected.
	 */
	protected abstract void onItemSelected(Object key);

	/** Refresh view.
	 */
	protected abstract void refreshView();

	/** When an item has been dropped in another item.
	 * @param target
	 * @param source
	 */
	protected abstract void onItemDropped(Object target, Object source);

	/** For save error. */
	protected abstract void onSaveError(SaveException e);

	/** Returns the value of the specified item id.
	 * @param itemId
	 * @return the value of the item or null if none was found or value did not exist.
	 */
	protected final @Nullable Object getItemValue(final Object itemId) {
		final Item item = this.tree.getItem(itemId);
		if (item == null) {
			return null;
		}

		final Property valueProperty = item.getItemProperty("value");
		return valueProperty.getValue();
	}

	/** Add new root item with value. Return itemId of new item. The caption is value.toString().
	 * @return the itemId of the new item.
	 *  */
	protected final Object addNewItem(final Object value, @Nullable final ExternalResource icon) throws RaveException {
		// The container generates the id; a null result means the container refused to add the
		// item.
		final Object itemId = this.tree.addItem();
		if (itemId == null) {
			throw new RaveException("Could not add item to tree.");
		}
		final Item item = this.tree.getItem(itemId);
		setItemProperties(item, value, value.toString(), icon);
		return itemId;
	}

	/** Add new root item with value and ID. Return itemId of new item.
	 *  */
	protected final Object addItem(final Object itemId, final String value, @Nullable final ExternalResource icon) throws RaveException {
		// Adding an id that already exists returns that id unchanged and leaves its existing
		// properties as they are.
		if (this.tree.containsId(itemId)) {
			return itemId;
		}
		final Item item = this.tree.addItem(itemId);
		if (item == null) {
			throw new RaveException("Could not add item to tree.");
		}
		setItemProperties(item, itemId, value, icon);
		return itemId;
	}


	private static void setItemProperties(final Item item, final Object id, final String value, @Nullable final ExternalResource icon) throws RaveException {
		if (item == null) {
			throw new RaveException("Can not set properties for null item (caption: '" + value + "')");
		}
		setItemProperty(item, "value", id);
		setItemProperty(item, "name", value);
		if (icon != null) {
			setItemProperty(item, "icon", icon);
		}
	}

	private static void setItemProperty(final Item item, final String propertyName, final Object value) throws RaveException {
		try{
			item.getItemProperty(propertyName).setValue(value);
		}
		catch (final Exception e) {
			throw new RaveException("Could not set property '" + propertyName + "': " + e.getMessage());
		}
	}

	/** Sort items by name.
	 */
	protected final void sortByName() {
		// Sorting happens under the tree lock so it cannot interleave with other locked tree
		// updates.
		synchronized (this.tree.lock) {
			this.tree.container.sort(new Object[] { "name" }, new boolean[] { true });
		}
	}

	/** Checks if the specified item has children.
	 * @param itemId
	 * @return true if item has children.
	 */
	protected final boolean hasChildren(final Object itemId) {
		return !this.tree.getChildren(itemId).isEmpty();
	}

	/** Save the managed data and show a notification with the specified message.
	 * @param message
	 */
	protected final void saveAndNotify(final String message) {
		// The notification appears only after a successful save; a failure goes to onSaveError
		// instead.
		try {
			this.holder.save();
			this.window.showNotification(message);
		}
		catch (final SaveException e1) {
			onSaveError(e1);
		}
	}

	protected final void setItemIcon(final Object itemId, final ExternalResource icon) {
		final Property iconProperty = this.tree.getContainerProperty(itemId, "icon");
		if (iconProperty != null) {
			iconProperty.setValue(icon);
		}
	}
}
