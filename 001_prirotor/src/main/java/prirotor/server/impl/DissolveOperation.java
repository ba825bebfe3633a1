/*
 * Merges polygon features into one MultiPolygon per dissolve value taken from a dissolveDef data
 * set, optionally joined to a separate source data set by key. The constructors fix the source,
 * keys and values. execute then either hands a table holding the dissolve field to AreaProcessor
 * at a scale chosen by resolution, or, for resolution 'source', groups the source polygons by
 * value and unions them with dissolvePolygons. Both paths yield a DissolveTable of value and
 * geometry.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DissolveOperation extends Operation
{
	// ===== Instance variables =============================================================
	private final MultiPolygon[] geometries;
	/**
	 * One key per source row, used to look the row up among dissolveKeys.
	 */
	private final String[] featureKeys;
	private final String[] dissolveKeys;
	private final String[] dissolveValues;
	private final String dissolveField;
	private final String resolution;
	private final DataSet sourceData;
	/**
	 * Non-null only when no separate source was given; execute treats null as the signal to join
	 * source rows to dissolve values.
	 */
	private final DataSet dissolveDef;
	// ===== end Instance variables ==========================================================

	private static Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.DissolveOperation");

	/** Helper constructor. Ensures all relevant class instance variables are
	  * initialized properly. */
	private DissolveOperation(DataSet source, DataSet dissolve,
	    String field, String resolution) throws StatusException
	{
		if (dissolve == null) {
			throw new StatusException("No dissolveDef in dissolve operation");
		}
		// Read before the source is chosen, so the dissolve field must exist in dissolveDef even
		// when a source is given.
		this.dissolveValues = dissolve.getColumnAsStrings(field);
		if (source == null)
		{
			this.dissolveDef = dissolve;
			this.sourceData = dissolve;
		}
		else
		{
			this.dissolveDef = null;
			this.sourceData = source;
		}
		this.geometries = this.sourceData.getPolygonColumn(this.sourceData.getGeometryColumn());
		this.featureKeys = resolveFeatureKeys(sourceData, dissolve);
		this.dissolveKeys = dissolve.getIndexValues();
		this.dissolveField = field;
		this.resolution = resolution;
	}
	
	/**
	 * Reads from source the column named like dissolveDef's index column, with the dissolve data
	 * set name swapped for the source's: Regions_ID becomes Parcels_ID for data sets named Regions
	 * and Parcels. If that read throws a DataSourceException or ClassCastException, the source's
	 * own index values are used.
	 */
	private static String[] resolveFeatureKeys(DataSet source, DataSet dissolve) throws DataSourceException
	{
		try
		{
			// TODO Change this to load the correct column from source?
			String indexCol = dissolve.getIndexColumnName();
			return source.getStringColumn(indexCol.replace(dissolve.datasetName, source.datasetName));
		}
		catch (DataSourceException ex)
		{
			return source.getIndexValues();
		}
		catch (ClassCastException cce)
		{
			return source.getIndexValues();
		}
	}

	/** Ordinary constructor */
	public DissolveOperation(OperationRequest request) throws StatusException 
	{
		this(
			request.getDataSets().get(
					request.getParameterOrDefault("dataset", "dissolve operation")),
			request.getDataSets().get(
					request.getRequiredParameter("dissolveDef", "dissolve operation")),
			request.getRequiredParameter("dissolveField", "dissolve operation"),
			request.getParameterOrDefault("resolution", "auto")
			);
	}

	/** Execute the dissolve operation */
	@Override
	public final OperationResult execute() throws StatusException 
	{
		// Only 'source' is matched ignoring case; the auto names must match exactly, so 'AUTO' is
		// rejected. The scale is 2.0 for autolow, 1 for auto and 0.5 for autohigh.
		if (!"source".equalsIgnoreCase(resolution))
		{
			// Dissolve the polygons using the area method
			double scale = 1;
			if ("autolow".equals(resolution))
			{
				scale = 2.0;
			}
			else if ("auto".equals(resolution))
			{
				scale = 1;
			}
			else if ("autohigh".equals(resolution))
			{
				scale = 0.5;
			}
			else
			{
				throw new InvalidParameterException(
					"Invalid resolution parameter in Simplify operation.");
			}

			DataSet d = dissolveDef;
			String field = dissolveField;
			// If source was supplied to this operation, join source with dissolveDef
			if (d == null)
			{
				// Maps each dissolve key to its value; a repeated key keeps its last value, and
				// rows whose key is absent get __unknown__.
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < dissolveValues.length; ++i)
					map.put(dissolveKeys[i], dissolveValues[i]);

				String[] dissolveValues = new String[featureKeys.length];
				for (int i = 0; i < featureKeys.length; ++i) {
					String dval = map.get(featureKeys[i]);
					dissolveValues[i] = dval == null ? "__unknown__" : dval;
				}

				// Keeps existing columns intact: field Region in data set Parcels becomes
				// Parcels_Region, then Parcels_Region_ and so on until the name is free.
				if (sourceData.hasColumn(field)) {
					field = sourceData.datasetName + '_' + dissolveField;
					while (sourceData.hasColumn(field)) field += '_';
				}

				// Append the dissolve values as a new string column
				if (dissolveValues.length != sourceData.getRowCount()) {
					throw new DataSourceException("Length of added column must be same as number of rows in dataset.");
				}
				// Copies the source's column names, types and data arrays and appends the dissolve
				// values as one extra STRING column; arraycopy copies references, so the column
				// arrays themselves are shared.
				String[] columnNames = new String[sourceData.columnNames.length + 1];
				System.arraycopy(sourceData.columnNames, 0, columnNames, 0, sourceData.columnNames.length);
				columnNames[sourceData.columnNames.length] = field;
				FieldType[] columnTypes = new FieldType[sourceData.columnTypes.length + 1];
				System.arraycopy(sourceData.columnTypes, 0, columnTypes, 0, sourceData.columnTypes.length);
				columnTypes[sourceData.columnTypes.length] = FieldType.STRING;
				Object[] columnData = new Object[sourceData.data.length + 1];
				System.arraycopy(sourceData.data, 0, columnData, 0, sourceData.data.length);
				columnData[sourceData.data.length] = dissolveValues;
				d = new DataSet(sourceData.datasetName, columnNames, columnTypes,
				                sourceData.getIndexColumnName(), columnData);
				d.crs = sourceData.crs;
				d.metadata = sourceData.metadata;
			}

			// The output geometry column is named after the original dissolveField even when the
			// join column was renamed above.
			return new OperationResult(AreaProcessor.process(d, field, scale,
			                                                 "DissolveTable", dissolveField + "_Geometry"));
		}
		else
		{
			// Each feature's parts go to every dissolve value listed for its key, so one feature
			// can land in several groups; features whose key is not in dissolveDef are left out
			// rather than set to __unknown__.
			HashMap<String, List<String>> keyMap = groupByKey();
			HashMap<String, ArrayList<Polygon>> dissolveMap = new HashMap<String, ArrayList<Polygon>>();
			for (int i = 0; i < geometries.length; ++i) {
				List<String> ds = keyMap.get(featureKeys[i]);
				if (ds == null) continue;
				for (String d : ds) {
					ArrayList<Polygon> polygons;
					if ((polygons = dissolveMap.get(d)) == null) {
						polygons = new ArrayList<Polygon>();
						dissolveMap.put(d, polygons);
					}
					for (int j = 0; j < geometries[i].getNumGeometries(); ++j) {
						// Relies on JTS MultiPolygon parts always being Polygons.
						Polygon poly = (Polygon)(geometries[i]).getGeometryN(j);
						polygons.add(poly);
					}
				}
			}

			MultiPolygon[] polygons = new MultiPolygon[dissolveMap.size()];
			String[] keys = new String[dissolveMap.size()];
			// The factory comes from the first geometry, so with no features the empty arrays go
			// straight to the table.
			if (geometries.length > 0) {
				dissolvePolygons(dissolveMap, polygons, keys, geometries[0].getFactory());
				ServerUtil.removeSmallHoles(polygons, 1.0);
			}
			return buildDissolveTable(keys, polygons);
		}

	}

	/**
	 * Lists every dissolve value per key, keeping duplicates: keys [A, A, B] with values [x, y,
	 * null] give A to [x, y] and B to [__unknown__].
	 */
	private HashMap<String, List<String>> groupByKey()
	{
		HashMap<String, List<String>> dissolveTable = new HashMap<String, List<String>>();
		for (int i = 0; i < dissolveValues.length; ++i)
		{
			List<String> items;
			String key = dissolveKeys[i];
			if ((items = dissolveTable.get(key)) == null) {
				items = new ArrayList<String>();
				dissolveTable.put(key, items);
			}
			items.add(dissolveValues[i] == null ? "__unknown__" : dissolveValues[i]);
		}
		return dissolveTable;
	}

	/**
	 * Callers size both arrays to dissolveTable.size(); cnt is advanced when the key is stored, so
	 * slot cnt - 1 is the entry just written. A nonempty group is unioned in one call, and a
	 * single Polygon result is rewrapped as a MultiPolygon.
	 */
	public static void dissolvePolygons(final HashMap<String, ArrayList<Polygon>> dissolveTable,
	                                    final MultiPolygon[] dissolvedFeatures,
	                                    final String[] dissolvedKeys,
	                                    final GeometryFactory gf) throws StatusException
	{
		// Merge polygons
		int cnt = 0;
		for (final String key : dissolveTable.keySet())
		{
			final ArrayList<Polygon> polygons = dissolveTable.get(key);
			dissolvedFeatures[cnt] = gf.createMultiPolygon(
			    polygons.toArray(new Polygon[polygons.size()]));
			dissolvedKeys[cnt++] = key;
			try
			{
				if (!(dissolvedFeatures[cnt - 1].isEmpty()))
				{
					Geometry g = dissolvedFeatures[cnt - 1].union();
					dissolvedFeatures[cnt - 1] = g instanceof Polygon ? 
					         g.getFactory().createMultiPolygon(new Polygon[]{(Polygon)g}) :
					         (MultiPolygon)g;
				}
			}
			catch (Exception e)
			{
				if (LOG.isDebugEnabled()) LOG.debug("Failed dissolving into " + key + 
				                                    ", trying to merge them individually instead. " +
				                                    e.getMessage());

				// After the bulk union throws, polygons are unioned one by one onto the first;
				// each one whose union throws is kept as a separate outer polygon beside the
				// merged shape.
				ArrayList<Polygon> polys = new ArrayList<Polygon>();
				Geometry g = polygons.get(0);
				for (int i = 1; i < polygons.size(); ++i)
				{
					Polygon p = polygons.get(i);
					try
					{
						g = g.union(p);
					}
					catch (Exception ex)
					{
						if (LOG.isDebugEnabled()) LOG.warn("Failed dissolving " + p + " into " + 
						                                   key + ", adding as separate outers instead. " +
						                                   ex.getMessage());
						// Union failed, add polygon to separate multi-polygon
						polys.add(p); // Add polygon as separate outer
					}
				}
				if (g instanceof Polygon)
				{
					polys.add((Polygon)g);
					dissolvedFeatures[cnt - 1] = g.getFactory().createMultiPolygon(
					                                    polys.toArray(new Polygon[polys.size()]));
				}
				else if (g instanceof MultiPolygon)
				{
					MultiPolygon mp = (MultiPolygon)g;
					for (int i = 0; i < mp.getNumGeometries(); ++i) {
						polys.add((Polygon)mp.getGeometryN(i));
					}
					dissolvedFeatures[cnt - 1] = g.getFactory().createMultiPolygon(
					                                    polys.toArray(new Polygon[polys.size()]));
				}
				else if (g instanceof GeometryCollection)
				{
					// Reached only for collections other than MultiPolygon, which JTS makes a
					// subclass of GeometryCollection and which is tested first; non-polygon
					// members are dropped.
					GeometryCollection gc = (GeometryCollection)g;
					for (int i = 0; i < gc.getNumGeometries(); ++i)
					{
						Geometry geom = gc.getGeometryN(i);
						if (geom instanceof Polygon) polys.add((Polygon)geom);
					}
					dissolvedFeatures[cnt - 1] = g.getFactory().createMultiPolygon(
					                                    polys.toArray(new Polygon[polys.size()]));
				}
				else
				{
					// Any other result type stops the whole operation, not just this group.
					throw new StatusException("Can not dissolve polygons, unknown geometric " +
					                              "type.");
				}
			}
		}
	}

	/**
	 * Two columns, the dissolve value and its geometry, indexed by the dissolve field name.
	 */
	private OperationResult buildDissolveTable(final String[] keys, final MultiPolygon[] polygons)
	    throws DataSourceException
	{
		final DataSet dissolveTable = new DataSet("DissolveTable", new String[] {
		        dissolveField, dissolveField + "_Geometry"
		    }, new FieldType[] { FieldType.STRING, FieldType.POLYGON },
		    dissolveField, new Object[] { keys, polygons });
		return new OperationResult(dissolveTable); 
	}

	/** Create an empty result set. */
	@Override
	public final OperationResult executeEmpty() throws StatusException {
		// Same table shape with no rows.
		return buildDissolveTable(ArrayUtils.EMPTY_STRING_ARRAY, new MultiPolygon[0]);
	}
}
