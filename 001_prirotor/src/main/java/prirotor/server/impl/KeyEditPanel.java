/*
 * Side panel for creating or editing a service key: it collects user, key name, expiry date,
 * referer, description and a list of allowed services, and hands them to a SaveCallback when Add
 * is pressed. The main constructor builds every field and button; the three others delegate to it
 * and then prefill the form from an existing key, a fixed user or a single service. A successful
 * save or Cancel makes the panel remove itself from the parent layout it was given, while a
 * ConfigException from the callback keeps it open and marks the key field. In read-only mode every
 * button except Cancel is disabled.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class KeyEditPanel extends Panel {

    /**
     * Receives the form values; throwing ConfigException rejects the save and leaves the panel
     * open with the exception message shown.
     */
    public interface SaveCallback {
        void save(final String key,
                  final String user,
                  final String description,
                  final String allowedReferrer,
                  final Date expiration,
                  final Set<String> selectedServices) throws ConfigException;
    }

    private final SaveCallback saver;
    private final TextField userField;
    private final TextField keyField;
    private final TextField refererField;
    private final TextField descriptionField;
    private final KeyPanel keyTab;
    private final HorizontalLayout parentLayout;
    final ServiceMap userStore;
    /**
     * Holds the services the key will be allowed to use; every item in it, not just the
     * highlighted ones, is saved.
     */
    final ListSelect servicesList;
    private final ExpiryDateField expiryField;
    private final Button addButton;
    /**
     * When true, buttons that would change data are disabled, and the editing constructor also
     * makes the key fields read-only.
     */
    private final boolean readOnly;

    public KeyEditPanel(final @NonNull KeyStore keyStore,
                            final @NonNull ServiceMap userStore,
                            final @NonNull HorizontalLayout parentLayout,
                            final @NonNull KeyPanel keyTab,
                            final boolean readOnly,
                            final @NonNull SaveCallback saver) {


        setWidth("280px");
        setHeight("100%");
        addStyleName("light");
        addStyleName("keyEditPanel");
        setScrollable(true);
        this.readOnly = readOnly;
        this.keyTab = keyTab;
        this.parentLayout = parentLayout;
        this.saver = saver;
        this.userStore = userStore;

        // required fields for user and key
        userField = new TextField("User:");
        userField.setRequired(true);
        userField.setWidth("100%");
        userField.setDescription("A user must have at least one key.");

        servicesList = new ListSelect("Allowed Services");
        servicesList.setWidth("100%");
        servicesList.setRows(10);
        servicesList.setImmediate(true);
        servicesList.setNullSelectionAllowed(false);
        servicesList.setMultiSelect(true);

        keyField = new TextField("Key:");
        keyField.setRequired(true);
        keyField.setWidth("100%");

        // A fresh key name is proposed up front; Generate replaces it with another from the same
        // key store.
        keyField.setValue(keyStore.generateKeyName());
        final Button button = new Button("Generate");
        if (this.readOnly) {
            button.setEnabled(false);
        } else {
            button.addListener(new Button.ClickListener() {
                @Override
                public void buttonClick(final Button.ClickEvent event) {

                    keyField.setValue(keyStore.generateKeyName());
                }
            });
        }
        button.setWidth(90, Sizeable.UNITS_PIXELS);
        final HorizontalLayout buttonWrapper = new HorizontalLayout();
        buttonWrapper.addComponent(keyField);
        buttonWrapper.addComponent(button);
        buttonWrapper.setSpacing(true);
        buttonWrapper.setComponentAlignment(button, Alignment.BOTTOM_RIGHT);
        // The key field takes all spare width so the fixed 90-pixel Generate button sits at its
        // right edge.
        buttonWrapper.setExpandRatio(keyField, 1);
        buttonWrapper.setSizeFull();

        refererField = new TextField("Referer:");
        refererField.setWidth("100%");

        descriptionField = new TextField("Description:");
        descriptionField.setWidth("100%");

        // Captured so the anonymous listeners can reach the panel's fields and closePanel.
        final KeyEditPanel self = this;

        final Button btn = new Button("Add");
        if (self.readOnly) {
            btn.setEnabled(false);
        } else {
            btn.addListener(new Button.ClickListener() {

                @Override
                public void buttonClick(final Button.ClickEvent event) {

                    // Only user and key are required; an empty value fails validation and stops
                    // the save with a notification.
                    try {
                        userField.validate();
                        keyField.validate();
                    } catch (final Validator.InvalidValueException e) {
                        getWindow().showNotification("Missing required value", Window.Notification.TYPE_ERROR_MESSAGE);
                        return;
                    }

                    final String key = keyField.getValue().toString();
                    final String user = userField.getValue().toString();
                    final String keyDescription = descriptionField.getValue().toString();
                    final String allowedReferrer = refererField.getValue().toString();
                    final Date expiryDate = expiryField.getDate();

                    // Every listed service is sent, whether or not it is highlighted, because the
                    // list holds the key's allowed services rather than a selection.
                    final Set<String> selectedServices = new HashSet<>();
                    for (final Object serviceId: self.servicesList.getItemIds()) {
                        if (serviceId instanceof String) {
                            selectedServices.add((String) serviceId);
                        }
                    }

                    // The panel closes only after the callback returns; on ConfigException the
                    // message is shown as a notification and as an error on the key field, leaving
                    // the input in place for correction.
                    try {
                        self.saver.save(key, user, keyDescription, allowedReferrer, expiryDate, selectedServices);
                        self.closePanel();
                    } catch (ConfigException e) {
                        getWindow().showNotification(e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
                        keyField.setComponentError(new UserError(e.getMessage()));
                    }
                }
            });
        }
        addButton = btn;

        final Button cancelButton = new Button("Cancel", new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {

                // re-enable the key panel after cancel
                self.keyTab.setEnabled(true);
                self.closePanel();
            }
        });

        // Defaults the expiry to one month ahead; Calendar clamps the day, so a panel opened on
        // the 31st of a month followed by a 30-day month gets the 30th.
        final ExpiryDateField expDF = new ExpiryDateField(false, true);
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        expDF.setDate(new Date(cal.getTimeInMillis()));
        expDF.setCaption("Expiration Date:");
        expDF.setWidth("100%");
        expiryField = expDF;

        final Button addServiceBtn = new Button("Add / Remove Services");
        if (self.readOnly) {
            addServiceBtn.setEnabled(false);
        } else {
            addServiceBtn.addListener(new Button.ClickListener() {
                @Override
                public void buttonClick(final Button.ClickEvent event) {

                    // The picker starts from the services currently listed and offers every
                    // service in the store as a candidate.
                    final Set<String> currentServices = new HashSet<>();
                    for (final Object id: servicesList.getItemIds()) {
                        if (id instanceof String) {
                            currentServices.add((String) id);
                        }
                    }
                    
                    getWindow().addWindow(new ServiceSelectWindow("Attach Services", self.userStore, currentServices, self.userStore.getEntries().keySet(), new ServiceSelectWindow.SelectionCallback() {
                        @Override
                        public void onSelected(final Set<String> selectedServices) {
                            // Chosen services replace the whole list rather than being merged into
                            // it.
                            self.servicesList.removeAllItems();
                            for (final String selected: selectedServices) {
                                self.servicesList.addItem(selected);
                            }
                        }
                    }));
                }
            });
        }

        final VerticalLayout serviceWrapper = new VerticalLayout();
        serviceWrapper.setSpacing(true);
        serviceWrapper.setWidth("100%");
        serviceWrapper.addComponent(self.servicesList);
        serviceWrapper.addComponent(addServiceBtn);

        // Fields are stacked vertically in this order, with Add and Cancel side by side at the
        // bottom.
        final HorizontalLayout buttonPanel = ServiceSelectWindow.wrapInHorizontal(addButton, cancelButton);
        final VerticalLayout mainPanel = ServiceSelectWindow.wrapInVertical(userField, buttonWrapper, expiryField, refererField, descriptionField, serviceWrapper, buttonPanel);
        addComponent(mainPanel);
        mainPanel.setSizeFull();
    }

    /**
     * Opens the form on an existing key: passing element.user routes through the fixed-user
     * constructor, then the key's own values and its services, sorted alphabetically, overwrite
     * the defaults and the Add button is relabelled Save.
     */
    public KeyEditPanel(final ServiceKey element,
                            final KeyStore keyStore,
                            final ServiceMap userStore,
                            final HorizontalLayout parentLayout,
                            final KeyPanel keyTab,
                            final boolean readOnly,
                            final SaveCallback saver) {

        this(element.user, keyStore, userStore, parentLayout, keyTab, readOnly, saver);
        addButton.setCaption("Save");
        userField.setValue(element.user);
        keyField.setValue(element.key);
        descriptionField.setValue(element.description);
        refererField.setValue(element.getAllowedReferrer());
        expiryField.setDate(element.expiration);

        // These fields are locked only when the whole panel is read-only; otherwise they stay
        // editable.
        keyField.setReadOnly(readOnly);
        descriptionField.setReadOnly(readOnly);
        refererField.setReadOnly(readOnly);
        expiryField.setReadOnly(readOnly);

        final List<String> serviceList = new ArrayList<>(element.getServices());
        Collections.sort(serviceList);
        for (final String service: serviceList) {
            servicesList.addItem(service);
        }
    }

    /**
     * A non-null user is filled in and locked so the key is created for that user; with null the
     * user field gets focus for entry.
     */
    public KeyEditPanel(final @Nullable String userValue,
                            final  @NonNull KeyStore keyStore,
                            final  @NonNull ServiceMap userStore,
                            final  @NonNull HorizontalLayout parentLayout,
                            final  @NonNull KeyPanel keyTab,
                            final boolean readOnly,
                            final  @NonNull SaveCallback saver) {

        this(keyStore, userStore, parentLayout, keyTab, readOnly, saver);
        if (userValue != null) {
            userField.setValue(userValue);
            userField.setReadOnly(true);
        } else {
            userField.focus();
        }
    }


    /**
     * Starts a new key with the given service already in the allowed list; the user field is left
     * blank.
     */
    public KeyEditPanel(final @NonNull KeyStore keyStore,
                            final @NonNull String serviceValue,
                            final @NonNull ServiceMap userStore,
                            final @NonNull HorizontalLayout parentLayout,
                            final @NonNull KeyPanel keyTab,
                            final boolean readOnly,
                            final @NonNull SaveCallback saver) {

        this(keyStore, userStore, parentLayout, keyTab, readOnly, saver);
        servicesList.addItem(serviceValue);
    }

    /**
     * Removes the panel from the layout it was given; it does not re-enable the key panel, which
     * Cancel does separately.
     */
    private void closePanel() {
        this.parentLayout.removeComponent(this);
    }

}
