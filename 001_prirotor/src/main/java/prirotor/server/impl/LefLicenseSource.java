package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Alternative license source, that instead reads a lef file.
 */
public final class LefLicenseSource extends LicenseSource
{
	/** Logging. */
	private static final Logger logger = Logger
			.getLogger("prirotor.server.LefLicenseSource");
	
	
	/** Class describing a module. */
	static final class ModuleEntry
	{
		/** Module class name. */
		@NonNull final String name;
		
		/** Custom config XML element for the module. Can be null if no such config exists. */
		@Nullable final ConfigNode config;
		
		
		/**
		 * Constructor.
		 * 
		 * @param name Module class name.
		 * @param config Custom config XML element for the module. Can be null if no such config exists.
		 */
		ModuleEntry(final String name, final ConfigNode config)
		{
			this.name = name;
			this.config = config;
		}
	}
	
	
	/** Hardcoded list of modules that are loaded when the LEF gives server permissions. */
	private static final List<ModuleEntry> builtinModules;
	
	
	/** Hardcoded list of modules that are locked by the GeoAnalytics keycode (geoServer). */
	private static final List<ModuleEntry> geoModules;
	
	
	static
	{
		final ConfigBuilder mapMgrConfig = ConfigBuilder.create("License")
				.set("allowTiling", "true");
		
		builtinModules = Collections.unmodifiableList(Arrays.asList(
			new ModuleEntry("prirotor.server.mapmodule.MapModule2", mapMgrConfig.node),
			new ModuleEntry("prirotor.server.webmap5module.WebMap5Module", null)
		));
		
		geoModules = Collections.unmodifiableList(Arrays.asList(
			new ModuleEntry("prirotor.server.geocodemodule.GeocodeModule2", null),
			new ModuleEntry("prirotor.server.geoanalyticsmodule.GeoAnalyticsModule", null),
			new ModuleEntry("prirotor.server.route2module.Route2Module", null)
		));
	}
	
	
	/** Fetches the LEF file to re-issue. */
	private final LefFetcher fetcher;
	
	
	/** 
	 * Config source for the control hash associated with the current license.
	 * Optional. May be null.
	 */
	private final ConfigStore<ServerSettings> controlHashSource;

	
	/** The lef data from the source file, once loaded. */
	@Nullable public LefConfig lefData;
	
	
	/** Signs whether the lef file has the correct checksum or not. */
	private boolean checksumValid;

	
	/** Control hash for the lef loaded in constructor. */
	private String controlHash;
	
	
	/**
	 * Constructor.
	 * 
	 * @param fetcher Fetches the LEF file to re-issue.
	 * @param licenseFile Path to the license file used for saving licenses. 
	 * @param moduleManager Module manager.
	 * @param controlHashSource Config source for the current control hash. May be null.
	 */
	LefLicenseSource(@NonNull final LefFetcher fetcher, @NonNull final File licenseFile, @NonNull final ModuleManager moduleManager, @Nullable final ConfigStore<ServerSettings> controlHashSource)
			throws IOException
	{
		super(licenseFile, moduleManager);
		this.fetcher = fetcher;
		this.controlHashSource = controlHashSource;
		// Without a source the hash stays null and loadStream rejects every license until
		// loadLicense sets one.
		this.controlHash = controlHashSource == null ? null : controlHashSource.get().getControlHash();
	}
	
	
	/** 
	 * Loads a license from text. Throws an exception if the license is invalid for the server.
	 * Also updates the stored control hash with the new control hash.
	 */
	@Override
	@NonNull
	public final LicenseSource.LoadResult loadLicense(final String text, @Nullable final String controlHash) throws IOException, ApplicationException
	{
		// The hash is set before loading, since loadStream checks against this field.
		this.controlHash = controlHash;
		
		final LoadResult result = new LicenseSource.LoadResult();
		// Old licenses are cleared first, so a failed load leaves none in place.
		licenses.clear();
		
		final InputStream stream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		loadStream(stream);//may throw exception if invalid.
		
		//If we made it here it was a valid LEF - store control hash in server settings.
		if (this.controlHashSource != null)
		{
			this.controlHashSource.get().setControlHash(controlHash);
			try
			{
				this.controlHashSource.save();
			}
			catch (SaveException e)
			{
				logger.error("Could not save control hash.");
			}
		}
		
		result.loaded = 1;
		return result;

	}


