package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import prirotor.misc.ConfigNode;

/**
 * An {@code AliasMap} is a collection of ALIAS entries 
 */
public final class AliasMap extends ModelChangeNotifier implements Configurable {

	/**
	 * Keyed by alias name, so adding an existing name replaces its entry; the concurrent map
	 * allows reads while the UI thread changes it.
	 */
	public final Map<String, AliasEntry> aliases = new ConcurrentHashMap<>();

	@Override
	public final void configure(final ConfigNode config) throws ConfigException {
		// Only a node named exactly "Aliases" is accepted, matching the root name written by
		// getConfig.
		if (!config.getName().equals("Aliases")) {
			throw new ConfigException("This configurable map must be configured using a \"Aliases\" configuration.");
		}
		for (final ConfigNode aliasConfig : config.getSubNodes("Alias")) {
			final AliasEntry alias = new AliasEntry(aliasConfig);
			// Entries are added on top of any existing ones, and a repeated alias name in the
			// config keeps the last one.
			aliases.put(alias.alias, alias);
		}
		// Listeners are notified once after the whole load, not per entry.
		notifyListeners();
	}
	
	/**
	 * @return The configuration in the form of a
	 *         {@link prirotor.misc.ConfigNode}, that can be used to re-create
	 *         this map.
	 */
	@Override
	public final ConfigNode getConfig() {
		final ConfigBuilder configBuilder = ConfigBuilder.create("Aliases");
		for (AliasEntry alias : aliases.values()) {
			final ConfigBuilder aliasBuilder = ConfigBuilder.create("Alias")
					.set("aliasFor", alias.aliasFor)
					.set("alias", alias.alias)
					.set("expireDate", Iso8601Dates.formatMillis(alias.expireTime));
			configBuilder.addNode(aliasBuilder.node);
		}
		return configBuilder.node;
	}

	/**
	 * @param alias
	 *            name of an alias
	 * @return The NAMED entry to this ALIAS (which may or may not exist), or
	 *         null if there is no alias entry with that name.
	 */
	public final String getAliasFor(final String alias) {
		final AliasEntry aliasEntry = aliases.get(alias);
		return aliasEntry == null ? null : aliasEntry.aliasFor;
	}

	public final Collection<String> getAliasNames() {
		// Read-only view that still tracks later changes to the map.
		return Collections.unmodifiableCollection(aliases.keySet());
	}

	/**
	 * Add an alias entry to this map
	 * 
	 * @param alias
	 *            name of new alias
	 * @param entry
	 *            the entry
	 * @return the old value, or null if there was not already an alias with
	 *         that name
	 */
	public final AliasEntry addAlias(final String alias, final AliasEntry entry) {
		final AliasEntry oldValue = aliases.put(alias, entry);
		notifyListeners();
		return oldValue;
	}

	/**
	 * Remove a NAMED alias entry from this map.
	 * 
	 * @param alias
	 *            name of alias
	 * @return the old value, or null if no such alias exists.
	 */
	public final AliasEntry removeAlias(final String alias) {
		AliasEntry old = aliases.remove(alias);
		// Listeners are notified even when nothing was removed.
		notifyListeners();
		return old;
	}
	/**
	 * @param alias
	 *            name of alias
	 * @return the entry with that name, or null if no such alias exists
	 */
	public final AliasEntry getAlias(final String alias) {
		return aliases.get(alias);
	}

	public final Collection<AliasEntry> getAliases() {
		// Live view of the map values; removing through it skips listener notification.
		return aliases.values();
	}

	/**
	 * @param alias
	 *            name of alias entry
	 * @return true if an entry exists with the given name
	 */
	public final boolean hasAlias(String alias) {
		return aliases.containsKey(alias);
	}
}
