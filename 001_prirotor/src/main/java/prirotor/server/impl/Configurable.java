/*
 * A config provider that can also be set up from a config node.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

public interface Configurable extends ConfigProvider {
	
	public void configure(ConfigNode node) throws ConfigException;
	
}
