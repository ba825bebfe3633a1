/*
 * Drives AddServiceWindow through its Save button, with a handler that records names. An empty
 * name is refused and the window stays open. A typed name reaches the handler and closes the
 * window. A ValidationException thrown by the handler keeps the window open and puts an error on
 * the name field.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AddServiceWindowTest
{
	private final List<String> saved = new ArrayList<>();

	/**
	 * Builds the window with an empty name list and attaches it to the parent, because the tests
	 * judge closing by the parent's child windows.
	 */
	private Window openIn(final Window parent, final AddServiceWindow.ServiceSaveHandler handler)
	{
		final AddServiceWindow window = new AddServiceWindow("Add Multialias", Collections.<String>emptyList(), null, true, handler);
		parent.addWindow(window);
		return window;
	}

	@Test
	void emptyNameIsRefusedAndTypedNameSaved()
	{
		final Window parent = new Window();
		final Window window = openIn(parent, saved::add);

		// Nothing has been typed yet, so this click must not call the handler.
		UiLookup.find(window, Button.class, "Save").click();
		assertTrue(saved.isEmpty());
		assertTrue(parent.getChildWindows().contains(window));

		UiLookup.find(window, AbstractField.class, "Service name:").setValue("roads");
		UiLookup.find(window, Button.class, "Save").click();
		assertEquals(List.of("roads"), saved);
		assertTrue(parent.getChildWindows().isEmpty());
	}

	@Test
	void refusalByTheHandlerKeepsTheWindowOpenWithTheReason()
	{
		final Window parent = new Window();
		final Window window = openIn(parent, name -> {
			throw new ValidationException("Service '" + name + "' already exists");
		});
		final AbstractField field = UiLookup.find(window, AbstractField.class, "Service name:");
		field.setValue("roads");

		UiLookup.find(window, Button.class, "Save").click();

		assertTrue(parent.getChildWindows().contains(window));
		// The handler's refusal is expected as the field's component error, with the window still
		// attached.
		assertNotNull(field.getComponentError());
	}
}
