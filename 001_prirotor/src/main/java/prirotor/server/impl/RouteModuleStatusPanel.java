/*
 * Shows a Route2 module's status as a heading and, when the module has route services, a bulleted
 * XHTML list of their names; ModelPanel rebuilds this content on every model change.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.route2module.Route2Module;

/** Shows the module status.
 */
public final class RouteModuleStatusPanel extends ModelPanel {
	public RouteModuleStatusPanel(@NonNull Route2Module model) {
		super(model, "module_status", "Route2 Module Status") ;
	}
	
	
	
	@Override
	public final void buildContent(@NonNull NormalServerModule module, @NonNull VerticalLayout layout) {
		// The cast holds for the model passed in by the constructor, which only accepts a
		// Route2Module.
		Route2Module m = (Route2Module)module ;
		layout.addComponent(ServiceSelectWindow.createHeading1("Route2 Module Status")) ;
		Map<String, RouteService> routeServices = Collections.unmodifiableMap(m.routeServices) ;
		// With no services, only the main heading is shown.
		if (!routeServices.isEmpty()) {
			layout.addComponent(ServiceSelectWindow.createHeading2("Route Services")) ;
			StringBuilder b = new StringBuilder() ;
			b.append("<ul>") ;
			for (RouteService service : routeServices.values()) {
				b.append("<li>").append(service.name).append("</li>") ;
			}
			b.append("</ul>") ;
			layout.addComponent(new Label(b.toString(), Label.CONTENT_XHTML)) ;
		}
	}
}
