/*
 * Handles OK and Cancel for EditNameWindow. On confirm it reads the text field and stops if the
 * name has not changed. Otherwise it builds a replacement ServiceConfig that keeps module,
 * service, file path and enabled and takes the new name. It swaps that into the registry and saves
 * the store, and any failure is shown as an error notification on the parent window. Cancel does
 * nothing.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

final class EditSaveListener implements ConfirmWindow.Callback {

    private EditNameWindow window;

    private ServiceConfig entry;

    EditSaveListener(EditNameWindow window, ServiceConfig entry) {
        this.window = window;
        this.entry = entry;
    }

    @Override
    public final void confirm() {
        EditNameWindow w = window;
        ServiceConfig e = entry;

        String newName = (String) w.nameField.getValue();
        // If configuredName is null and the field is empty, "" does not equal null, so the code
        // goes on and stores an identical entry whose name is still null.
        if (newName.equals(w.entry.configuredName)) {
            // No change
            return;
        }

        try {
            // An empty name becomes null, so the entry falls back to the name taken from the
            // target XML.
            if (newName.length() == 0) {
                newName = null;
            }

            ServiceConfig emodServ = new ServiceConfig(
                    entry.getModule(),
                    entry.getService(),
                    newName,
                    entry.getFilePath(),
                    entry.enabled);
            // The entry is replaced in memory before save() runs, so the save writes the new name.
            w.configs.get().replaceService(e, emodServ);

            w.configs.save();
        } catch (SaveException e2) {
            // When the dialog has no parent window the error is not shown anywhere.
            Window mw = w.getParent();
            if (mw != null) {
                mw.showNotification("Failed to save config<br/>",
                        e2.getMessage(),
                        Window.Notification.TYPE_ERROR_MESSAGE);
            }
            return;
        } catch (Exception e2) {
            Window mw = w.getParent();
            if (mw != null) {
                mw.showNotification("Failed to edit config<br/>",
                        e2.getMessage(),
                        Window.Notification.TYPE_ERROR_MESSAGE);
            }
            return;
        }
    }

    @Override
    public final void cancel() {
    }

}
