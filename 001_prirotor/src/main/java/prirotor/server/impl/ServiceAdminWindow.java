/*
 * Shows every service in a sortable, multi-select table and lets an admin add, rename, remove,
 * reload, enable and publish services. Rows come from the registry in configHolder, plus any
 * NullConfigService entries of the access config that the registry lacks; only the registry rows
 * can be edited. Edits go through replaceService, or change the registry directly and then call
 * configHolder.save(). Module events schedule a full table rebuild half a second later. The
 * rebuild also renews the snapshot of started modules that drives row styles and tooltips.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;
import com.vaadin.data.Property;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Displays all configured services and provides methods to modify the configurations. All changes
 * are saved immediately through the configuration holder.
 */
public final class ServiceAdminWindow extends BaseWindow
{
	static final Logger log = Logger.get("prirotor.server.admin.MetaConfigWindow");

	@NonNull final ConfigStore<MetaServiceRegistry> configHolder;
	@NonNull final PriroTorServer context;
	/**
	 * True when the access module has a remote cache; in that case the publish checkboxes are
	 * shown disabled.
	 */
	private final boolean readOnly;
	private final VerticalLayout layout;
	private final ModuleManager registry;
	private Table serviceTable;
	/**
	 * Built once in the constructor and attached again to each new table that buildTable creates.
	 */
	private final Property.ValueChangeListener selectionListener;