	@Override
	@Nullable
	public final String describe()
	{
		return lefData == null ? null : lefData.number;
	}


	@Override
	public final void loadStream(@NonNull final InputStream in)
		throws IOException, ApplicationException
	{
		readLef(in);
		if (!checksumValid)
		{
			throw new ApplicationException("Invalid checksum.");
		}

		@Nullable final String rawLefNumber = lefData.number;
		@Nullable final String rawUserEnteredHash = this.controlHash;
		
		//Get cleaned up LEF number.
		@Nullable final String lefNumber;
		// Numbers that are blank or outside 16 to 100 characters yield null, which makes
		// validation fail.
		if (ServerUtil.isBlank(rawLefNumber) || rawLefNumber.length() < 16 || rawLefNumber.length() > 100)
		{
			lefNumber = null;
		}
		else
		{
			//Strip out non-digits, and add spaces to make it look like what an operator would enter.
			final String lef = rawLefNumber.replaceAll("\\D", "");
			if (lef.length() == 16)
			{
				// Example: sixteen digits become four groups of four, separated by single spaces;
				// no space follows the last group.
				lefNumber = lef.replaceAll("(.{4})(?!$)", "$1 ");
			}
			else
			{
				lefNumber = lef;
			}
		}
		
		//Validate lefNumber + controlHash.
		boolean validHash = false;
		if (!ServerUtil.isBlank(lefNumber) && !ServerUtil.isBlank(rawUserEnteredHash))
		{
			final String userEnteredHash = rawUserEnteredHash.trim();
			
			// Prefix of the checksum input:
			final String LEF_STRING = "QV";
			final String input = LEF_STRING + lefNumber;
			final int expectedChecksum = ServerUtil.crc16(input);
			// The expected control number is the CRC plus 10000; for a CRC of 0 it is "10000".
			final String expectedBytes = String.valueOf(10000 + expectedChecksum);
			validHash = expectedBytes.equals(userEnteredHash);
		}
		
		if (!validHash)
		{
			throw new ApplicationException("Invalid control number.");
		}
		
		// Permissions are applied only after both the checksum and the control number pass.
		applyPermissions();
	}
	

