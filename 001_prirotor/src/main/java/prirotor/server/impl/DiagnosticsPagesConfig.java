/*
 * Holds an enabled flag for each diagnostics page, keyed by name. configure() replaces all flags
 * from a "DiagnosticsPages" node's "DiagnosticsPage" children, and getConfig() writes them back in
 * the same shape. Every method is synchronized on the instance, so UI updates and config reads or
 * writes do not interleave.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import prirotor.misc.ConfigNode;

public final class DiagnosticsPagesConfig implements Configurable {
	private final Map<String, Boolean> pageStates = new HashMap<String, Boolean>();

	@Override
	public synchronized void configure(final ConfigNode config) throws ConfigException {
		if (!config.getName().equals("DiagnosticsPages")) {
			throw new ConfigException("This DiagnosticsPages object must be configured using a \"DiagnosticsPages\" configuration.");
		}

		// Clearing first means a page missing from the new configuration reads as disabled.
		this.pageStates.clear();

		final ConfigNode[] list = config.getSubNodes("DiagnosticsPage");
		for (final ConfigNode node : list) {
			final String name = node.getValue("name");
			// A missing "enabled" value counts as false; if a name appears twice, the later entry
			// wins.
			final boolean enabled = node.getValue("enabled", false);
			this.pageStates.put(name, enabled);
		}
	}

	@Override
	public synchronized ConfigNode getConfig() {
		final ConfigBuilder b = ConfigBuilder.create("DiagnosticsPages");
		// HashMap iteration order is not fixed, so the order of the children can vary between
		// calls.
		for (final String name : this.pageStates.keySet()) {
			b.child("DiagnosticsPage").set("name", name).set("enabled", this.pageStates.get(name).toString());
		}

		return b.node;
	}

	public synchronized boolean isEnabled(final String name) {
		final Boolean result = this.pageStates.get(name);
		// Unknown names are disabled.
		if (result == null) {
			return false;
		}

		return result.booleanValue();
	}

	public synchronized void setEnabled(final String name, final boolean value) {
		this.pageStates.put(name, value);
	}

}
