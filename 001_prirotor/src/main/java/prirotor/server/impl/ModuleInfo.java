/*
 * Name and Vaadin windows that callers read from a module.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;

public interface ModuleInfo
{
    String getName();

    Collection<Window> getWindows();
}