	public ServiceAdminWindow(@NonNull ConfigStore<MetaServiceRegistry> configHolder,
											@NonNull PriroTorServer context)
	{
		super("Service Administration", "meta");
		this.context = context;
		this.registry = context.moduleManager;
		this.readOnly = this.context.getAccessModule().hasRemoteCache();

		this.configHolder = configHolder;
		this.addView(this.configHolder.get());
		this.addView(context.getAccessConfig());

		bindModel(this.registry);

		// getContent() must return a VerticalLayout here, or the cast throws ClassCastException.
		layout = (VerticalLayout)this.getContent();
		layout.setSpacing(true);

		// add headerText
		layout.addComponent(ServiceSelectWindow.createHeading1("Service Administration"));

		// add buttons on top of table to add, edit and delete configuration entries
		final Button addButton = new Button("Add Services", new AddServicesListener(this));
		final Button changeButton = new Button("Change Name");
		final Button removeButton = new Button("Remove");
		final Button reloadButton = new Button("Reload");
		// Shared by all four buttons. It collects the selected ids that exist in the registry's
		// services map, so NullConfigService rows drop out, and it returns when none remain. For
		// the Add button no branch matches, so this listener has no effect there.
		final Button.ClickListener clickListener = new Button.ClickListener()
		{
			@Override
			public final void buttonClick(final @Nullable Button.ClickEvent event)
			{
				@SuppressWarnings("unchecked")
				final Set<String> selectedIds = (Set<String>)serviceTable.getValue();
				if (event == null)
					return;
				final boolean singleSelection = (selectedIds.size() == 1);

				final ArrayList<ServiceConfig> cfgList = new ArrayList<>();
				for (final String id : selectedIds)
				{
					ServiceConfig cfg = configHolder.get().services.get(id);
					if (cfg != null)
						cfgList.add(cfg);
				}

				if (cfgList.size() <= 0)
					return;

				// Rename only acts on a single selection, and EditNameWindow gets that one config.
				if (changeButton.equals(event.getButton()) && singleSelection)
				{
					addWindow(new EditNameWindow(context.getAccessConfig(), configHolder, cfgList.get(0)));
				}
				else if (removeButton.equals(event.getButton()))
				{
					try
					{
						final ServiceAccessManager accessManager = context.getAccessConfig();
						// Each removed service that is enabled and valid produces one
						// ServiceUpdate with false so listeners drop it, and its id is set back to
						// published. The registry is saved once, after the loop.
						for (final ServiceConfig cfg : cfgList)
						{
							MetaServiceRegistry registry = configHolder.get();
							final ArrayList<MetaServiceRegistry.ServiceUpdate> updates = new ArrayList<>();
							registry.services.remove(cfg.getId());
							if (cfg.enabled && cfg.isValid())
								updates.add(new MetaServiceRegistry.ServiceUpdate(cfg, false));
							registry.notifyListeners(updates);
							accessManager.setPublished(cfg.getId(), true);
						}
						configHolder.save();
					}
					catch (final SaveException e)
					{
						log.error("Failed to save meta config", e);
						showNotification("Failed to save config<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
					}
				}
				else if (reloadButton.equals(event.getButton()) && singleSelection)
				{
					final ServiceConfig cfg = cfgList.get(0);

					final ServiceConfig editedCfg = replaceService(cfg, cfg.getModule(), cfg.getService(),
																				cfg.configuredName, cfg.getFilePath(), cfg.enabled);
					if (editedCfg != null)
					{
						showNotification("Reloaded configuration '" + editedCfg.getName() + "'");
					}
				}
			}
		};

		// All edit buttons start disabled because the new table has no selection.
		changeButton.setEnabled(false);
		removeButton.setEnabled(false);
		reloadButton.setEnabled(false);

		changeButton.addListener(clickListener);
		removeButton.addListener(clickListener);
		reloadButton.addListener(clickListener);
		addButton.addListener(clickListener);

		// enable the buttons only when a configured service is selected
		selectionListener = new Property.ValueChangeListener()
		{
			@Override
			public final void valueChange(final @Nullable Property.ValueChangeEvent event)
			{
				//noinspection unchecked
				final ArrayList<String> selectedIds = new ArrayList<>((Set<String>)serviceTable.getValue());

				// Validity is checked on the first id of the selection only. Change and reload
				// also need exactly one id, while remove accepts several.
				final boolean validSelection = !selectedIds.isEmpty() &&
															configHolder.get().services.containsKey(selectedIds.get(0));
				final boolean singleSelection = (selectedIds.size() == 1);
				changeButton.setEnabled(validSelection && singleSelection);
				removeButton.setEnabled(validSelection);
				reloadButton.setEnabled(validSelection && singleSelection);
			}
		};

		final Component buttonLayout = ServiceSelectWindow.wrapInHorizontal(addButton, changeButton, removeButton,
																				  reloadButton);
		layout.addComponent(buttonLayout);
		buildTable();

		layout.setSizeFull();
	}

	/**
	 * Builds a fresh container and table on every call and swaps the new table in for the old one.
	 * The names of the started modules are captured once here for the style and tooltip
	 * generators, so they stay as they were at this build until the next rebuild.
	 */
	private void buildTable()
	{
		final IndexedContainer container = new IndexedContainer();
		container.setItemSorter(new DefaultItemSorter(new CollatorComparator()));
		final ArrayList<String> enabledModules = new ArrayList<>();
		for (ModuleHolder m : registry.getModules())
			if (m.started)
				enabledModules.add(m.getName());

		if (serviceTable != null)
		{
			serviceTable.removeAllItems();
			serviceTable.detach();
			layout.removeComponent(serviceTable);
		}

		serviceTable = new Table();
		serviceTable.setContainerDataSource(container);

		// container properties
		serviceTable.addContainerProperty("ENABLED", CheckBox.class, null);
		serviceTable.addContainerProperty("NAME", String.class, null);
		serviceTable.addContainerProperty("SERVICE", String.class, null);
		serviceTable.addContainerProperty("MODULE", String.class, null);
		serviceTable.addContainerProperty("PATH", String.class, null);
		serviceTable.addContainerProperty("REQUIRE KEY", CheckBox.class, null);

		// The expand ratios add up to 1.0 (0.1+0.15+0.15+0.1+0.4+0.1), so PATH gets 40% of the
		// spare width.
		serviceTable.setColumnExpandRatio("ENABLED", 0.1f);
		serviceTable.setColumnExpandRatio("NAME", 0.15f);
		serviceTable.setColumnExpandRatio("SERVICE", 0.15f);
		serviceTable.setColumnExpandRatio("MODULE", 0.1f);
		serviceTable.setColumnExpandRatio("PATH", 0.4f);
		serviceTable.setColumnExpandRatio("REQUIRE KEY", 0.1f);

		serviceTable.setColumnAlignment("ENABLED", Table.ALIGN_CENTER);
		serviceTable.setColumnAlignment("REQUIRE KEY", Table.ALIGN_CENTER);

		serviceTable.setSortContainerPropertyId("NAME");

		serviceTable.setCellStyleGenerator(new Table.CellStyleGenerator()
		{
			@Override
			public String getStyle(final @Nullable Object itemId, final @Nullable Object propertyId)
			{
				// Ids not in the registry, such as module-config rows, get no style. An invalid
				// config wins over an inactive one, so an invalid service of a stopped module is
				// styled "invalid".
				if (!(itemId instanceof String))
					return null;
				final ServiceConfig cfg = configHolder.get().services.get(itemId);
				if (cfg == null)
					return null;
				if (!cfg.isValid())
					return "invalid";
				if (!enabledModules.contains(cfg.getModule()))
					return "inactive";
				return null;
			}
		});

		serviceTable.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator()
		{
			@Override
			public String generateDescription(final Component source, final Object itemId, final Object propertyId)
			{
				// Tooltips use the same checks: an invalid config shows its errorMessage, and a
				// config whose module is not among the started ones shows a not-running note.
				if (!(itemId instanceof String))
					return null;
				final ServiceConfig cfg = configHolder.get().services.get(itemId);
				if (cfg == null)
					return null;
				if (!cfg.isValid())
					return cfg.errorMessage;
				String module = cfg.getModule();
				if (!enabledModules.contains(module))
					return "Module '" + module + "' is not running.";
				return null;
			}
		});

		fillTable();

		serviceTable.setImmediate(true);
		serviceTable.setSelectable(true);
		serviceTable.setMultiSelect(true);

		// add table to layout
		layout.addComponent(serviceTable, 1);
		serviceTable.addListener(this.selectionListener);
		layout.setExpandRatio(serviceTable, 1.0f);
		serviceTable.setSizeFull();
		this.setImmediate(true);
	}

