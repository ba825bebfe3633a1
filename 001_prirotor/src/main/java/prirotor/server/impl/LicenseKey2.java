/*
 * A license-backed key that grants every service: containsService answers true for any name,
 * getServices reports the access manager's current registry ids, and it has no config node to
 * persist.
 */
package prirotor.server.impl;

import java.util.Collections;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class LicenseKey2 extends ServiceKey {
	private final ServiceAccessManager accessManager;

	LicenseKey2( @NonNull SecretKeySpec key, @NonNull String user, @NonNull String keyType, @NonNull ServiceAccessManager accessManager) {
		super(key, user, keyType);
		this.accessManager = accessManager;
	}
	
	@Override
	@Nullable
	public final ConfigNode toConfigNode() {
		return null;
	}
	
	
	@Override
	@NonNull
	public final Set<String> getServices() {
		// Reads the registry on each call, so the set follows services that are published or
		// removed later.
		return Collections.unmodifiableSet(accessManager.getServices().keySet());
	}
	
	
	@Override
	public final boolean containsService(@Nullable String service) {
		return true;
	}
}
