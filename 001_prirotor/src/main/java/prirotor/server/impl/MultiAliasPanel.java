/*
 * Shows every multialias as a tree node with its member services as children, and expands nested
 * multialiases recursively. One shared click listener handles the add, attach, edit/rename and
 * remove buttons by checking which button fired. Each action opens a dialog whose callback changes
 * the manager and then calls saveAndNotify. The inherited `selected` field holds the current tree
 * item id. onItemSelected updates it and enables each button according to whether that item is a
 * multialias or a plain member service.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;
import com.vaadin.ui.Window.Notification;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

/**
 * The panel that displays the multialiases and their services in a tree view.
 *
 */
public final class MultiAliasPanel extends AccessTreeView<ServiceMap> {

	static final Logger log = Logger.getLogger("prirotor.server.accessmodule.admin.MultiAliasPanel");

	private final static @NonNull ExternalResource databasesIcon = new ExternalResource("../access/shared/images/small/databases.png");
	private final static @NonNull ExternalResource databaseIcon = new ExternalResource("../access/shared/images/small/database-medium.png");

	// Buttons
	private final @NonNull Button addMultiAliasButton = new Button("Add Multialias");
	private final @NonNull Button attachServicesButton = new Button("Add / Remove Services");
	private final @NonNull Button removeButton = new Button("Remove");
	private final @NonNull Button editButton = new Button("Edit");