	/**
	 * Adds one row per registry service, with an enabled box bound to ServiceEnabledListener. It
	 * then adds one row per NullConfigService whose id the registry lacks, and finally re-sorts by
	 * the table's sort column.
	 */
	private void fillTable()
	{
		this.serviceTable.removeAllItems();
		final MetaServiceRegistry registry = this.configHolder.get();
		// Read-only view of the registry's services, used both for the rows and for the duplicate
		// check below.
		final Map<String, ServiceConfig> services = Collections.unmodifiableMap(registry.services);
		for (ServiceConfig cfg : services.values())
		{
			final String id = cfg.getId();

			final CheckBox enabledBox = new CheckBox();
			enabledBox.setValue(cfg.enabled);
			enabledBox.addListener(new ServiceEnabledListener(this, enabledBox, cfg));
			enabledBox.setImmediate(true);

			this.addRow(enabledBox, cfg.getName(), cfg.getService(), cfg.getModule(), cfg.getFilePath(), id);
		}

		// add entries for null config services (defined in module config, not in service config)
		for (final BaseService rawService : this.context.getAccessConfig().getServices().values())
		{
			if (!(rawService instanceof NullConfigService))
				continue;
			final NullConfigService service = (NullConfigService)rawService;
			// A service found in both places is shown once, as its editable registry row.
			if (services.containsKey(service.getId()))
				continue;
			final String id = service.getId();

			// Module-config services are always shown as enabled, with a locked box. Their name,
			// service and module columns come from the version, name and group parts of the id.
			final CheckBox enabledBox = new CheckBox();
			enabledBox.setValue(true);
			enabledBox.setEnabled(false);
			this.addRow(enabledBox, ArtifactIds.getVersion(id), ArtifactIds.getName(id), ArtifactIds.getGroup(id),
							"See module configuration", id);
		}
		this.serviceTable.refreshRowCache();
		this.serviceTable.sort();
	}

