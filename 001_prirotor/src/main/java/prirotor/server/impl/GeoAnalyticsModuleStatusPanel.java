/*
 * Status panel for the GeoAnalytics module. It adds a main heading, an Information heading and an
 * XHTML list showing the module version.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class GeoAnalyticsModuleStatusPanel extends ModelPanel {

	public GeoAnalyticsModuleStatusPanel(@NonNull GeoAnalyticsModule m) {
		super(m, "module_status", "GeoAnalytics Module Status");
	}

	@Override
	public final void buildContent(@NonNull NormalServerModule m, @NonNull VerticalLayout vl) {
		// The cast expects the panel to be built for a GeoAnalyticsModule. Any other module type
		// throws ClassCastException.
		final GeoAnalyticsModule m1 = (GeoAnalyticsModule) m;
		vl.addComponent(ServiceSelectWindow.createHeading1("GeoAnalytics Module Status"));
		vl.addComponent(ServiceSelectWindow.createHeading2("Information"));
		vl.addComponent(new Label("<ul><li>Module Version: " + GeoAnalyticsModule.getVersion() + "</li></ul>", Label.CONTENT_XHTML));
	}
}
