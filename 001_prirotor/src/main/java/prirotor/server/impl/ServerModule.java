package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prirotor.misc.ConfigNode;

/**
 * Contract for a server module: it is configured by load, controlled by start and stop, and
 * exposes its title, properties and resources.
 */
public interface ServerModule
{
	/** Loads the configuration. */
	public void load(PriroTorServer server, ConfigNode moduleConfiguration) throws Exception;

	/** Name of the server module. */
	public String getTitle();

	/** Description of the server module. */
	public String getDescription();

	/** Starts the server module. */
	public void start();

	/** Stops the server module. */
	public void stop();

	public void registerProperties(HashMap<String, ArrayList<MetaServiceRegistry.ServiceUpdate>> targets);

	public Map<String, String> getProperties();

	public WindowProvider getSkin();

	public WebAppRouter getSettings();

	public WebAppRouter getDefaults();

	public List<DocLink> getResources();
}
