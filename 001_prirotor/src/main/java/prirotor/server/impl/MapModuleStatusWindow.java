/*
 * Builds an admin window that shows the map module's version and, for each optional registry
 * supplied, a table of its entries. Map producers appear with their default image formats and tile
 * producers with their formats. Tile cachers get generated columns for worker, XYZ API and
 * producer, and WMS names appear with their supported versions. Alias tables are added for map
 * producers and tile cachers that have aliases. buildContent rebuilds everything from scratch,
 * once in the constructor and again on each refresh, so the window shows the registries as they
 * are when it is drawn.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;

/** Show the service status in a window. */
public final class MapModuleStatusWindow extends BaseWindow {
	
	private final MapModule2 mapModule;
	private final TileProducerRegistry tileProducers;
	/**
	 * Read by the generated-column callbacks in addTileCacherTable each time a cell is drawn, not
	 * only when the rows are added.
	 */
	final TileCacherRegistry tileCachers;
	// Optional
	private final MapProducers mapProducers;
	private final WmsProducers wmsProducers;
	private final VerticalLayout layout;

	/**
	 * Only mapModule is required; each null registry simply leaves its section out of the window.
	 */
	public MapModuleStatusWindow(@NonNull MapModule2 mapModule, @Nullable TileProducerRegistry tileProducers, @Nullable TileCacherRegistry tileCachers, @Nullable MapProducers mapProducers,
			@Nullable WmsProducers wmsProducers) {
		super("Map Module Status");
		
		this.mapModule = mapModule;
		this.tileProducers = tileProducers;
		this.tileCachers = tileCachers;
		this.mapProducers = mapProducers;
		this.wmsProducers = wmsProducers;
		
		layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setSizeFull();
		addComponent(layout);
		
		setName("module_status");
		
		// Requires layout, which is created and attached just above.
		buildContent();
		addView(mapModule);
	}

	// Build window content.
	private void buildContent() {
		// Clearing first is what keeps refresh from appending a second copy of every heading and
		// table.
		layout.removeAllComponents();
		layout.addComponent(ServiceSelectWindow.createHeading1("Map Module Status"));

		final Label statusLabel = new Label("<ul>" + "<li>Module Version: " + MapModule2.getVersion() + "</li>" + "</ul>", Label.CONTENT_XHTML);
		layout.addComponent(ServiceSelectWindow.createHeading2("Information"));
		layout.addComponent(statusLabel);
		
		if (mapProducers != null)
			{
			layout.addComponent(ServiceSelectWindow.createHeading2("Configured Map Producers"));
			addMapProducerTable();
			
			// The heading is added only when aliases exist, although addAliasTable also checks for
			// an empty collection itself.
			if (!mapProducers.aliases.get().getAliases().isEmpty())
				{
				layout.addComponent(ServiceSelectWindow.createHeading2("Map Producer Aliases"));
				addAliasTable(mapProducers.aliases.get().getAliases());
				}
			}
		
		// A tile producer heading appears only if at least one config exists. Map producers and
		// tile cachers get their heading even when their table turns out empty and is left out.
		if (tileProducers != null && tileProducers.getConfigs().iterator().hasNext())
			{
			layout.addComponent(ServiceSelectWindow.createHeading2("Configured Tile Producers"));
			addTileProducerTable();
			}
		
		if (tileCachers != null)
			{
			layout.addComponent(ServiceSelectWindow.createHeading2("Configured Tile Cachers"));
			addTileCacherTable();
			
			if (!tileCachers.aliases.get().getAliases().isEmpty())
				{
				layout.addComponent(ServiceSelectWindow.createHeading2("Tile Cacher Aliases"));
				addAliasTable(tileCachers.aliases.get().getAliases());
				}
			}
		
		if (wmsProducers != null)
			{
			layout.addComponent(ServiceSelectWindow.createHeading2("Configured WMS names"));
			addWmsTable();
			}
	}

	
	private void addMapProducerTable() {
		final Table table = createTable("Default Image Format");
		
		for (final MapProducerInfo mapProducerInfo : mapProducers.producersByName.values())
			{
			final String name = mapProducerInfo.name;
			final String format = mapProducerInfo.imageFormat;
			// The producer name doubles as the row's item id, so rows are keyed by name.
			table.addItem(new Object[] { name, format }, name);
			}
		
		// An empty registry still leaves its heading, but no empty table is added.
		if (table.size() > 0)	
			layout.addComponent(table);
	}

	
	private void addTileProducerTable() {
		final Table table = createTable("Image Format");
		
		for (final ProducerConfig producer : tileProducers.getConfigs())
			{
			final String name = producer.name;
			final String format = producer.imageFormat;
			table.addItem(new Object[] { name, format }, name);
			}
		
		if (table.size() > 0)
			layout.addComponent(table);
	}

	
	private void addTileCacherTable() {
		// Built by hand rather than with createTable because every column except Name is generated
		// from the cacher when the table renders.
		final Table table = new Table();
		table.addContainerProperty("Name", Label.class, null);
		table.setColumnExpandRatio("Name", 0.25f);
		table.setWidth("800px");
		table.setPageLength(0);
		
		table.addGeneratedColumn("Background Worker", new Table.ColumnGenerator() {
			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				String name = itemId.toString();
				// The cacher is looked up again by item id. If the name no longer resolves, the
				// cell is left empty.
				LocalTileCacher cacher = tileCachers.getCacher(name);
				if (cacher == null)
					return null;
				
				// A cacher whose workerPool is null shows "no", otherwise "yes".
				String content = cacher.workerPool == null ? "no" : "yes";
				return new Label(content);
			}
		});

