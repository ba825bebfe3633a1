package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.NonNull;

/** Utility ConfirmWindow. */
@SuppressWarnings("serial")
public class ConfirmWindow extends Window {

    /**
     * Invoked by confirm() and cancel(); the three-argument constructor never assigns it, so it
     * must be set before either button is clicked.
     */
    public Callback callback;

    public Button okButton;
    private Button cancelButton;
    public HorizontalLayout buttonLayout;
    private AbstractComponent component;

    /** Creates a new confirmwindow.
     *
     * @param title title of the window
     * @param message confirmation message to display
     * @param okButtonLabel OK button label
     * @param cancelButtonLabel Cancel button label
     * @param callback the callback handler
     *
     */
    public ConfirmWindow(final @NonNull String title,
            final @NonNull String message,
            final @NonNull String okButtonLabel,
            final @NonNull String cancelButtonLabel,
            final @NonNull Callback callback) {
        // The message is rendered as XHTML, so any markup in it is interpreted rather than shown
        // as text.
        this(title, new Label(message, Label.CONTENT_XHTML), okButtonLabel, cancelButtonLabel, callback);
    }

    /** Creates a new confirmwindow.
    *
    * @param title title of the window
    * @param component confirmation component to display
    * @param okButtonLabel OK button label
    * @param cancelButtonLabel Cancel button label
    * @param callback the callback handler
    *
    */
    public ConfirmWindow(final @NonNull String title,
            final @NonNull AbstractComponent component,
            final @NonNull String okButtonLabel,
            final @NonNull String cancelButtonLabel,
            final @NonNull Callback callback) {
        super(title);
        this.callback = callback;
        this.component = component;
        // Only field components get the initial focus, since other components have nothing to type
        // into.
        if (this.component instanceof AbstractField) {
            ((AbstractField) component).focus();
        }
        @SuppressWarnings({ "null", "nullness" })
        final @NonNull VerticalLayout layout = ServiceSelectWindow.wrapInVertical(component);
        layout.setSizeFull();
        final HorizontalLayout buttons = buildButtons(okButtonLabel, cancelButtonLabel);
        layout.addComponent(buttons);
        layout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
        addComponent(layout);
        setModal(true);
        setResizable(false);
        setWidth("300px");
    }

    /**
     * Sets no component and no callback. The button row is only stored in buttonLayout and is not
     * added to the window, so the caller must place it.
     */
    public ConfirmWindow(final @NonNull String title,
            final @NonNull String okButtonLabel,
            final @NonNull String cancelButtonLabel) {
            super(title);
            setModal(true);
            setResizable(false);
            setWidth("300px");
            buttonLayout = buildButtons(okButtonLabel, cancelButtonLabel);
    }

    private @NonNull HorizontalLayout buildButtons(final @NonNull String okButtonLabel,
            final @NonNull String cancelButtonLabel) {
        okButton = new Button(okButtonLabel, new Button.ClickListener() {
            @Override
            public final void buttonClick(final Button.ClickEvent event) {
                confirm();
            }
        });
        okButton.addStyleName("default");
        cancelButton = new Button(cancelButtonLabel, new Button.ClickListener() {
            @Override
            public final void buttonClick(final Button.ClickEvent event) {
                cancel();
            }
        });

        // Enter triggers OK and Escape triggers Cancel, so the keyboard path runs the same
        // confirm() and cancel() as the mouse.
        okButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);

        return ServiceSelectWindow.wrapInHorizontal(okButton, cancelButton);
    }

    /**
     *
     * Confirms the action and executes the callback. Window is closed if no error is thrown.
     */
    protected final void confirm() {
        // A field that fails validation stops here: the callback is not called and the window
        // stays open.
        if (component != null && component instanceof AbstractField) {
            try {
                ((AbstractField) component).validate();
            } catch (final Validator.InvalidValueException e) {
                return;
            }
        }
        // closeWindow() is reached only if callback.confirm() returns normally. On an exception
        // the window stays open, the message is shown as a notification and is also set as the
        // component's error.
        try {
            callback.confirm();
            closeWindow();
        } catch (final Exception e) {
            showNotification("Error<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
            if (component != null) {
                component.setComponentError(new UserError(e.getMessage()));
            }
        }
    }

    /**
    *
    * Cancel the action, execute cancel on callback and close.
    */
    protected final void cancel() {
        // The callback runs before the window is removed, and the window closes even though
        // confirm never ran.
        callback.cancel();
        closeWindow();
    }

    /**
     * Closes the window.
     */
    private void closeWindow() {
        // A window that was never attached to a parent is left as is.
        final Window w = getParent();
        if (w != null) {
            w.removeWindow(this);
        }
    }

    /**
     * Callback handler for Confirm and Cancel operations.
     *
     */
    public interface Callback {

        /**
         * Confirms the action.
         *
         * @throws Exception if error occurred. The window will not close automatically.
         */
        void confirm() throws Exception;

        /**
         * Cancels the action.
         */
        void cancel();
    }

}
