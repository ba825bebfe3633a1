/*
 * Shows service keys in a Vaadin tree and lets the user add, edit, move and remove them. In TREE
 * mode keys hang under their user; in LIST mode they hang under service, then user. The
 * constructor builds the filter controls and buttons, then rebuild() reads the manager's keys
 * (plus keyModel's aliases in LIST mode) into the tree and reinstalls the filters. Edits open a
 * KeyEditPanel in the shared layout and disable this panel until the save callback re-enables it.
 * Changes go through manager and then saveAndNotify. The field selected, updated in
 * onItemSelected, decides which buttons are enabled.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

/**
 * Panel for managing keys.
 */
public final class KeyPanel extends AccessTreeView<KeyStore>
{
	/**
	 * Package-visible logger shared by the anonymous listeners and callbacks below.
	 */
	static final Logger				logger		= Logger.getLogger("prirotor.server.accessmodule.admin.KeyPanel");
	private static final ExternalResource	databaseIcon	= new ExternalResource("../access/shared/images/small/database-medium.png");
	private static final ExternalResource	keyIcon			= new ExternalResource("../access/shared/images/small/key.png");
	/**
	 * The tree's style generator swaps this icon onto items whose key has expired.
	 */
	private static final ExternalResource	expiredKeyIcon	= new ExternalResource("../access/shared/images/small/key--exclamation.png");
	private static final ExternalResource	userIcon		= new ExternalResource("../access/shared/images/small/user.png");
	/** Button to add a user with a key. */
	private final Button		addUserKeyButton;
	/** Button to add a key for the selected user. */
	private final Button		addKeyButton;
	/** Button to remove the selected keys or users. */
	private final Button		removeButton;
	/** Button to edit the selected key or user. */
	private final Button		propertiesButton;
	/** Field for filtering tree items by name. */
	private final TextField	filterField;
	/**
	 * Holds one of four fixed mode strings. Its current string is handed to ExpiryKeyFilter each
	 * time the filters are rebuilt.
	 */
	private final ComboBox	filterCombo;
	/**
	 * Holds ViewMode.TREE or ViewMode.LIST and selects the branch taken in rebuild().
	 */
	private final int		viewMode;
	/**
	 * Container that receives each KeyEditPanel opened from this panel.
	 */
	private final HorizontalLayout layout;
	/**
	 * Supplies the service alias entries read by rebuild() in LIST mode.
	 */
	private final ServiceMap	keyModel;

	public KeyPanel(final AccessModule module, final ConfigStore<KeyStore> holder, final ServiceMap keyModel, final Window parentWindow, final int viewMode, HorizontalLayout layout)
	{
		// The last argument to the superclass is true for every mode except LIST.
		super(module, parentWindow, holder, viewMode != ViewMode.LIST);
		setHeight("100%");
		this.setMargin(false);
		this.keyModel = keyModel;
		this.keyModel.addListener(this);
		this.viewMode = viewMode;
		this.layout   = layout;
		this.filterField = new TextField();
		this.filterField.setInputPrompt("Filter");
		this.filterField.setImmediate(true);
		// Reads filterCombo when a text change arrives. By then the constructor has assigned it,
		// even though the combo is created further down.
		this.filterField.addListener(new FieldEvents.TextChangeListener()
			{

				@Override
				public void textChange(final FieldEvents.TextChangeEvent event)
				{
					final String filterMode = filterCombo.getValue().toString();
					final String filterText = event.getText();
					applyFilters(filterText, filterMode);
				}
			});
		tree.addListener(new Property.ValueChangeListener()
			{

				@Override
				public void valueChange(final Property.ValueChangeEvent event)
				{
					tree.requestRepaint();
				}
			});
		// Leaves the icon alone for keys that have not expired. An expired key gets the warning
		// icon as a side effect of styling. Non-key items are marked "no-children" only when they
		// have no children.
		tree.setItemStyleGenerator(new Tree.ItemStyleGenerator()
			{
				@Override
				public String getStyle(Object itemId)
				{
					Object value = getItemValue(itemId);
					if (value instanceof ServiceKey)
					{
						ServiceKey key = (ServiceKey) value;
						if (key.isExpired())
						{
							setItemIcon(itemId, KeyPanel.expiredKeyIcon);
							return "expired";
						}
						return isAlmostExpired(key)? "almostExpired" : "ok";
					}

					return hasChildren(itemId)? null : "no-children";
				}
			});
		// Tooltip text appears only for expired or soon-to-expire keys. Every other item returns
		// null.
		tree.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator()
			{
				@Override
				public String generateDescription(Component source, Object itemId, Object propertyId)
				{
					Object value = getItemValue(itemId);
					if (value instanceof ServiceKey)
					{
						ServiceKey key = (ServiceKey) value;
						if (key.isExpired())
							return "Key expired on " + key.getExpiration();
						if (isAlmostExpired(key))
							return "Key will expire soon";
					}

					return null;
				}
			});

