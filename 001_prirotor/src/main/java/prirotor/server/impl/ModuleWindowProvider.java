/*
 * Gives the GeoAnalytics module its UI windows. Each call returns a new list holding one freshly
 * built status panel for that module.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class ModuleWindowProvider implements WindowProvider {

	private final GeoAnalyticsModule module;

	public ModuleWindowProvider(@NonNull GeoAnalyticsModule m) {
		this.module = m;
	}

	@Override
	@NonNull
	public final Collection<Window> getWindows() {
		final ArrayList<Window> collection = new ArrayList<Window>();
		collection.add(new GeoAnalyticsModuleStatusPanel(this.module));
		return collection;
	}
}
