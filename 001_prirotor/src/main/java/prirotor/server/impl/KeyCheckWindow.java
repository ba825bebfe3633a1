/*
 * Diagnostics window where a service key is picked from a combo box and the "Keys" table lists the
 * maps whose diagnostics pages that key reaches. The constructor builds the combo and table, then
 * selects diagnosticsSettings; select stores the key in selectedKey and calls the inherited
 * refresh. populateTable refills the combo with sorted keys that pass the diagnostic-pages access
 * check, marks the selected key's access result on the combo, and adds one row per map with either
 * a link or an unpublished flag. Picking another key in the combo calls select again.
 */
package prirotor.server.impl;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.SystemError;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import prirotor.server.webmap5module.WebMap5Module;

public final class KeyCheckWindow extends DiagnosticsPagesWindow implements Property.ValueChangeListener
{	
	private final PriroTorServer mapService;
	
	private final ComboBox keyCombo;

	private ServiceKey selectedKey;

	/**
	 * Orders keys by their "user > key" caption through CollatorComparator, so keys are grouped by
	 * user, e.g. "a > k2" comes before "b > k1".
	 */
	private final static Comparator<ServiceKey> pageOrder = new Comparator<ServiceKey>()
	{
		@Override
		public int compare(ServiceKey k1, ServiceKey k2) { return collator.compare(captionFor(k1), captionFor(k2)); }
		private final CollatorComparator collator = new CollatorComparator();
	};
	
	private static String captionFor(final ServiceKey key)
	{
		return new StringBuilder().append(key.user).append(" > ").append(key.key).toString();
	}
	
    private void select(final ServiceKey key) 
	{
		selectedKey = key;
		refresh();
	}
	
	/**
	 * Only a ServiceKey value triggers a new selection; any other value, such as null, leaves
	 * selectedKey as it is.
	 */
	public void valueChange(Property.ValueChangeEvent event)
	{
		if (keyCombo.getValue() instanceof ServiceKey)
			this.select((ServiceKey) keyCombo.getValue());
	}
	
	@Override
	public void populateTable(final String name, final Table table)
	{
		final ServiceAccessManager manager = mapService.getAccessConfig();
		// The cached entries are copied into a set, so values that are equal collapse before
		// sorting.
		final HashSet<ServiceKey> newKeys = new HashSet<ServiceKey>(manager.keyCache.get().getEntries().values());

		// Clearing first drops keys that have left the cache since the last fill.
		keyCombo.removeAllItems();

		final ArrayList<ServiceKey> keys = new ArrayList<ServiceKey>(newKeys);
		Collections.sort(keys, KeyCheckWindow.pageOrder);

		for (final ServiceKey key : keys)
		{
			// Only list keys that have access to the diagnostic pages service.
			
			final ServiceAccessManager.AccessResult decision = manager.checkAccessForKey(key.key, WebMap5Module.loginKey, "Diagnostic Pages", null, false);
			
			// Only unknown keys and keys lacking the service are hidden; other results, such as
			// EXPIRED, stay listed so they can be picked and flagged below.
			if (decision == ServiceAccessManager.AccessResult.KEY_NOT_FOUND || decision == ServiceAccessManager.AccessResult.BAD_SERVICE)
			{
				continue;
			}

			keyCombo.addItem(key);
			
			if (key == diagnosticsSettings)
				keyCombo.setItemCaption(key, "[All maps]");
			else 
				keyCombo.setItemCaption(key, captionFor(key));
		}
	
		// The listener is detached while the value is set, so this programmatic change does not
		// fire valueChange, call select and refresh again.
		keyCombo.removeListener(this);
		keyCombo.setValue(selectedKey);
		keyCombo.addListener(this);
			
		// selectedKey must be non-null here; the constructor sets it to diagnosticsSettings before any
		// refresh.
		switch (manager.checkAccessForKey(selectedKey.key, WebMap5Module.loginKey, "Diagnostic Pages", null, false))
		{
		case EXPIRED:
			keyCombo.setComponentError(new UserError("Key has expired"));
			break;
		case KEY_NOT_FOUND:
			keyCombo.setComponentError(new SystemError("Key does not exist"));
			break;
		case BAD_SERVICE:
			keyCombo.setComponentError(new UserError("Key is missing WebMap5 script service"));
			break;
		default:
			keyCombo.setComponentError(null);
			break;
		}
		
		// The key's reachable maps are merged with WebMap5Module.emptyTypes, so those default maps
		// appear for every key.
		HashSet<String> maps = ServerUtil.getWebmapNames(selectedKey.key, manager);
		maps.addAll(WebMap5Module.emptyTypes);
		
		for (final String mapName : maps)
		{
			final String serviceName = "webmap5:map:" + mapName;
			final String serviceUrl = manager.getServiceUrl(serviceName);
			// The link already holds "?", so key is always joined with "&", e.g.
			// "...index.html?map=m&key=k".
			String link = new StringBuilder().append("../webmap5/diagnostics_pages/index.html?map=").append(ArtifactIds.stripVersion(serviceUrl)).toString();
			String separator = link.contains("?") ? "&" : "?";
			link += separator + "key=" + selectedKey.key;

			final BaseService service = mapService.getAccessConfig().getServices().get("webmap5:map:" + serviceUrl);
			// Maps without a registered service get no row.
			if (service == null)
			{
				continue;
			}

			final Object id = table.addItem();
			final Item item = table.getItem(id);
			item.getItemProperty("NAME").setValue(new Label(mapName));
			
			// Maps that are neither in the default set nor published get no link.
			if (!WebMap5Module.emptyTypes.contains(mapName) && !(service instanceof NullConfigService))
			{
				item.getItemProperty("unpublished").setValue(true);
			} else {
				item.getItemProperty("LINK").setValue(new Link("Go to Diagnostics Pages", new ExternalResource(link)));
			}
		}
	}

	public KeyCheckWindow(WebMap5Module module)
	{		
		super(module, "Keys");
		this.mapService = module.server;

		ServiceAccessManager manager = mapService.getAccessConfig();
		KeyStore store = manager.keyCache.get();
		addView(store);
		
		keyCombo = new ComboBox();
		keyCombo.setNullSelectionAllowed(false);
		keyCombo.setNewItemsAllowed(false);
		keyCombo.setImmediate(true);
		keyCombo.setWidth(20, UNITS_EM);
				
		final VerticalLayout content = (VerticalLayout) this.getContent();
		content.addComponent(ServiceSelectWindow.wrapInHorizontal(new Label("Key to check:"), keyCombo), 1);
		
		final Table map = tables.get("Keys");
		
		// "unpublished" is a hidden Boolean column that defaults to false; only NAME and LINK
		// show, and the style generator below reads it to mark rows "invalid".
		map.addContainerProperty("unpublished", Boolean.class, false);
		map.setVisibleColumns(new Object[] { "NAME","LINK" });

		map.setCellStyleGenerator(new Table.CellStyleGenerator()
		{
			public String getStyle(final Object rowId, final Object columnId)
			{
				final Item row = map.getItem(rowId);
				if (row == null) return null;

				if (row.getItemProperty("unpublished").getValue().equals(true))
				{
					return "invalid";
				}
				
				return null;
			}
		});
		
		// Runs last, once the combo and table exist, because select calls refresh.
		select(diagnosticsSettings);
	}
}
