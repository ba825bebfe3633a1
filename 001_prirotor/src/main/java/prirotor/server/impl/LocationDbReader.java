/*
 * Loads a location dataset from a named GeometryLocationService, configured by string parameters.
 * The constructor reads each setting with a default and fails early when the service name is
 * unknown; loadData then returns either an empty seven-column schema or the rows the service
 * writes for the given type, country and row limit. In both cases the parameters are attached as
 * the dataset's metadata.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class LocationDbReader extends GeoDataSource {

    private final GeometryLocationService locationService;
    private final String datasetName;
    private String geometryType;
    private String serviceType;
    private String country;
    private String keyField;

    private final boolean schemaOnly;
    private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.datasource.LocationDbReader");
    private final int limit;

    public LocationDbReader(Map<String, String> params, DataSourceConfig config, boolean schemaOnly, int limit) throws StatusException {
        super(params);
        // Defaults are service "default", geometry "area", type "APCLI", an empty country and key
        // field "LocationDbId"; geometry is lowercased and type and country uppercased, so input
        // in any case reaches the comparisons and the service in one form.
        String sName = getParam("serviceName", params, "default");
        geometryType = getParam("geometry", params, "area").toLowerCase();
        serviceType = getParam("type", params, "APCLI").toUpperCase();
        country = getParam("country", params, "").toUpperCase();
        datasetName = params.get("_datasetName");
        keyField = getParam("keyField", params, "LocationDbId");
        this.locationService = config.getLocationService(sName);
        // Checked here so a bad serviceName fails when the reader is built rather than on the
        // first load.
        if (locationService == null) {
            throw new StatusException("Unknown geometry service '" + sName + "' in LOCATIONSERVICE dataset");
        }
        this.schemaOnly = schemaOnly;
        this.limit = limit;
    }

    @Override
    public final DataSet loadData() throws DataSourceException {
        // Schema-only mode returns the column layout without calling the service, POLYGON only for
        // "area" and POINT for anything else; names are prefixed with the dataset name, and
        // LocationDbId comes last here, unlike the column order in LocationDataSet.
        if (schemaOnly) {
            DataSet ds = new DataSet(
                    datasetName,
                    new String[]{
                        datasetName + "_Name",
                        datasetName + "_Geometry",
                        "CountryIso2",
                        datasetName + "_Adm1Code",
                        datasetName + "_Adm2Code",
                        "LocationDbType",
                        "LocationDbId"
                    },
                    new FieldType[]{
                        FieldType.STRING,
                        "area".equals(geometryType) ? FieldType.POLYGON : FieldType.POINT,
                        FieldType.STRING,
                        FieldType.STRING,
                        FieldType.STRING,
                        FieldType.STRING,
                        FieldType.STRING
                    },
                    keyField,
                    new Object[]{
                        ArrayUtils.EMPTY_STRING_ARRAY,
                        "area".equals(geometryType) ? new MultiPolygon[]{} : new Point[]{},
                        ArrayUtils.EMPTY_STRING_ARRAY,
                        ArrayUtils.EMPTY_STRING_ARRAY,
                        ArrayUtils.EMPTY_STRING_ARRAY,
                        ArrayUtils.EMPTY_STRING_ARRAY,
                        ArrayUtils.EMPTY_STRING_ARRAY
                    });
            ds.metadata = this.params;
            return ds;
        } else {
            long timing = System.currentTimeMillis();

            DataSetBuilder dsb = new DataSetBuilder(keyField);
            boolean isArea = "area".equals(geometryType);
            // The service fills dsb directly with rows for the type and country, capped by limit,
            // and the elapsed milliseconds are logged at debug level before the copy is built.
            this.locationService.writeLookup(serviceType, country, dsb, datasetName, isArea, limit);
            logger.debug("[Timing],[Lookup],[],[" + (System.currentTimeMillis() - timing) + "]");
            DataSet ds = dsb.buildDataSetCopy(datasetName);
            ds.metadata = this.params;
            return ds;
        }
    }
}
