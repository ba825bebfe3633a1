/*
 * Shows the status of an access module in a Vaadin layout. It lists the module version and, when
 * the module follows a remote cache, the remote URL and a button that runs a full sync. It then
 * shows two alphabetical HTML lists: the published service types and the published services.
 * buildContent adds headings and XHTML labels in a fixed order, and the two static helpers each
 * build a `<ul>` string from the module's shared state.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;

/**
 * The panel for viewing the status of an {@link AccessModule}.
 */
public final class AccessModuleStatusPanel extends ModelPanel {

	public AccessModuleStatusPanel(AccessModule model) {
		super(model, "module_status", "Access Module Status");
	}

	/**
	 * Creates an HTML list element for the info card.
	 */
	private static @NonNull String renderServiceTypes(@NonNull AccessModule model) {
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		// Copying through a TreeSet removes duplicate type names, so [b, a, b] becomes [a, b]
		// before sorting.
		List<String> types = new ArrayList<>(new TreeSet<>(model.state.publishedServiceTypes));
		Collections.sort(types);
		for (String type : types) {
			sb.append("<li>").append(type).append("</li>");
		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Creates an HTML list element for the info card.
	 */
	private static @NonNull String renderServices(@NonNull AccessModule model) {
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		List<String> types = new ArrayList<>(model.state.getServices().keySet());
		Collections.sort(types);
		for (String type : types) {
			// Only services whose config object is a NullConfigService are listed, so if there are
			// none the result is just "<ul></ul>".
			if (model.state.getServices().get(type) instanceof NullConfigService) {
				sb.append("<li>").append(type).append("</li>");
			}
		}
		sb.append("</ul>");
		return sb.toString();
	}

	@Override
	public final void buildContent(@NonNull NormalServerModule m, @NonNull VerticalLayout container) {
		// The cast only succeeds when the panel was built for an AccessModule; any other module
		// type throws ClassCastException here.
		AccessModule model = (AccessModule) m;

		container.addComponent(ServiceSelectWindow.createHeading1("Access Module Status"));

		container.addComponent(ServiceSelectWindow.createHeading2("Information"));
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		sb.append("<li>Module Version: ").append(AccessModule.getVersion()).append("</li>");
		// The slave line is added only when a remote cache exists.
		if (model.remoteCache != null)
			sb.append("<li>Slave to: ").append(model.remoteCache.remoteUrl).append("</li>");
		sb.append("</ul>");
		container.addComponent(new Label(sb.toString(), Label.CONTENT_XHTML));

		if (model.hasRemoteCache()) {
			Button btn = new Button("Force Synchronization");
			btn.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The field is read again when the button is clicked, not when the panel was
					// built, so the sync runs only if the cache still exists then.
					if (model.remoteCache != null)
						model.remoteCache.syncAll();
				}
			});
			container.addComponent(btn);
		}

		container.addComponent(ServiceSelectWindow.createHeading2("Published Service Types"));

		container.addComponent(new Label(renderServiceTypes(model), Label.CONTENT_XHTML));

		container.addComponent(ServiceSelectWindow.createHeading2("Published Services"));

		container.addComponent(new Label(renderServices(model), Label.CONTENT_XHTML));

	}
}
