/*
 * Writes a service's published flag from its checkbox each time the box changes. It reads the
 * box's current value rather than the event.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.Nullable;

final class RequireKeyListener implements Property.ValueChangeListener
{
	private ServiceAccessManager config;
	private String serviceName;
	private CheckBox box;
	private ServiceAdminWindow window;

	RequireKeyListener(final ServiceAdminWindow window, final ServiceAccessManager config,
							 final String serviceName, final CheckBox box)
	{
		this.window = window;
		this.config = config;
		this.serviceName = serviceName;
		this.box = box;
	}

	@Override
	public final void valueChange(final @Nullable Property.ValueChangeEvent event)
	{
		final boolean value = (boolean)box.getValue();
		try
		{
			this.config.setPublished(this.serviceName, value);
		}
		catch (final SaveException e)
		{
			ServiceAdminWindow.log.error("Failed to save service config.", e);
			window.showNotification("Failed to save service config<br/>", e.getMessage(),
											Window.Notification.TYPE_ERROR_MESSAGE);
		}
	}
}