	/**
	 * Creates a new panel for viewing and managing the multialiases.
	 */
	MultiAliasPanel(AccessModule am, final Window window, ConfigStore<ServiceMap> referenceHolder) {
		super(am, window, referenceHolder, false);

		// In read-only mode no listener is attached, onItemSelected never enables any button, and
		// the add button is disabled further down.
		if (!readOnly) {

			Button.ClickListener listener = new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					if (event.getButton() == addMultiAliasButton) {
						List<String> existing = Collections.emptyList();
						AddServiceWindow aw = new AddServiceWindow("Add Multialias", existing, null, true, new AddServiceWindow.ServiceSaveHandler() {
							@Override
							public void save(String name) throws ConfigException, RaveException, ValidationException, ServiceLoopException {
								MultiAliasService multiAlias = new MultiAliasService(name);
								manager.addService(multiAlias);
								saveAndNotify("Added multialias");
							}
						});
						window.addWindow(aw);

					} else if (event.getButton() == attachServicesButton) {
						if (isMultiAliasSelected()) {
							MultiAliasService ma = selectedMultiAlias();
							if (ma != null) {
								// Attach candidates are all registered entries except the
								// multialias itself, so it cannot list itself directly; deeper
								// cycles are left to updateService, which throws
								// ServiceLoopException.
								Set<String> selectable = new HashSet<String>(manager.getEntries().keySet());
								final Set<String> selected = ma.services.keySet();
								selectable.remove(ma.getId());
								window.addWindow(new ServiceSelectWindow("Attach Services", manager, selected, selectable, new ServiceSelectWindow.SelectionCallback() {
									@Override
									public void onSelected(Set<String> selectedServices) {
										// If the new selection equals the current member ids,
										// nothing is saved.
										if (!selectedServices.equals(selected)) {
											Set<BaseService> services2 = new HashSet<BaseService>();
											for (String service : selectedServices) {
												try {
													BaseService entry = manager.getEntries().get(service);
													// An id naming an existing multialias is attached as
													// that stored object; any other id becomes a new
													// BaseService with that name.
													if (entry instanceof MultiAliasService) {
														services2.add(entry);
													} else {
														services2.add(new BaseService(service));
													}
												} catch (Exception e) {
													// A failure on one id is logged and that id is
													// skipped; the remaining ids are still applied.
													log.error("Failed to add service.", e);
												}
											}
											MultiAliasService updated = MultiAliasService.with(ma, services2);
											try {
												manager.updateService(updated);
												saveAndNotify("Edited services for multialias");
												// Clears the stored selection so later button
												// actions do not work on the item that was selected
												// before the edit.
												MultiAliasPanel.this.selected = null;
											} catch (ServiceLoopException e) {
												window.showNotification("Loop created when editing multialiases", Notification.TYPE_ERROR_MESSAGE);
												log.error("Failed to create multialiases.", e);
											}
										}
									}
								}));
							}
						}
					} else if (event.getButton() == removeButton) {
						if (isMultiAliasSelected()) {
							MultiAliasService ma = selectedMultiAlias();
							if (ma != null) {
								manager.removeService(ma.getId());
								saveAndNotify("Removed service '" + ma.getId() + "'");
							}
						} else if (isServiceSelected()) {
							BaseService baseSelection = selectedService();
							if (baseSelection != null) {
								// A member service node is removed only from the multialias that
								// is its direct tree parent; if that parent is not a multialias,
								// nothing happens.
								Object directParent = tree.getParent(selected);
								Object parentMultiAliasObject = getItemValue(directParent);
								if (parentMultiAliasObject instanceof MultiAliasService) {
									MultiAliasService parentMultiAlias = (MultiAliasService) parentMultiAliasObject;
									manager.removeFromMultiAlias(parentMultiAlias, baseSelection);
									saveAndNotify("Removed service '" + baseSelection.getId() + "'");
								}
							}
						}

					} else if (event.getButton() == editButton) {
						MultiAliasService m1;
						if (isMultiAliasSelected()) {
							m1 = selectedMultiAlias();
							if (m1 != null) {
								final MultiAliasService multiAlias = m1;
								AddServiceWindow aw = new AddServiceWindow("Rename Multialias", Collections.singletonList(m1.getName()), m1.getName(), true, new AddServiceWindow.ServiceSaveHandler() {
									@Override
									public void save(String name) throws ConfigException, RaveException, ValidationException, ServiceLoopException {
										// The new multialias, with the same members, is added
										// before the old id is removed, so if addService throws,
										// the old multialias is kept.
										manager.addService(new MultiAliasService(name, multiAlias.services));
										manager.removeService(multiAlias.getId());
										saveAndNotify("Renamed multialias");
									}
								});
								window.addWindow(aw);
							}
						} else {
							BaseService service;
							if (isServiceSelected()) {
								Object directParent = tree.getParent(selected);
								Object parentObject = getItemValue(directParent);
								if (parentObject instanceof MultiAliasService) {
									m1 = (MultiAliasService) parentObject;
									final MultiAliasService multiAlias = m1;
									service = selectedService();
									// Replacement candidates exclude the multialias's current
									// members and the multialias itself.
									Set<String> selectableServices = new HashSet<String>(manager.getEntries().keySet());
									selectableServices.removeAll(multiAlias.services.keySet());
									selectableServices.remove(multiAlias.getId());
									AddServiceWindow aw = new AddServiceWindow("Change Service", selectableServices, service == null ? null : service.getId(), true, new AddServiceWindow.ServiceSaveHandler() {
										@Override
										public void save(String name) throws ConfigException, RaveException, ValidationException {
											// Works on a copy of the member map so the shown
											// multialias is not changed. The selected member is
											// swapped by name, for example members {a, b} with b
											// selected and new name c give {a, c}.
											Map<String, BaseService> services2 = new HashMap<String, BaseService>(multiAlias.services);
											if (service != null) {
												services2.remove(service.getId());
											}
											services2.put(name, new BaseService(name));
											try {
												// It is built with the same name, so updateService
												// replaces the stored multialias instead of adding a
												// new one.
												manager.updateService(new MultiAliasService(multiAlias.getName(), services2));
												saveAndNotify("Added service");
											} catch (ServiceLoopException e) {
												window.showNotification("Loop created when editing multialiases", Notification.TYPE_ERROR_MESSAGE);
												log.error("Failed to edit multialiases.", e);
											}
										}
									});
									window.addWindow(aw);
								}
							}
						}
					}
				}
			};
			editButton.addListener(listener);
			removeButton.addListener(listener);
			attachServicesButton.addListener(listener);
			addMultiAliasButton.addListener(listener);
		}

		tree.setItemStyleGenerator(new Tree.ItemStyleGenerator() {
			public String getStyle(Object itemId) {
				// Nodes without children get the "no-children" style, so a multialias with no
				// members looks the same as a leaf.
				boolean isServiceNode = !hasChildren(itemId);
				if (isServiceNode) {
					return "no-children";
				}
				return null;
			}
		});
		// Disables the selection-dependent buttons until an item is selected.
		refreshView();

		addMultiAliasButton.setEnabled(!readOnly);

		addComponent(ServiceSelectWindow.wrapInHorizontal(addMultiAliasButton, attachServicesButton, editButton, removeButton));

		setHeight("100%");
		setMargin(false);
		rebuild();
	}

	private boolean isMultiAliasSelected() {
		return getItemValue(selected) instanceof MultiAliasService;
	}

	private boolean isServiceSelected() {
		Object selectedObject = getItemValue(selected);
		// The multialias check is needed because a MultiAliasService is also a BaseService.
		return selectedObject instanceof BaseService && !isMultiAliasSelected();
	}

	private MultiAliasService selectedMultiAlias() {
		if (selected == null || !isMultiAliasSelected()) {
			return null;
		}
		return (MultiAliasService) getItemValue(selected);
	}

	private BaseService selectedService() {
		if (selected == null || !isServiceSelected()) {
			return null;
		}
		return (BaseService) getItemValue(selected);
	}

	/**
	 * Overriden to provide an error notification.
	 */
	@Override
	protected void onSaveError(SaveException ex) {
		// The error is logged and shown to the user, with the exception message as the
		// notification's description.
		log.error("Failed to save multialiases.", ex);
		window.showNotification("Failed to save multialiases<br/>", ex.getMessage(), Notification.TYPE_ERROR_MESSAGE);
	}

	@Override
	protected void refreshView() {
		attachServicesButton.setEnabled(false);
		removeButton.setEnabled(false);
		editButton.setEnabled(false);
	}

	@Override
	protected void rebuild() {
		// Only multialiases become top-level nodes; plain services appear only as their children,
		// and a nested multialias appears both at the top level and under each parent.
		for (BaseService service : manager.getEntries().values()) {
			if (service instanceof MultiAliasService)

			{
				try {
					addMultiAliasNode((MultiAliasService) service);
				} catch (RaveException e) {
					log.error("Error adding multi alias '" + service.getId() + "' to tree.", e);
				}

			}
		}
		sortByName();
	}

	@Override
	protected void onItemSelected(Object itemId) {
		// First disables every action button, then re-enables each one for the new selection's
		// type.
		refreshView();
		this.selected = itemId;
		if (!readOnly) {
			removeButton.setEnabled(isServiceSelected() || isMultiAliasSelected());
			editButton.setEnabled(isServiceSelected() || isMultiAliasSelected());
			// Attaching services is offered only for a multialias, while remove and edit are
			// offered for either kind of node.
			attachServicesButton.setEnabled(isMultiAliasSelected());
		}
	}

	@Override
	protected void onItemDropped(Object source, Object target) {
		//not needed in this view
	}

	/**
	 * Adds the multialias node, then adds a node for each member under it and returns the new
	 * node's id so a caller can attach it to its own parent.
	 */
	private Object addMultiAliasNode(MultiAliasService ma) throws RaveException {
		Object p = addNewItem(ma, databasesIcon);
		for (BaseService entry : ma.services.values()) {
			BaseService member = entry;
			String service = member.getId();
			Object n;
			// Each member id is looked up in the manager, so a nested multialias is expanded with
			// its stored members. An unknown id gives null and is shown as a plain leaf built from
			// the member object.
			entry = manager.getEntries().get(service);
			if (entry instanceof MultiAliasService) {
				n = addMultiAliasNode((MultiAliasService) entry);
			} else {
				n = addNewItem(member, databaseIcon);
				// Plain services are leaves, so no children can be added under them.
				tree.setChildrenAllowed(n, false);
			}
			tree.setParent(n, p);
		}
		return p;
	}

}
