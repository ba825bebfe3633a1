package prirotor.server.impl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/** Key store.
 *
 */
public final class KeyStore extends ConfigurableMap<ServiceKey> {
	/** Logger. */
	private static final Logger logger3 = Logger.getLogger("prirotor.server.accessmodule.KeyMap");
	/** Source of randomness for generated keys. */
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Encryption key. */
	@NonNull private final SecretKeySpec keySpec;

	/** Constructs a key map with a random temporary encryption key. */
	public KeyStore() {
		// The temporary key is 5 random characters from code points 32 to 126, so it exists only
		// for this instance and is never persisted.
		this(new SecretKeySpec(RandomStringUtils.random(5, 32, 127, false, false, null, RANDOM).getBytes(), "AES"));
	}

	private KeyStore(final @NonNull SecretKeySpec keySpec) {
		this(keySpec, null);
	}

	public KeyStore(@NonNull final SecretKeySpec keySpec, @Nullable final RollingLogger changeLog) {
		super(changeLog, "Keys");
		this.keySpec = keySpec;
	}

	@Override
	protected final @NonNull List<ServiceKey> parseNodes(@NonNull final ConfigNode node) throws ConfigException{

		// build list of keys:
		final ArrayList<ServiceKey> keyList = new ArrayList<>();

		// A key node that fails to parse is logged and skipped, so one bad entry does not stop the
		// rest from loading.
		for (final ConfigNode keyNode : node.getSubNodes("Key")) {
			try {
				keyList.add(new ServiceKey(keySpec, keyNode));
			}
			catch (final Exception e) {
				logger3.error(String.format("Failed to read key '%s'.", keyNode.getValue("key", "unknown")), e);
			}
		}

		return keyList;
	}

	@Override
	protected final void setEntries(@NonNull final List<ServiceKey> keys) {
		for (final ServiceKey key : keys) {
			// When two loaded keys share a name, the later one replaces the earlier one.
			this.entries.put(key.key, key);
		}
	}

	/** Keeps the pseudo keys (the diagnostic key), which no configuration holds, when the stored keys are reloaded. */
	@Override
	protected final void clearEntries() {
		this.entries.values().removeIf(key -> !(key instanceof LicenseKey2));
	}

	@Override
	protected final void writeConfig(@NonNull final ConfigBuilder builder) {
		for (final ServiceKey key : this.entries.values()) {
			final ConfigNode node = key.toConfigNode();
			if (node != null) {
				builder.addNode(node);
			}
		}
	}

	/** Adds new key. Throws exception if key already exists or it cannot be placed because arguments are invalid.
	 * Notifies listeners if no failure.
	 *
	 * @param user
	 * @param key
	 * @param expiration
	 * @param description
	 * @param allowedReferrer
	 * @param services
	 * @return the new key
	 * @throws KeyConfigException
	 * @throws ValidationException
	 */
	public final @NonNull ServiceKey addKey(@NonNull final String user,
			@NonNull final String key,
			@NonNull final Date expiration,
			@Nullable final String description,
			@Nullable final String allowedReferrer,
			@NonNull final String... services)
					throws KeyConfigException, ValidationException {
		return addKey(user, key, expiration, description, allowedReferrer, true, services);
	}

	/** Adds new key. Throws exception if key already exists or it cannot be placed because arguments are invalid.
	 *
	 * @param user
	 * @param key
	 * @param expiration
	 * @param notify if true notify listeners. Pass false when more changes follow.
	 * @param description
	 * @param allowedReferrer
	 * @param services
	 * @return the new key
	 * @throws KeyConfigException
	 * @throws ValidationException
	 */
	public final @NonNull ServiceKey addKey(@NonNull final String user,
			@NonNull final String key,
			@NonNull final Date expiration,
			@Nullable final String description,
			@Nullable final String allowedReferrer,
			final boolean notify,
			@NonNull final String... services)
					throws KeyConfigException, ValidationException {
		// Key names may not contain ":".
		if (key.contains(":")) {
			throw new KeyConfigException("Keys may not contain the : character.");
		}

		final ServiceKey serviceKey = new ServiceKey(this.keySpec, user, key, expiration, description, allowedReferrer, services);

		// putIfAbsent both checks and inserts, so two concurrent adds of the same name cannot both
		// succeed.
		if (this.entries.putIfAbsent(key, serviceKey) != null) {
			throw new ValidationException("Key '" + key + "' already exists.");
		}
		logKeyEvent("Added", serviceKey);
		if (notify) {
			notifyListeners();
		}
		return serviceKey;
	}

	private void logKeyEvent(@NonNull final String eventType, @NonNull final ServiceKey serviceKey) {
		if (this.changeLog != null) {
			this.changeLog.logEntries(
					eventType,
					StringEscapeUtils.escapeCsv(serviceKey.key),
					StringEscapeUtils.escapeCsv(serviceKey.user),
					StringEscapeUtils.escapeCsv(StringUtils.join(serviceKey.getServices(), ",")),
					StringEscapeUtils.escapeCsv(serviceKey.getExpiration()),
					StringEscapeUtils.escapeCsv(serviceKey.getAllowedReferrer()));
		}
	}

	/** Adds new key. Just puts the new {@link ServiceKey} into the key list overwriting any existing key of
	 * the same name.
	 * @param user
	 * @param key
	 * @param expiration
	 * @param description
	 * @param allowedReferrer
	 * @param services
	 * @return the new key
	 * @throws KeyConfigException
	 */
	public final @NonNull ServiceKey replaceKey(@NonNull final String user,
			@NonNull final String key,
			@NonNull final Date expiration,
			@Nullable final String description,
			@Nullable final String allowedReferrer,
			@NonNull final String... services)
					throws KeyConfigException {


		// Unlike addKey, this does not reject names containing ":" and always notifies listeners.
		final ServiceKey serviceKey = new ServiceKey(this.keySpec, user, key, expiration, description, allowedReferrer, services);
		this.entries.put(key, serviceKey);
		logKeyEvent("Replaced", serviceKey);
		notifyListeners();
		return serviceKey;
	}

	public final @NonNull String generateKeyName() {
		String key;
		do {
			// 15 alphanumeric characters; it is regenerated until it does not clash with an
			// existing key.
			key = RandomStringUtils.random(15, 0, 0, true, true, null, RANDOM);
		}
		while (this.entries.containsKey(key));
		return key;
	}

	/** Removes key.
	 * Notifies listeners on success.
	 *
	 * @param key to remove.
	 * @return the removed key or null if key did not exist.
	 */
	public final @Nullable ServiceKey removeKey(@NonNull final String key) {
		final ServiceKey serviceKey = this.entries.remove(key);
		if (serviceKey != null) {
			this.logKeyEvent("Removed", serviceKey);
			this.notifyListeners();
		}
		return serviceKey;
	}

	/** Returns key with name.
	 * @param key
	 * @return the key or null if none was found.
	 */
	public final @Nullable ServiceKey getKey(@NonNull final String key) {
		return this.entries.get(key);
	}

	/** Create diagnostic pseudo key.
	 * @param am
	 * @return new diagnostic key.
	 */
	public final @NonNull LicenseKey2 createDiagnosticKey(final @NonNull ServiceAccessManager am) {
		while (true) {
			final LicenseKey2 k = new LicenseKey2(this.keySpec, "Diagnostics", this.generateKeyName(), am);
			// Retries with a fresh name if another thread claimed the generated name between
			// generation and insertion.
			if (this.entries.putIfAbsent(k.key, k) == null) {
				return k;
			}
		}
	}
}