	/**
	 * Reads and parses the LEF file, and records whether its checksum is valid.
	 * 
	 * @param in open stream that the LEF will be read from.
	 * @throws IOException if any read error occurs.
	 */
	private synchronized void readLef(@NonNull final InputStream in)
		throws IOException
	{
		final String lef = IOUtils.toString(in, "UTF-8");
		final LefParser parser = new LefParser();
		
		checksumValid = parser.parse(lef);
		this.lefData = parser.result;
	}
	
	
	/**
	 * Applies permissions from the loaded lef.
	 * 
	 * @throws ApplicationException if the lef is not valid for the server.
	 */
	private synchronized void applyPermissions()
		throws ApplicationException
	{
		boolean mapServer = false, geoServer = false;
		Date startDate = null, endDate = Iso8601Dates.maxDate();
		String keySize = "";
		
		for (LefEntry lefEntry : lefData.entries)
		{
			switch (lefEntry.key)
			{
			case "PRODUCTLEVEL":
				keySize = lefEntry.value;
				break;
				
			case "TIMELIMIT":
			{
				startDate = LefUtils.parseDate(lefEntry.startDate);
				final Date parsedEndDate = LefUtils.parseDate(lefEntry.endDate);
				if (parsedEndDate != null)
				{
					final Calendar cal = Calendar.getInstance();
					cal.setTime(parsedEndDate);
					// One day is added so that the whole stated end day is still included.
					cal.add(Calendar.DAY_OF_YEAR, 1);
					endDate = cal.getTime();
				}
				break;
			}
				
			case "MAPSERVER":
				// Either flag enables map modules; GEO_SERVER also adds geo modules.
				mapServer |= LefUtils.isFlagYes(lefEntry, "MAPSERVER");
				break;
				
			case "GEO_SERVER":
				geoServer = LefUtils.isFlagYes(lefEntry, "GEO_SERVER");
				mapServer |= geoServer;
				break;
			}
		}
		
		if (!LefUtils.isValidKeySize(keySize))
		{
			logger.error("Bad product level: " + keySize);
			// Clearing here leaves no licenses active when the LEF is rejected.
			licenses.clear();
			throw new ApplicationException("Product level not valid for Acme GeoAnalytics Server: '" + keySize + "'");	
		}
		if (lefData.blacklisted)
		{
			logger.error("LEF blacklisted.");
			licenses.clear();
			throw new ApplicationException("LEF blacklisted.");	
		}
	
		if (mapServer)
		{
			final List<ModuleEntry> modules = new ArrayList<ModuleEntry>(builtinModules);
			if (geoServer)
			{
				modules.addAll(geoModules);
			}
			
			final Date created = new Date();
			final String lefNumber = lefData.number;
			int licenseIdx = 0;
			for (ModuleEntry entry : modules)
			{
				// Ids are the LEF number with a running index, unique within one apply.
				final License license = new License(lefNumber + " #" + licenseIdx++, 
					entry.name, startDate, endDate, created, hostName, entry.config);
				// Licenses from an earlier apply are not removed here; entries with the same id
				// are replaced.
				licenses.put(license.id, license);
			}
		}
		else
		{
			throw new ApplicationException("LEF does not give server permissions.");
		}
	}

	
	/**
	 * Saves the lef data to disk.
	 */
	@Override
	public final synchronized void saveLicenses()
		throws IOException
	{
		try (FileOutputStream oStream = new FileOutputStream(licenseFile))
		{
			// Only the header and checksum are written back.
			final String s = lefData.header + "\n" + lefData.checksum;
			IOUtils.write(s, oStream, "UTF-8");
		}
	}
	
	
	/**
	 * Refetches the LEF file from the license server, and applies and saves it if it changed.
	 */
	@Override
	public final void updateSource()
	{
		if (lefData == null)
		{
			return;
		}
		
		if (!checksumValid)
		{
			logger.error("Bad checksum.");
			return;
		}
		
		// Copy the current values under the lock.
		final String id, currentChecksum;
		synchronized (this)
		{
			id = this.lefData.number;
			currentChecksum = this.lefData.checksum;
		}
		final String lefStr;
		try
		{
			// The fetcher field is not used; the static fetch is called instead.
			lefStr = LefFetcher.fetch(id, "1", "PriroTorServer", "PriroTorServer", false);
		}
		catch (final ApplicationException e)
		{
			logger.error("Bad LEF: " + e.getMessage());
			return;
		}
		
		if (lefStr == null || lefStr.isEmpty())
		{
			return;
		}
		
		final LefParser parser = new LefParser();
		if (!parser.parse(lefStr))
		{
			logger.error("Could not get valid LEF from server.");
			return;
		}
		
		final LefConfig newLefData = parser.result;
		// Nothing changes when the fetched checksum matches the current one.
		if (!newLefData.checksum.equals(currentChecksum))
		{
			synchronized (this)
			{
				this.lefData = newLefData;
				this.checksumValid = true;
			}
			
			try
			{
				// If the new LEF is rejected it is still kept and saved, and only the error is
				// logged.
				applyPermissions();
			}
			catch (ApplicationException e)
			{
				logger.error("Invalid LEF.", e);
			}
			
			try
			{
				saveLicenses();
				logger.info("Got updated LEF file from server.");
			}
			catch (IOException e)
			{
				logger.error("Failed to save updated LEF license.", e);
				return;
			}
		}
	}
	
	
	/** Every license from a LEF is considered valid. */
	@Override
	public final boolean isValid(@NonNull final License license)
	{
		return true;
	}
}
