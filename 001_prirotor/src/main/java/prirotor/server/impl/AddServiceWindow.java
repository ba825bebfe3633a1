/*
 * Shows a modal dialog where the user picks or types a service name and passes it to a
 * caller-supplied save handler. The constructor collects the candidate names, chooses a text field
 * or an editable combo box, pre-fills it, and binds the Save and Cancel buttons to Enter and
 * Escape. Save validates the field and calls the handler. The window closes only if the handler
 * returns normally; if it throws, the window stays open and shows the message on the field.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect.Filtering;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings("unchecked")
public final class AddServiceWindow extends Window {
	private final AbstractField nameField;
	private final Button saveButton;

	/**
	 * Receives the chosen name; any exception it throws is reported inside the dialog rather than
	 * propagated.
	 */
	private final ServiceSaveHandler saveHandler;

	public interface ServiceSaveHandler {
		void save(final String name) throws Exception;
	}

	public AddServiceWindow(final String caption, final Collection<String> available,
			final @Nullable String suggestion, final boolean resizable,
			final ServiceSaveHandler saveHandler) {
		super(caption);

		setModal(true);
		this.saveHandler = saveHandler;

		// The suggestion and, for each versioned id in available, its shortened and stripped forms
		// are offered as well. The backing map rejects null keys, so a null entry in available
		// throws NullPointerException.
		final Set<String> shortServices = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		shortServices.addAll(available);
		if (suggestion != null) shortServices.add(suggestion);

		for (final String x : available) {
			if (ArtifactIds.isVersioned(x)) {
				shortServices.add(ArtifactIds.shortenVersion(x));
				shortServices.add(ArtifactIds.stripVersion(x));
			}
		}

		// Sorting fixes the combo order and makes first() the default choice; String order is
		// case-sensitive, so "B" sorts before "a".
		final TreeSet<String> sortedServices = new TreeSet<>(shortServices);

		// With zero or one candidate there is nothing to choose from, so a plain text field is
		// used; for example, one available name and no suggestion gives a text field pre-filled
		// with that name.
		if (sortedServices.size() <= 1) {
			nameField = new TextField("Service name:");
		} else {
			final ComboBox comboBox = new ComboBox("Service:", sortedServices);
			// Allowing new items lets the user type a name that is not in the list;
			// contains-filtering matches typed text anywhere in an entry.
			comboBox.setNewItemsAllowed(true);
			comboBox.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
			nameField = comboBox;
		}

		if (suggestion == null) {
			// With no suggestion the alphabetically first candidate is preselected, or an empty
			// string when there are none, which then fails the required check on Save.
			nameField.setValue(sortedServices.isEmpty() ? "" : sortedServices.first());
		} else {
			nameField.setValue(suggestion);
		}

		nameField.setRequired(true);
		nameField.setWidth("100%");
		nameField.focus();

		saveButton = new Button("Add", new Button.ClickListener() {
			@Override
			public final void buttonClick(final Button.ClickEvent event) {
				try {
					// An empty required field fails here, and the handler is not called.
					nameField.validate();
				} catch (final Validator.InvalidValueException e) {
					showNotification("Missing required value", Notification.TYPE_ERROR_MESSAGE);
					return;
				}
				final String name = nameField.getValue().toString();
				try {
					AddServiceWindow.this.saveHandler.save(name);
					// Only reached when save returns normally, so a failing save leaves the window
					// open for correction.
					dismiss();
				} catch (final Exception e) {
					showNotification("Error<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
					nameField.setComponentError(new UserError(e.getMessage()));
					return;
				}
			}
		});
		saveButton.addStyleName("default");
		// This replaces the caption given to the constructor, so the button shows Save.
		saveButton.setCaption("Save");

		final Button cancelButton = new Button("Cancel", new Button.ClickListener() {
			@Override
			public final void buttonClick(final Button.ClickEvent event) {
				dismiss();
			}
		});

		//Registering two shortcuts:
		saveButton.setClickShortcut(KeyCode.ENTER);
		cancelButton.setClickShortcut(KeyCode.ESCAPE);

		final HorizontalLayout horizontalLayout = ServiceSelectWindow.wrapInHorizontal(saveButton, cancelButton);

		final VerticalLayout verticalLayout = ServiceSelectWindow.wrapInVertical(nameField, horizontalLayout);
		verticalLayout.setComponentAlignment(horizontalLayout, Alignment.MIDDLE_RIGHT);
		addComponent(verticalLayout);

		setResizable(false);
		setWidth("300px");
	}

	/**
	 * Detaches the window from its parent if it is attached; an unattached window has no parent,
	 * and the call does nothing.
	 */
	private void dismiss() {
		final Window parent = getParent();
		if (parent != null)
			parent.removeWindow(this);
	}
}
