/*
 * Lists one button for each tile cacher that has a worker pool. Each button gets a
 * WorkersWindowButtonListener, which loads that cacher into the shared controller window. A null
 * registry shows only the heading.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

/**
 * Contains a list of tile cachers with background workers.
 * 
 */
public final class WorkersWindow extends Window {
	final WorkerWindow controlWindow;

	public WorkersWindow(final TileCacherRegistry cacherDescriptors, final WorkerWindow workerWindow) {
		super("Background Workers");
		setName("background_workers");
		this.controlWindow = workerWindow;
		populate(cacherDescriptors);
	}

	public final void populate(final TileCacherRegistry cacherDescriptors) {
		// Clearing first lets populate be called again without duplicating the heading or buttons.
		removeAllComponents();
		addComponent(ServiceSelectWindow.createHeading1("Background Workers"));
		if (cacherDescriptors != null) {
			VerticalLayout layout = new VerticalLayout();
			layout.setSpacing(true);
			for (LocalTileCacher cacher : cacherDescriptors.cachers.values()) {
				// Cachers without a workerPool get no button, since the controller needs a pool.
				if (cacher.workerPool != null) {
					Button btn = new Button(cacher.name);
					btn.addListener(new WorkersWindowButtonListener(this, cacher));
					layout.addComponent(btn);
				}
			}
			addComponent(layout);
		}
	}
}
