/*
 * Toggles a service's enabled state. On each change of its checkbox, it asks the admin window to
 * replace the service's config with a copy whose enabled flag is the box's new value. The copy
 * keeps the module, service, configured name and path.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;

import org.eclipse.jdt.annotation.Nullable;

final class ServiceEnabledListener implements Property.ValueChangeListener
{
	private CheckBox enabledBox;
	private ServiceConfig service;
	private ServiceAdminWindow window;

	ServiceEnabledListener(final ServiceAdminWindow window, final CheckBox enabledBox,
								  final ServiceConfig service)
	{
		this.window = window;
		this.enabledBox = enabledBox;
		this.service = service;
	}

	@Override
	public final void valueChange(final @Nullable Property.ValueChangeEvent event)
	{
		final boolean enabled = (boolean)this.enabledBox.getValue();
		window.replaceService(service, service.getModule(), service.getService(), service.configuredName,
									 service.getFilePath(), enabled);
	}
}
