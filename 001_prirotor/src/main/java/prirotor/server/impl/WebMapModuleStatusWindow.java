/*
 * Shows the module version and the sorted names of the configured map producers as XHTML bullet
 * lists. The content is built from module.webMap in buildContent(), and refresh() clears the
 * layout and runs it again, so the names are current at each refresh.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;

import prirotor.server.webmapmodule.WebMapModule2;

public final class WebMapModuleStatusWindow extends BaseWindow {
	private final WebMapModule2 module;
	private final VerticalLayout layout;

	public WebMapModuleStatusWindow(final WebMapModule2 module) {
		super("WebMap Module Status");
		this.module = module;
		// A separate layout is added to the window, so refresh can clear only this content.
		this.layout = new VerticalLayout();
		this.layout.setSpacing(true);
		this.layout.setSizeFull();
		addComponent(this.layout);
		setName("module_status");
		buildContent();
	}

	private void buildContent() {
		this.layout.addComponent(ServiceSelectWindow.createHeading1("WebMap Module Status"));

		this.layout.addComponent(ServiceSelectWindow.createHeading2("Information"));

		final StringBuilder builder = new StringBuilder();
		builder.append("<ul>").append("<li>").append("Module Version: ").append(WebMapModule2.getVersion()).append("</li>").append("</ul>");
		this.layout.addComponent(new Label(builder.toString(), Label.CONTENT_XHTML));

		// The producer heading and list are left out when no web map names are configured.
		if (!this.module.webMap.getWebMapNames().isEmpty()) {
			this.layout.addComponent(ServiceSelectWindow.createHeading2("Configured Map Producers"));

			this.layout.addComponent(new Label(buildProducerList(), Label.CONTENT_XHTML));
		}
	}

	private String buildProducerList() {
		final StringBuilder b = new StringBuilder();
		b.append("<ul>");
		// The names are copied into a new list so sorting does not touch the module's collection.
		final ArrayList<String> list = new ArrayList<String>();
		list.addAll(this.module.webMap.getWebMapNames());
		Collections.sort(list);
		for (final String name : list) {
			b.append("<li>").append(name).append("</li>");
		}
		b.append("</ul>");

		return b.toString();
	}

	@Override
	public void refresh() {
		// Clearing first keeps a rebuild from adding a second copy of every heading and list.
		this.layout.removeAllComponents();
		buildContent();
	}
}
