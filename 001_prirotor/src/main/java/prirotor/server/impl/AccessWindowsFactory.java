/*
 * Assembles the administration windows offered by the access module, all built over the same
 * module and the two configuration stores held in the fields. Each call to getWindows creates
 * fresh window instances in a fixed order: status panel, key store admin, alias tabs, alias admin
 * and finally the migration window.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNullByDefault;

import prirotor.server.accessmodule.AccessModule;

/**
 * Window factory for configuration utilities
 */
@NonNullByDefault
public final class AccessWindowsFactory implements WindowProvider
{
    private static final Logger LOG = Logger.getLogger("prirotor.server.accessmodule.admin.AccessWindowsFactory");
    
    private final AccessModule accessModule;
    private final ConfigStore<KeyStore> configStore;
    private final ConfigStore<ServiceMap> aliasStore;
    
    public AccessWindowsFactory(final AccessModule accessModule, final ConfigStore<KeyStore> configStore, final ConfigStore<ServiceMap> aliasStore)
    {
        this.accessModule = accessModule;
        this.configStore = configStore;
        this.aliasStore = aliasStore;
    }
    
    @Override
    public final Collection<Window> getWindows()
    {
        final List<Window> windows = new ArrayList<>();
        windows.add(new AccessModuleStatusPanel(accessModule));
        // The key store window gets the alias map read from aliasStore at this moment, while the
        // alias windows below get the store itself.
        windows.add(new AdminWindow(accessModule,configStore,aliasStore.get()));
        windows.add(new AliasTabs(accessModule,aliasStore));
        windows.add(new AdminWindow(accessModule,aliasStore));
        // Only the migration window is guarded, so if its constructor throws, the error is logged
        // and the other four windows are still returned.
        try
        {
            windows.add(new MigrateWindow(accessModule,configStore));
        }
        catch(Exception e)
        {
            LOG.error("Failed to create migrate window",e);
        }
        return windows;
    }
}
