/*
 * Describes one meta service entry: module class, service name, display name, config file and
 * enabled flag, plus an error message that marks it unusable. Normally the referenced file is
 * loaded as an XmlConfig. When that fails, fromConfig builds a disabled placeholder that keeps the
 * raw path and the error, so the entry can still be listed and saved back.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public final class ServiceConfig extends BaseService {
			
	/**
	 * Shared across instances; numbers placeholders that have no configured name as unknown0,
	 * unknown1 and so on.
	 */
	private static int unknownCounter = 0;
			
	public final boolean enabled;
	/**
	 * Holds only a name given in the config and is null when the name came from the file or a
	 * counter, so getConfig writes name back only when it was set.
	 */
	@Nullable
	public final String configuredName;
	
	@Nullable
	public final XmlConfig config;
	/**
	 * Empty means no error; isValid requires it to be empty, and MetaServiceRegistry sets it when
	 * it rejects a duplicate id.
	 */
	@SuppressWarnings("null")
	@NonNull
	public String errorMessage = "";
	
	private String filePath;
	
	/**
	 * Tries the strict constructor first, and on failure retries with the raw file value and the
	 * failure message. If even the placeholder cannot be built, for example when module or service
	 * is absent, a ConfigParseException is thrown.
	 */
	public static ServiceConfig fromConfig(@NonNull ConfigNode config) throws ConfigException {
		
		ServiceConfig service;

		try {
			
			service = new ServiceConfig(config);
			
		} catch (ConfigException | IOException | XmlParseException e) {
			
			try {
				
				service = new ServiceConfig(config.getValue("module"), config.getValue("service"), config.getValue("name", (String)null), config.getValue("file"), e.getMessage());
			
			} catch (Exception e1) {
				
				throw new ConfigParseException(config, e1.getMessage());
			}
		}

		return service;
	}
	
	/**
	 * The file path is made absolute, and enabled defaults to false.
	 */
	public ServiceConfig(@NonNull ConfigNode config) throws ConfigException, IOException, XmlParseException {
		
		this(
			config.getValue("module"),
			config.getValue("service"),
			config.getValue("name", (String)null),
			config.getAbsolutePathValue("file"),
			config.getValue("enabled", false));
	}
	
	public ServiceConfig(@NonNull String moduleClass, @NonNull String metaName, @Nullable String name, @NonNull String filePath, boolean enable) throws IOException, XmlParseException, ConfigException {

		this(moduleClass, metaName, name, new XmlConfig(Url.parse(filePath).toString(), null), enable);
	}
	
	/**
	 * Placeholder constructor: always disabled and without a loaded config, so isValid is false.
	 */
	private ServiceConfig(@NonNull String moduleClass, @NonNull String metaName, @Nullable String name, @NonNull String filePath, @NonNull String errorMessage) throws ConfigException {

		super(moduleClass, metaName, name != null ? name : "unknown" + (unknownCounter++));

		this.configuredName = name;
		this.enabled = false;
		this.config = null;
		this.filePath = filePath;
		this.errorMessage = errorMessage;
	}
	
	private ServiceConfig(@NonNull String moduleClass, @NonNull String metaName, @Nullable String name, @NonNull XmlConfig file, boolean enable) throws IOException, XmlParseException, ConfigException {
		
		// The name is the explicit one if given, else the loaded file's name value.
		super(moduleClass, metaName, resolveName(name, file));
		
		this.configuredName = name;
		this.enabled = enable;
		this.config = file;
		
		String filePath = getFilePath();
		final File configFile = new File(Url.parse(filePath).getPath());

		// A missing file does not throw; it only sets errorMessage, which makes the service
		// invalid.
		if (!configFile.isFile()) {
			
			this.errorMessage = "Configuration file does not exist: " + filePath;
		}
	}

	@NonNull
	private static String resolveName(@Nullable String name, XmlConfig file) throws ConfigException {
		
		try {
			
			if (name != null) {
				
				return name;
			}
			
			return file.getValue("name");
			
		} catch (Exception e) {

			throw new ConfigParseException(file, e.getMessage());
		}
	}

	@Override
	@NonNull
	public final ConfigNode getConfig() {
		
		return ConfigBuilder
			.create("Service")
				.set("module", this.module)
				.set("service", this.service)
				.set("file", getFilePath())
				.set("enabled", String.valueOf(this.enabled))
				.setIfNotNull("name", this.configuredName)
			.node;
	}
	
	/**
	 * Valid only with an empty error message and a loaded config.
	 */
	public final boolean isValid() {
		
		return this.errorMessage.isEmpty() && (this.config != null);
	}
	
	@NonNull
	public final String getFilePath() {
		
		// The loaded document's name when there is one, else the stored raw path.
		return (this.config == null) ? this.filePath : this.config.getDocumentName();
	}
}
