/*
 * Keeps licenses both as parsed License objects and as their raw XML nodes, keyed by license ID.
 * Activation codes and license streams are parsed as XML, and each license node goes through
 * storeLicense, which verifies it and rejects duplicate IDs. addLicense and removeLicense then
 * call closeOutput and refreshLicenses. saveLicenses writes all raw nodes back to the license file
 * inside one container element.
 */
package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public final class XmlLicenseSource extends LicenseSource
{
	/*
	 * (non-Javadoc)
	 * @see prirotor.server.impl.LicenseSource#loadLicense(java.lang.String, java.lang.String)
	 */
	@Override
	@NonNull
	public final LoadResult loadLicense(final String activationCode, @Nullable final String previousCode)
			throws IOException, ConfigException, XmlParseException, ApplicationException
	{
		final LoadResult ret = new LoadResult();

		// The activation code is parsed from its UTF-8 bytes, and the root name decides whether it
		// holds many licenses or one.
		final ConfigNode supernode = new XmlConfig(new ByteArrayInputStream(activationCode.getBytes("UTF-8")), null);
		if (supernode.getName().equals("MivalorLicenses")) {
			for (final ConfigNode licenseNode : supernode.getSubNodes("MivalorLicense")) {
				try {
					// Inside a container each license succeeds or fails on its own: failures are
					// logged and counted, not thrown, so one bad entry does not block the others.
					this.addLicense(licenseNode);
					ret.loaded++;
				} catch (final Exception e) {
					logger.warn("Failed to add license.", e);
					ret.failed++;
				}
			}
		} else if (supernode.getName().equals("MivalorLicense")) {
			// A single license is not caught here, so its error reaches the caller and neither
			// counter changes.
			this.addLicense(supernode);
			ret.loaded++;
		} else {
			final String msg = "Must be either an MivalorLicense or an MivalorLicenses node.";
			logger.error("Failed to add license.");
			throw new ConfigException(msg);
		}

		return ret;
	}

	@Override
	public final String describe() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see prirotor.server.impl.LicenseSource#loadStream(java.io.InputStream)
	 */
	@Override
	@NonNull
	public final void loadStream(final InputStream licenseInputStream) throws IOException, XmlParseException, ConfigParseException {
		final ConfigNode licenses = new XmlConfig(licenseInputStream, "MivalorLicenses");
		try {
			for (final ConfigNode license : licenses.getSubNodes("MivalorLicense")) {
				try {
					// Uses storeLicense rather than addLicense, so licenses read from the stream
					// are stored without closeOutput or refreshLicenses; invalid ones are logged
					// and skipped.
					this.storeLicense(license);
				} catch (final Exception e) {
					logger.error("Invalid license encountered.", e);
				}
			}
		} catch (final ConfigException e) {
			throw new ConfigParseException(licenses, e.getMessage());
		}
	}

	@Override
	public final synchronized void saveLicenses() throws ConfigException, IOException {
		final ConfigElement ce = new ConfigElement("MivalorLicenses");
		// Entries come out in HashMap order, not in the order they were added.
		for (final ConfigNode cn : this.licenseNodes.values())
			ce.addSubNode(cn);

		// The license file is truncated and rewritten as a whole.
		try (final FileOutputStream fos = new FileOutputStream(this.licenseFile)) {
			new XmlConfigWriter(ce).write(fos);
		}
	}

	@Override
	public final void updateSource() { }

	@Override
	public final boolean isValid(@NonNull final License license) {
		// Validity here rests on a case-insensitive host name match alone; the dates play no part.
		return license.hostname.equalsIgnoreCase(hostName);
	}

	/**
	 * Adds a license.
	 * @param license The license node
	 * @throws FileNotFoundException If the license file cannot be opened.
	 * @throws ApplicationException For other errors.
	 */
	@NonNull
	public synchronized final License addLicense(@NonNull final ConfigNode license) throws ConfigException, ApplicationException, FileNotFoundException
	{
		final License ret = this.storeLicense(license);
		this.closeOutput();
		this.refreshLicenses();
		return ret;
	}

	@NonNull
	private final synchronized License storeLicense(@NonNull final ConfigNode license) throws ConfigParseException, ApplicationException
	{
		try {
			final ConfigNode subNode = license.getSubNode("License");
			final License licObj = new License(subNode);
			// This check runs after License has verified the checksum, so a duplicate with a wrong
			// checksum fails on the checksum first.
			if (this.licenseNodes.containsKey(licObj.id)) {
				logger.warn("Trying to add license with ID that already exists. License ID is " + licObj.id + ".");
				throw new IllegalStateException("A license with the specified ID does already exist. Remove the old one first.");
			}
			// The raw node stored here is what saveLicenses later writes out.
			this.licenseNodes.put(licObj.id, license);
			this.licenses.put(licObj.id, licObj);
			return licObj;
		} catch (final ConfigException e) {
			throw new ConfigParseException(license, e.getMessage());
		}
	}

	public final synchronized void removeLicense(@NonNull final String licenseId) throws FileNotFoundException, ConfigException {
		final License removedLicense = this.licenses.remove(licenseId);
		this.licenseNodes.remove(licenseId);
		// An unknown ID removes nothing but still triggers closeOutput and refreshLicenses below.
		if (removedLicense != null) {
			this.activeLicenses.remove(removedLicense.moduleClass);
			this.modules.removeModule(removedLicense.moduleClass);
		}
		this.closeOutput();
		this.refreshLicenses();
	}

	XmlLicenseSource(@NonNull final File licenseFile, @NonNull final ModuleManager registry) throws XmlParseException, IOException, ConfigException
	{
		super(licenseFile, registry);
	}

	private final static Logger logger = Logger.getLogger("prirotor.server.XmlLicenseSource");
	private final Map<String, ConfigNode> licenseNodes = new HashMap<String, ConfigNode>();
}
