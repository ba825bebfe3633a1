/*
 * Tree view of the services and aliases of one module, backed by the alias configuration store and
 * its manager. Plain services are tree roots and each alias hangs under the entry it points to, so
 * chains of aliases form deeper branches. Add, edit, remove and drag-and-drop all change the tree
 * and the manager together and then call saveAndNotify and refreshView, while rebuild recreates
 * the tree from the manager entries and reapplies the filter text. Button state is driven by the
 * selection: refreshView disables everything and onItemSelected re-enables what fits the selected
 * item.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

/**
 * Service configuration panel for aliases
 */
public final class AliasPanel extends AccessTreeView<ServiceMap>
{
    static final Logger LOG = Logger.getLogger("prirotor.server.accessmodule.admin.AliasPanel");
    
    /** Icons for table */
    private static final ExternalResource databaseIcon = new ExternalResource("../access/shared/images/small/database-medium.png"),
            errorDatabaseIcon = new ExternalResource("../access/shared/images/small/database-medium-exclamation.png"),
            maskIcon = new ExternalResource("../access/shared/images/small/mask.png"),
            databasesIcon = new ExternalResource("../access/shared/images/small/databases.png");
    
    // Components.
    private final Button addButton, removeButton, editButton;
    
    /** Module name */
    private final String moduleName;
    
    /** Text field for making a filter */
    private final TextField filterField;
    
