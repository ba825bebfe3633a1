/*
 * Checks the edited name while the user types and turns OK in EditNameWindow on or off. It builds
 * the candidate id as module:service:name, so with module "m", service "s" and typed "a" the id is
 * "m:s:a". The name is rejected when that id exists in the live service registry or in the stored
 * config, unless it is the entry's own current id. Empty text is accepted.
 */
package prirotor.server.impl;

import com.vaadin.event.FieldEvents;
import com.vaadin.terminal.UserError;

final class NameChangeListener implements FieldEvents.TextChangeListener {

    private EditNameWindow window;

    private ConfigStore<MetaServiceRegistry> configs;

    NameChangeListener(EditNameWindow window, ConfigStore<MetaServiceRegistry> configs) {
        this.window = window;
        this.configs = configs;
    }

    @Override
    public final void textChange(FieldEvents.TextChangeEvent event) {
        String newName = event.getText();
        // Empty text means no configured name, so the entry falls back to the XML name, and this
        // can never clash.
        if (newName.isEmpty()) {
            window.okButton.setEnabled(true);
            window.nameField.setComponentError(null);
            return;
        }

        String ename = window.entry.getModule() + ":"
                + window.entry.getService() + ":"
                + newName;
        // An id equal to the entry's own id would match itself in the lookups below, so it is
        // accepted before they run.
        if (ename.equals(window.entry.getId())) {
            // No change from current, finish allowed
            window.okButton.setEnabled(true);
            window.nameField.setComponentError(null);
            return;
        }

        // Reject names already used by a registered service or a stored config
        if (window.context.serviceRegistry.get().containsKey(ename)
                || configs.get().services.containsKey(ename)) {
            // OK stays off until a change produces a free name, and the error marker tells the
            // user why.
            window.okButton.setEnabled(false);
            window.nameField.setComponentError(
                    new UserError("Name is already taken"));
        } else {
            window.okButton.setEnabled(true);
            window.nameField.setComponentError(null);
        }

    }

}
