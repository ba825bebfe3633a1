/*
 * Carries out one start, stop or restart of a module away from the request thread. It then brings
 * the tab style, status label and buttons in line with the result. The action string chooses the
 * path taken in run. Start and stop each handle failure by logging, showing an error notification
 * and restoring the earlier UI state. After the action the progress indicator is hidden; after a
 * success the main menu and the parent frame's menu are also rebuilt.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

final class ModuleStateTask implements Runnable
{
	private ModuleHolder module;
	private TabSheet.Tab tab;
	private Label statusLabel;
	private Button startButton;
	private Button stopButton;
	private Button restartButton;
	private String action;
	private ModuleAdminWindow window;

	ModuleStateTask(final ModuleAdminWindow window, final ModuleHolder module, final TabSheet.Tab tab,
						final Label statusLabel, final Button startButton, final Button stopButton,
						final Button restartButton, final String action)
	{
		this.window = window;
		this.module = module;
		this.tab = tab;
		this.statusLabel = statusLabel;
		this.startButton = startButton;
		this.stopButton = stopButton;
		this.restartButton = restartButton;
		this.action = action;
	}

	private boolean start()
	{
		try
		{
			this.window.registry.startModule(this.module.moduleClass);
			this.tab.setStyleName("module-running");
			this.statusLabel.setValue("Current Status: Started");
			this.startButton.setEnabled(false);
			this.stopButton.setEnabled(true);
			this.restartButton.setEnabled(true);
		}
		catch (final Exception e)
		{
			ModuleAdminWindow.log.error("Failed to start module " + this.module.moduleClass, e);
			this.tab.setStyleName(null);
			this.statusLabel.setValue("Current Status: Stopped");
			this.startButton.setEnabled(true);
			this.window.showNotification("Failed to start module<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private boolean stop()
	{
		try
		{
			this.window.registry.stopModule(this.module.moduleClass);
			this.tab.setStyleName(null);
			this.statusLabel.setValue("Current Status: Stopped");
			this.startButton.setEnabled(true);
		}
		catch (final Exception e)
		{
			ModuleAdminWindow.log.error("Failed to stop module " + this.module.moduleClass, e);
			this.tab.setStyleName("module-running");
			this.statusLabel.setValue("Current Status: Started");
			this.stopButton.setEnabled(true);
			this.restartButton.setEnabled(true);
			this.window.showNotification("Failed to stop module<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public final void run()
	{
		boolean success = false;
		switch (this.action)
		{
			case "start":
				success = this.start();
				if (success)
					this.window.showNotification(this.module.getDisplayName() + " started");
				break;
			case "stop":
				success = this.stop();
				if (success)
					this.window.showNotification(this.module.getDisplayName() + " stopped");
				break;
			// Restart runs stop, then start only if stop succeeded. success keeps the stop result,
			// so a stop that works followed by a start that fails still leads to the menu rebuild
			// below.
			case "restart":
				success = this.stop();
				if (success && this.start())
					this.window.showNotification(this.module.getDisplayName() + " restarted");
				break;
		}
		this.window.progress.setEnabled(false);
		this.window.progress.setVisible(false);
		if (success)
		{
			this.window.menu.buildAccordion();
			ModuleAdminWindow.reloadParentMenu(this.window.getWindow());
		}
	}
}
