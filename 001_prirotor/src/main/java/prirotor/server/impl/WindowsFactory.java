/*
 * Supplies the admin windows for a WebMap5 module; each getWindows call builds a new status panel
 * and key check window over the module given at construction.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import prirotor.server.webmap5module.WebMap5Module;

public final class WindowsFactory implements WindowProvider
{
	private final WebMap5Module module;
	
	public WindowsFactory(WebMap5Module module)
	{
		this.module = module;
	}

	static private final Logger log = Logger.getLogger("prirotor.server.webmap5module.admin.WebMap5WindowsFactory");

	@Override
	public Collection<Window> getWindows()
	{
		// The list holds the status panel first and the key check window second.
		List<Window> wins = new ArrayList<Window>();
		wins.add(new WebMap5ModuleStatusPanel(module));
		wins.add(new KeyCheckWindow(module));
		return wins;
	}
}
