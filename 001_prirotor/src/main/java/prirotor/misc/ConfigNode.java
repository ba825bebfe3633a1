package prirotor.misc;

import java.util.Enumeration;

import prirotor.server.impl.ConfigException;

/**
 * A node of a configuration tree: a named element with attribute values, contents and sub nodes.
 */
public interface ConfigNode
{
	String getName();

	String getContents();

	/** The names of the values of this node. */
	Enumeration getNames();

	boolean hasValue(String name);

	/**
	 * The only getValue without a default; it declares ConfigException instead.
	 */
	String getValue(String name) throws ConfigException;

	String getValue(String name, String defaultValue);

	String[] getValue(String name, String[] defaultValue);

	float getValue(String name, float defaultValue);

	double getValue(String name, double defaultValue);

	int getValue(String name, int defaultValue);

	boolean getValue(String name, boolean defaultValue);

	/** The value of the attribute as a path resolved against this node's document. */
	String getAbsolutePathValue(String name) throws ConfigException;

	/** Resolves a path against this node's document. */
	String absolutePath(String path);

	ConfigNode getSubNode(String name) throws ConfigException;

	/**
	 * An array, since several sub nodes may share the name.
	 */
	ConfigNode[] getSubNodes(String name) throws ConfigException;

	ConfigNode[] getSubNodes() throws ConfigException;
}
