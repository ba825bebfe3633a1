package prirotor.server.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDataset;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.webmap5module.WebMap5Module;

/**
 * Generates the JavaScript of a WebMap5 map from its XML configuration (a WebMapConfig element; the
 * elements it reads are described in the README).
 * <p>
 * The script hands the map's definition to the browser client,
 * <code>window.mivalor.WebMap.addMap(name, definition)</code>. WebMapScriptServlet queues it in the
 * client's delayedInit list, GetMapServlet sends it alone; it keeps its names in a function of its
 * own, so several maps may follow each other. A vector layer carries the class table of its dataset
 * (ClassTable); layers whose datasets have the same classes share one table, which is then written
 * once and referred to by name.
 */
public final class ScriptGenerator
{
	private ScriptGenerator()
	{
	}

	/** The class table of a dataset, as a value that layers refer to. */
	private static final class ClassTableParam extends AbstractParam
	{
		@NonNull
		final ClassTable table;

		ClassTableParam(@NonNull ParamEncoder encoder, @NonNull ClassTable table, int index)
		{
			super(encoder);
			this.table = table;
			// Names follow the order in which tables are first met. tables.size() as index makes
			// them unique within one script: t0, t1 and so on.
			this.name = "t" + index;
		}
	}

	/**
	 * @param name The map's name, which the client knows it by.
	 * @param map The WebMapConfig element.
	 * @param module Holds the vector tile services that vector layers use.
	 * @param withParams Passed to the class tables, which then say that they carry parameters
	 *        (p:true).
	 */
	@NonNull
	public static String generateScript(@NonNull String name, @NonNull XmlConfig map, @NonNull WebMap5Module module, boolean withParams)
			throws ConfigException
	{
		final ParamEncoder encoder = new ParamEncoder();
		// Keyed by the hash of the class descriptors, so equal datasets share one table.
		final LinkedHashMap<Integer, ClassTableParam> tables = new LinkedHashMap<Integer, ClassTableParam>();
		final ArrayList<ParamMap> layers = new ArrayList<ParamMap>();
		final ArrayList<ClassTableParam> layerTables = new ArrayList<ClassTableParam>();
		// A crs on WebMapConfig wins. Otherwise the first vector service that has one supplies the
		// map's crs.
		String crs = map.getValue("crs", (String) null);

		for (ConfigNode layerNode : map.getSubNodes("Layer"))
		{
			final ParamMap layer = new ParamMap(encoder);
			putParams(layer, layerNode);
			layer.putString("name", layerNode.getValue("name"));
			final String type = layerNode.getValue("type");
			layer.putString("type", type);
			ClassTableParam tableParam = null;
			switch (type)
			{
				case "vector":
				{
					final String serviceName = layerNode.getValue("service");
					final String datasetName = layerNode.getValue("dataset");
					final VectorTileService service = module.vectorTileServices.get(serviceName);
					if (service == null)
						throw new ConfigParseException(layerNode, "No vector tile service '" + serviceName + "'.");
					final WebMapDataset dataset = service.getDataset(datasetName);
					if (dataset == null)
						throw new ConfigParseException(layerNode, "No dataset '" + datasetName + "' in vector tile service '" + serviceName + "'.");

					final ClassTable table = new ClassTable(encoder, dataset.dataset, withParams);
					// Datasets with equal class hashes share the first table made. The ClassTable
					// just built is then dropped.
					tableParam = tables.get(table.hash);
					if (tableParam == null)
					{
						tableParam = new ClassTableParam(encoder, table, tables.size());
						tables.put(table.hash, tableParam);
					}
					tableParam.increment();

					final ParamMap styles = new ParamMap(encoder);
					final ConfigNode[] styleNodes = layerNode.getSubNodes("Style");
					for (ConfigNode styleNode : styleNodes)
					{
						final String className = styleNode.getValue("class");
						final ParamMap style = new ParamMap(encoder);
						putParams(style, styleNode);
						styles.putRaw(className, style.toJson());
						reference(tableParam.table, className);
					}
					// Without styles the layer shows every class of its dataset.
					if (styleNodes.length == 0)
					{
						final GeoDataset geoDataset = dataset.dataset;
						for (int i = 0; i < geoDataset.nClasses(); i++)
							reference(tableParam.table, geoDataset.classObjectByIndex(i).getName());
					}

					layer.putString("url", "vtiles/" + serviceName + "/" + datasetName + "/");
					layer.putString("root", Long.toString(dataset.dataset.rootCluster_.getKey()));
					layer.putNumber("minLevel", layerNode.getValue("minLevel", 0));
					layer.putNumber("maxLevel", layerNode.getValue("maxLevel", table.maxLevel));
					layer.putRaw("styles", styles.toJson());
					if (service.crs != null)
					{
						layer.putString("crs", service.crs);
						if (crs == null)
							crs = service.crs;
					}
					break;
				}
				case "raster":
					layer.putString("url", layerNode.getValue("url"));
					break;
				default:
					throw new ConfigParseException(layerNode, "Unknown layer type '" + type + "'.");
			}
			layers.add(layer);
			// null for raster layers, which keeps layerTables aligned index by index with layers.
			layerTables.add(tableParam);
		}

		// The class tables are complete only now that every layer has named its classes.
		final StringBuilder declarations = new StringBuilder();
		final ArrayList<String> names = new ArrayList<String>();
		for (ClassTableParam param : tables.values())
		{
			param.value = param.table.toString();
			final String declaration = param.render();
			// Only tables whose declaration renders non-empty get a var name.
			if (!declaration.isEmpty())
			{
				names.add(param.name);
				declarations.append(declaration);
			}
		}
		final ArrayList<String> layerJson = new ArrayList<String>();
		for (int i = 0; i < layers.size(); i++)
		{
			final ClassTableParam param = layerTables.get(i);
			if (param != null)
				layers.get(i).putRaw("classes", param.getValue());
			layerJson.add(layers.get(i).toJson());
		}

		final ParamMap definition = new ParamMap(encoder);
		putParams(definition, map);
		if (crs != null)
			definition.putString("crs", crs);
		definition.putRaw("layers", "[" + StringUtils.join(layerJson, ",") + "]");

		// The result has the shape (function(M){var
		// t0,t1;...M.addMap("name",{...});})(window.mivalor.WebMap); so the table names stay local
		// to one map.
		final StringBuilder script = new StringBuilder("(function(M){");
		if (!names.isEmpty())
			script.append("var ").append(StringUtils.join(names, ",")).append(";").append(declarations);
		script.append("M.addMap(").append(encoder.quote(name)).append(",").append(definition.toJson()).append(");");
		script.append("})(window.mivalor.WebMap);");
		// Escaping is applied once, to the finished script.
		return encoder.escape(script.toString());
	}

	/** Puts the Param elements of a node (name, value) into a parameter map. */
	private static void putParams(@NonNull ParamMap params, @NonNull ConfigNode node) throws ConfigException
	{
		for (ConfigNode param : node.getSubNodes("Param"))
			params.putParsed(param.getValue("name"), param.getValue("value"));
	}

	private static void reference(@NonNull ClassTable table, @Nullable String className)
	{
		// Each class is listed once, in order of first mention, however many styles or layers name
		// it.
		if (!table.referencedClasses.contains(className))
			table.referencedClasses.add(className);
	}
}
