/*
 * On click, rebuilds the shared controller window for one cacher and opens it by its URL.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;

final class WorkersWindowButtonListener implements Button.ClickListener {
	private LocalTileCacher descriptor;

	private WorkersWindow parent;

	WorkersWindowButtonListener(final WorkersWindow parent, final LocalTileCacher descriptor) {
		this.parent = parent;
		this.descriptor = descriptor;
	}

	public final void buttonClick(final Button.ClickEvent event) {
		WorkerWindow workerWindow = parent.controlWindow;
		// Clears the previous cacher's heading, controls and status before adding new ones.
		workerWindow.layout.removeAllComponents();
		workerWindow.layout.addComponent(ServiceSelectWindow.createHeading1("Tile Background Worker Controller - " + descriptor.name));
		// Both fields must be set before refreshStatus below, which reads them.
		workerWindow.rectangles = descriptor.includeAreas;
		workerWindow.workers = descriptor.workerPool;
		Refreshable callback = new WorkerWindowCallback(workerWindow);
		final ControlPanel panel = new ControlPanel(workerWindow.workers, callback);
		workerWindow.layout.addComponent(panel);
		workerWindow.refreshStatus();
		// Opens the controller window's URL through the list window.
		this.parent.open(new ExternalResource(this.parent.controlWindow.getURL()));
	}
}