		// The combo starts at "Show All" and allows neither typing nor a null value, so the
		// getValue().toString() calls in the listeners always get one of the four added strings.
		this.filterCombo = new ComboBox();
		this.filterCombo.addItem("Show All");
		this.filterCombo.addItem("Show Expired");
		this.filterCombo.addItem("Show Almost Expired");
		this.filterCombo.addItem("Hide Expired");
		this.filterCombo.setValue("Show All");
		this.filterCombo.setTextInputAllowed(false);
		this.filterCombo.setNullSelectionAllowed(false);
		this.filterCombo.setImmediate(true);
		this.filterCombo.addListener(new Property.ValueChangeListener()
			{

				@Override
				public void valueChange(final Property.ValueChangeEvent event)
				{
					final String filterMode = event.getProperty().getValue().toString();
					final String filterText = filterField.getValue().toString();
					applyFilters(filterText, filterMode);
				}
			});
		// All four buttons must exist before refreshView(), which disables three of them.
		addUserKeyButton = new Button("Add User / Key");
		addKeyButton = new Button("Add Key");
		propertiesButton = new Button("Properties");
		removeButton = new Button("Remove");
		refreshView();

		// Only this button is enabled here. The other three start disabled and are switched on by
		// onItemSelected.
		addUserKeyButton.setEnabled(!readOnly);

