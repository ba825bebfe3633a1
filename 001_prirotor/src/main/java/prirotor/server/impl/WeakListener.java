/*
 * Forwards module events to a listener held only weakly, so registering with the module manager
 * does not keep that listener reachable. Each callback fetches the referent. Once the referent has
 * been collected, the callback forwards nothing and removes this wrapper from the registry's
 * listener collection.
 */
package prirotor.server.impl;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class WeakListener extends WeakReference<ModuleListener> implements ModuleListener
{
	@Nullable
	private final ModuleListener getTarget() {
		final ModuleListener target = this.get();
		// Cleanup happens lazily on the next event after collection, not at the moment the
		// referent is collected.
		if (target == null)
			this.registry.listeners.remove(this);
		return target;
	}

	/**
	 * @param listener The referred listener
	 * @param registry The registry from which the reference will be removed once the reference expires.
	 */
	public WeakListener(@NonNull final ModuleListener listener, @NonNull final ModuleManager registry) {
		super(listener);
		this.registry = registry;
	}

	private final ModuleManager registry;

	@Override
	public final void onModuleAdded(@NonNull final ModuleHolder holder) {
		final ModuleListener target = this.getTarget();
		if (target != null)
			target.onModuleAdded(holder);
	}

	@Override
	public final void onModuleRemoved(@NonNull final ModuleHolder holder) {
		final ModuleListener target = this.getTarget();
		if (target != null)
			target.onModuleRemoved(holder);
	}

	@Override
	public final void onModuleStarted(@NonNull final ModuleHolder holder) {
		final ModuleListener target = this.getTarget();
		if (target != null)
			target.onModuleStarted(holder);
	}

	@Override
	public final void onModuleStopped(@NonNull final ModuleHolder holder) {
		final ModuleListener target = this.getTarget();
		if (target != null)
			target.onModuleStopped(holder);
	}
}
