/*
 * Lists links to per-item diagnostics pages in three categories: tile cachers, map producers and
 * WMS producers. The category names go to the DiagnosticsPagesWindow constructor, and
 * populateTable is asked for one category at a time. It adds one link per item, built from the
 * item's name. A null registry leaves its category's table empty.
 */
package prirotor.server.impl;

import com.vaadin.ui.Table;

import java.util.Collections;

import prirotor.server.mapmodule.MapModule2;

public final class DiagnosticsPanel extends DiagnosticsPagesWindow {
	private final TileCacherRegistry tileCachers;

	private final WmsProducers wmsServers;

	private final MapProducers producers;

	public DiagnosticsPanel(final MapModule2 module, final MapProducers mapProducers,
			final TileCacherRegistry tileCachers, final WmsProducers wmsServers) {
		super(module, "TileCachers", "MapProducers", "WMS");
		this.producers = mapProducers;
		this.tileCachers = tileCachers;
		this.wmsServers = wmsServers;
		// Refresh runs only after all three fields are assigned, since populateTable reads them.
		refresh();
	}

	@Override
	public final void populateTable(final String prefix, final Table table) {
		if (this.tileCachers != null) {
			final String category = "TileCachers";
			// The prefix is compared with the same strings passed to super; renaming one side
			// without the other leaves that category empty.
			if (category.equals(prefix)) {
				for (LocalTileCacher cacher : this.tileCachers.cachers.values()) {
					// The name is placed into the relative path as it is, two levels up from the
					// current page, e.g. cacher "osm" links to
					// ../../map2/tiling/cacher/diagnostics_pages/html/osm/index.html.
					addLink(table, cacher.name,
							"../../map2/tiling/cacher/diagnostics_pages/html/"
									+ cacher.name + "/index.html");
				}
			}
		}
		if (this.producers != null) {
			final String mapProducers = "MapProducers";
			if (mapProducers.equals(prefix)) {
				for (MapProducerInfo producer : this.producers.producersByName.values()) {
					addLink(table, producer.name,
							"../../map2/mapproducer/diagnostics_pages/html/"
									+ producer.name + "/index.html");
				}
			}
		}
		if (this.wmsServers != null) {
			final String mapProducers = "WMS";
			if (mapProducers.equals(prefix)) {
				// Iterates a read-only view of the producer map's values, so the loop cannot
				// change the map.
				for (final WmsProducer wmsProducer : Collections
						.unmodifiableCollection(this.wmsServers.producers
								.values())) {
					addLink(table, wmsProducer.producerName,
							"../../map2/wms/diagnostics_pages/html/"
									+ wmsProducer.producerName + "/index.html");
				}
			}
		}
	}
}
