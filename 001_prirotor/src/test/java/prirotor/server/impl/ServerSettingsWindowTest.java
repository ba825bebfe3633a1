/*
 * Checks that a log level chosen in the server settings window is applied to the prirotor.server
 * logger, written through the file-backed settings store, and shown again by a new window built
 * over a store reopened from the same file.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vaadin.ui.OptionGroup;

import java.io.File;
import java.nio.file.Path;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSettingsWindowTest
{
	@TempDir
	Path home;

	@AfterEach
	void resetLevel()
	{
		// Logger levels are global to the JVM, so both are put back here; a null level makes
		// prirotor.server inherit from its parent again.
		Logger.getRootLogger().setLevel(Level.INFO);
		Logger.getLogger("prirotor.server").setLevel(null);
	}

	@SuppressWarnings("unchecked")
	private ConfigStore<ServerSettings> open(final File file) throws Exception
	{
		return FileConfigStore.open(file, new ServerSettings());
	}

	@Test
	void chosenLogLevelIsAppliedSavedAndShownAgain() throws Exception
	{
		final File file = new File(home.toFile(), "ServerSettings.xml");
		final ConfigStore<ServerSettings> store = open(file);
		// The manager is built only for its effect and is not kept.
		new ServerLogManager(home.toFile(), store.get(), true);

		final ServerSettingsWindow window = new ServerSettingsWindow(store);
		final OptionGroup levels = UiLookup.find(window, OptionGroup.class, null);
		// A store opened over a file that does not exist yet shows Info.
		assertEquals("Info", levels.getValue());

		// Setting the value fires the group's value-change listeners, as a user's choice would.
		levels.setValue("Debug");

		assertEquals(Level.DEBUG, Logger.getLogger("prirotor.server").getLevel());
		// Reopening from the file shows that the choice reached the disk and was not only held in
		// memory.
		final ConfigStore<ServerSettings> reopened = open(file);
		assertEquals(Level.DEBUG, reopened.get().getLogLevel());
		assertEquals("Debug", UiLookup.find(new ServerSettingsWindow(reopened), OptionGroup.class, null).getValue());
	}
}
