/*
 * Builds the WebMap5 module status page as a column of Vaadin components. buildContent clears the
 * layout, adds a heading and the module version, then appends sections for WebMap services,
 * geometry services, vector tile services and configured maps, in that order. A section adds
 * nothing when its collection is empty; otherwise it adds a heading and a Tree whose top items are
 * services or maps and whose leaves show their details. Service lists are sorted by name, while
 * maps follow the iteration order of mapConfigs.
 */
package prirotor.server.impl;

import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.webmap5module.WebMap5Module;

public final class WebMap5ModuleStatusPanel extends ModelPanel
{
	public WebMap5ModuleStatusPanel(final WebMap5Module module)
	{
		super(module, "module_status", "WebMap5 Module Status");
	}

	private static void addMapsSection(@NonNull final AbstractComponentContainer vl, @NonNull final WebMap5Module module)
	{
		// Items here get generated ids and separate captions, so two maps with the same name still
		// become distinct tree items.
		if (module.mapConfigs.size() > 0)
		{
			vl.addComponent(ServiceSelectWindow.createHeading2("Configured Maps"));
			
			final Tree tree = new Tree();
			ServiceSelectWindow.addExpandOnClick(tree);

			for (final Map.Entry<String, WebMapConfig> mapset : module.mapConfigs.entrySet())
			{
				final String mapName = mapset.getValue().name;
				final String mapPath = mapset.getValue().config.getDocumentName();

				Object parent;
				parent = tree.addItem();
				tree.setItemCaption(parent, mapName);

				Object child;
				child = tree.addItem();
				tree.setItemCaption(child, "Path: " + mapPath);
				tree.setChildrenAllowed(child, false);
				tree.setParent(child, parent);
			}
			
			vl.addComponent(tree);
		}
	}
	
	private static void addVectorTileSection(@NonNull final AbstractComponentContainer vl, @NonNull final WebMap5Module module)
	{
		if (module.vectorTileServices.size() > 0)
		{
			vl.addComponent(ServiceSelectWindow.createHeading2("Configured Vector Tile Services"));
			
			final ArrayList<VectorTileService> list = new ArrayList<VectorTileService>();
			list.addAll(module.vectorTileServices.values());
			// The raw Comparator casts both arguments to VectorTileService and orders by name with
			// String.compareTo, which is case-sensitive, e.g. "B" sorts before "a".
			Collections.sort(list, new Comparator()
			{
				public final int compare(Object o1, Object o2)
				{
					VectorTileService h1 = (VectorTileService)o1;
					VectorTileService h2 = (VectorTileService)o2;
					return h1.name.compareTo(h2.name);
				}
			});
			
			final Tree tree = new Tree();
			ServiceSelectWindow.addExpandOnClick(tree);

			for (VectorTileService service : list)
			{
				final String databasePath = service.databasePath;
				final String mapCrs = service.crs == null ? "original" : service.crs; 
				final int datasetCount = service.datasets.values().size();

				// The dataset count shows only when above one; e.g. name s, path p, crs c and 3
				// datasets give "s  (Path: p, Crs: c, Datasets: 3)".
				final String serviceTitle = service.name + "  (Path: " + databasePath + ", Crs: " + mapCrs + (datasetCount > 1 ? ", Datasets: " + datasetCount + ")" : ")");

				Object parent;
				// The title itself is the item id, so the calls below address the parent by title
				// rather than by the returned object.
				parent = tree.addItem(serviceTitle);

				// Services without datasets become leaves with no expand control.
				if (datasetCount <= 0)
				{
					tree.setChildrenAllowed(serviceTitle, false);
				} else {
					
					for (WebMapDataset dset : service.datasets.values())
					{
						final String datasetTitle = dset.name;
						Object child;
						child = tree.addItem();
						tree.setItemCaption(child, datasetTitle);
						tree.setParent(child, serviceTitle);
						tree.setChildrenAllowed(child, false);
					}
				}
			}
			
			vl.addComponent(tree);
		}
	}
	
