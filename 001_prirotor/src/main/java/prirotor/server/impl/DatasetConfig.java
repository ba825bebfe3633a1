package prirotor.server.impl;

import java.util.Properties;

import prirotor.misc.ConfigNode;

/**
 * The configuration of one dataset of a vector database, from a &lt;Dataset name=".."
 * allowed="true" dynamicDataSource="class"&gt; element whose &lt;Argument name value/&gt;
 * children are the properties handed to the dynamic data source.
 */
public final class DatasetConfig {
	/** Whether clients may open the dataset. */
	public final boolean allowed;
	/** The class of the dynamic data source, or null for a dataset that is only read. */
	public final String dataSourceClass;
	/**
	 * Filled from the Argument children of the element; stays empty when there are none.
	 */
	public final Properties properties = new Properties();

	DatasetConfig(final ConfigNode node) throws ConfigException {
		// A Dataset element without an allowed attribute is open to clients.
		this.allowed = node.getValue("allowed", true);
		this.dataSourceClass = node.getValue("dynamicDataSource", (String) null);
		ServerUtil.readArguments(node, this.properties);
	}
}
