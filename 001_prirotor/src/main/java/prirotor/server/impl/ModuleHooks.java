package prirotor.server.impl;

import java.util.HashSet;
import java.util.Set;

/**
 * Hooks that modules install into the running server. Each kind of hook runs once, however many
 * times its module is loaded.
 */
public final class ModuleHooks {
	private static final Set<Class<?>> installed = new HashSet<>();

	private ModuleHooks() {
	}

	public static synchronized void install(final Runnable hook) {
		// Keyed by the hook's class: a second hook of the same class never runs, whatever its
		// state.
		if (installed.add(hook.getClass())) {
			hook.run();
		}
	}
}
