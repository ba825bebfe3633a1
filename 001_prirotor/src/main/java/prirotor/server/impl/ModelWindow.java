/*
 * Window titled "Configure Aliases" that hosts one editable ConfigureAliasesPanel, passes itself
 * as the panel's parent for dialogs and notifications, and lets callers swap the configuration
 * names or attach an extra listener to the module.
 */
package prirotor.server.impl;

import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

/**
 * A model window shows user configurable properties.
 */
public final class ModelWindow extends BaseWindow {
	private final ConfigureAliasesPanel aliasPanel;
	private final NormalServerModule model;
	private ModelListener listener;
	
    /**
     * Window around an editable ConfigureAliasesPanel for the given configuration names and alias store.
     */
    public ModelWindow(final NormalServerModule model, final Collection<String> aliasNames,
    		final ConfigStore<AliasMap> aliases) {
        super("Configure Aliases");
        setName("configure_aliases");
        this.model = model;
        final VerticalLayout main = (VerticalLayout) getContent();
        main.addComponent(ServiceSelectWindow.createHeading1("Configure Aliases"));
        aliasPanel = new ConfigureAliasesPanel(model, aliasNames, aliases, this, true);
        main.addComponent(aliasPanel);
        main.setExpandRatio(aliasPanel, 1.0f);
        main.setSpacing(true);
        main.setSizeFull();
    }	

    /**
     * Writes the panel's package-visible field directly, then rebuilds the tree, so aliases for
     * names no longer listed vanish from view but stay in the map.
     */
    public final void setAliasNames(Collection<String> aliasNames) {
    	this.aliasPanel.aliasNames = aliasNames;
    	this.aliasPanel.refresh();
    }
    
    /**
     * The field keeps the listener strongly referenced; each call adds one more registration with
     * the module.
     */
    public final void setModelListener(ModelListener listener) {
    	this.listener = listener;
    	model.addListener(new WeakModelListener(this.listener, this.model));
    }

}
