/*
 * Starts a test server and adds the listed modules under one licence node that allows tiling and
 * WMS. It then gathers admin paths from three sources: fixed pages, shared icon images, and the
 * url and icon entries of the module list command. Every gathered path is fetched as the admin.
 * The test fails with the list of paths that did not answer 200, so one run reports all broken
 * links together.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.misc.ConfigNode;

/**
 * The links of the admin menu, with every module added: the main window's Documentation page and icons, each
 * module's links and icons as the module list gives them to the menu, and webmap5's diagnostics page.
 */
class AdminLinksTest
{
	@TempDir
	File home;

	@Test
	void everyMenuLinkAnswers() throws Exception
	{
		try (TestServer server = new TestServer(home))
		{
			final ConfigNode licence = ConfigBuilder.create("License").set("allowTiling", "true").set("allowWms", "true").node;
			for (final String module : new String[] { "mapmodule.MapModule2", "routemodule.RouteModule1",
				"route2module.Route2Module", "geocodemodule.GeocodeModule2", "geoanalyticsmodule.GeoAnalyticsModule",
				"vectormodule.VectorModule2", "webmapmodule.WebMapModule2", "webmap5module.WebMap5Module" })
				assertTrue(server.addModule("prirotor.server." + module, licence).started, module);

			final List<String> links = new ArrayList<>();
			links.add("admin/server/docs/index.html");
			links.add("admin/webmap5/diagnostics_pages/index.html?map=empty&key=k");
			for (final String icon : new String[] { "messagebox_info", "help", "settings", "license", "module", "log",
				"service", "www", "reload", "fullscreen" })
				links.add("admin/access/shared/images/" + icon + ".png");
			// The list comes back as JSON with escaped slashes, and unescaping them lets the
			// pattern match plain paths.
			final String list = server.get("admin/server/modules?command=list&links=true", TestServer.ADMIN).body.replace("\\/", "/");
			// Matches values such as "url":"../geoanalytics/docs/index.html" and captures what
			// follows "../". That part is relative to the admin entry, so "admin/" is put in front
			// of it.
			final Matcher link = Pattern.compile("\"(?:url|icon)\":\"\\.\\./([^\"]+)\"").matcher(list);
			while (link.find())
				if (!link.group(1).startsWith("vaadin/"))
					links.add("admin/" + link.group(1));
			// Guards against the pattern matching nothing, which would leave only the fixed links
			// and let the test pass unnoticed.
			assertTrue(links.contains("admin/geoanalytics/docs/index.html"), list);

			final List<String> failed = new ArrayList<>();
			for (final String path : links)
				if (server.get(path, TestServer.ADMIN).status != 200)
					failed.add(path);
			assertEquals(List.of(), failed);
		}
	}
}
