package prirotor.server.impl;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * A configuration error in a given node; the message names the node and, for XML nodes, the
 * document and line it comes from.
 */
public class ConfigParseException extends ConfigException
{
	public ConfigParseException(ConfigNode node, String message)
	{
		super(describe(node) + message);
	}

	private static String describe(ConfigNode node)
	{
		if (node instanceof XmlConfig)
		{
			final XmlConfig xml = (XmlConfig) node;
			return "<" + xml.getName() + "> in " + xml.getDocumentName() + ", line " + xml.getLineNumber() + ": ";
		}
		// A null node adds no prefix. A node that is not XML gives only its name, as in "<layer>:
		// ".
		return node == null ? "" : "<" + node.getName() + ">: ";
	}
}
