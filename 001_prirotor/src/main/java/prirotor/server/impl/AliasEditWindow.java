/*
 * Modal dialog that asks for an alias name and an expiry date, builds an AliasEntry for the fixed
 * target name and hands it to a SubmitListener. Cancel and Escape close the window and pass null
 * instead. The second constructor reuses the first and turns it into an edit form whose alias name
 * cannot be changed.
 */
package prirotor.server.impl;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Date;

public final class AliasEditWindow extends Window {
	/**
	 * Receives the built entry when Add or Save is accepted, or null on Cancel; in both cases the
	 * window has already removed itself before the call.
	 */
	public interface SubmitListener {
		public void onSubmit(AliasEntry result);
	}
	private final SubmitListener listener;
	private final TextField aliasField;
	private final ExpiryDateField expireDateField;
	private final Button addButton;
	
	private final String aliasFor;

	public AliasEditWindow(String aliasFor, SubmitListener listener) {
		super("Add Alias for " + aliasFor);
		this.aliasFor = aliasFor;
		setModal(true);
		this.listener = listener;
		aliasField = new TextField("Alias:");
		aliasField.setWidth("100%");
		aliasField.focus();
		addButton = new Button("Add", new Button.ClickListener() {
			@Override
			public final void buttonClick(Button.ClickEvent event) {
				// Blank or whitespace-only input becomes null, shows an error and keeps the window
				// open; for example "  x " is submitted as "x".
				final String alias = aliasField.getValue().toString().trim();
				final String alias2 = alias.isEmpty() ? null : alias;
				if (alias2 == null) {
					showNotification("Invalid alias name",
							Window.Notification.TYPE_ERROR_MESSAGE);
				}
				if (alias2 != null) {
					// expireDateField is read at click time, so its later assignment in the
					// constructor is already in place by then.
					final Date expireDate = expireDateField.getDate();
					removeFromParent();
					listener.onSubmit(new AliasEntry(AliasEditWindow.this.aliasFor, alias2, expireDate));
				}
			}
		});
		addButton.addStyleName("default");
		final Button button = new Button("Cancel", new Button.ClickListener() {
			@Override
			public final void buttonClick(Button.ClickEvent event) {
				removeFromParent();
				listener.onSubmit(null);
			}
		});
		
		addButton.setClickShortcut(KeyCode.ENTER);
		button.setClickShortcut(KeyCode.ESCAPE);
		expireDateField = new ExpiryDateField(false);
		final HorizontalLayout horizontalLayout = ServiceSelectWindow.wrapInHorizontal(addButton, button);
		final VerticalLayout verticalLayout = ServiceSelectWindow.wrapInVertical(aliasField,
				expireDateField, horizontalLayout);
		verticalLayout.setComponentAlignment(horizontalLayout, Alignment.MIDDLE_RIGHT);
		addComponent(verticalLayout);
		setResizable(false);
		setWidth("300px");
	}
	public AliasEditWindow(AliasEntry alias, SubmitListener listener) {
		this(alias.aliasFor, listener);
		setCaption("Edit Alias");
		addButton.setCaption("Save");
		aliasField.setValue(alias.alias);
		// Disabled so an edit keeps the same alias name, which the panel uses as the map key.
		aliasField.setEnabled(false);
		expireDateField.setDate(alias.getExpireDate());
	}
	private void removeFromParent() {
		final Window parent = getParent();
		if (null != parent) {
			parent.removeWindow(this);
		}
	}
}
