/*
 * Sends a Start, Stop or Restart click for one module tab to a new background thread, which runs a
 * ModuleStateTask with the matching action string. Before that it disables all three buttons and
 * shows the window's progress indicator. The task then re-enables the buttons that fit the outcome
 * and hides the indicator.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;

final class ModuleButtonListener implements Button.ClickListener
{
	private Button startButton;
	private Button stopButton;
	private Button restartButton;
	private Label statusLabel;
	private ModuleHolder module;
	private TabSheet.Tab tab;
	private ModuleAdminWindow window;

	ModuleButtonListener(final ModuleAdminWindow window, final Button startButton,
							final Button stopButton, final Button restartButton,
							final Label statusLabel, final ModuleHolder module, final TabSheet.Tab tab)
	{
		this.window = window;
		this.startButton = startButton;
		this.stopButton = stopButton;
		this.restartButton = restartButton;
		this.statusLabel = statusLabel;
		this.module = module;
		this.tab = tab;
	}

	@Override
	public void buttonClick(Button.ClickEvent event)
	{
		// Every button is disabled first so a second action cannot be started while one is
		// running; only the task turns them back on.
		this.startButton.setEnabled(false);
		this.stopButton.setEnabled(false);
		this.restartButton.setEnabled(false);
		this.window.progress.setVisible(true);
		this.window.progress.setEnabled(true);
		if (event.getButton() == this.startButton)
		{
			// The status label gets an interim text here, and the task overwrites it with the
			// final state.
			this.statusLabel.setValue("Current Status: Starting...");
			final ModuleStateTask r = new ModuleStateTask(this.window, this.module, this.tab, this.statusLabel,
																		 this.startButton, this.stopButton,
																		 this.restartButton, "start");
			// Each click starts a fresh thread, so the request returns at once and the task
			// updates the UI when it is done.
			final Thread startThread = new Thread(r);
			startThread.start();
		}
		else if (event.getButton() == this.stopButton)
		{
			this.statusLabel.setValue("Current Status: Stopping...");
			final ModuleStateTask r = new ModuleStateTask(this.window, this.module, this.tab, this.statusLabel,
																		 this.startButton, this.stopButton,
																		 this.restartButton, "stop");
			final Thread startThread = new Thread(r);
			startThread.start();
		}
		else if (event.getButton() == this.restartButton)
		{
			this.statusLabel.setValue("Current Status: Restarting...");
			final ModuleStateTask r = new ModuleStateTask(this.window, this.module, this.tab, this.statusLabel,
																		 this.startButton, this.stopButton,
																		 this.restartButton, "restart");
			final Thread startThread = new Thread(r);
			startThread.start();
		}
	}
}
