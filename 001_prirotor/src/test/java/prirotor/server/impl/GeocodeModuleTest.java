package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.geocodemodule.GeocodeModule2;

/**
 * The geocode module added to the web app the way a licence adds it, with the scheme "town" over the
 * small database of GeocodeTestData: forward, reverse and batch geocoding over HTTP, scheme names and
 * aliases, and the status window.
 */
class GeocodeModuleTest
{
	@TempDir
	static File home;

	private static TestServer server;
	private static GeocodeModule2 module;

	@BeforeAll
	static void start() throws Exception
	{
		// The data and configuration are written before the server is built and the module added,
		// so both find the home folder filled.
		GeocodeTestData.write(home);
		server = new TestServer(home);
		// An empty licence element is enough to add the module here.
		final ConfigNode licence = new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null);
		module = (GeocodeModule2) server.addModule(GeocodeModule2.class.getName(), licence).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/**
	 * A null scheme leaves the parameter out altogether, which the scheme test expects to give
	 * status 400.
	 */
	private static TestServer.Reply geocode(final String scheme, final String query) throws Exception
	{
		return server.get("geocode2/Geocode?" + (scheme == null ? "" : "scheme=" + scheme + "&") + query, null);
	}

	/**
	 * Spaces and the comma are URL-encoded, so "Main Street 12,Springfield" reaches the server as
	 * one parameter value.
	 */
	private static String address(final String text) throws Exception
	{
		return "address=" + URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * Fails the test with a cast or index exception when the reply has no "resultset" array or the
	 * array is empty.
	 */
	private static JSONObject firstLocation(final String json)
	{
		final JSONArray locations = (JSONArray) ((JSONObject) JSONValue.parse(json)).get("resultset");
		return (JSONObject) locations.get(0);
	}

	@Test
	void addressGivesTheHouseWithItsPlaceInXmlJsonAndJsonp() throws Exception
	{
		final TestServer.Reply xml = geocode("town", address("Main Street 12,Springfield"));
		assertEquals(200, xml.status);
		assertTrue(xml.body.contains("MAIN STREET 12, SPRINGFIELD"), xml.body);

		// replyExtent=L asks for the items and attributes read below.
		final JSONObject house = firstLocation(geocode("town", address("Main Street 12,Springfield") + "&replyExtent=L&outputFormat=json").body);
		assertEquals("MAIN STREET 12, SPRINGFIELD", house.get("address"));
		assertEquals(GeocodeTestData.X12, ((Number) house.get("x")).doubleValue(), 1e-9);
		assertEquals(GeocodeTestData.Y12, ((Number) house.get("y")).doubleValue(), 1e-9);
		// Similarity comes as a string, not a number.
		assertEquals("1.0", house.get("similarity"));
		final JSONArray items = (JSONArray) house.get("items");
		// The items run from the house number up to the town.
		assertEquals("12", ((JSONObject) items.get(0)).get("name"));
		assertEquals("MAIN STREET", ((JSONObject) items.get(1)).get("name"));
		// 4110 is the street type of main_SPR and of the address formatter's first item.
		assertEquals("4110", ((JSONObject) items.get(1)).get("type"));
		assertEquals("SPRINGFIELD", ((JSONObject) items.get(2)).get("name"));
		// The postcode is "11" followed by the house number, as GeocodeTestData.point writes it.
		assertEquals("1112", ((JSONObject) house.get("attributes")).get("postcode"));

		// without a number the street itself is the answer
		final String jsonp = geocode("town", address("Main Street,Springfield") + "&outputFormat=jsonp&callback=found").body;
		assertTrue(jsonp.startsWith("found(") && jsonp.endsWith(");"), jsonp);
		// Strips "found(" (6 characters) and the closing ");" (2 characters) to leave the JSON.
		final JSONObject street = firstLocation(jsonp.substring(6, jsonp.length() - 2));
		assertEquals("MAIN STREET, SPRINGFIELD", street.get("address"));
		assertEquals("4110", street.get("type"));
	}

	@Test
	void misspeltStreetStillMatchesWithLowerSimilarity() throws Exception
	{
		final JSONObject house = firstLocation(geocode("town", address("Main Stret 12,Springfield") + "&outputFormat=json").body);
		assertEquals("MAIN STREET 12, SPRINGFIELD", house.get("address"));
		final float similarity = Float.parseFloat((String) house.get("similarity"));
		// Both bounds are strict. An exact match gives 1.0, and a misspelling must lower it
		// without dropping it to half or below.
		assertTrue(similarity > 0.5f && similarity < 1f, "similarity " + similarity);
	}

	/** The names are found through the partitions' memory index; a letter left out is a misspelling as a wrong one is. */
	@Test
	void streetAndTownWithALetterLeftOutStillMatch() throws Exception
	{
		assertEquals("MAIN STREET 12, SPRINGFIELD",
			firstLocation(geocode("town", address("Man Street 12,Sprngfield") + "&outputFormat=json").body).get("address"));
	}

	/** A name's beginning finds the name through the memory index, as the database search finds it. */
	@Test
	void streetGivenByItsFirstWordStillMatches() throws Exception
	{
		assertEquals("MAIN STREET 12, SPRINGFIELD",
			firstLocation(geocode("town", address("Main 12,Springfield") + "&outputFormat=json").body).get("address"));
	}

	/** Without the town, the town's partition is searched as far east of the query location as the radius reaches (5 km here, at 59 N). */
	@Test
	void streetWithoutTownIsFoundInAPartitionWithinTheRadiusEastOrWest() throws Exception
	{
		assertEquals("MAIN STREET 12, SPRINGFIELD",
			firstLocation(geocode("town", address("Main Street 12") + "&x=18.15&y=59.35&radius=8000&outputFormat=json").body).get("address"));
	}

	/** An extension of a scheme reads house numbers by its own numberFormat. */
	@Test
	void extensionTakesItsOwnNumberFormat() throws Exception
	{
		final JSONObject house = firstLocation(geocode("lettered", address("Main Street 14B,Springfield") + "&outputFormat=json").body);
		assertEquals("MAIN STREET 14B, SPRINGFIELD", house.get("address"));
		assertEquals("10000", house.get("type"));
	}

	@Test
	void pointWithoutAddressGivesTheNearestAddress() throws Exception
	{
		assertEquals("MAIN STREET 12, SPRINGFIELD",
			firstLocation(geocode("town", "x=18.0602&y=59.3311&outputFormat=json").body).get("address"));
		assertEquals("STATION ROAD 3, SPRINGFIELD",
			firstLocation(geocode("town", "x=18.0699&y=59.3349&outputFormat=json").body).get("address"));
	}

	/** The search widens up to the radius asked for: an address 12 m away within 15 m, a road 22 m away within 100 m. */
	@Test
	void pointFindsAddressesUpToTheRadius() throws Exception
	{
		// Worked numbers: the point is 0.0001 degrees east and north of number 12. That is about
		// 5.7 m and 11.1 m at 59.33 N, some 12.5 m in all.
		assertEquals("MAIN STREET 12, SPRINGFIELD",
			firstLocation(geocode("town", "x=18.0602&y=59.3311&radius=15&outputFormat=json").body).get("address"));
		// place gives "x,y" as one string.
		final String[] xy = RouteTestNetwork.place(300, 1020).split(",");
		assertEquals("MAIN STREET 7, SPRINGFIELD",
			firstLocation(geocode("roads", "x=" + xy[0] + "&y=" + xy[1] + "&radius=100&outputFormat=json").body).get("address"));
	}

	/** The partitions searched reach as far east and west of the point as the radius does (4.5 km here, at 59 N). */
	@Test
	void pointEastOfTheTownsPartitionGivesItsNearestAddress() throws Exception
	{
		assertEquals("STATION ROAD 3, SPRINGFIELD",
			firstLocation(geocode("town", "x=18.15&y=59.3349&outputFormat=json").body).get("address"));
	}

	/** G2 over a road network: the number comes from the side's range and the place along the road. */
	@Test
	void pointBesideARoadGivesTheNumberOfItsSideAndPlace() throws Exception
	{
		// 7 is 3 of the 10 steps from 1 to 21, and 8 is 3 of the 5 steps from 2 to 12.
		assertEquals("MAIN STREET 7, SPRINGFIELD", nearest(300, 1020), "left of road 1, 0.3 along it");
		assertEquals("STATION ROAD 8, SPRINGFIELD", nearest(1020, 600), "right of road 4, 0.6 along it");
	}

	/** A road without numbers gives its street at the point beside it, in the language asked for too. */
	@Test
	void pointBesideARoadWithoutNumbersGivesItsStreetThereInTheLanguageAsked() throws Exception
	{
		final String[] xy = RouteTestNetwork.place(1500, 1020).split(",");
		// HUVUDGATAN is Main Street's row in alias_SPR.
		final JSONObject street = firstLocation(geocode("roads", "x=" + xy[0] + "&y=" + xy[1] + "&lang=swe&outputFormat=json").body);
		assertEquals("HUVUDGATAN, SPRINGFIELD", street.get("address"));
		assertEquals(18.015, ((Number) street.get("x")).doubleValue(), 1e-4);
		assertEquals(59.01, ((Number) street.get("y")).doubleValue(), 1e-6);
	}

	private static String nearest(final int dx, final int dy) throws Exception
	{
		final String[] xy = RouteTestNetwork.place(dx, dy).split(",");
		final TestServer.Reply reply = geocode("roads", "x=" + xy[0] + "&y=" + xy[1] + "&outputFormat=json");
		// Checked before parsing so that a failed reply fails with its body rather than with a
		// cast error.
		assertEquals(200, reply.status, reply.body);
		return (String) firstLocation(reply.body).get("address");
	}

	/** The request set as GeocodeConnector sends it, and its reply read as the connector reads it. */
	@Test
	void batchAnswersEachRequestInOrder() throws Exception
	{
		// replyExtent="L" makes the items of request c readable at the end. "Station Rd" there
		// must be matched to STATION ROAD.
		final String requests = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "<requestset scheme=\"town\" key=\"none\" replyExtent=\"L\">\n"
			+ "<request address=\"Main Street 12,Springfield\" locationId=\"a\"/>\n"
			+ "<request x=\"18.0699\" y=\"59.3349\" locationId=\"b\"/>\n"
			+ "<request address=\"Station Rd 3,Springfield\" locationId=\"c\"/>\n"
			+ "</requestset>";
		final TestServer.Reply reply = server.send("POST", "geocode2/BatchGeocode", null, "application/xhtml+xml",
			requests.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reply.status, reply.body);

		final ConfigNode[] locations = new XmlConfig(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), null)
			.getSubNodes("location");
		assertEquals(3, locations.length, reply.body);
		// Replies come back in request order, each with its own locationId.
		assertEquals("a", locations[0].getValue("locationId"));
		assertEquals("MAIN STREET 12, SPRINGFIELD", locations[0].getValue("address"));
		assertEquals(GeocodeTestData.X12, Double.parseDouble(locations[0].getValue("x")), 1e-9);
		assertEquals("1.0", locations[0].getValue("similarity"));
		assertEquals("b", locations[1].getValue("locationId"));
		assertEquals("STATION ROAD 3, SPRINGFIELD", locations[1].getValue("address"));
		assertEquals("c", locations[2].getValue("locationId"));
		assertEquals("STATION ROAD 3, SPRINGFIELD", locations[2].getValue("address"));
		// Item 0 is the house number and item 1 the street.
		assertEquals("STATION ROAD", locations[2].getSubNode("items").getSubNodes("item")[1].getValue("name"));
	}

