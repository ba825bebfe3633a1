/*
 * Builds the set of admin windows for the map module each time getWindows is called. It passes the
 * same optional registries to each window. One WorkerWindow instance is shared between the
 * returned list and the WorkersWindow, so choosing a cacher in the list fills the registered
 * controller window.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;

public final class MapWindowProvider implements WindowProvider {
	private final @NonNull MapModule2 module;

	/**
	 * Used only by the status window; any of the nullable registries may be null, and each window
	 * copes with that itself.
	 */
	private final @Nullable TileProducerRegistry tileProducers;

	public final @Nullable TileCacherRegistry tileCachers;

	private final @Nullable MapProducers producers;

	private final @Nullable WmsProducers wmsServers;

	/**
	 * Replaced on every getWindows call, so it refers to the most recently built list window.
	 */
	public @Nullable WorkersWindow workersWindow;

	public MapWindowProvider(final @NonNull MapModule2 module,
			final @Nullable TileProducerRegistry tileProducers,
			final @Nullable TileCacherRegistry tileCachers,
			final @Nullable MapProducers producers,
			final @Nullable WmsProducers wmsServers) {
		this.module = module;
		this.tileProducers = tileProducers;
		this.tileCachers = tileCachers;
		this.producers = producers;
		this.wmsServers = wmsServers;
	}

	@Override
	public final @NonNull Collection<Window> getWindows() {
		// Built first so the same instance can be handed to the WorkersWindow and also returned as
		// its own window.
		final WorkerWindow workerWindow = new WorkerWindow();
	    workersWindow = new WorkersWindow(tileCachers, workerWindow);
		return Arrays.asList(
				// Status window
				new MapModuleStatusWindow(module, tileProducers, tileCachers, producers, wmsServers),
				// Admin window
				new AdminWindow(module, producers, tileCachers, wmsServers),
				// Worker control window
				workerWindow,
				// The list on which you can click to launch the controller
				workersWindow,
				// Diagnostics panel
				new DiagnosticsPanel(module, producers, tileCachers, wmsServers));
	}
}