		table.addGeneratedColumn("XYZApi", new Table.ColumnGenerator() {
			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				String name = itemId.toString();
				LocalTileCacher cacher = tileCachers.getCacher(name);
				if (cacher == null)
					return null;
				
				String content = cacher.xyzApi == null ? "no" : "yes";
				return new Label(content);
			}
		});

		table.addGeneratedColumn("Tile producer", new Table.ColumnGenerator() {
			@Override
			public Object generateCell(Table source, Object itemId, Object columnId) {
				String name = itemId.toString();
				LocalTileCacher cacher = tileCachers.getCacher(name);
				if (cacher == null)
					return null;
				
				// A producer named roads with format png shows as "roads (png)".
				String content = cacher.producer.name + " (" + cacher.producer.imageFormat + ")";
				return new Label(content);
			}
		});

		for (LocalTileCacher cacher : tileCachers.cachersByName.values())
			{
			String name = cacher.name;
			// Only the Name cell is stored; the three generated columns derive their content from
			// this name as the item id.
			table.addItem(new Object[] { name }, name);
			}
		
		if (table.size() > 0)
			layout.addComponent(table);
	}

	
	private void addAliasTable(final @NonNull Collection<AliasEntry> aliases) {
		// Returns without adding anything for an empty collection, so no empty alias table
		// appears.
		if (aliases.isEmpty())
			return;
		
		Table table = createTable("Alias For");
		
		for (final AliasEntry alias : aliases)
			{
			final String alias1 = alias.alias;
			final String alias2 = alias.aliasFor;
			table.addItem(new Object[] { alias1, alias2 }, alias1);
			}
		
		layout.addComponent(table);
	}

	
	private void addWmsTable() {
		final Table table = createTable("Available versions");
		// Computed once and shared by every row, since each WMS name lists the same supported
		// versions.
		final String versions = StringUtil.join(WmsServlet.SUPPORTED_VERSIONS, ", ");
		
		// Reached only from buildContent after its null check on wmsProducers.
		assert wmsProducers != null;
		for (final String producerName : wmsProducers.getProducerNames())
			{
			table.addItem(new Object[] { producerName, versions }, producerName);
			}
		
		if (table.size() > 0)
			layout.addComponent(table);
	}

	
	/**
	 * Shared layout with a Name column plus one caller-chosen column. A page length of 0 makes
	 * Vaadin show all rows without paging.
	 */
	private static @NonNull Table createTable(final @NonNull String header) {
		final Table table = new Table();
		table.addContainerProperty("Name", Label.class, null);
		table.addContainerProperty(header, Label.class, null);
		table.setWidth("800px");
		table.setPageLength(0);
		return table;
	}

	@Override
	public final void refresh() {
		// Discards and re-creates every table, so registry changes made since the last build
		// appear.
		buildContent();
	}

}
