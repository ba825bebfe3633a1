/*
 * Keeps the licenses read from a license file and makes the best current license for each module
 * class into an installed module of the ModuleManager. Subclasses supply the file format through
 * loadStream, loadLicense, saveLicenses, updateSource and isValid. This base class owns the daily
 * refresh timer and the matching of licenses to modules. licenses holds every known license, while
 * activeLicenses maps each module class to the license whose module is installed. refreshLicenses
 * is the path that adds or swaps modules, and it runs both from the timer and from callers after a
 * load.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlParseException;

public abstract class LicenseSource {
	
	private static final Logger logger = Logger.getLogger("prirotor.server.LicenseSource");
	
	/**
	 * Counts of the licenses accepted and rejected by one loadLicense call; both start at zero.
	 */
	public static final class LoadResult {
		public int loaded = 0;
		public int failed = 0;
	}
	
	/**
	 * Concurrent because getLicenses returns a live view of this map's values to callers, while
	 * the timer thread reads the map during refreshLicenses.
	 */
	protected final Map<String, License> licenses = new ConcurrentHashMap<String, License>();
	/**
	 * Keyed by module class and written only by refreshLicenses and reset, so each class has at
	 * most one active license.
	 */
	protected final Map<String, License> activeLicenses = new HashMap<String, License>();
	protected final File licenseFile;
	protected final ModuleManager modules;
	protected final String hostName;
	
	private final Scheduler scheduler;
	
	LicenseSource(@NonNull File licenseFile, @NonNull ModuleManager modules) throws UnknownHostException {
		
		super();
		
		this.licenseFile = licenseFile;
		// Resolved once; a failed host lookup aborts construction with UnknownHostException.
		this.hostName = InetAddress.getLocalHost().getHostName();
		this.modules = modules;
		
		if (logger.isDebugEnabled()) logger.debug("Local host: " + hostName);
		
		this.scheduler = new Scheduler(getClass().getSimpleName());
		
		// The first run is at the time from getRepeatAt, then every 86,400,000 ms (24 h);
		// exceptions are caught inside run and logged rather than thrown out of the timer task.
		this.scheduler.timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public final void run() {
				
				try {
					
					refreshLicenses();
					
				} catch (final Exception e) {
					
					logger.error("Error when refreshing licenses.", e);
				}
			}
			
		}, getRepeatAt(2), 24 * 60 * 60 * 1000);
	}
	
	/**
	 * Returns 02:00 on tomorrow's date, where tomorrow is read from a UTC calendar but the 02:00
	 * instant is built in the JVM's default time zone. Example: at 23:30 UTC on day D the result
	 * is 02:00 local time on day D+1.
	 */
	private static Date getRepeatAt(int weeksAhead) {
		
		Calendar call = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		
		call.add(Calendar.DAY_OF_MONTH, 1);

		final Calendar refreshAt = new GregorianCalendar(call.get(Calendar.YEAR), call.get(Calendar.MONTH), call.get(Calendar.DAY_OF_MONTH), 2, 0);
		
		return refreshAt.getTime();
	}
	
	/**
	 * A missing file is only logged and leaves the license maps untouched; otherwise the whole
	 * file goes to loadStream, and the stream is closed whatever the outcome.
	 */
	void loadLicenseFile() throws XmlParseException, IOException, ConfigException, ApplicationException {
		
		final String absolutePath = this.licenseFile.getAbsolutePath();
		
		if (!this.licenseFile.exists()) {
			
			logger.warn("License file " + absolutePath + " does not exist.");
		
		} else {

			logger.info("Loading license file " + absolutePath + ".");
			
			try (final FileInputStream stream = new FileInputStream(this.licenseFile)) {
				loadStream(stream);
			}
		}
	}
	
	abstract void loadStream(@NonNull InputStream stream) throws IOException, XmlParseException, ConfigException, ApplicationException;

	/**
	 * Saves through saveLicenses; an IOException is logged and swallowed, while a ConfigException
	 * still reaches the caller.
	 */
	protected final void closeOutput() throws FileNotFoundException, ConfigException {
		
		try {
			
			saveLicenses();
			
		} catch (final IOException e) {
			
			logger.error("Failed to close output stream.", e);
		}
	}

	@NonNull
	public final Collection<License> getLicenses() {
		
		return this.licenses.values();
	}

	/**
	 * Matches by license id, not object identity, scanning every active entry.
	 */
	public final boolean hasActiveLicense(@NonNull License license) {
		
		for (final License active : this.activeLicenses.values()) {
			
			if (active.id.equals(license.id)) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Stops the daily refresh.
	 */
	public final void shutdown() {
		this.scheduler.timer.cancel();
	}

	/**
	 * Also cancels the refresh timer, so a reset source no longer refreshes; the module for each
	 * active license is removed before the active map is cleared.
	 */
	public final void reset() {
		
		this.scheduler.timer.cancel();
		this.licenses.clear();
		
		for (final String moduleClass : this.activeLicenses.keySet()) {
			
			this.modules.removeModule(moduleClass);
		}
		
		this.activeLicenses.clear();
	}
	
	final void deleteFile() {

		if (!this.licenseFile.delete()) {
			
			logger.error("Could not delete file: " + this.licenseFile.getAbsolutePath());
		}
	}
	
	/**
	 * Works in three passes: pick the best usable license per module class, reconcile it with the
	 * active ones, then install classes that had none. updateSource runs first so the choice sees
	 * the latest source data, and restoreStates runs after all module changes.
	 */
	public final void refreshLicenses() throws ConfigException {
		
		logger.info("Refreshing licenses.");
		
		updateSource();
		
		final Map<String, License> best = new HashMap<String, License>();
		final Date now = new Date();
		
		for (final License license : this.licenses.values()) {
			
			// A license counts only when its renewal time is unset or already past, it has not
			// expired, and isValid accepts it.
			final boolean canRenew = (license.renewal == null) || license.renewal.before(now); 
			final boolean valid = license.expires.after(now) && canRenew;
			
			if (isValid(license) && canRenew && valid) {
					
				final License last = best.get(license.moduleClass);
				
				// keep the most recently generated license per module class
				if (last == null || !last.generated.after(license.generated)) {
					
					// An equal generation time also replaces the earlier pick, so the later
					// license in iteration order wins. Example: two licenses for one class
					// generated at T1 and T2, with T1 before T2, leave the T2 license.
					best.put(license.moduleClass, license);
				}
			}
		}
		
		for (final License oldLicense : this.activeLicenses.values()) {
			
			final License newLicense = best.get(oldLicense.moduleClass);
			
			if (newLicense == null) {
				
				// license for this class has expired
				logger.warn("License for class " + oldLicense.moduleClass + " has expired.");
				// A failed removal is logged, so the other classes are still reconciled.
				try {
					this.modules.removeModule(oldLicense.moduleClass);
				} catch (final Exception e) {
					logger.error("Failed to remove module for class " + oldLicense.moduleClass + ".", e);
				}
				continue;
			}
			
			// A different license for the same class reinstalls the module only when the license
			// node content differs; otherwise only the active record switches to the new license.
			if (!newLicense.id.equals(oldLicense.id)) {
				
				if (!ServerUtil.isSameNode(oldLicense.licenseNode, newLicense.licenseNode)) {
					
					this.modules.removeModule(oldLicense.moduleClass);
					this.modules.addModule(newLicense.moduleClass, newLicense.licenseNode);
				}
				
				this.activeLicenses.put(newLicense.moduleClass, newLicense);
			}

			// Dropping handled classes from best leaves only the classes with no active license
			// for the final pass.
			best.remove(newLicense.moduleClass);
		}

		// Newly licensed classes: install the module and record the license as active.
		for (final License license : best.values()) {
			
			this.modules.addModule(license.moduleClass, license.licenseNode);
			this.activeLicenses.put(license.moduleClass, license);
		}
		
		this.modules.restoreStates();
	}
	
	abstract void updateSource();
	
	abstract void saveLicenses() throws ConfigException, IOException;
	
	public abstract boolean isValid(@NonNull License license);
	
	@NonNull
	public abstract LoadResult loadLicense(@NonNull String hash, @Nullable String host) throws IOException, ConfigException, XmlParseException, ApplicationException;
	
	@Nullable
	public abstract String describe();
}
