/*
 * Refreshable that replaces the worker window's status panel with a freshly built one.
 */
package prirotor.server.impl;

final class WorkerWindowCallback implements Refreshable {
	private WorkerWindow window;

	WorkerWindowCallback(final WorkerWindow window) {
		this.window = window;
	}

	@Override
	public final void refresh() {
		// Removing first keeps status panels from piling up, since refreshStatus only appends.
		window.layout.removeComponent(window.statusPanel);
		window.refreshStatus();
	}
}
