/*
 * Window that shows one AliasPanel tab per module whose name is "access" or in the default service
 * set, sorted by module name. The tabs are rebuilt from the module manager on construction and
 * again whenever a module is added or removed. Each rebuild detaches the previous panels before
 * creating new ones, and the panel list exists only for that purpose.
 */
package prirotor.server.impl;

import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;

/**
 * UI for configuration of the alias panels for all services in this application
 */
public final class AliasTabs extends BaseWindow
{
    private final TabSheet tabSheet;
    private final ConfigStore<ServiceMap> aliasSource;
    private final ArrayList<AccessTreeView> panels = new ArrayList<>();
    private final AccessModule accessModule;
    
    /**
     * Constructs the alias tabs window
     */
    public AliasTabs(final AccessModule accessModule, final ConfigStore<ServiceMap> aliasSource)
    {
        // The caption differs when the module has a remote cache; the same caption is reused as
        // the heading below.
        super(accessModule.hasRemoteCache()?"Show Aliases":"Aliases","configure_aliases");
        this.accessModule = accessModule;
        this.aliasSource = aliasSource;
        this.tabSheet = new TabSheet();
        // Assumes the base window's content is a vertical layout.
        final VerticalLayout layout = (VerticalLayout)getContent();
        
        // Location in the main tab
        layout.addComponent(ServiceSelectWindow.createHeading1(getCaption()));
        
        // Add tabSheet
        layout.addComponent(tabSheet);
        // The tab sheet takes all remaining height below the heading.
        layout.setExpandRatio(tabSheet,1);
        layout.setSpacing(true);
        layout.setSizeFull();
        tabSheet.setSizeFull();
        
        // Rebuild all tabs
        rebuildTabs();
        
        // Bind the model
        bindModel(accessModule.server.moduleManager);
    }
    
    
    /**
     * Synchronized so module events cannot rebuild the tabs concurrently; old panels are detached
     * before the tab sheet is cleared.
     */
    private synchronized void rebuildTabs()
    {
        // Detach trees
        for(AccessTreeView tree : panels)
            tree.detach();
        panels.clear();
        // Rebuild screen
        tabSheet.removeAllComponents();
        // Add access and all default services
        final Set<String> defaultServices = new HashSet<>(ServiceAccessManager.DEFAULT_SERVICES);
        defaultServices.add("access");
        // Get and sort modules
        final ModuleManager moduleManager = accessModule.server.moduleManager;
        final List<ModuleHolder> modules = new ArrayList<>(moduleManager.getModules());
        // Ordered by module name, so tab order does not depend on the order the manager returns
        // modules.
        Collections.sort(modules,new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                final ModuleHolder mh1=(ModuleHolder)o1,mh2=(ModuleHolder)o2;
                return mh1.getName().compareTo(mh2.getName());
            }
        });
        // Create services
        for(ModuleHolder mh : modules)
        {
            final String name = mh.getName();
            // Modules outside the default services and "access" get no tab.
            if(defaultServices.contains(name))
            {
                final String displayName = mh.getDisplayName();
                final AliasPanel panel = new AliasPanel(accessModule,aliasSource,this,name);
                // Add to list for detaching when rebuilding
                panels.add(panel);
                // Add to tabs
                tabSheet.addTab(panel,displayName,null);
            }
        }
    }
    
    /**
     * Any module change rebuilds every tab rather than adding or removing just one.
     */
    @Override
    public void onModuleAdded(@NonNull ModuleHolder module)
    {
        rebuildTabs();
    }
    
    @Override
    public void onModuleRemoved(@NonNull ModuleHolder module)
    {
        rebuildTabs();
    }
}