	private void addRow(final @NonNull CheckBox enabledBox, final @NonNull String name,
							  final @NonNull String service, final @NonNull String module,
							  final @NonNull String path, final @NonNull String id)
	{
		// The key box only appears when the module column is one of DEFAULT_SERVICES; otherwise
		// that cell is null and shows empty.
		final boolean isRemotableService = ServiceAccessManager.DEFAULT_SERVICES.contains(module);
		//noinspection unchecked
		this.serviceTable.addItem(new Object[]{enabledBox, name, service, module, path,
															isRemotableService ? getKeyBox(id) : null}, id);
	}

	/**
	 * The box is checked when the id is published. It is locked when readOnly, and it writes
	 * changes back through RequireKeyListener.
	 */
	private CheckBox getKeyBox(final @NonNull String id)
	{
		final CheckBox keyBox = new CheckBox();
		final ServiceAccessManager config = this.context.getAccessConfig();
		keyBox.setValue(config.isPublished(id));
		keyBox.setEnabled(!this.readOnly);
		keyBox.addListener(new RequireKeyListener(this, config, id, keyBox));
		keyBox.setImmediate(true);
		return keyBox;
	}

	/**
	 * Builds a new ServiceConfig from the given values, swaps it in for cfg in the registry and
	 * saves. It returns the new config, or null after logging and notifying on any failure. If
	 * save throws, the in-memory registry already holds the new config.
	 */
	@Nullable
	ServiceConfig replaceService(final @NonNull ServiceConfig cfg, final @NonNull String module,
											final @NonNull String service, final @Nullable String name,
											final @NonNull String path, final boolean enabled)
	{
		try
		{
			final ServiceConfig newConfig = new ServiceConfig(module, service, name, path, enabled);
			this.configHolder.get().replaceService(cfg, newConfig);
			this.configHolder.save();
			return newConfig;
		}
		catch (final SaveException e)
		{
			log.error("Failed to save meta config.", e);
			showNotification("Failed to save config<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
		}
		catch (final Exception e)
		{
			log.error("Failed to replace meta config.", e);
			showNotification("Failed to edit config<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
		}
		return null;
	}

	@Override
	public final void refresh()
	{
		this.buildTable();
	}

	/**
	 * Delays a rebuild by 500 ms on a new Timer thread. The window may be detached by then, so a
	 * null application skips the rebuild. The rebuild holds the application's lock, as Vaadin
	 * expects for UI changes made outside a request.
	 */
	private void scheduleRefresh()
	{
		new Timer("Timed MetaConfigWindow Repaint").schedule(new TimerTask()
		{
			@Override
			public final void run()
			{
				final Object application = ServiceAdminWindow.this.getApplication();
				if (application == null)
					return;
				synchronized (application)
				{
					ServiceAdminWindow.this.refresh();
				}
			}
		}, 500);
	}

	/**
	 * Each module lifecycle event only schedules a rebuild, which renews the started-module
	 * snapshot used for styling.
	 */
	@Override
	public final void onModuleAdded(final @NonNull ModuleHolder module)
	{
		this.scheduleRefresh();
	}

	@Override
	public final void onModuleRemoved(final @NonNull ModuleHolder module)
	{
		this.scheduleRefresh();
	}

	@Override
	public final void onModuleStarted(final @NonNull ModuleHolder module)
	{
		this.scheduleRefresh();
	}

	@Override
	public final void onModuleStopped(final @NonNull ModuleHolder module)
	{
		this.scheduleRefresh();
	}
}
