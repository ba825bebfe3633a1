/*
 * Supplies a configuration tree as a ConfigNode through one getter.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

public interface ConfigProvider
{
	public ConfigNode getConfig();
}
