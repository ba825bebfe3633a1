/*
 * Holds the current LicenseSource and switches it between the XML and LEF formats. The constructor
 * picks LEF when the .lef file exists and XML otherwise. loadLicense tries XML first and falls
 * back to LEF when the input fails to parse as XML, discarding the previous source whenever the
 * format changes.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlParseException;

public final class LicenseSourceSelector {

	@NonNull
	public LicenseSource source;

	@NonNull
	private final File lefFile;

	@NonNull
	private final File xmlFile;

	@NonNull
	private final ModuleManager modules;
	
	@NonNull
	private final LefFetcher lefContext;
	
	@Nullable
	private final ConfigStore<ServerSettings> listener;

	LicenseSourceSelector(@NonNull File dir, @NonNull String name,
			@NonNull ModuleManager modules, @Nullable ConfigStore<ServerSettings> listener) throws IOException, XmlParseException, ConfigException {
	
		this(dir, name, modules, new LefFetcher(), listener);
	}
	
	private LicenseSourceSelector(@NonNull File dir, @NonNull String name,
			@NonNull ModuleManager modules, @NonNull LefFetcher lefContext, @Nullable ConfigStore<ServerSettings> listener) throws IOException, XmlParseException, ConfigException {

		this.lefFile = new File(dir, name + ".lef");
		this.xmlFile = new File(dir, name + ".xml");
		this.modules = modules;
		this.lefContext = lefContext;
		this.listener = listener;

		// The .lef file wins when both files exist.
		if (this.lefFile.exists()) {
			this.source = new LefLicenseSource(this.lefContext, this.lefFile, modules, listener);
		} else {
			this.source = new XmlLicenseSource(this.xmlFile, modules);
		}
	}

	@NonNull
	public final LicenseSource.LoadResult loadLicense(@NonNull String hash,
			@Nullable String host) throws IOException, ConfigException, XmlParseException, ApplicationException {

		LicenseSource.LoadResult result;
		
		try {

			// Leaving a source resets it, which removes its modules and stops its timer, and
			// deletes its file before the XML source is created.
			if (!(this.source instanceof XmlLicenseSource)) {
				this.source.reset();
				this.source.deleteFile();
				this.source = new XmlLicenseSource(this.xmlFile, this.modules);
			}
			
			result = this.source.loadLicense(hash, host);
		
		} catch (final XmlParseException e) {

			// Reached when the XML attempt throws XmlParseException; a second XmlParseException
			// from the LEF source goes to the caller. Example: with a LEF source active, input
			// that is not XML first replaces it with an XML source and then with a fresh LEF
			// source, deleting both files along the way.
			if (!(this.source instanceof LefLicenseSource)) {
				this.source.reset();
				this.source.deleteFile();
				this.source = new LefLicenseSource(this.lefContext, this.lefFile, this.modules, this.listener);
			}
			
			result = this.source.loadLicense(hash, host);
		}

		// Both paths end by saving and refreshing, so new licenses take effect before the counts
		// are returned.
		this.source.closeOutput();
		this.source.refreshLicenses();

		return result;
	}
}
