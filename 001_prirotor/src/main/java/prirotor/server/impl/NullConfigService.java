/*
 * A service known only by its joined id that produces no config, so ServiceMap does not write it,
 * log it or clear it.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class NullConfigService extends BaseService {
	public NullConfigService(@NonNull String existingId) throws RaveException, ConfigException {
		super(existingId);
	}

	@Override
	public final @Nullable ConfigNode getConfig() {
		return null;
	}
}
