/*
 * Holds the result of a location lookup as a seven-column DataSet: a key, a geometry, a name, a
 * country code, two admin codes and a type. The constructor fixes column names, field types and
 * empty arrays; lookup asks the GeometryLocationService to resolve a list of ids and write the
 * matches into a DataSetBuilder, and populate then copies that builder's columns into data in the
 * same seven slots. The geometry column holds points when geometryType is "point" in any case, and
 * multi-polygons otherwise.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class LocationDataSet extends DataSet {

    public GeometryLocationService locationService;
    public String sourceName;
    public String indexName;
    public String fieldPrefix;
    public String geometryType;
    public String keyField;
    private String filterField;
    private boolean useIdKey;

    public LocationDataSet(
            String sourceName,
            String indexName,
            String filterField,
            String fieldPrefix,
            String geometryType,
            String keyField,
            String columnPrefix,
            GeometryLocationService locationService) throws StatusException {
        this(sourceName, indexName, filterField, fieldPrefix, geometryType, keyField, columnPrefix, locationService, false);
    }

    public LocationDataSet(
            String sourceName,
            String indexName,
            String filterField, 
            String fieldPrefix,
            String geometryType,
            String keyField,
            String columnPrefix,
            GeometryLocationService locationService,
            boolean useIdKey
    ) throws StatusException {
        // Slot order here must match the data indexes populate writes: 0 key, 1 geometry, 2 name,
        // 3 country, 4 and 5 admin codes, 6 type. With useIdKey the first column is named
        // LocationDbId instead of keyField, while keyField is still passed on as the key.
        super(fieldPrefix,
                useIdKey ? new String[]{
                    "LocationDbId",
                    columnPrefix + '_' + "Geometry",
                    columnPrefix + '_' + "Name",
                    "CountryIso2",
                    columnPrefix + "_Adm1Code",
                    columnPrefix + "_Adm2Code",
                    "LocationDbType"
                } : new String[]{
                    keyField,
                    columnPrefix + '_' + "Geometry",
                    columnPrefix + '_' + "Name",
                    "CountryIso2",
                    columnPrefix + "_Adm1Code",
                    columnPrefix + "_Adm2Code",
                    "LocationDbType"
                },
                new FieldType[]{
                    FieldType.STRING,
                    geometryType.toLowerCase().equals("point") ? FieldType.POINT : FieldType.POLYGON,
                    FieldType.STRING,
                    FieldType.STRING,
                    FieldType.STRING,
                    FieldType.STRING,
                    FieldType.STRING
                }, keyField,
                new Object[]{
                    ArrayUtils.EMPTY_STRING_ARRAY,
                    geometryType.toLowerCase().equals("point") ? new Point[]{} : new MultiPolygon[]{},
                    ArrayUtils.EMPTY_STRING_ARRAY,
                    ArrayUtils.EMPTY_STRING_ARRAY,
                    ArrayUtils.EMPTY_STRING_ARRAY,
                    ArrayUtils.EMPTY_STRING_ARRAY,
                    ArrayUtils.EMPTY_STRING_ARRAY
                });
        this.locationService = locationService;
        this.sourceName = sourceName;
        this.indexName = indexName;
        this.fieldPrefix = fieldPrefix;
        // Stored lowercased, so the equals checks in lookup and populate match "area" and "point"
        // written in any case.
        this.geometryType = geometryType.toLowerCase();
        this.keyField = keyField;
        this.filterField = filterField;
        this.useIdKey = useIdKey;
    }

    public final void lookup(List<String> ids) throws StatusException {
        DataSetBuilder dsb = new DataSetBuilder(keyField);
        // An empty id list returns before the service is called, leaving data as it was.
        if (ids.isEmpty()) {
            return;
        }
        // Only the geometry type "area" asks the service for area lookups; "point" and any other
        // value do not.
        boolean areaLookup = geometryType.equals("area");
        Set<String> areaLookups = new HashSet<>();
        Set<String> areaChildLookups = new HashSet<>();
        // indexName and sourceName are both turned into sets by GeometryLocationService.parseSet
        // for the call, and areaLookups and areaChildLookups start empty and are handed to the
        // service.
        Set adm1Intersections = GeometryLocationService.parseSet(indexName, true);
        List<GeocodeResult> res = this.locationService.resolveLocations(ids, keyField, filterField, areaLookup, 
                GeometryLocationService.parseSet(sourceName, true), adm1Intersections, areaLookups, areaChildLookups, -1);
        
        // writeDataset receives fieldPrefix, and populate reads the prefixed columns back from dsb
        // by the same names.
        locationService.writeDataset(dsb, fieldPrefix, res, areaLookup);
        populate(dsb);

    }

    /**
     * Overwrites each of the seven slots of data with an array taken from the builder column of
     * matching name and type; the typed toArray calls give Point[] or MultiPolygon[] in slot 1 to
     * match the field type chosen in the constructor.
     */
    public void populate(DataSetBuilder dataset) throws DataSourceException {
        if(useIdKey) {
            // The key is read from LocationDbId when useIdKey is set and from Name otherwise; like
            // CountryIso2 and LocationDbType it carries no fieldPrefix, unlike the geometry, name
            // and admin-code columns.
            ArrayList<String> keys = dataset.getOrCreateColumn("LocationDbId", FieldType.STRING);
            data[0] = keys.toArray(new String[keys.size()]);
        }
        else {
            ArrayList<String> keys = dataset.getOrCreateColumn("Name", FieldType.STRING);
            data[0] = keys.toArray(new String[keys.size()]);
        }
        // Point geometry only for "point"; "area" and any other type read a POLYGON column of
        // MultiPolygon values.
        if (geometryType.equals("point")) {
            ArrayList<Point> geom = dataset.getOrCreateColumn(fieldPrefix + "_Geometry", FieldType.POINT);
            data[1] = geom.toArray(new Point[geom.size()]);
        } else {
            ArrayList<MultiPolygon> geom = dataset.getOrCreateColumn(fieldPrefix + "_Geometry", FieldType.POLYGON);
            data[1] = geom.toArray(new MultiPolygon[geom.size()]);
        }
        ArrayList<String> name = dataset.getOrCreateColumn(fieldPrefix + "_Name", FieldType.STRING);
        data[2] = name.toArray(new String[name.size()]);

        ArrayList<String> country = dataset.getOrCreateColumn("CountryIso2", FieldType.STRING);
        data[3] = country.toArray(new String[country.size()]);

        ArrayList<String> adm1Code = dataset.getOrCreateColumn(fieldPrefix + "_Adm1Code", FieldType.STRING);
        data[4] = adm1Code.toArray(new String[adm1Code.size()]);
        ArrayList<String> adm2Code = dataset.getOrCreateColumn(fieldPrefix + "_Adm2Code", FieldType.STRING);
        data[5] = adm2Code.toArray(new String[adm2Code.size()]);

        ArrayList<String> adminLevel = dataset.getOrCreateColumn("LocationDbType", FieldType.STRING);
        data[6] = adminLevel.toArray(new String[adminLevel.size()]);

    }
}
