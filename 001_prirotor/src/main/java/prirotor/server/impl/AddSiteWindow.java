/*
 * Shows a modal form for a URL prefix, an expiry date and a comment, and passes the result to a
 * SiteListener as an AllowedSite. When Add is clicked, the code counts the slashes and colons in
 * the prefix. A prefix with at most two slashes and at most one colon first opens a warning dialog
 * on the parent window, and only confirming it submits. submit() reads every field, closes this
 * window and then calls the listener. Cancel closes the window and calls the listener with null,
 * so each listener must treat null as "nothing to add".
 */
package prirotor.server.impl;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Date;

public final class AddSiteWindow extends Window {
	/**
	 * Package-visible so the edit flow in AllowedSitesPanel can prefill values and change captions
	 * before showing the window.
	 */
	final TextField prefixField;
	final TextField commentField;
	final ExpiryDateField expiryField;
	final Button addButton;
	
	private final SiteListener listener;

	/**
	 * Read only when Add is clicked, so it can be changed after construction; the edit flow sets
	 * it to "Save Anyway".
	 */
	String confirmCaption = "Add Anyway";

	@FunctionalInterface
	public static interface SiteListener {
		void accept(final AllowedSite site);
	}

	public AddSiteWindow(final SiteListener listener) {
		super("Add an Allowed Site");
		setModal(true);

		this.listener = listener;
		this.prefixField = new TextField("URL Prefix:");
		this.prefixField.setWidth("100%");
		this.prefixField.focus();

		this.commentField = new TextField("Comment:");
		this.commentField.setWidth("100%");

		this.addButton = new Button("Add", new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				final String prefix = getPrefix();

				final int maxSlashes = 2;
				final int maxColons = 1;
				int slashCount = 0;
				int colonCount = 0;
				for (int i = 0; i < prefix.length(); i++) {
					final char c = prefix.charAt(i);
					if (c == '/') {
						slashCount++;
					} else if (c == ':') {
						colonCount++;
					}
				}

				// A prefix without a slash after the host may also match other hosts, so ask first
				final boolean tooLoose = slashCount <= maxSlashes && colonCount <= maxColons;
				if (!tooLoose) {
					submit();
					return;
				}

				final String message = "<p>The URL you entered may not be as restrictive as you think.</p>" + "<p>For example, if you allow the prefix <b>http://www.yoursite.example</b>, someone at <b>fishydomain.com</b> may use it from pages at <b>http://www.yoursite.example.fishydomain.com</b>.</p>" + "<p>To avoid this, it is better to specify the prefix as <b>http://www.yoursite.example/</b> (note the trailing slash).</p>";

				// Confirm runs submit(), which closes this window; cancel does nothing, so this
				// window stays open for the prefix to be edited.
				final ConfirmWindow confirm = new ConfirmWindow("Warning", message, confirmCaption, "Cancel", new ConfirmWindow.Callback() {
					@Override
					public void confirm() {
						submit();
					}

					@Override
					public void cancel() {
					}
				});
				confirm.setWidth("600px");

				final Window parent = getParent();
				parent.addWindow(confirm);
			}
		});
		this.addButton.addStyleName("default");

		final Button cancelButton = new Button("Cancel", new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// The window is closed before the null notification, the same order submit() uses.
				removeFromParent();
				listener.accept(null);
			}
		});

		// Enter goes through the full Add handler, including the looseness check, not straight to
		// submit().
		this.addButton.setClickShortcut(KeyCode.ENTER);
		cancelButton.setClickShortcut(KeyCode.ESCAPE);

		this.expiryField = new ExpiryDateField(true);

		final String l = "<i>" + "The preferred way is to use expiring alias instead of expiring \"Allowed Sites\" rules." + "<i>";
		final Label note = new Label(l);
		note.setContentMode(Label.CONTENT_XHTML);

		final HorizontalLayout buttons = ServiceSelectWindow.wrapInHorizontal(addButton, cancelButton);

		final VerticalLayout layout = ServiceSelectWindow.wrapInVertical(this.prefixField, this.expiryField, note, this.commentField, buttons);
		layout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
		addComponent(layout);

		setWidth("300px");
	}

	/**
	 * The null check makes this a no-op when the window is not attached, for example if it was
	 * already removed.
	 */
	private void removeFromParent() {
		final Window parent = getParent();
		if (parent != null) {
			parent.removeWindow(this);
		}
	}

	private String getPrefix() {
		return this.prefixField.getValue().toString();
	}

	/**
	 * Called directly for strict prefixes and from the warning's confirm callback. All values are
	 * read before the window is removed, and the listener is called last, after the window is
	 * gone.
	 */
	void submit() {
		final String prefix = getPrefix();
		final String comment = this.commentField.getValue().toString();
		final Date date = this.expiryField.getDate();
		removeFromParent();
		final AllowedSite newSite = new AllowedSite(prefix, date, comment);
		listener.accept(newSite);
	}
}
