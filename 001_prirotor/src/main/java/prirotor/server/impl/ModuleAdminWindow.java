/*
 * Builds a window with one tab per module, skipping access modules, sorted by display name. Each
 * tab shows the module's status and its Start, Stop and Restart buttons. Clicks go to a
 * ModuleButtonListener, which hands the work to a ModuleStateTask on its own thread. Both of them
 * update the tab, label and buttons, and they share this window's progress indicator, registry and
 * menu. refreshTabs can be called again to rebuild the tabs inside the same TabSheet.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import prirotor.server.accessmodule.AccessModule;

/**
 * Allows starting and stopping of modules.
 */
public final class ModuleAdminWindow extends Window
{
	final static Logger log = Logger.getLogger("prirotor.server.admin.ModuleWindow");

	final ModuleManager registry;
	final MainWindow menu;
	private TabSheet tabs;
	/**
	 * Shared busy indicator: the listener shows it before a module action starts and the task
	 * hides it when the action ends.
	 */
	final ProgressIndicator progress;

	public ModuleAdminWindow(ModuleManager registry, MainWindow menu)
	{
		super("Module Administration");
		this.setName("modules");
		this.registry = registry;
		this.menu = menu;

		progress = new ProgressIndicator();
		progress.setIndeterminate(true);
		progress.setEnabled(false);
		progress.setVisible(false);

		VerticalLayout vl = new VerticalLayout();
		vl.setMargin(true);
		vl.setSpacing(true);
		this.setContent(vl);

		// create top heading label
		vl.addComponent(ServiceSelectWindow.createHeading1("Available Modules"));

		// refreshTabs creates the TabSheet on its first call, so it must run before this.tabs is
		// added to the layout.
		refreshTabs();
		vl.addComponent(this.tabs);
		vl.addComponent(progress);
	}

	@SuppressWarnings("unchecked")
	final void refreshTabs()
	{
		// build tab sheet with module status and control
		final List<ModuleHolder> modulesSorted = new ArrayList<>();
		modulesSorted.addAll(registry.getModules());
		Collections.sort(modulesSorted, new ModuleNameComparator(this));
		// On later calls the existing sheet is emptied and refilled, so it keeps its place in the
		// layout.
		if (this.tabs == null)
		{
			this.tabs = new TabSheet();
			this.tabs.setImmediate(true);
		}
		else
			this.tabs.removeAllComponents();

		for (final ModuleHolder m : modulesSorted)
		{
			// access modules get no tab here
			if (m.module instanceof AccessModule)
				continue;

			// create contents for tab
			final VerticalLayout vl1 = new VerticalLayout();
			vl1.setMargin(true);
			vl1.setSpacing(true);

			// create UI elements
			final TabSheet.Tab tab = this.tabs.addTab(vl1, m.getDisplayName());

			final Label statusLabel = new Label("Current Status: " + (m.started ? "Started" : "Stopped"));
			vl1.addComponent(statusLabel);

			final HorizontalLayout hl2 = new HorizontalLayout();
			hl2.setSpacing(true);
			final Button startButton = new Button("Start");
			final Button stopButton = new Button("Stop");
			final Button restartButton = new Button("Restart");
			hl2.addComponent(startButton);
			hl2.addComponent(stopButton);
			hl2.addComponent(restartButton);
			vl1.addComponent(hl2);

			// if module is already started, disable start button
			if (m.started)
			{
				tab.setStyleName("module-running");
				startButton.setEnabled(false);
			}
			else
			{
				stopButton.setEnabled(false);
				restartButton.setEnabled(false);
			}

			// set click listeners and add to windows
			final Button.ClickListener l = new ModuleButtonListener(this,
																						  startButton,
																						  stopButton,
																						  restartButton,
																						  statusLabel, m, tab);
			startButton.addListener(l);
			stopButton.addListener(l);
			restartButton.addListener(l);
		}
		this.tabs.requestRepaint();
	}

	/**
	 * Runs script in the browser that calls the parent frame's updateModuleMenu when that function
	 * exists, and otherwise reloads the whole parent page.
	 */
	static void reloadParentMenu(final Window wnd)
	{
		// reload menu in parent frame
		final String jsExec = "if (window.parent.updateModuleMenu) window.parent.updateModuleMenu(); " +
									 "else window.parent.location.reload(true);";
		wnd.executeJavaScript(jsExec);
	}
}
