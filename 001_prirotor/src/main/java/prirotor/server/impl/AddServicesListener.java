/*
 * Opens an AddDataSourceWindow on the service admin window when clicked. The ConfigUploadCallback
 * it passes reaches that window through this listener's field.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;

final class AddServicesListener implements Button.ClickListener
{
	final ServiceAdminWindow window;

	AddServicesListener(final ServiceAdminWindow window)
	{this.window = window;}

	@Override
	public void buttonClick(final Button.ClickEvent event)
	{
		window.addWindow(new AddDataSourceWindow(new ConfigUploadCallback(this)));
	}
}
