/*
 * Each test drives the service administration window of one embedded server. The server is started
 * once for the whole class, so all tests share one home folder and one service registry. write
 * puts XML files into that home folder. load feeds a services file through the same upload
 * callback and listener chain that the Add Services dialog uses. services() reads the registry as
 * the server holds it at that moment. Because earlier tests leave services behind, the last test
 * compares the registry size before and after the load rather than against a fixed count.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Table;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Service Administration window of a running server: services added from a server XML file, switched off and
 * removed, as the server keeps them across a restart.
 */
class ServiceAdminWindowTest
{
	/**
	 * Registry keys are module, service and name joined by colons; the Service entries for these
	 * two carry no name attribute of their own.
	 */
	private static final String ROADS = "map2:map:roads";
	private static final String RIVERS = "map2:map:rivers";

	@TempDir
	static File home;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer(home);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/**
	 * Writes the text as UTF-8 into the server's home folder, replacing any file of that name, and
	 * returns the file so it can be passed to load.
	 */
	private static File write(final String name, final String xml) throws Exception
	{
		final File file = new File(home, name);
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Each call builds a new window over the server's live services holder, so a window made later
	 * shows the registry as it is then.
	 */
	private static ServiceAdminWindow window() throws Exception
	{
		return new ServiceAdminWindow(server.server().services, server.server());
	}

	/** What the Load button of the Add Services dialog does with the chosen file. */
	private static void load(final ServiceAdminWindow window, final File file)
	{
		new ConfigUploadCallback(new AddServicesListener(window)).save(file.getAbsolutePath());
	}

	/**
	 * The server is looked up again on every call, so after a restart this reads the registry of
	 * whatever server the web app's listener now holds.
	 */
	private static MetaServiceRegistry services() throws Exception
	{
		return server.server().services.get();
	}

	@Test
	void addedServicesAreSwitchedOffAndRemovedAndStaySo() throws Exception
	{
		write("roads.xml", "<Map name=\"roads\"/>");
		write("rivers.xml", "<Map name=\"rivers\"/>");
		final ServiceAdminWindow window = window();
		load(window, write("services.xml", "<PriroTorServices>"
			+ "<Service module=\"map2\" service=\"map\" file=\"roads.xml\" enabled=\"true\"/>"
			+ "<Service module=\"map2\" service=\"map\" file=\"rivers.xml\" enabled=\"true\"/>"
			+ "</PriroTorServices>"));
		assertTrue(services().services.get(ROADS).enabled);

		// The ENABLED column holds a CheckBox component; unticking it switches the service off
		// without removing it.
		final Table table = UiLookup.find(window, Table.class, null);
		((CheckBox)table.getItem(ROADS).getItemProperty("ENABLED").getValue()).setValue(false);
		// Selecting an item id in the table is what the Remove button then acts on.
		UiLookup.find(window, Table.class, null).setValue(Set.of(RIVERS));
		UiLookup.find(window, Button.class, "Remove").click();

		// The restart reloads from the home folder, so these assertions check what was persisted,
		// not just what is in memory.
		server.restart();
		assertFalse(services().services.get(ROADS).enabled);
		assertFalse(services().services.containsKey(RIVERS));
	}

	@Test
	void removedServiceOfARunningModuleLeavesTheWindow() throws Exception
	{
		write("seats.xml", "<FloatingLicenseService users=\"3\"/>");
		final ServiceAdminWindow window = window();
		load(window, write("seatservices.xml", "<PriroTorServices>"
			+ "<Service module=\"access\" service=\"floatinglicense\" name=\"seats\" file=\"seats.xml\" enabled=\"true\"/>"
			+ "</PriroTorServices>"));
		UiLookup.find(window, Table.class, null).setValue(Set.of("access:floatinglicense:seats"));
		UiLookup.find(window, Button.class, "Remove").click();

		// A freshly built window is checked, so the row must be gone from the registry and not
		// only from the old window's table.
		assertFalse(UiLookup.find(window(), Table.class, null).containsId("access:floatinglicense:seats"));
	}

	@Test
	void documentNoModuleKnowsAddsNothing() throws Exception
	{
		final int before = services().services.size();
		// Only the root element differs from a services document, and no module recognises it.
		load(window(), write("other.xml", "<Nonsense name=\"x\"/>"));
		assertEquals(before, services().services.size());
	}
}