		// With multi-select on, selected can be a Collection, which getSelectedItem and
		// isAllKeysSelected unpack.
		tree.setMultiSelect(true);
		// One listener serves all four buttons and tells them apart by identity.
		final Button.ClickListener listener = new Button.ClickListener() {

			@Override
			public void buttonClick(final Button.ClickEvent event) {
				if (event.getButton() == addUserKeyButton) {
					openAddKeyPanel(true);
				}
				else if (event.getButton() == addKeyButton) {
					openAddKeyPanel(false);
				}
				else if (event.getButton() == removeButton) {
					// Removal has three cases: a single key, a single user, or a multi-selection
					// made up only of keys and users. For the last case, checkKeys fills the map
					// grouped by user, and any non-empty message it returns is shown as an error
					// that stops the removal.
					final Object selection = getSelectedItem();
					if (isKeySelected() && selection != null)
					{
						new KeyDialogs(manager, window, KeyPanel.this, selection).showRemoveKeyDialog();
					}
					else if (isUserSelected() && selection != null)
					{
						new KeyDialogs(manager, window, KeyPanel.this, selection).showRemoveUserDialog();
					}
					else if(isAllKeysSelected()) {
						KeyDialogs dialog = new KeyDialogs(manager, window, KeyPanel.this, selected);
						HashMap<UserNode, ArrayList<ServiceKey>> keys = new HashMap<>();
						String keyCheck = dialog.checkKeys(keys);
						if(!keyCheck.isEmpty()) {
							dialog.window.showNotification(keyCheck, Window.Notification.TYPE_ERROR_MESSAGE);
							return;
						}
						KeyDialogs.RemovalCallback callback = dialog.new RemovalCallback();
						callback.keys = keys;
						dialog.removeKeys(keys, callback);
					}
				}
				else if (event.getButton() == propertiesButton) {
					// Properties acts on a single selected item. A key opens KeyEditPanel; a user
					// opens a rename dialog.
					final Object obj = getItemValue(getSelectedItem());
					if (obj instanceof ServiceKey) {
						final ServiceKey serviceKey = (ServiceKey) obj;
						setEnabled(false);
						layout.addComponent(new KeyEditPanel(serviceKey, manager, keyModel, layout, KeyPanel.this, readOnly, new KeyEditPanel.SaveCallback() {
							@Override
							public void save(final String key, final String user, final String description, final String allowedReferrer, final Date expiration, final Set<String> allowedServices) {
								setEnabled(true);
								resetFilters();
								if (key != null) {
									if (logger.isDebugEnabled()) {
										logger.debug("Editing key " + key + " for " + user);
									}
									// Reads the selection again at save time to find which key is
									// being edited.
									final ServiceKey chosenKey = (ServiceKey) getItemValue(getSelectedItem());
									if (chosenKey == null) {
										logger.warn("Trying to edit null key.");
										return;
									}
									try {
										final String[] allowedServicesArray = allowedServices.toArray(new String[allowedServices.size()]);
										// If the key string is unchanged the entry is replaced in
										// place. Otherwise the new string is added first and the
										// old one removed, so editing "abc" into "xyz" calls
										// addKey("xyz") and then removeKey("abc"). If addKey
										// throws, "abc" is left untouched.
										if (key.equals(chosenKey.key))
										{
											manager.replaceKey(user, key, expiration, description, allowedReferrer, allowedServicesArray);
										}
										else
										{
											manager.addKey(user, key, expiration, description, allowedReferrer, allowedServicesArray);
											manager.removeKey(chosenKey.key);
										}
										saveAndNotify("Key modified");
									}
									catch (final Exception e)
									{
										logger.error(String.format("Failed to create key '%s'.", key), e);
										window.showNotification("Failed to create key<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
									}
								}
							}
						}));
					} else if (obj instanceof UserNode) {
						// Renaming a user rewrites every key whose user equals the old name,
						// through replaceKey with the new name. A failing key is reported and the
						// loop goes on to the rest; saveAndNotify runs afterwards either way.
						final UserNode user = (UserNode) obj;
						final TextField userName = new TextField("New name:", user.name);
						userName.setWidth("100%");
						window.addWindow(new ConfirmWindow("Edit User", userName, "Save", "Cancel", new ConfirmWindow.Callback() {

							@Override
							public void confirm() {
								resetFilters();
								final Map<String, ServiceKey> entries = manager.getEntries();
								final Set<String> keys = entries.keySet();
								for (final String key : keys) {
									final ServiceKey sKey = entries.get(key);
									if (user.name.equals(sKey.user)) {
										try
										{
											manager.replaceKey(userName.getValue().toString(), sKey.key, sKey.expiration, sKey.description, 
													sKey.getAllowedReferrer(), sKey.getServices().toArray(new String[sKey.getServices().size()]));
										}
										catch (final Exception e)
										{
											logger.error(String.format("Failed to edit key '%s'.", sKey.key), e);
											window.showNotification("Failed to edit key<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
										}
									}
								}
								saveAndNotify("User modified");
							}

							@Override
							public void cancel() {
							}
						}));
					}
				}
			}
		};
		// Only Properties is wired in read-only mode; the edit panel also receives readOnly.
		propertiesButton.addListener(listener);
		if (!readOnly)
		{
			addUserKeyButton.addListener(listener);
			addKeyButton.addListener(listener);
			removeButton.addListener(listener);
		}

		// Puts the four buttons and both filter controls in one horizontal row above the tree.
		final Component buttonLayout = ServiceSelectWindow.wrapInHorizontal(addUserKeyButton, addKeyButton, propertiesButton, removeButton, filterField, filterCombo);
		addComponent(buttonLayout);
		// Fills the tree and installs the current filters.
		rebuild();
	}


	/**
	 * Detects if a key is about to expire (less than a month until its
	 * expiration).
	 */
	@SuppressWarnings("null")
	static boolean isAlmostExpired(final ServiceKey key)
	{
		// Moves one month ahead of now. Any expiration before that instant counts, so
		// already-expired keys also return true; callers check isExpired() first. For example, if
		// today is March 10, a key expiring April 2 is almost expired and one expiring April 20 is
		// not.
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		final Date today = c.getTime();

		return key.expiration.before(today);
	}

	/**
	 * The filter is built from the combo's mode string, not from a user name.
	 */
	private Container.Filter userFilter(final String value) {
		return new ExpiryKeyFilter(value, tree);
	}
	
	private Container.Filter nameFilter(final String value) {
		return new TreeServiceFilter("name", value, true, false, tree);
	}

	/** Replaces the tree filters with the given name filter and filter mode. */
	private void applyFilters(final String filterText, final String filterMode)
	{
		// Clearing first keeps each call from stacking extra filters on top of the old ones.
		tree.clearFilters();
		final Container.Filter nameFilter = nameFilter(filterText);
		final Container.Filter expiredFilter = userFilter(filterMode);
		tree.addFilter(nameFilter);
		tree.addFilter(expiredFilter);
	}

	/**
	 * Opens the panel for adding a key, for the selected service, for a new
	 * user or for the selected user.
	 */
	private void openAddKeyPanel(final boolean newUser)
	{
		// A selected user supplies its name and a selected service supplies its id, both through
		// toString(). With no single selection, both stay null.
		final Object selectedItem = getItemValue(getSelectedItem());
		String user = null;
		String serviceId = null;
		if (selectedItem != null) {
			if (isUserSelected()) {
				user = selectedItem.toString();
			} else if (isServiceSelected()) {
				serviceId = selectedItem.toString();
			}
		}
		// Re-enables the panel and resets the filters before saving. Failures are rethrown as
		// ConfigException so the edit panel can show them. The KeyConfigException catch has to
		// come before the general Exception catch.
		final KeyEditPanel.SaveCallback addCallback = new KeyEditPanel.SaveCallback() {
			@Override
			public void save(final String key, final String user, final String description, final String allowedReferrer, final Date expiration, @NonNull final Set<String> allowedServices) throws ConfigException {
				setEnabled(true);
				resetFilters();
				if (key != null) {
					if (logger.isDebugEnabled())
                    {
                        logger.debug("Adding key " + key + " for " + user);
                    }
					try
					{
						final String[] allowedServicesArray = allowedServices.toArray(new String[allowedServices.size()]);
						manager.addKey(user, key, expiration, description, allowedReferrer, allowedServicesArray);
						saveAndNotify("Key added");
					}
					catch (final KeyConfigException e)
					{
						logger.error(String.format("Failed to create key '%s'.", key), e);
						// A KeyConfigException is reported as a key containing ":". Any other
						// failure is reported as a duplicate key. Both are rethrown so the edit
						// panel can show the message.
						throw new ConfigException("Failed to create key. Make sure the key does not contain ':'.");
					}
					catch (final Exception e)
					{
						logger.error(String.format("Failed to create key '%s'.", key), e);
						throw new ConfigException("Failed to create key. Make sure the key is unique.");
					}
                }
			}
		};

		// The panel stays disabled until a save callback calls setEnabled(true).
		setEnabled(false);
		// A selected service takes precedence. Otherwise Add User / Key opens an empty panel and
		// Add Key uses the selected user, which onItemSelected only allows when a user is
		// selected.
		if (serviceId != null && isServiceSelected())
		{
			layout.addComponent(new KeyEditPanel(manager, serviceId, keyModel, layout, this, readOnly, addCallback));
		}
		else if (newUser)
		{
			layout.addComponent(new KeyEditPanel(manager, keyModel, layout, this, readOnly, addCallback));
		}
		else // Add a key for the selected user.
		{
			layout.addComponent(new KeyEditPanel(user, manager, keyModel, layout, this, readOnly, addCallback));
		}
	}

	/** Adds a key below a node for its user. */
	private void addUser(final String user, final ServiceKey key) throws RaveException
	{
		// Each key becomes a leaf that is parented under the item for its user's UserNode.
		final UserNode userNode = new UserNode(user);
		final Object userItemId = addItem(userNode, userNode.toString(), userIcon);
		final Object keyItemId = addNewItem(key, keyIcon);
		tree.setChildrenAllowed(keyItemId, false);
		tree.setParent(keyItemId, userItemId);
	}
			
	@Override
	protected final void rebuild()
	{
		// Filters are removed while items are added and installed again at the end.
		tree.clearFilters();
		switch(viewMode) {
		case ViewMode.TREE: {
			tree.requestRepaint();

			final Map<String, ServiceKey> entries = manager.getEntries();
			// The TreeSet makes keys get added in sorted order of their ids.
			final TreeSet<String> keys = new TreeSet<String>(entries.keySet());
			for (final String key : keys)
			{
				final ServiceKey sKey = entries.get(key);
				if (sKey instanceof LicenseKey2)
				{
					// License keys are not listed.
				}
				else
				{
					try {
						addUser(sKey.user, sKey);
					} catch (final RaveException e) {
						logger.error("Error adding key '" + sKey.key + "' to tree.", e);
					}
				}
			}
			
			break;
		}
		case ViewMode.LIST: {
			// Add service nodes
			final Map<String,HashMap<String,ArrayList<ServiceKey>>> serviceKeyMap = new HashMap<>();
			for (final String id : model.getServices().keySet())
				serviceKeyMap.put(id, new HashMap<String,ArrayList<ServiceKey>>());
			// Each alias makes sure that both its group id and its alias id have a service entry.
			final TreeMap<String,BaseService> aliasGroups = new TreeMap<>(keyModel.getEntries());
			for (BaseService t : aliasGroups.values())
			{
				if (t instanceof ServiceAlias)
				{
					final ServiceAlias alias = (ServiceAlias) t;
					final String aliasId  = alias.aliasId;
					final String groupId  = alias.getId();
					if (!serviceKeyMap.containsKey(groupId))
						serviceKeyMap.put(groupId, new HashMap<String,ArrayList<ServiceKey>>());
					if (!serviceKeyMap.containsKey(aliasId))
						serviceKeyMap.put(aliasId, new HashMap<String,ArrayList<ServiceKey>>());
				}
			}

			// Add keys to service nodes.
			tree.requestRepaint();
			final Map<String, ServiceKey> entries = manager.getEntries();
			final TreeSet<String> keys = new TreeSet<String>(entries.keySet());
			for (final String key : keys)
			{
				final ServiceKey sKey = entries.get(key);
				if (sKey != null && !(sKey instanceof LicenseKey2))
				{
					final String user = sKey.user;

					// A key is listed under each of its services that has an entry. A key for user
					// u with services {A, B} therefore appears under both A/u and B/u, and
					// services with no entry are skipped.
					for (final String serviceId : sKey.getServices())
					{
						if (serviceKeyMap.containsKey(serviceId))
						{
							HashMap<String,ArrayList<ServiceKey>> map = serviceKeyMap.get(serviceId);
							if (!map.containsKey(user))
								map.put(user, new ArrayList<ServiceKey>());
							map.get(user).add(sKey);
						}
					}
				}
			}
			// Service nodes are added in sorted id order. If creating a ServiceNode fails, that
			// service and all of its users are skipped.
			for (String serviceId : new TreeSet<>(serviceKeyMap.keySet()))
			{
				Object serviceItemId;
				try {
					final ServiceNode serviceNode = new ServiceNode(serviceId);
					serviceItemId = this.addItem(serviceNode, serviceNode.toString(), databaseIcon);
				} catch (RaveException | ConfigException e) {
					logger.error("Error adding service '" + serviceId + "' to tree.", e);
					continue;
				}
				HashMap<String,ArrayList<ServiceKey>> keyMap = serviceKeyMap.get(serviceId);
				for (String userId : keyMap.keySet())
				{
					try
					{
						// User nodes are created separately under each service, so one user can
						// appear under several services.
						Object userItemId = this.addNewItem(new UserNode(userId), userIcon);
						tree.setParent(userItemId, serviceItemId);
						ArrayList<ServiceKey> keyList = keyMap.get(userId);
						for (ServiceKey key : keyList)
						{
							try {
								Object itemId = this.addNewItem(key, keyIcon);
								tree.setParent(itemId, userItemId);
								tree.setChildrenAllowed(itemId, false);
							} catch (final RaveException e) {
								logger.error("Error adding key '" + key.key + "' to tree.", e);
							}
						}
					} catch (RaveException e) {
						logger.error("Error adding user '" + userId + "' to tree.", e);
					}
				}
			}
			break;
		}
		}
		// After sorting, the filters are rebuilt from the field's and combo's current values, so a
		// rebuild keeps the filter the user chose.
		sortByName();
		final String filterValue = this.filterField.getValue().toString();
		final String filterMode = this.filterCombo.getValue().toString();
		final Container.Filter nameFilter = nameFilter(filterValue);
		final Container.Filter expiredFilter = userFilter(filterMode);
		tree.addFilter(nameFilter);
		tree.addFilter(expiredFilter);
	}
	
	/**
	 * Clears the tree filters and puts both controls back to their defaults. Callers use it before
	 * changing keys.
	 */
	final void resetFilters()
	{
		tree.clearFilters();
		filterField.setValue("");
		filterCombo.setValue("Show All");
	}
	
	private boolean isKeySelected()
	{
		return getItemValue(getSelectedItem()) instanceof ServiceKey;
	}
	
	/**
	 * True only for a non-empty multi-selection in which every entry is a key or a user. A single
	 * non-collection selection, or any selected service, gives false.
	 */
	private boolean isAllKeysSelected() {
		if(selected instanceof Collection<?>) {
			Collection<Object> selection = (Collection<Object>)selected;
			if(selection.isEmpty())
				return false;
			for(Object entry : selection)
				if(!(getItemValue(entry) instanceof ServiceKey) && !(getItemValue(entry) instanceof UserNode))
					return false;
			return true;
		} else {
			return false;
		}
	}

	private boolean isServiceSelected()
	{
		return getItemValue(getSelectedItem()) instanceof BaseService;
	}

	private boolean isUserSelected()
	{
		return getItemValue(getSelectedItem()) instanceof UserNode;
	}

	/**
	 * Returns the item only when exactly one is selected. Zero or several selected items give
	 * null, so the single-item checks fail for multi-selections.
	 */
	final @Nullable Object getSelectedItem() {
		if(selected instanceof Collection<?>) {
			// If there is just one item selected, get it.
			Collection<Object> selection = (Collection<Object>)selected;
			if(selection.size() == 1)
				return selection.iterator().next();
			else
				return null;
		} else {
			return selected;
		}
	}

	@Override
	protected final void onItemSelected(final Object newSelection)
	{
		// The buttons are disabled first, and then the new selection decides which to enable
		// again.
		refreshView();
		selected = newSelection;
		if(readOnly)
			propertiesButton.setEnabled(isKeySelected());
		else
		{
			addKeyButton.setEnabled(isUserSelected());
			propertiesButton.setEnabled(isUserSelected() || isKeySelected());
			// Remove is the only button that also works for a multi-selection.
			removeButton.setEnabled(isKeySelected() || isUserSelected() || isAllKeysSelected());
		}
	}

	@Override
	protected final void refreshView()
	{
		// Add User / Key is left alone because it does not depend on the selection.
		addKeyButton.setEnabled(false);
		propertiesButton.setEnabled(false);
		removeButton.setEnabled(false);
	}

	@Override
	protected final void onSaveError(@NonNull final SaveException e)
	{
		logger.error("Failed to save keys.", e);
		window.showNotification("Failed to save keys<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
	}

	@Override
	protected final void onItemDropped(final Object item, final Object dropItem)
	{
		// Handles a drop that reassigns a key to a user. It does nothing unless the dropped item
		// holds a key and the target is a UserNode.
		resetFilters();
		final Object obj = getItemValue(dropItem);
		if (obj instanceof ServiceKey)
		{
			final ServiceKey dropKey = (ServiceKey) obj;
			final Object item2 = item;
			final Object dropItem2 = dropItem;
			
			if (item2 == null || dropItem2 == null || !(item2 instanceof UserNode))
				return;
			
			final ServiceKey key = (ServiceKey)getItemValue(dropItem2);
			// Nothing is done when the key already belongs to the target user. Otherwise
			// replaceKey moves it, and saveAndNotify runs even if the move failed.
			if(key!=null && !dropKey.user.equals(item2.toString())) {
				if (logger.isDebugEnabled())
                {
                    logger.debug("Moving key " + key + " to user " + item2.toString());
                }
				final Set<String> allowedServices = key.getServices();
				final String[] allowedServicesArray = allowedServices.toArray(new String[allowedServices.size()]);
				try
				{
					manager.replaceKey(item2.toString(), key.key, key.expiration, key.description, key.getAllowedReferrer(), allowedServicesArray);
				}
				catch (final Exception e)
				{
					logger.error(String.format("Failed to move key '%s'.", key.key), e);
					window.showNotification("Failed to move key<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
				}
				saveAndNotify("Key moved");
			}
		}
	}


	/**
	 * Service tree node whose equality and hash code depend only on its id.
	 */
	static final class ServiceNode extends BaseService
	{
		ServiceNode(String id) throws RaveException, ConfigException
		{
			super(id);
		}


		@Override
		public final int hashCode()
		{
			final int prime = 31;
			return prime + id.hashCode();
		}


		@Override
		public final boolean equals(Object obj)
		{
			return (obj instanceof ServiceNode && id.equals(((ServiceNode)obj).id));
		}
	}

	/**
	 * User tree node that is identified only by its name. Two nodes with the same name are equal
	 * and hash the same.
	 */
	static final class UserNode
	{
		/** Name of user. */
		public final String name;
		
		UserNode(@NonNull final String name)
		{
			this.name = name;
		}

		@Override
		public final String toString()
		{
			return name;
		}

		@Override
		public final int hashCode()
		{
			final int prime = 31;
			return prime + name.hashCode();
		}

		@Override
		public final boolean equals(final @Nullable Object obj)
		{
			return (obj instanceof UserNode && name.equals(((UserNode)obj).name));
		}
	}
	/**
	 * Integer constants for the two view modes. values() returns a copy so callers cannot change
	 * MODES.
	 */
	public static final class ViewMode {
		public static final int TREE = 1;
		public static final int LIST = 2;
		
	    private static final int[] MODES = new int[] {
	        TREE, LIST
	    };

	    /**
	     * Returns an array containing the constants.
	     */
	    public static int[] values() {
	        return MODES.clone();
	    }
	}

}
