package prirotor.server.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import prirotor.misc.ConfigNode;

/**
 * The applet part of a web map: the map the applet draws and what it reads from the server.
 * <pre>
 * &lt;AppletMap&gt;
 *   &lt;GeoMap ...&gt; layers with database="folder" dataset="name", symbols, patterns ... &lt;/GeoMap&gt;
 * &lt;/AppletMap&gt;
 * </pre>
 * The applet gets a copy of the &lt;GeoMap&gt; (GetWebMapConfig), with the copyright of the web map
 * when the map has none. Each local database the map names is served by the vector service of the
 * module (PriroTorServer2_0) under a name of its own, "map name/number", which takes the place of
 * the folder in the copy; the applet access controller lets the applets open it. Every other value
 * that names a local file (symbols, patterns, fonts) becomes an address "http://i.iii/number/file"
 * that GetWebMapResource serves.
 */
public final class AppletMapConfig {

	/** The &lt;GeoMap&gt; sent to the applet. */
	public final ConfigNode node;
	/** The files of the map (file addresses), by the addresses the applet asks for. */
	public final Map<String, String> resources = new HashMap<String, String>();
	/** The names the vector service serves the databases of the map under, by database location. */
	public final Map<String, String> applets = new LinkedHashMap<String, String>();
	/** Lets the applets open the databases. */
	public final AppletAccessController appletAccess;

	private final String name;
	/** The datasets the map reads, by database location. */
	private final Map<String, TreeSet<String>> datasets = new HashMap<String, TreeSet<String>>();
	/** The addresses given to the files, by file address. */
	private final Map<String, String> addresses = new HashMap<String, String>();

	public AppletMapConfig(String name, ConfigNode appletNode, String copyright, VectorService vectorService) throws ConfigException {
		this.name = name;
		// The vector service's access controller must be an AppletAccessController, or this cast
		// throws ClassCastException.
		this.appletAccess = (AppletAccessController) vectorService.accessController;

		ConfigNode mapNode;
		if ((mapNode = appletNode.getSubNode("GeoMap")) == null) {
			throw new ConfigParseException(appletNode, "An <AppletMap> needs a <GeoMap>.");
		}
		ConfigElement map = new ConfigElement(mapNode);
		if (copyright != null && !map.hasValue("copyright")) {
			map.putValue("copyright", copyright);
		}
		// Rewriting fills applets and datasets, so it has to run before the loop below registers
		// the databases.
		rewrite(map);

		// applets keeps insertion order, so databases are registered in the order the map first
		// names them, which is also the order of their numbers.
		for (Map.Entry<String, String> applet : applets.entrySet()) {
			ConfigBuilder database = ConfigBuilder.create("Database").set("file", applet.getKey());
			// Every location in applets got a dataset set when it was first seen; the set may be
			// empty when no element names a dataset.
			for (String dataset : datasets.get(applet.getKey())) {
				database.child("Dataset").set("name", dataset);
			}
			vectorService.addDataset(new DatabaseInfo(database.node, applet.getValue(), vectorService.key, vectorService.sharedResources));
			appletAccess.addApplet(applet.getValue());
		}
		this.node = map;
	}

	/**
	 * Puts the served names of the databases and the addresses of the files into the element and
	 * its children.
	 */
	private void rewrite(ConfigElement element) throws ConfigException {
		String database = element.getValue("database", "");
		// Databases given as http: or https: addresses are left as they are and are not served
		// here.
		if (database.length() > 0 && !database.startsWith("http:") && !database.startsWith("https:")) {
			String location = element.absolutePath(database);
			String publicName;
			if ((publicName = applets.get(location)) == null) {
				// The number is the count of databases seen so far, so a map "city" names its
				// first database "city/0" and its second "city/1"; a location seen again keeps its
				// first name.
				publicName = name + "/" + applets.size();
				applets.put(location, publicName);
				datasets.put(location, new TreeSet<String>());
			}
			// A <Dataset> resource names its dataset in "name", a layer in "dataset".
			String dataset = element.getName().equals("Dataset") ? element.getValue("name", (String) null)
					: element.getValue("dataset", (String) null);
			if (dataset != null) {
				datasets.get(location).add(dataset);
			}
			element.putValue("database", publicName);
		}

		List<String> attributes = new ArrayList<String>();
		for (Object attribute : Collections.list(element.getNames())) {
			attributes.add((String) attribute);
		}
		for (String attribute : attributes) {
			String value = element.getValue(attribute);
			File file;
			// The database and the dataset's name ("name" of a <Dataset>) are no files.
			if (attribute.equals("database") || attribute.equals(element.getName().equals("Dataset") ? "name" : "dataset")
					|| (file = localFile(element, value)) == null) {
				continue;
			}
			String location = element.absolutePath(value);
			String address;
			if ((address = addresses.get(location)) == null) {
				address = "http://i.iii/" + addresses.size() + "/" + file.getName();
				addresses.put(location, address);
				resources.put(address, location);
			}
			element.putValue(attribute, address);
		}

		// Children are rewritten after the element's own values and share the same numbering, so
		// names are unique across the whole map.
		for (ConfigNode child : element.getSubNodes()) {
			rewrite((ConfigElement) child);
		}
	}

	/** The local file a value names, or null when it names none ("$name" resources, colours, numbers...). */
	private static File localFile(ConfigNode element, String value) {
		// Empty values and "$" names are never looked up as files.
		if (value.length() == 0 || value.charAt(0) == '$') {
			return null;
		}
		String location;
		try {
			location = element.absolutePath(value);
		} catch (IllegalArgumentException e) {
			// A relative value in a configuration that has no location of its own.
			return null;
		}
		// Only file: locations count, and only when they name an existing regular file; values
		// naming a missing file are left unchanged.
		if (!location.startsWith("file:")) {
			return null;
		}
		File file = ServerUtil.urlToFile(Url.parse(location));
		return file.isFile() ? file : null;
	}

}
