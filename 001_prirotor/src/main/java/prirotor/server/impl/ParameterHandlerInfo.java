package prirotor.server.impl;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.server.mapmodule.ParameterHandler;

/**
 * A parameter handler as configured: its class, and its other attributes as arguments.
 */
public final class ParameterHandlerInfo {
	static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.mapproducer.ParameterHandlers");

	/** The handler class, loaded through the plug-in class loader. */
	final Class<? extends ParameterHandler> handlerClass;

	/** Every attribute of the element but the class. */
	final Properties arguments = new Properties();

	public ParameterHandlerInfo(final ConfigNode node, final ClassLoader classLoader)
			throws ConfigException, ClassNotFoundException {
		final String className = node.getValue("class");
		// Loaded through the given loader so plug-in classes resolve, and initialized at once,
		// which runs its static initializers.
		final Class<?> cls = Class.forName(className, true, classLoader);
		// Checked first, so a wrong class is a configuration error naming the node rather than a
		// ClassCastException.
		if (!ParameterHandler.class.isAssignableFrom(cls)) {
			throw new ConfigParseException(node, className + " is not a ParameterHandler.");
		}
		this.handlerClass = cls.asSubclass(ParameterHandler.class);
		for (final Enumeration<?> names = node.getNames(); names.hasMoreElements();) {
			final String name = (String) names.nextElement();
			// Every other attribute goes in as a string argument.
			if (!name.equals("class")) {
				arguments.setProperty(name, node.getValue(name));
			}
		}
	}
}