	@Test
	void schemeIsRequiredKnownAndReachedByLiveAliasesOnly() throws Exception
	{
		// A missing scheme gives 400 and an unknown name 503. An expired alias gives 400 even
		// though it names a known scheme.
		assertEquals(400, geocode(null, address("Main Street 12,Springfield")).status);
		assertEquals(503, geocode("village", address("Main Street 12,Springfield")).status);
		assertEquals("STATION ROAD 3, SPRINGFIELD",
			firstLocation(geocode("city", address("Station Road 3,Springfield") + "&outputFormat=json").body).get("address"));
		assertEquals(400, geocode("oldcity", address("Station Road 3,Springfield")).status);
	}

	@Test
	void statusWindowListsTheSchemesAndAliases()
	{
		final String text = statusText();
		assertTrue(text.contains("<li>town</li>"), text);
		assertTrue(text.contains("<li>city alias for town</li>"), text);
	}

	/** An alias added through the aliases window's store, as its Add Alias button adds it. */
	@Test
	void aliasAddedInTheAliasesWindowResolvesAndIsListed() throws Exception
	{
		// The last ModelWindow of the skin is taken as the aliases window. If there is none, the
		// test fails on a null.
		ModelWindow aliases = null;
		for (final Window window : module.getSkin().getWindows())
		{
			if (window instanceof ModelWindow)
				aliases = (ModelWindow) window;
		}
		ConfigureAliasesPanel panel = null;
		for (final Iterator<Component> it = ((ComponentContainer) aliases.getContent()).getComponentIterator(); it.hasNext();)
		{
			final Component c = it.next();
			if (c instanceof ConfigureAliasesPanel)
				panel = (ConfigureAliasesPanel) c;
		}
		// The name is unknown before the alias is added, so the later success comes from the
		// stored alias alone.
		assertEquals(503, geocode("hamlet", address("Station Road 3,Springfield")).status);
		panel.configStore.get().addAlias("hamlet", new AliasEntry("town", "hamlet"));
		// Saving writes Aliases.xml, which is read back below. The alias takes effect without
		// restarting the server.
		panel.configStore.save();

		assertEquals("STATION ROAD 3, SPRINGFIELD",
			firstLocation(geocode("hamlet", address("Station Road 3,Springfield") + "&outputFormat=json").body).get("address"));
		assertTrue(new String(Files.readAllBytes(new File(home, "modules/geocode2/config/Aliases.xml").toPath()),
			StandardCharsets.UTF_8).contains("hamlet"));
		final String status = statusText();
		assertTrue(status.contains("<li>hamlet alias for town</li>"), status);
	}

	private static String statusText()
	{
		for (final Window window : module.getSkin().getWindows())
		{
			if ("module_status".equals(window.getName()))
				return labels(window);
		}
		// Empty text makes the callers' contains checks fail.
		return "";
	}

	/**
	 * Joins the values of all labels, depth first, with nothing between them.
	 */
	private static String labels(final ComponentContainer container)
	{
		final StringBuilder text = new StringBuilder();
		for (final Iterator<Component> it = container.getComponentIterator(); it.hasNext();)
		{
			final Component c = it.next();
			if (c instanceof Label)
				text.append(((Label) c).getValue());
			else if (c instanceof ComponentContainer)
				text.append(labels((ComponentContainer) c));
		}
		return text.toString();
	}
}