    /**
     * Constructs this panel.
     * @param accessModule The access module
     * @param aliasSource The configuration store
     * @param window The parent window
     * @param moduleName The name of the module
     */
    public AliasPanel(final AccessModule accessModule, final ConfigStore<ServiceMap> aliasSource, final Window window, final String moduleName)
    {
        super(accessModule,window,aliasSource,true);
        this.moduleName=moduleName;
        // Create buttons and their properties
        addButton = new Button("Add Alias");
        removeButton = new Button("Remove");
        editButton = new Button("Edit");
        // Disable buttons
        refreshView();
        // In read-only mode no listeners are attached, and onItemSelected returns before enabling
        // any button, so the buttons stay disabled for good.
        if(!readOnly)
        {
            // One listener serves all three buttons and tells them apart by comparing the event's
            // button with the fields.
            final Button.ClickListener clickListener = new Button.ClickListener()
            {
                @Override
                public void buttonClick(Button.ClickEvent event)
                {
                    // Each action first drops the tree filter and empties the filter field, so the
                    // tree operations below see every item, including hidden children.
                    tree.clearFilters();
                    filterField.setValue("");
                    if(event.getButton() == addButton)
                    {
                        // The selected item is the alias target; its id becomes the dialog's
                        // service name, and the dialog throws RaveException if that id is not a
                        // valid coordinate.
                        final BaseService parent = (BaseService)selected;
                        try
                        {
                            window.addWindow(new AddAliasDialog(parent.getId(),new AddAliasDialog.AliasSaveListener()
                            {
                                @Override
                                public void accept(ServiceAlias en) throws ConfigException
                                {
                                    if(LOG.isDebugEnabled())
                                        LOG.debug(String.format("Adding alias '%s' for '%s'.",en.getName(),en.aliasFor));
                                    try
                                    {
                                        // Manager failures are turned into ConfigException so the
                                        // dialog shows the message and stays open; saving and
                                        // refreshing only happen after a successful add.
                                        manager.addService(en);
                                    }
                                    catch(ValidationException e)
                                    {
                                        throw new ConfigException("Alias or service with that name already exists.");
                                    }
                                    catch (ServiceLoopException e)
                                    {
                                        throw new ConfigException("Alias caused a loop.");
                                    }
                                    saveAndNotify("Alias added");
                                    refreshView();
                                }
                            }));
                        }
                        catch(RaveException e)
                        {
                            getWindow().showNotification("Error adding alias<br/>",e.getMessage(),Window.Notification.TYPE_ERROR_MESSAGE);
                            LOG.error("Error adding alias",e);
                        }
                    }
                    else if(event.getButton() == removeButton)
                    {
                        if(LOG.isDebugEnabled())
                            LOG.debug("Removing alias "+selected);
                        final ServiceAlias en = (ServiceAlias)selected;
                        // Every alias below the selected one is removed first, then the alias
                        // itself, so deleting an alias deletes its whole subtree from the tree and
                        // the manager.
                        removeWithChildren(en);
                        removeAlias(en);
                        saveAndNotify("Alias removed");
                        refreshView();
                    }
                    else if(event.getButton() == editButton)
                    {
                        final ServiceAlias en = (ServiceAlias)selected;
                        try
                        {
                            window.addWindow(new AddAliasDialog(en,new AddAliasDialog.AliasSaveListener()
                            {
                                @Override
                                public void accept(final ServiceAlias newEn)
                                {
                                    if(LOG.isDebugEnabled())
                                        LOG.debug("Editing alias "+newEn.getName()+" for "+newEn.aliasFor);
                                    // Determine children
                                    final Collection<?> children = tree.getChildren(selected);
                                    // Children were read before any change, because removeAlias
                                    // below takes the old item out of the tree.
                                    final ServiceAlias oldEn = (ServiceAlias)selected;
                                    // Add service if ID changed
                                    try
                                    {
                                        // An unchanged id is updated in place; a new id is added
                                        // before the old one is removed, so a failed add leaves
                                        // the old alias untouched.
                                        if(newEn.getId().equals(oldEn.getId()))
                                            manager.updateService(newEn);
                                        else
                                        {
                                            manager.addService(newEn);
                                            removeAlias(oldEn);
                                        }
                                        // Direct children pointed at the old alias name, so each
                                        // is recreated with aliasFor set to the new name;
                                        // grandchildren keep pointing at the unchanged child name
                                        // and are only re-parented in the tree.
                                        if(children!=null)
                                        {
                                            for(Object o : children)
                                            {
                                                final ServiceAlias child = (ServiceAlias)o;
                                                // Move children
                                                final String childModule=child.getModule(),childService=child.getService(),childName=child.getName(),newAliasFor=newEn.getName();
                                                final ServiceAlias movedChild = new ServiceAlias(childModule, childService,childName,newAliasFor, child.description);
                                                final Collection<?> grandchildren=tree.getChildren(child);
                                                // Remove old alias
                                                removeAlias(child);
                                                // Add alias (and children)
                                                try
                                                {
                                                    // The new child is added to the tree before the
                                                    // manager so that setParent has an item to attach
                                                    // to.
                                                    addServiceIfAbsent(movedChild);
                                                    manager.addService(movedChild);
                                                    tree.setParent(movedChild, newEn);
                                                    if(grandchildren!=null)
                                                    {
                                                        for(Object o2 : grandchildren)
                                                            tree.setParent((ServiceAlias)o2, movedChild);
                                                    }
                                                }
                                                catch (RaveException e)
                                                {
                                                    // A failure is logged and the loop moves on to the
                                                    // next child; the old child has already been removed
                                                    // at this point.
                                                    LOG.error("Error adding alias '"+movedChild.getId()+"' to tree.",e);
                                                }
                                            }
                                        }
                                        // Saved once after all children are processed rather than
                                        // once per child.
                                        saveAndNotify("Alias modified");
                                        refreshView();
                                    }
                                    catch(ValidationException | ConfigException | ServiceLoopException e)
                                    {
                                        // Errors are reported here and not rethrown, so the dialog
                                        // closes even when the edit fails.
                                        window.showNotification("Failed to edit alias<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
                                        LOG.error("Failed to edit alias.",e);
                                    }
                                }
                            }));
                        }
                        catch(RaveException e)
                        {
                            // Raised by the dialog constructor when the alias target id is not a
                            // valid coordinate.
                            getWindow().showNotification("Error editing alias<br/>",e.getMessage(),Window.Notification.TYPE_ERROR_MESSAGE);
                        }
                    }
                }
            };
            addButton.addListener(clickListener);
            removeButton.addListener(clickListener);
            editButton.addListener(clickListener);
        }
        
        // Create filter for the tree
        filterField = new TextField();
        // The field must exist before rebuild runs at the end of the constructor, since rebuild
        // reads its value.
        filterField.setInputPrompt("Filter");
        filterField.setImmediate(true);
        filterField.addListener(new Property.ValueChangeListener()
        {
            @Override
            public void valueChange(Property.ValueChangeEvent event)
            {
                // Reset filters
                final String filter = event.getProperty().toString();
                // The property's string form is the filter text; an empty text leaves the tree
                // unfiltered.
                tree.clearFilters();
                // Set according to new filter
                if(!filter.isEmpty())
                    tree.addStringFilter("name", filter, true, false);
            }
        });
        
        // Place components
        final HorizontalLayout hLayout = ServiceSelectWindow.wrapInHorizontal(addButton,editButton,removeButton,filterField);
        this.addComponent(hLayout);
        setSizeFull();
        // Rebuild table
        rebuild();
    }

    /**
     * Removes one entry from the tree and the manager without saving; callers save afterwards.
     */
    private void removeAlias(final ServiceAlias en)
    {
        tree.removeItem(en);
        manager.removeService(en.getId());
    }

    /**
     * Removes every descendant of the given alias but not the alias itself.
     */
    private void removeWithChildren(final ServiceAlias parent)
    {
        final List<ServiceAlias> children = new ArrayList<>();
        collectChildren(parent, children);
        for(ServiceAlias child : children)
            removeAlias(child);
    }

    /**
     * Depth first: for A with child B and grandchild C, C is removed while B is visited, then B is
     * collected and removed by the caller, leaving A in place.
     */
    private void collectChildren(final ServiceAlias parent, final List<ServiceAlias> children)
    {
        final Collection<?> childCollection = tree.getChildren(parent);
        if(childCollection==null)
            return;
        for(Object obj : childCollection)
        {
            final ServiceAlias child = (ServiceAlias)obj;
            removeWithChildren(child);
            children.add(child);
        }
    }
    
    /**
     * Clears the tree and filters, installs the style and tooltip generators, then adds the
     * entries of this panel's module only.
     */
    @Override
    protected void rebuild()
    {
        // Make required changes to tree
        tree.removeAllItems();
        tree.clearFilters();
        final Map<String, BaseService> services = manager.getEntries();
        tree.setItemStyleGenerator(new Tree.ItemStyleGenerator()
        {
            @Override
            public String getStyle(Object itemId)
            {
                // Aliases with children get "alias", any childless item gets "no-children", and
                // services with children use the default style.
                final boolean hasChildren = hasChildren(itemId);
                if(itemId instanceof ServiceAlias)
                {
                    if(!hasChildren)
                        return "no-children";
                    else
                        return "alias";
                }
                else if(!hasChildren)
                    return "no-children";
                else
                    return null;   
            }
        });
        tree.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator()
        {
            @Override
            public String generateDescription(Component source, Object itemId, Object propertyId)
            {
                // The exact class is compared, so subclasses of BaseService never get this
                // tooltip; plain services of any module other than "access" are marked as not
                // running.
                if(itemId!=null && itemId.getClass().equals(BaseService.class))
                {
                    final BaseService en = (BaseService)itemId;
                    if(!en.getModule().equals("access"))
                        return "Service is not running";
                }
                return null;
            }
        });
        for(BaseService en : services.values())
        {
            // Make sure the service belongs here
            if(!this.moduleName.equals(en.getModule()))
                continue;
            try
            {
                // If entry is an alias
                if(en instanceof ServiceAlias)
                {
                    // Map order is not fixed, so an alias may come before its parent; adding the
                    // parent here if absent keeps setParent below valid.
                    final ServiceAlias alias = (ServiceAlias)en;
                    // Add parent as root, if necessary.
                    BaseService parent = services.get(alias.aliasId);
                    if(parent instanceof ServiceAlias)
                        addServiceIfAbsent(parent);
                    else if(parent!=null)
                        addServiceRoot(parent);
                    else {
                        try
                        {
                            // When the target is missing, a placeholder item with the error icon
                            // is shown, captioned without its first segment, e.g. "m:s:n" becomes
                            // "s:n".
                            final BaseService badService = new BaseService(alias.aliasId);
                            addItem(badService,alias.aliasId.replaceFirst("^[^:]+:",""),errorDatabaseIcon);
                            parent = badService;
                        }
                        catch(ConfigException e)
                        {
                            LOG.error("Unable to add bad service",e);
                        }
                    }
                    // Add alias and parent link
                    addServiceIfAbsent(alias);
                    // If the placeholder could not be created, the raw target id is used as the
                    // parent item id.
                    tree.setParent(en, parent==null?alias.aliasId:parent);
                }
                else
                    addServiceRoot(en);
            }
            catch(RaveException e)
            {
                LOG.error("Error adding service '"+en.getId()+"' to tree.",e);
            }
        }
        this.sortByName();
        // Reapply filter
        final String filter=filterField.getValue().toString();
        // The current field text is reapplied after every rebuild, so a rebuild keeps the user's
        // filter.
        tree.addStringFilter("name", filter, true, false);
    }

