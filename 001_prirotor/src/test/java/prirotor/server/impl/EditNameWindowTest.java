/*
 * Checks renaming a registered service through EditNameWindow. Each test starts from a registry
 * store saved to Services.xml in a temporary home, holding two services whose XML files both carry
 * the map name "roads". The first two tests set the name field and click OK, then reopen the store
 * from the file to prove the change was saved. The third drives NameChangeListener with hand-made
 * text-change events and watches whether the OK button is enabled.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditNameWindowTest
{
	@TempDir
	Path home;

	/**
	 * Set afresh before every test by services(), so each test sees only the two services it adds.
	 */
	private File servicesFile;
	/**
	 * Shared by the window under test and addService; open() builds a second store over the same
	 * file to read back what was saved.
	 */
	private ConfigStore<MetaServiceRegistry> store;
	private ServiceConfig roads;

	@SuppressWarnings("unchecked")
	private ConfigStore<MetaServiceRegistry> open() throws Exception
	{
		return FileConfigStore.open(servicesFile, new MetaServiceRegistry());
	}

	/**
	 * The file content is the same for every service, so the name stored in each file is "roads"
	 * whatever name the entry is registered under.
	 */
	private ServiceConfig addService(final String name, final String fileName) throws Exception
	{
		final File xml = home.resolve(fileName).toFile();
		Files.write(xml.toPath(), "<Map name=\"roads\"/>".getBytes(StandardCharsets.UTF_8));
		// The first three arguments and the name make up the registry key, e.g. "map2:map:Roads"
		// for the entry returned here.
		final ServiceConfig cfg = new ServiceConfig("map2", "map", name, xml.getAbsolutePath(), true);
		store.get().addService(cfg, new ArrayList<>());
		return cfg;
	}

	@BeforeEach
	void services() throws Exception
	{
		servicesFile = home.resolve("Services.xml").toFile();
		store = open();
		roads = addService("Roads", "roads.xml");
		addService("Rivers", "rivers.xml");
	}

	/**
	 * The editor is attached as a sub-window of a new top-level Window before the test uses it.
	 */
	private EditNameWindow editor(final ServiceConfig entry)
	{
		final EditNameWindow window = new EditNameWindow(new ServiceAccessManager(), store, entry);
		new Window().addWindow(window);
		return window;
	}

	@Test
	void newNameReplacesTheServiceAndIsSaved() throws Exception
	{
		final EditNameWindow window = editor(roads);
		window.nameField.setValue("Streets");
		window.okButton.click();

		// Reading through a freshly opened store shows the rename reached the file, not only the
		// in-memory registry.
		final MetaServiceRegistry reopened = open().get();
		assertTrue(reopened.services.containsKey("map2:map:Streets"));
		assertFalse(reopened.services.containsKey("map2:map:Roads"));
		// A count of two means the old key was replaced, not left beside the new one.
		assertEquals(2, reopened.services.size());
	}

	@Test
	void emptyNameFallsBackToTheNameInTheServiceFile() throws Exception
	{
		final EditNameWindow window = editor(roads);
		window.nameField.setValue("");
		window.okButton.click();

		// With an empty field the entry is keyed by the name from its file, lower-case "roads",
		// and keeps no configured name of its own.
		final ServiceConfig renamed = open().get().services.get("map2:map:roads");
		assertNull(renamed.configuredName);
	}

	@Test
	void nameOfAnotherServiceIsRefused()
	{
		final EditNameWindow window = editor(roads);
		// The listener is created directly so each event can be delivered by hand rather than by
		// typing.
		final NameChangeListener check = new NameChangeListener(window, store);

		check.textChange(typed(window, "Rivers"));
		assertFalse(window.okButton.isEnabled());

		// The service's own current name is not taken as a clash, so OK is enabled again.
		check.textChange(typed(window, "Roads"));
		assertTrue(window.okButton.isEnabled());
	}

	/**
	 * The event reports the given text with the cursor at its end, which is all the listener is
	 * fed here.
	 */
	private static FieldEvents.TextChangeEvent typed(final EditNameWindow window, final String text)
	{
		return new FieldEvents.TextChangeEvent(window.nameField)
		{
			@Override
			public String getText()
			{
				return text;
			}

			@Override
			public int getCursorPosition()
			{
				return text.length();
			}
		};
	}
}