	private static void addWebMapSection(@NonNull final AbstractComponentContainer vl, @NonNull final WebMap5Module module)
	{
		if (module.webMapServices.values().size() > 0)
		{
			vl.addComponent(ServiceSelectWindow.createHeading2("Configured WebMap Services"));
			
			final ArrayList<WebMapService> list = new ArrayList<WebMapService>();
			list.addAll(module.webMapServices.values());
			Collections.sort(list, new Comparator()
			{
				public final int compare(Object o1, Object o2)
				{
					WebMapService h1 = (WebMapService)o1;
					WebMapService h2 = (WebMapService)o2;
					return h1.name.compareTo(h2.name);
				}
			});

			final Tree tree = new Tree();
			ServiceSelectWindow.addExpandOnClick(tree);

			for (WebMapService wms : list)
			{
				final int folderCount = wms.resourceFolders.values().size();
				
				// The folder count is appended right after the name with no space, and only above
				// one, e.g. "wms(2)".
				final String serviceTitle = wms.name + (folderCount > 1 ? "(" + wms.resourceFolders.values().size() + ")" : "");

				Object parent;
				parent = tree.addItem(serviceTitle);
				
				if (folderCount <= 0)
				{
					tree.setChildrenAllowed(serviceTitle, false);
				} else {
					// Each folder URI becomes a leaf captioned with its string form.
					for (URI subpath : wms.resourceFolders.values())
					{
						final String datasetTitle = "Resource folder: " + subpath;
						Object child;
						child = tree.addItem();
						tree.setItemCaption(child, datasetTitle);
						tree.setParent(child, serviceTitle);
						
						tree.setChildrenAllowed(child, false);
					}
				}
			}
			
			vl.addComponent(tree);
		}
	}

	private static void addGeometrySection(@NonNull final AbstractComponentContainer vl, @NonNull final WebMap5Module module)
	{
		if (module.geometryServices.values().size() > 0)
		{
			vl.addComponent(ServiceSelectWindow.createHeading2("Configured Geometry Services"));
			
			final ArrayList<GeometryLocationService> list = new ArrayList<GeometryLocationService>();
			list.addAll(module.geometryServices.values());
			Collections.sort(list, new Comparator()
			{
				public final int compare(Object o1, Object o2)
				{
					GeometryLocationService h1 = (GeometryLocationService)o1;
					GeometryLocationService h2 = (GeometryLocationService)o2;
					return h1.name.compareTo(h2.name);
				}
			});

			final Tree tree = new Tree();
			ServiceSelectWindow.addExpandOnClick(tree);

			for (GeometryLocationService service : list)
			{
				final ConnectionPool pool = service.connectionPool;
				final String dbConnection = pool.url;
				// The class name of the pool's data source is shown as the driver.
				final String dbDriver = pool.dataSource.getClass().getName();
				final String serviceTitle = service.name + "  (connection: " + dbConnection + ", driver: " + dbDriver + ")";
				
				Object parent;
				parent = tree.addItem(serviceTitle);
				
				// Geometry services are always leaves; their connection details sit in the title.
				tree.setChildrenAllowed(serviceTitle, false);
			}
			
			vl.addComponent(tree);
		}
	}
	
	@Override
	public final void buildContent(@NonNull final NormalServerModule module, @NonNull final VerticalLayout vl)
	{
		final WebMap5Module wm5module = (WebMap5Module)module;

		// Clearing first lets buildContent run again without duplicating sections.
		vl.removeAllComponents();
		vl.addComponent(ServiceSelectWindow.createHeading1("WebMap5 Module Status"));
			
		Label info;

		info = new Label();
		StringBuilder builder = new StringBuilder();

		// The version goes into XHTML as is and is rendered through CONTENT_XHTML below.
		builder.append("<ul>").append("<li>Module Version: ").append(WebMap5Module.getVersion()).append("</li></ul>");

		info.setValue(builder.toString());
		info.setContentMode(com.vaadin.ui.Label.CONTENT_XHTML);

		vl.addComponent(ServiceSelectWindow.createHeading2("Information"));
		vl.addComponent(info);
			
		// The call order here sets the order of sections on the page.
		addWebMapSection(vl, wm5module);
		addGeometrySection(vl, wm5module);
		addVectorTileSection(vl, wm5module);
		addMapsSection(vl, wm5module);
	}
}
