package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Turns LEF licences into access keys. A LEF serial used as a key is fetched from the licence
 * server, checked, and kept as a key in the LEF key cache; the installed LEF licence gives the key
 * of the licence number.
 * <p>
 * Each product entry of a LEF whose value is YES or a positive number grants the multialias
 * {@code access:multi:<entry key>} while its date range lasts, so the services of a product are
 * those its multialias covers. The key expires with the earliest end date.
 */
public final class LicenseLoader {
	private static final Logger LOG = Logger.getLogger("prirotor.server.accessmodule.lef.LicenseLoader");

	/** Entries that describe the licence itself rather than a product it grants. */
	private static final Set<String> LICENSE_ENTRIES = new HashSet<>(Arrays.asList(
			"PRODUCTLEVEL", "TIMELIMIT", "BLACKLISTED", "MAPSERVER", "GEO_SERVER"));

	/**
	 * Returns the key of the installed LEF licence: a key stored under the licence number, or else
	 * one that grants the products of the LEF.
	 *
	 * @param lefData the installed, checked LEF
	 * @param keyCache the key store
	 * @return the key, or null if the LEF names no product that is in force
	 */
	@Nullable
	public static ServiceKey findLicenseKey(@Nullable final LefConfig lefData, @NonNull final ConfigStore<KeyStore> keyCache) {
		// A blacklisted LEF, or one without a number, gives no key.
		if (lefData == null || lefData.number == null || lefData.blacklisted)
			return null;
		// Whitespace is stripped before the lookup, so "1234 5678" finds a key stored under
		// "12345678".
		final String number = lefData.number.replaceAll("\\s", "");
		// A stored key takes precedence over the LEF's products, with its own services and expiry.
		final ServiceKey stored = keyCache.get().getKey(number);
		if (stored != null)
			return stored;

		final List<String> services = new ArrayList<>();
		final Date expiration = grantedServices(lefData, services);
		if (expiration == null || services.isEmpty())
			return null;
		try {
			// This key is built on each call and is not put into the key store.
			return new ServiceKey(new SecretKeySpec(new byte[] { 0 }, "dummy"), "License", lefData.number, expiration,
					"LEF licence", null, services.toArray(new String[services.size()]));
		} catch (final KeyConfigException e) {
			LOG.error("LEF licence " + lefData.number + " names an invalid product.", e);
			return null;
		}
	}

	/**
	 * Fetches the LEF of a serial from the licence server and, if it is valid and in force, stores
	 * its key in the LEF key cache.
	 *
	 * @param lefSerial the 16-digit serial, without spaces
	 * @param lefKeyCache the LEF key cache
	 * @return the key, or null if the LEF could not be had or grants nothing
	 */
	@Nullable
	public final ServiceKey loadKey(@NonNull final String lefSerial, @NonNull final ConfigStore<KeyStore> lefKeyCache) {
		final String text;
		try {
			text = LefFetcher.fetch(lefSerial, "1", "PriroTorServer", "PriroTorServer", false);
		} catch (final ApplicationException e) {
			LOG.warn("Could not fetch LEF '" + lefSerial + "': " + e.getMessage());
			return null;
		}
		// No text or empty text means there is no LEF to check.
		if (text == null || text.isEmpty())
			return null;

		final LefParser parser = new LefParser();
		if (!parser.parse(text)) {
			LOG.warn("LEF '" + lefSerial + "' is not valid.");
			return null;
		}
		final LefConfig lef = parser.result;
		if (lef.blacklisted) {
			LOG.warn("LEF '" + lefSerial + "' is blacklisted.");
			return null;
		}
		// Only digits are compared, so spaces or separators in either number don't matter. A LEF
		// with another number is refused.
		if (lef.number == null || !lef.number.replaceAll("\\D", "").equals(lefSerial.replaceAll("\\D", ""))) {
			LOG.warn("LEF fetched for '" + lefSerial + "' has another number.");
			return null;
		}

		final List<String> services = new ArrayList<>();
		final Date expiration = grantedServices(lef, services);
		if (expiration == null || services.isEmpty()) {
			if (LOG.isDebugEnabled())
				LOG.debug("LEF '" + lefSerial + "' grants no product in force.");
			return null;
		}
		try {
			return lefKeyCache.get().replaceKey("LEF " + lef.number, lefSerial, expiration, "LEF licence", null,
					services.toArray(new String[services.size()]));
		} catch (final KeyConfigException e) {
			LOG.error("LEF '" + lefSerial + "' names an invalid product.", e);
			return null;
		}
	}

	/**
	 * Collects the multialiases the products of a LEF grant today.
	 *
	 * @param lef the LEF
	 * @param services receives the service ids
	 * @return the expiry of the grant, or null if the LEF's time limit is not in force
	 */
	@Nullable
	private static Date grantedServices(@NonNull final LefConfig lef, @NonNull final List<String> services) {
		// The starting value is the latest date, so a LEF without TIMELIMIT has no overall limit.
		Date expiration = Iso8601Dates.maxDate();
		for (final LefEntry entry : lef.entries) {
			// Time limits are applied before any product, so every product's range is cut by them
			// whatever the entry order.
			if (entry.key.equalsIgnoreCase("TIMELIMIT")) {
				expiration = LefUtils.applyDateRange(entry, expiration);
				if (expiration == null)
					return null;
			}
		}
		for (final LefEntry entry : lef.entries) {
			// Entry keys are upper-cased first, so "timelimit" is also a licence entry.
			if (LICENSE_ENTRIES.contains(entry.key.toUpperCase()))
				continue;
			if (!LefUtils.isFlagYes(entry, entry.key) && !LefUtils.isPositiveNumber(entry, entry.key))
				continue;
			// A product outside its date range is skipped and does not void the rest.
			final Date until = LefUtils.applyDateRange(entry, expiration);
			if (until == null)
				continue;
			final String service = ArtifactIds.buildId("access", "multi", entry.key);
			// A product named twice gives one service.
			if (!services.contains(service))
				services.add(service);
			// The narrowed end carries into later entries, so the key ends with the earliest end
			// date.
			expiration = until;
		}
		// With no product in force this is still a date while services stays empty; callers check
		// both.
		return expiration;
	}
}
