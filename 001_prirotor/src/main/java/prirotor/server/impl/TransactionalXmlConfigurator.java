package prirotor.server.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.apache.commons.transaction.util.Log4jLogger;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * A {@code TransactionalXmlConfigurator} provides transactionally safe access to an XML configuration
 * file.
 *
 * @param <E>
 *            the type of objects saved/loaded
 */
public final class TransactionalXmlConfigurator<E extends Configurable> implements ConfigStore<E> {
	private static final Logger LOG = Logger
			.getLogger("prirotor.server.misc.config.TransactionalXmlConfigurator");
	static {
		// The level is fixed at WARN so the transaction library's info and debug output stays
		// quiet.
		LOG.setLevel(Level.WARN);
	}

	@NonNull
	private final FileResourceManager resourceManager;
	@NonNull
	private final File file;
	@NonNull
	private final File tempFile;
	@NonNull
	private final E config;

	/**
	 * Create a resource manager
	 * 
	 * @return a resource manager that shall manage the given repository
	 * @throws ResourceManagerSystemException
	 */
	@NonNull
	public static FileResourceManager createResourceManager(@NonNull final File repositoryPath)
			throws ResourceManagerSystemException {
		final String repositoryPath2 = repositoryPath.getAbsolutePath();
		// The working directory sits inside the repository, so the temp file and target are on the
		// same file system.
		final File cache = new File(repositoryPath, ".transactionCache/");
		final String workPath = cache.getAbsolutePath();

		FileResourceManager resourceManager = new FileResourceManager(repositoryPath2, workPath, false,
				new Log4jLogger(LOG));
		resourceManager.start();
		return resourceManager;
	}

	private TransactionalXmlConfigurator(@NonNull FileResourceManager resourceManager,
			@NonNull File file, @NonNull E config) throws IOException, XmlParseException, ConfigException {
		this.file = file;
		File repositoryPath = file.getParentFile();
		// Temp file is in the same directory as the target, because the move is made relative to
		// that repository.
		this.tempFile = new File(repositoryPath, file.getName() + ".tmp");
		this.config = config;
		this.resourceManager = resourceManager;

		// A missing file leaves config as given, so the first save creates the file.
		if (file.exists()) {
			XmlConfig xmlConfig = new XmlConfig(file.getAbsolutePath(), null);
			this.config.configure(xmlConfig);
		}
	}

	/**
	 * Create a transactionally safe XML configurator for specified file.
	 * 
	 * @param resourceManager
	 *            the manager of the directory which the config file is a part
	 *            of. In most situations there is one resource manager for the
	 *            whole application, but such needn't be the case.
	 * @param file
	 *            the configuration file
	 * @param config
	 *            the object configured from the file
	 * @return the configurator
	 * @throws ConfigException
	 * @throws XmlParseException
	 * @throws IOException
	 */
	@NonNull
	static public <E extends Configurable> TransactionalXmlConfigurator<E> create(
			@NonNull FileResourceManager resourceManager, @NonNull File file, @NonNull E config)
			throws ConfigException, XmlParseException, IOException {
		return new TransactionalXmlConfigurator<E>(resourceManager, file, config);
	}

	/**
	 * Store the object's configuration in the underlying file.
	 */
	@Override
	public final void save() throws SaveException {
		try {
			saveTransactionally();
		} catch (Exception e) {
			throw new SaveException(e);
		}
	}

	/**
	 * Store the object's configuration in the underlying file.
	 * @throws ResourceManagerException 
	 * @throws ConfigException 
	 * @throws IOException 
	 */
	private synchronized void saveTransactionally() throws IOException, ConfigException, ResourceManagerException {
		try {
			// Recovery first completes or undoes any transaction a previous failed save left
			// behind.
			resourceManager.recover();
		} catch (ResourceManagerException e) {
			LOG.error("Could not recover from failed transaction", e);
			throw e;
		}
		ConfigNode configNode = config.getConfig();
		// The XML is fully written and closed before the transaction starts, so a write failure
		// never touches the real file.
		try (final OutputStream tempOut = new BufferedOutputStream(new FileOutputStream(tempFile))) {
			XmlConfigWriter configWriter = new XmlConfigWriter(configNode);
			configWriter.write(tempOut);
		}
		
		final String transactionId = resourceManager.generatedUniqueTxId();
		resourceManager.startTransaction(transactionId);
		try {
			// Overwrite is on so the move replaces the existing config file; file names are
			// relative to the repository root.
			resourceManager.moveResource(transactionId, tempFile.getName(), file.getName(), true);
			resourceManager.prepareTransaction(transactionId);
			resourceManager.commitTransaction(transactionId);
		} catch (ResourceManagerException e) {
			// on failure, rollback and rethrow
			try {
				resourceManager.rollbackTransaction(transactionId);
			} catch (ResourceManagerException e2) {
				LOG.error("Failed to roll back transaction", e2);
			}
			// The original error is rethrown even if rollback fails, which is only logged.
			throw e;
		}
	}

	/**
	 * Returns the object associated with this configurator. The file named "file" is
	 * only read when this object is constructed. Object state changes have effect
	 * only to the extent of object returned is retained. The file is not
	 * constantly updated.
	 * 
	 * @return the configuration object, e.g. an {@link AliasMap}
	 */
	@Override
	@NonNull
	public final E get() {
		return config;
	}

}
