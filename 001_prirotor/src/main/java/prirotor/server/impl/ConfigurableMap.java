/*
 * Keeps a concurrent keyed map of entries that is loaded from, and written back to, a named XML
 * config element, and tracks when the map last changed. configure checks the element name and lets
 * the subclass parse the nodes. It then takes the stored time attribute, or now, clears the map,
 * lets the subclass fill it and notifies listeners. getConfig writes the time back, followed by
 * the subclass's own output. An internal listener moves lastModified on later changes, and
 * loadFromStream unregisters it around a load so the file's timestamp survives.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public abstract class ConfigurableMap<T> extends ModelChangeNotifier implements Configurable  {
	@NonNull
	public final ConcurrentHashMap<String, T> entries;
	@NonNull
	private final String elementName;
	@Nullable
	public final RollingLogger changeLog;
	/**
	 * Milliseconds since the epoch; it starts at construction time, is replaced by the config's
	 * time attribute in configure, and is written back by getConfig.
	 */
	public long lastModified;
	
	
	@NonNull
	protected abstract List<T> parseNodes(@NonNull ConfigNode node) throws ConfigException;
	protected abstract void setEntries(@NonNull List<T> entries);
	protected abstract void writeConfig(@NonNull ConfigBuilder builder);
	
	
	public ConfigurableMap(@Nullable RollingLogger changeLog, @NonNull String elementName) {
		this.changeLog = changeLog;
		this.elementName = elementName;
		this.entries = new ConcurrentHashMap<>();
		this.lastModified = System.currentTimeMillis();
		// Field initializers run before this body, so modelListener is already set here;
		// registering it makes later notifications update lastModified.
		addListener(modelListener);
	}
	
	
	/**
	 * Its own registration status acts as the flag. While loadFromStream has it removed, changes
	 * do not move lastModified, so the file's timestamp is kept.
	 */
	private final ModelListener modelListener = new ModelListener() {
		@Override
		public final void modelChanged() {
			// Locking on the listener makes the registration check and the update atomic with
			// respect to loadFromStream, which holds the same lock while the listener is removed.
			synchronized(modelListener) {
				if(hasListener(this)) {
					lastModified = System.currentTimeMillis();
				}
			}
		}
	};
	
	
	public final void loadFromStream( @NonNull InputStream in, @NonNull String fileName) throws ConfigException, XmlParseException, IOException {
		synchronized(modelListener) {
			// The listener is removed while loading, so the timestamp taken from the loaded
			// file is not overwritten by the change notification of the load itself.
			removeListener(modelListener);
			try {
				XmlConfig config = new XmlConfig(in, elementName);
				configure(config);
			} finally {
				addListener(modelListener);
			}
			if(changeLog != null) {
				changeLog.logEntries("Sync", fileName);
			}
		}
	}
	
	
	public final void flush() {
		if(changeLog != null) {
			changeLog.close();
		}
	}
	
	
	@NonNull
	public final Map<String, T> getEntries() {
		return Collections.unmodifiableMap(entries);
	}
	
	@Override
	@NonNull
	public final ConfigNode getConfig() {
		ConfigBuilder builder = ConfigBuilder.create(elementName);
		
		builder.set("time", String.valueOf(lastModified));
		writeConfig(builder);
		
		return builder.node;
	}
	
	
	@Override
	public final void configure(@Nullable ConfigNode node) throws ConfigException {
		if(! node.getName().equals(elementName))
			throw new ConfigParseException(node, "This configurable map must be configured using a '"+elementName+"' configuration.");
		
		// Parsing runs before anything is cleared, so a parse failure leaves the current entries
		// and timestamp untouched.
		List<T> list = parseNodes(node);
		
		// A missing time attribute falls back to the current time, while a value such as "abc" is
		// rejected as a ConfigParseException instead of being ignored.
		String timeStr = node.getValue("time", (String) null);
		
		long time = System.currentTimeMillis();
		
		if(timeStr != null) {
			try {
				time = Long.parseLong(timeStr);
			} catch(NumberFormatException exception) {
				throw new ConfigParseException(node, "Malformed timestamp.");
			}
		}
		
		lastModified = time;
		
		clearEntries();
		setEntries(list);
		
		notifyListeners();
	}
	
	
	protected void clearEntries() {
		entries.clear();
	}
	
	
	/**
	 * Unlike configure, this skips the element-name check, clearEntries and the stored timestamp;
	 * the notification then moves lastModified to now through the registered listener.
	 */
	public final void reload(@NonNull ConfigNode node) throws ConfigException {
		List<T> list = parseNodes(node);
		setEntries(list);
		notifyListeners();
	}


	@NonNull
	public static List<ConfigNode> collectNodes(@NonNull ConfigNode config, @NonNull String nodeName) throws ConfigException {
		ArrayList<ConfigNode> result = new ArrayList<>();
		
		result.addAll(Arrays.asList(config.getSubNodes(nodeName)));

		if(config.getName().equals(nodeName))
			result.add(config);
		
		return result;
	}
	
	
	public final boolean containsKey(@NonNull String key) {
		return entries.containsKey(key);
	}
}
