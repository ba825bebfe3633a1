/*
 * Exercises AddSiteWindow, whose Add button hands an AllowedSite to a consumer. A prefix ending in
 * a slash is added at once, with an expiry at or after the maximum date. An expiry date set on the
 * window is passed through unchanged. A prefix with no path first opens a ConfirmWindow, and only
 * its Add Anyway button does the adding.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class AddSiteWindowTest
{
	/**
	 * Collects every site the window passes on; JUnit builds a new instance for each test, so each
	 * test starts with an empty list.
	 */
	private final List<AllowedSite> added = new ArrayList<>();
	private final Window parent = new Window();

	/**
	 * Opens a window under the shared parent, types the prefix and clicks Add, leaving any warning
	 * window open on that parent.
	 */
	private AddSiteWindow enter(final String prefix)
	{
		final AddSiteWindow window = new AddSiteWindow(added::add);
		parent.addWindow(window);
		window.prefixField.setValue(prefix);
		window.addButton.click();
		return window;
	}

	@Test
	void prefixEndingInAPathIsAddedAtOnce()
	{
		enter("http://www.yoursite.example/");

		assertEquals(1, added.size());
		assertEquals("http://www.yoursite.example/", added.get(0).prefix);
		assertTrue(Iso8601Dates.isAtOrAfterMaxDate(added.get(0).getExpireDate()));
	}

	/** What the Edit action of the allowed sites does with a site that expires: the date is kept. */
	@Test
	void editedSiteKeepsItsExpiryDate()
	{
		final Date expires = new Date(4102444800000L);
		final AddSiteWindow window = new AddSiteWindow(added::add);
		window.prefixField.setValue("http://www.yoursite.example/");
		window.expiryField.setDate(expires);
		// Here both fields are filled before the window is attached, unlike in enter.
		parent.addWindow(window);
		window.addButton.click();

		assertEquals(expires, added.get(0).getExpireDate());
	}

	@Test
	void bareHostPrefixIsAddedOnlyAfterTheWarningIsConfirmed()
	{
		enter("http://www.yoursite.example");
		assertTrue(added.isEmpty());

		// The warning opens as a child window of the same parent, and the first ConfirmWindow
		// found there is the one confirmed.
		final ConfirmWindow warning = (ConfirmWindow)parent.getChildWindows().stream()
			.filter(w -> w instanceof ConfirmWindow).findFirst().get();
		UiLookup.find(warning, Button.class, "Add Anyway").click();

		assertEquals(1, added.size());
	}
}
