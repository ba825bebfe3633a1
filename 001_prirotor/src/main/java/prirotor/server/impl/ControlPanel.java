/*
 * Builds a Vaadin panel of four buttons that steer one TileWorkerPool: Pause and Resume set its
 * paused state, Restart either starts the pool's threads or flags a new pass, and Reload leaves
 * the pool alone. Every click handler recomputes the button states from the pool and then calls
 * the Refreshable listener, so whatever view owns the listener redraws after the pool has changed.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;

public final class ControlPanel extends Panel {
	private final TileWorkerPool workers;

	private final Refreshable listener;

	private final Button pauseButton;

	private final Button resumeButton;

	public ControlPanel(final TileWorkerPool workers, final Refreshable listener) {
		super("Controls");
		this.listener = listener;
		this.workers = workers;
		final HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(true);
		pauseButton = new Button("Pause");
		pauseButton.setImmediate(true);
		pauseButton.addListener(new Button.ClickListener() {
			public final void buttonClick(final Button.ClickEvent event) {
				ControlPanel.this.workers.setPaused(true);
				ControlPanel.this.updateButtons();
				// The refresh comes after the pool update so the redrawn view reads the new paused
				// state.
				ControlPanel.this.listener.refresh();
			}
		});
		resumeButton = new Button("Resume");
		resumeButton.setImmediate(true);
		resumeButton.addListener(new Button.ClickListener() {
			public final void buttonClick(final Button.ClickEvent event) {
				ControlPanel.this.workers.setPaused(false);
				ControlPanel.this.updateButtons();
				ControlPanel.this.listener.refresh();
			}
		});
		final Button restart = new Button("Restart");
		restart.setImmediate(true);
		restart.addListener(new Button.ClickListener() {
			public final void buttonClick(final Button.ClickEvent event) {
				TileWorkerPool pool = ControlPanel.this.workers;
				// The started flag keeps the threads from being started twice, because
				// Thread.start throws IllegalThreadStateException on a thread that has already
				// run. A second Restart instead clears paused directly on the flags and marks a
				// pass pending.
				if (pool.started) {
					TileWorkerPool.log.info("Restarting background worker.");
					pool.flags.paused = false;
					pool.flags.passPending = true;
				} else {
					TileWorkerPool.log.info("Starting background worker.");
					pool.started = true;
					// Each thread in the pool is started once here and started is set first, so a
					// quick second click takes the restart branch.
					for (Thread th : pool.threads) {
						th.start();
					}
				}
				ControlPanel.this.updateButtons();
				ControlPanel.this.listener.refresh();
			}
		});
		final Button refresh = new Button("Reload");
		refresh.setImmediate(true);
		refresh.addListener(new Button.ClickListener() {
			public final void buttonClick(final Button.ClickEvent event) {
				ControlPanel.this.updateButtons();
				ControlPanel.this.listener.refresh();
			}
		});
		layout.addComponent(pauseButton);
		layout.addComponent(resumeButton);
		layout.addComponent(restart);
		layout.addComponent(refresh);
		// Sets the initial enabled states before the panel is shown, so only one of Pause and
		// Resume is clickable from the start.
		updateButtons();
		addComponent(layout);
	}

	private void updateButtons() {
		// Pause and Resume are enabled opposite to each other according to isPaused, and
		// this is recomputed after every click.
		pauseButton.setEnabled(!workers.isPaused());
		resumeButton.setEnabled(workers.isPaused());
	}
}
