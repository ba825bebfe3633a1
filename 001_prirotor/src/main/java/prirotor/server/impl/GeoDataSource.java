package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;
import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.Arrays;
import java.util.Map;

/**
 * Base class for loading data sets.
 */
public abstract class GeoDataSource {

  /**
   * Data connector parameters.
   */
  public final Map<String, String> params;

  protected String crs;

  /**
   * A missing or empty "crs" parameter becomes "AUTO".
   */
  public GeoDataSource(Map<String, String> params) {
    this.params = params;
    this.crs = GeoDataSource.getParam("crs", params, "AUTO");
    if (this.crs.isEmpty()) {
      this.crs = "AUTO";
    }
  }

  protected final boolean isAutoCrs() {
    return crs.equalsIgnoreCase("AUTO");
  }

  public final DataSet loadWithCrs() throws StatusException {
    DataSet ds = loadData();
    // An "AUTO" CRS, in any letter case, is treated as EPSG:4326; any other value is handed to
    // Crs.parse as it stands.
    ds.crs = Crs.parse("AUTO".equalsIgnoreCase(crs) ? "EPSG:4326" : crs);
    return ds;
  }

  public abstract DataSet loadData() throws StatusException;

  /**
   * Only a missing key fails here; an empty string is returned as it is, unlike getParam, which
   * swaps in the default.
   */
  public static String requireParam(String name, Map<String, String> params, String object) throws StatusException {
    String value = params.get(name);
    if (value == null) {
      throw new StatusException("Missing parameter '" + name + "' in " + object);
    }
    return value;
  }

  public static String getParam(String key, Map<String, String> params, String defaultValue) {
    String value = params.get(key);
    if (value == null || value.isEmpty()) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * Looks up the locations of the geometry field values and joins them to the source data set.
   *
   * @param source            Source DataSet
   * @param geometryField     Geometry Field
   * @param areaLevel         Target Area Level
   * @param expectedGeomType  Expected geometry type
   * @throws StatusException If the lookup or join fails
   */
  public static DataSet runOperation(
      DataSet source,
      String genomeDetailSetId,
      String expectedGeomType,
      String geometryField,
      String areaLevel,
      GeometryLocationService locates,
      boolean alreadyLookedUp
  )
      throws StatusException {

    LocationDataSet allLocations = new LocationDataSet(
        "", "", expectedGeomType, source.datasetName,
        genomeDetailSetId, geometryField, areaLevel, locates);

    // When alreadyLookedUp is true the locations are assumed to be present in allLocations
    // already, so no lookup is run.
    if (!alreadyLookedUp) {
      allLocations.lookup(Arrays.asList(source.getStringColumn(geometryField)));
    }

    OperationResult ourLocates = new JoinOperation(source, allLocations, geometryField).execute();
    // Only the first result data set is returned; any second one is released here so its resources
    // are not held.
    if (ourLocates.dataSets.size() > 1) {
      ourLocates.dataSets.get(1).release();
    }
    return ourLocates.dataSets.get(0);
  }
}
