/*
 * Vaadin application that collects module window holders before init. On init it registers each
 * holder's windows under names prefixed with the holder name and two underscores; for example,
 * holder maps and window view give maps__view.
 */
package prirotor.server.impl;

import com.vaadin.Application;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public final class PriroTorApplication extends Application
{
	public interface CloseListener
	{
		public void onClose();

	}

	final static Logger logger = Logger.getLogger("prirotor.server.PriroTorServerVaadinApplication");
	private final Collection<ModuleInfo> windowHolders;
	CloseListener closeListener;

	public final void addWindowHolder(final ModuleInfo wh) {
		this.windowHolders.add(wh);
	}

	public final void init() {
		this.setTheme("runo");
		this.setMainWindow(new Window());
		for (final ModuleInfo wh : this.windowHolders) {
			final String whName = wh.getName();
			try {
				for (final Window whWindow : wh.getWindows()) {

					// Prefix the window name with the holder name
					whWindow.setName(whName + "__" + whWindow.getName());
					this.addWindow(whWindow);
				}
			} catch (Exception e) {
				// A holder that throws is logged and skipped, so the remaining holders still get
				// their windows.
				logger.error("Failed to add Vaadin windows for holder '" + whName + "'", e);
			}
		}
	}

	@Override
	public final void close() {
		super.close();
		// Runs after Vaadin's own close, so the factory drops this application from its open set.
		this.closeListener.onClose();
	}

	public PriroTorApplication() {
		this.windowHolders = new ArrayList<ModuleInfo>();
	}
}
