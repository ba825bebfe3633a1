package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;

/** Something that can provide windows.
 */
public interface WindowProvider {
	/**
	 * Lists the windows this provider supplies.
	 */
	public Collection<Window> getWindows() ;
}
