package prirotor.server.impl;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.FastDateFormat;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/** An access key granting a user access to services.
 *
 */
public class ServiceKey extends ServiceRegistry {

	/** Key name. */
	@NonNull public final String key;
	/** Key description. */
	@NonNull public final String description;
	/** Name of the customer entitled to access the service with this key. */
	@NonNull public final String user;
	/** Expiry date. */
	@NonNull public final Date expiration;
	/** Date this object was created. */
	@Nullable final Date created;
	/** Used to limit the referrers a particular access key can be used from. */
	@Nullable final Pattern allowedReferrer;

	/**
	 * FastDateFormat is thread-safe, so one shared instance serves every key.
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");

	public static @NonNull Date parseDate(final @NonNull String stringDate) throws ParseException {
		return dateFormat.parse(stringDate);
	}

	/** Loads key from a configuration node. */
	public ServiceKey(@NonNull final SecretKeySpec keySpec, final @NonNull ConfigNode node) throws Exception {
		// A missing "expiration" is passed as null, which the date constructor turns into the
		// maximum date, so the key never expires.
		this(
				keySpec,
				node.getValue("user"),
				node.getValue("key"),
				node.getValue("expiration", (String)null),
				node.getValue("description", ""),
				node.getValue("allowedReferrer", (String)null),
				parseServices(node)
		);
	}

	/** Create new key. Throws exception if service arguments are invalid.
	 *
	 * @param user
	 * @param key
	 * @param expiration is in yyyyMMdd format.
	 * @param description
	 * @param allowedReferrer an optional regular expression limiting the referrers.
	 * @param services
	 * @throws ParseException if the expirationDate could not be parsed.
	 * @throws PatternSyntaxException if allowedReferrer was not a valid regex pattern.
	 * @throws KeyConfigException
	 */
	public ServiceKey(@NonNull final SecretKeySpec keySpec, @NonNull final String user, @NonNull final String key,
			@Nullable final String expiration, @Nullable final String description, @Nullable final String allowedReferrer,
			@NonNull final String... services)
					throws ParseException, PatternSyntaxException, KeyConfigException {
		this(keySpec, user, key,
				expiration == null ? null : dateFormat.parse(expiration),
				description,
				allowedReferrer,
				services);
	}
	/** Create new key. Throws exception if service arguments are invalid.
	 * @param user
	 * @param key
	 * @param expiration the expiry date, or null for the maximum date.
	 * @param description
	 * @param allowedReferrer an optional regular expression limiting the referrers.
	 * @param services*/
	public ServiceKey(@NonNull final SecretKeySpec keySpec, @NonNull final String user, @NonNull final String key,
			@Nullable final Date expiration, @Nullable final String description, @Nullable final String allowedReferrer,
			@NonNull final String... services)
					throws PatternSyntaxException, KeyConfigException {
		super(services);
		// Every service id must be a coordinate; the first invalid id aborts construction with a
		// KeyConfigException naming it.
		for (final String id : services)
			if (!ArtifactIds.isCoordinate(id))
				throw new KeyConfigException("Invalid service '" + id + "'");

		this.key = key;
		this.user = user;
		this.expiration = expiration != null ? expiration : Iso8601Dates.maxDate();
		this.description = description == null ? "" : description;
		// An empty referrer pattern is treated like null, meaning no referrer restriction, and
		// getAllowedReferrer reports both as "".
		if (allowedReferrer == null || allowedReferrer.isEmpty()) {
			this.allowedReferrer = null;
		} else {
			this.allowedReferrer = Pattern.compile(allowedReferrer);
		}
		this.created = new Date();
	}

	/**
	 * Builds a key with no services, no description, no referrer limit and the maximum expiry
	 * date.
	 */
	protected ServiceKey(@NonNull final SecretKeySpec keySpec, @NonNull final String user, @NonNull final String key) {
		super();

		this.user = user;
		this.key = key;
		this.expiration = Iso8601Dates.maxDate();
		this.description = "";
		this.allowedReferrer = null;
		this.created = new Date();
	}

	/** Return expiration date. */
	public @NonNull final String getExpiration() {
		return dateFormat.format(this.expiration);
	}

	public @NonNull final String getAllowedReferrer() {
		return this.allowedReferrer == null ? "" : this.allowedReferrer.pattern();
	}

	/**
	 * The expiration date is inclusive. A key expiring 20240110 stays valid until midnight
	 * starting the next day and is expired from then on.
	 */
	public final boolean isExpired() {
		final Date now = new Date();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.expiration);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		final Date expiryDay = calendar.getTime();
		return !now.before(expiryDay);
	}

	/** Convert to configuration node. */
	public @Nullable ConfigNode toConfigNode() {
		final ConfigBuilder builder = ConfigBuilder.create("Key")
				.set("key", this.key)
				.set("user", this.user);
		// Keys at the maximum date are written without an expiration, which reloads as the maximum
		// date again.
		if (!Iso8601Dates.isAtOrAfterMaxDate(this.expiration)) {
			builder.set("expiration", this.getExpiration());
		}
		if (!this.description.isEmpty()) {
			builder.set("description", this.description);
		}
		if (allowedReferrer != null) {
			builder.set("allowedReferrer", this.allowedReferrer.pattern());
		}
		for (final String service : this.getServices()) {
			builder.addNode(ArtifactIds.findServiceNode(service));
		}
		return builder.node;
	}

	@Override
	public @NonNull String toString() {
		String title = this.key;
		if (!this.description.isEmpty()) {
			title += " [" + this.description + "]";
		}
		return title;
	}

	/**
	 * Expiration is hashed as its yyyyMMdd text, matching equals, so two keys differing only in
	 * time of day on the same date count as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((allowedReferrer == null) ? 0 : allowedReferrer.pattern().hashCode());
		result = prime * result + description.hashCode();
		result = prime * result + getExpiration().hashCode();
		result = prime * result + key.hashCode();
		result = prime * result + services.hashCode();
		result = prime * result + user.hashCode();
		return result;
	}

	@Override
	public boolean equals(@Nullable final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Created is left out of the comparison, so keys loaded at different times still compare
		// equal.
		ServiceKey other = (ServiceKey) obj;
		if (!getAllowedReferrer().equals(other.getAllowedReferrer()))
			return false;
		if (!this.getExpiration().equals(other.getExpiration()))
			return false;
		if (!this.description.equals(other.description))
			return false;
		if (!this.key.equals(other.key))
			return false;
		if (!this.services.equals(other.services))
			return false;
		if (!this.user.equals(other.user))
			return false;
		return true;
	}
}
