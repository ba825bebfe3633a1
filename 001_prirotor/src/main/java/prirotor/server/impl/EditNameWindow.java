/*
 * Shows a confirm dialog with one text field for changing the configured name of a service entry.
 * The field starts with the entry's configured name, or empty when it has none. Each keystroke
 * goes to NameChangeListener, which checks the name and turns the OK button on or off. Pressing OK
 * runs EditSaveListener, which writes the name into the config store. The fields are
 * package-private so that both listeners can read them directly.
 */
package prirotor.server.impl;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public final class EditNameWindow extends ConfirmWindow {

    final TextField nameField;
    final ConfigStore<MetaServiceRegistry> configs;
    final ServiceAccessManager context;
    final ServiceConfig entry;

    public EditNameWindow(@NonNull ServiceAccessManager context,
            @NonNull ConfigStore<MetaServiceRegistry> configs,
            @NonNull ServiceConfig entry) {
        super("Edit Name for " + entry.getName(),
                "Ok",
                "Cancel");
        this.context = context;
        this.configs = configs;
        this.entry = entry;

        // The callback is set before the field is built, but it only reads the field when OK is
        // pressed.
        this.callback = new EditSaveListener(this, entry);

        // A null configured name is shown as an empty field, and EditSaveListener turns an empty
        // value back into null.
        nameField = new TextField("Name: ",
                entry.configuredName == null ? "" : entry.configuredName);
        nameField.setWidth("100%");
        nameField.setInputPrompt("Using name attribute from target XML");
        // Immediate mode sends text changes to the server while the user types, so the duplicate
        // check can run live.
        nameField.setImmediate(true);
        nameField.addListener(new NameChangeListener(this, configs));

        // The content is cast to a VerticalLayout, so the ConfirmWindow content is expected to be
        // one.
        VerticalLayout vl = (VerticalLayout) getContent();

        vl.setSpacing(true);
        vl.setSizeFull();
        vl.addComponent(nameField);
        vl.addComponent(buttonLayout);
        vl.setComponentAlignment(buttonLayout, Alignment.MIDDLE_RIGHT);
    }

}
