/*
 * Modal dialog that collects an alias name and description for a service and hands a built
 * ServiceAlias to a caller-supplied listener. The service name is a colon-separated coordinate;
 * its first two parts are reused as module and service of the alias and its third part becomes the
 * alias target. The dialog closes itself only after the listener accepts the alias, so a listener
 * can keep it open by throwing ConfigException.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.log4j.Logger;

import prirotor.RaveException;

/**
 * Dialog for adding or editing an alias for a service
 */
public final class AddAliasDialog extends Window
{
    private static final Logger LOG = Logger.getLogger("prirotor.server.accessmodule.admin.AccessAliasDialog");
    
    private final AliasSaveListener listener;
    private final TextField aliasField, descriptionField;
    private final Button saveButton;
    private final String serviceName;
    
    /**
     * Constructs this dialog
     * @param serviceName The service name
     * @param listener Receives the alias when it is saved
     * @throws RaveException If the service name is not a valid alias target
     */
    public AddAliasDialog(final String serviceName, final AliasSaveListener listener) throws RaveException
    {
        super("Add Alias for " + serviceName);
        // Checked before any field is set, so an invalid target aborts construction and no dialog
        // is shown.
        if(!ArtifactIds.isCoordinate(serviceName))
            throw new RaveException("Invalid alias target: " + serviceName);
        this.serviceName = serviceName;
        this.setModal(true);
        this.listener = listener;
        aliasField = new TextField("Alias:");
        descriptionField = new TextField("Description:");
        descriptionField.setWidth("100%");
        aliasField.setWidth("100%");
        aliasField.setRequired(true);
        aliasField.focus();
        this.saveButton = new Button("Add", new Button.ClickListener()
        {
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // Validate according to required
                try
                {
                    // Only the required flag is validated here; an empty alias field shows an
                    // error and leaves the dialog open.
                    aliasField.validate();
                }
                catch(Validator.InvalidValueException e)
                {
                    showNotification("Missing required value",Notification.TYPE_ERROR_MESSAGE);
                    return;
                }
                
                // Validate according to conditions
                final String name=aliasField.getValue().toString(),
                        description=descriptionField.getValue().toString(),
                        fullName=serviceName.split(":")[0]+":"+serviceName.split(":")[1]+":"+name;
                // The candidate name is checked as a full coordinate, e.g. service "a:b:c" with
                // alias "x" is checked as "a:b:x".
                if(!ArtifactIds.isCoordinate(fullName))
                    showNotification("Invalid alias name",Notification.TYPE_ERROR_MESSAGE);
                else
                {
                    try
                    {
                        // Built from the split service name: for "a:b:c" and alias "x" this is
                        // ServiceAlias("a","b","x","c",description), i.e. the alias points at the
                        // third part of the service name.
                        listener.accept(new ServiceAlias(serviceName.split(":")[0],serviceName.split(":")[1],name,serviceName.split(":")[2],description));
                        // Reached only when the listener did not throw, so a rejected alias leaves
                        // the dialog open with the message below and an error marker on the alias
                        // field.
                        closeDialog();
                    }
                    catch(ConfigException e)
                    {
                        LOG.error("Failed to create alias",e);
                        showNotification("Failed to create alias<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
                        aliasField.setComponentError(new UserError(e.getMessage()));
                    }
                }
            }
        });
        saveButton.addStyleName("default");
        final Button cancelButton = new Button("Cancel", new Button.ClickListener()
        {
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                closeDialog();
            }
        });
        // Enter saves and Escape cancels, so keyboard users go through the same validation as a
        // click.
        saveButton.setClickShortcut(KeyCode.ENTER);
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        
        // Layout components properly
        HorizontalLayout footer = ServiceSelectWindow.wrapInHorizontal(saveButton,cancelButton);
        VerticalLayout content = ServiceSelectWindow.wrapInVertical(aliasField,descriptionField,footer);
        content.setComponentAlignment(footer,Alignment.MIDDLE_RIGHT);
        addComponent(content);
        setWidth("300px");
    }
    
    /**
     * Used for editing an existing alias
     */
    public AddAliasDialog(final ServiceAlias alias, final AliasSaveListener listener) throws RaveException
    {
        // The alias target is passed as the service name, so it must itself pass the coordinate
        // check; caption, button text and field values are then overwritten for editing.
        this(alias.aliasId,listener);
        saveButton.setCaption("Save");
        setCaption("Edit alias");
        aliasField.setValue(alias.getName());
        descriptionField.setValue(alias.description);
    }
                
    /**
     * Does nothing if the dialog is not attached to a parent window.
     */
    private void closeDialog()
    {
        final Window parent = getParent();
        if(parent!=null)
            parent.removeWindow(AddAliasDialog.this);
    }
    
    /**
     * A listener that accepts an alias
     */
    public interface AliasSaveListener
    {
        /**
         * Throwing ConfigException keeps the dialog open and shows the exception message to the
         * user.
         */
        void accept(final ServiceAlias alias) throws ConfigException;
    }
}