    private void addServiceRoot(final BaseService entry) throws RaveException
    {
        // Multi-alias services get the stacked icon; the caption is service and name joined by a
        // colon.
        final ExternalResource icon;
        if(entry instanceof MultiAliasService)
            icon = databasesIcon;
        else
            icon = databaseIcon;
        addItem(entry,entry.getService()+":"+entry.getName(),icon);
    }

    private void addServiceIfAbsent(BaseService entry) throws RaveException
    {
        // Null entries and entries already in the tree are ignored, so repeated calls during
        // rebuild are harmless.
        if(entry!=null && tree.getItem(entry)==null)
            addItem(entry,entry.toString(),maskIcon);
    }
    
    @Override
    protected void onItemDropped(final Object target, final Object item)
    {
        // Only aliases can be moved, and nothing happens when the item has no parent or is dropped
        // on its current parent, compared by string form.
        final boolean isAlias = item instanceof ServiceAlias, isTargetAlias = target instanceof ServiceAlias;
        final Object prevTarget = tree.getParent(item);
        if(!isAlias)
            window.showNotification("Cannot move a service",Window.Notification.TYPE_ERROR_MESSAGE);
        else if(prevTarget!=null&&(!prevTarget.toString().equals(target.toString())))
        {
            try
            {
                // Dropped on another alias: the moved alias is recreated pointing at the target
                // alias's name, in the same service only.
                if(isTargetAlias) // New parent is an alias
                {
                    final ServiceAlias oldEntry = (ServiceAlias)item, newEntry = (ServiceAlias)target;
                    // It can only be moved to precisely this service
                    if(!newEntry.getService().equals(oldEntry.getService()))
                    {
                        window.showNotification("Cannot move an alias to another service",Window.Notification.TYPE_ERROR_MESSAGE);
                        return;
                    }
                    final Collection<?> children = tree.getChildren(oldEntry);
                    // Reparent old entry
                    final ServiceAlias entry2 = new ServiceAlias(oldEntry.getModule(), oldEntry.getService(),
                            oldEntry.getName(),newEntry.getName(), oldEntry.description);
                    // Remove old alias
                    removeAlias(oldEntry);
                    // Add alias (and children)
                    tree.addItem(entry2);
                    // If the manager refuses the new alias, the old one is added back and the
                    // exception goes to the outer handler, which notifies the user and calls
                    // modelChanged.
                    try
                    {
                        manager.addService(entry2);
                    }
                    catch(Exception e)
                    {
                        manager.addService(oldEntry);
                        throw e;
                    }
                    tree.setParent(entry2, newEntry);
                    if(children!=null)
                    {
                        // Children stay attached to the moved alias; their stored target is its
                        // unchanged name, so only the tree parent changes.
                        for(Object o : children)
                            tree.setParent((ServiceAlias)o, entry2);
                    }
                }
                else // Move to different server
                {
                    final ServiceAlias oldEntry = (ServiceAlias)item;
                    if(LOG.isDebugEnabled())
                        LOG.debug("Moving alias "+oldEntry.getName()+" to configuration "+target);
                    // Check destination server
                    final String[] targetTokens = target.toString().split(":");
                    // The target's string is split on colons as module, service and name, e.g.
                    // "m:s:n" yields a new alias in module "m", service "s", pointing at "n".
                    final String destination = targetTokens[2];
                    if(!targetTokens[1].equals(oldEntry.getService()))
                    {
                        window.showNotification("Cannot move an alias to another service",Window.Notification.TYPE_ERROR_MESSAGE);
                        return;
                    }
                    // Remove old alias
                    manager.removeService(oldEntry.getId());
                    // Reparent oldEntry
                    final ServiceAlias entry2 = new ServiceAlias(targetTokens[0],targetTokens[1],oldEntry.getName(), destination, oldEntry.description);
                    // Add entry
                    try
                    {
                        // Same rollback as above: the old alias is put back before rethrowing.
                        manager.addService(entry2);
                    }
                    catch(Exception e)
                    {
                        manager.addService(oldEntry);
                        throw e;
                    }
                    // Move children
                    final Collection<?> children = tree.getChildren(oldEntry);
                    // Children are moved to the new item before the old item is removed from the
                    // tree.
                    if(children!=null)
                    {
                        for(Object o : children)
                            tree.setParent(o, entry2);
                    }
                    tree.removeItem(oldEntry);
                    // Add old parent if necessary
                    addServiceIfAbsent(entry2);
                    // Add reparent to new tree
                    tree.setParent(entry2,target);
                }
                // Reached by both branches after a successful move.
                saveAndNotify("Alias moved");
                refreshView();
            }
            catch(Exception e)
            {
                window.showNotification("Error moving alias<br/>",e.getMessage(),Window.Notification.TYPE_ERROR_MESSAGE);
                modelChanged();
            }
        }
    }
    
    @Override
    protected void onItemSelected(final Object item)
    {
        // All buttons are disabled first; the rest of the method only re-enables them.
        selected = item;
        // Update components accordingly
        refreshView();
        if(item==null||readOnly)
            return;
        // Add is enabled for any selected item; edit and remove only for aliases.
        addButton.setEnabled(true);
        if(selected instanceof ServiceAlias)
        {
            removeButton.setEnabled(true);
            editButton.setEnabled(true);
        }
        else if(selected instanceof String)
        {
            // String items are looked up in the manager entries and treated as aliases when the
            // entry is one.
            if(manager.getEntries().get(selected) instanceof ServiceAlias)
            {
                editButton.setEnabled(true);
                removeButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void refreshView()
    {
        // Also used as the reset before onItemSelected re-enables buttons.
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        editButton.setEnabled(false);
    }
    
    /**
     * Called when saving the alias store fails; the error is logged and shown in the parent
     * window.
     */
    @Override
    protected void onSaveError(SaveException e)
    {
        LOG.error("Failed to save aliases.",e);
        window.showNotification("Failed to save aliases<br/>",e.getMessage(),Window.Notification.TYPE_ERROR_MESSAGE);
    }
}
