package prirotor.server.impl;

import java.io.File;
import java.util.HashMap;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * A database served by the vector protocol, from a &lt;Database&gt; element of the module
 * configuration or a "vector" service: its name, the folder of its dataset files, the key its
 * client keys are made with, whether clients must use SSL, and the configuration of its datasets.
 * <pre>
 * &lt;Database name="world" file="data/world" key="(Base64 database key)" requireSSL="false" inMemory="false"&gt;
 *   &lt;Dataset name="roads"/&gt;
 *   &lt;Dataset name="traffic" dynamicDataSource="com.example.TrafficSource"&gt;&lt;Argument name=".." value=".."/&gt;&lt;/Dataset&gt;
 * &lt;/Database&gt;
 * </pre>
 */
public final class DatabaseInfo {
	/** The public name, which handles carry. */
	public final String name;
	/** The folder that holds the dataset files. */
	public final File file;
	/** The key client keys of this database are encrypted with. */
	public final byte[] key;
	/**
	 * When set, sessions are refused on requests that are not secure, whatever the key.
	 */
	public final boolean requireSsl;
	/** When set, datasets that have no configuration may be opened too. */
	public final boolean inMemory;

	/**
	 * Keyed by the name attribute of each Dataset element; a later element with the same name
	 * replaces the earlier one.
	 */
	private final HashMap<String, DatasetConfig> datasets = new HashMap<>();
	private final SharedResources resources;
	/** The database as the server reads it, opened on first use. */
	private GeoDatabase database;
	private final HashMap<String, GeoDataset> opened = new HashMap<>();

	/**
	 * @param name the name, or null to take the node's name value
	 * @param key the key used when the node has none
	 */
	public DatabaseInfo(final ConfigNode node, final String name, final byte[] key, final SharedResources resources)
			throws ConfigException {
		// An explicit name takes precedence over the node's name value.
		this.name = name != null ? name : node.getValue("name");
		this.file = ServerUtil.urlToFile(Url.parse(node.getAbsolutePathValue("file")));
		final String databaseKey = node.getValue("key", (String) null);
		// A key attribute that is missing or empty falls back to the key passed in.
		this.key = databaseKey != null && databaseKey.length() != 0 ? AuthEncoder.getInstance().decodeKey(databaseKey) : key;
		this.requireSsl = node.getValue("requireSSL", false);
		this.inMemory = node.getValue("inMemory", false);
		this.resources = resources;
		// Both "Dataset" and "dataset" elements are read.
		for (final ConfigNode datasetNode : ServerUtil.getAllSubNodes(node, new String[] {"Dataset", "dataset"}))
			this.datasets.put(datasetNode.getValue("name"), new DatasetConfig(datasetNode));
	}

	/** The configuration of a dataset, or null when it has none. */
	public final DatasetConfig getDataset(final String dataset) {
		return this.datasets.get(dataset);
	}

	/** The database as read from its folder. */
	final synchronized GeoDatabase getDatabase() throws RaveException {
		// Opened lazily under this object's lock, so concurrent requests share one GeoDatabase.
		if (this.database == null)
			this.database = GeoDatabase.create(this.file.getAbsolutePath(), null, null, this.resources);
		return this.database;
	}

	/** A dataset of the database with its root read, kept for the later requests. */
	final synchronized GeoDataset openDataset(final String dataset) throws RaveException {
		// Opened datasets are kept for the life of this object; a failed open is not stored, so
		// the next request tries again.
		GeoDataset result = this.opened.get(dataset);
		if (result == null) {
			result = getDatabase().getDataset(dataset, true);
			if (result == null)
				throw new RaveException("Can not open dataset " + dataset);
			this.opened.put(dataset, result);
		}
		return result;
	}
}
