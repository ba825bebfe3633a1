package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Module that registers the admin application.
 */
@NonNullByDefault
public final class AdminApplicationCreator implements ModuleInfo
{
	/** Server instance. */
	private final PriroTorServer context;
	
	
	/** Global settings for the server. */
	private final ConfigStore<ServerSettings> serverSettings;
	
	
	/** Module manager. */
	private final ModuleManager moduleConfig;
	
	
	/** Service configuration. */
	private final ConfigStore<MetaServiceRegistry> sessionStore;
	
	
	/**
	 * Constructor.
	 * 
	 * @param context Server instance.
	 * @param serverSettings Global settings for the server.
	 * @param moduleConfig Module manager.
	 * @param sessionStore Service configuration.
	 */
	public AdminApplicationCreator(final PriroTorServer context, 
			final ConfigStore<ServerSettings> serverSettings, final ModuleManager moduleConfig, 
			final ConfigStore<MetaServiceRegistry> sessionStore)
	{
		this.context = context;
		this.serverSettings = serverSettings;
		this.moduleConfig = moduleConfig;
		this.sessionStore = sessionStore;
	}
	
	
	@Override
	public final String getName()
	{
		return "admin";
	}
	
	
	@Override
	public final Collection<Window> getWindows()
	{
		final MainWindow mainWindow = new MainWindow(moduleConfig);
		// The module admin window gets the main window, so both share the same moduleConfig.
		final ModuleAdminWindow moduleAdminWindow = new ModuleAdminWindow(moduleConfig, mainWindow);
		
		// The list order is the order the windows are returned to callers.
		final List<Window> windows = new ArrayList<Window>();		
		windows.add(mainWindow);
		windows.add(new ServerStatusWindow(context));
		windows.add(new ServerSettingsWindow(serverSettings));
		windows.add(new LicenseWindow(context, moduleAdminWindow));
		windows.add(moduleAdminWindow);
		windows.add(new LogWindow(context));
		windows.add(new ServiceAdminWindow(sessionStore, context));
		
		return windows;
	}
	
	
	@Override
	public final String toString()
	{
		return "AdminApplicationCreator";
	}
}
