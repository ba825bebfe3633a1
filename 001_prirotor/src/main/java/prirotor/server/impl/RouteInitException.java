package prirotor.server.impl;

import prirotor.misc.ConfigNode;

/**
 * Thrown when a component cannot start from its configuration node; the message names the node.
 */
public class RouteInitException extends ConfigParseException
{
	/**
	 * Only passes node and message on; this class adds no state.
	 */
	public RouteInitException(ConfigNode node, String message)
	{
		super(node, message);
	}
}
