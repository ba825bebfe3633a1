/*
 * Controller window whose layout holds a heading, a ControlPanel and a status panel for one tile
 * cacher. The workers and rectangles fields must be set before refreshStatus is called.
 */
package prirotor.server.impl;

import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public final class WorkerWindow extends Window {
	final VerticalLayout layout;

	Panel statusPanel;

	TileWorkerPool workers;

	LocalTileCacher.IncludeRectangle[] rectangles;

	public WorkerWindow() {
		super("Tile Background Worker Controller");
		// The name is part of the window URL that the worker list opens.
		setName("background_worker");
		layout = new VerticalLayout();
		layout.setSpacing(true);
		addComponent(layout);
	}

	/**
	 * Adds a new panel and does not remove the previous one; callers remove it first.
	 */
	void refreshStatus() {
		statusPanel = new StatusPanel(workers.buildCoverageReport(), this.rectangles);
		layout.addComponent(statusPanel);
	}
}
