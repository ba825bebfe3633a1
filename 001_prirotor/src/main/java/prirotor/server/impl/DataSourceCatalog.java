/*
 * Describes the kinds of data source a caller may set up, as a JSON array of parameter
 * definitions. Four descriptions (location service, geo file, CSV, database) are built once in the
 * static initializer. describeSources includes each one that filter.checkWrite permits for the
 * request context. It also builds the inline description on each call, because that parameter list
 * depends on the client. The shared crsParam appears in every description except the location
 * service.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataSourceCatalog {

    /**
     * getSourceTypeNames returns this array; describeSources checks its own kind names instead.
     */
    private static final String[] sourceTypeNames =
            new String[]{
                    "locationservice",
                    "file",
                    "inline",
                    "bigdata",
                    "localfile",
                    "plus"
            };

    /**
     * The single CRS parameter, optional with default "Auto", reused by the geo file, CSV,
     * database and inline descriptions.
     */
    private static final OperationParameter crsParam;

    /**
     * Each of these four holds JSON text made once by OperationParameter.toJsonObject and appended
     * verbatim by describeSources.
     */
    private static final String locationServiceDef;

    private static final String geoFileDef;

    private static final String csvDef;

    private static final String databaseDef;

    static {
        crsParam = new OperationParameter("crs", "string", "CRS");
        crsParam.defaultValue = "Auto";
        crsParam.optional = true;

        // For the location service, geometry kind defaults to AREA, and type defaults to APCLI,
        // labelled Country.
        OperationParameter geometryKindParam = new OperationParameter("geometry", "string", "Geometry kind");
        geometryKindParam.options = new String[][] {{"POINT", "Point"},{"AREA", "Area"}};
        geometryKindParam.defaultValue = "AREA";
        OperationParameter dataTypeParam = new OperationParameter("type", "string", "Type of data");
        // Same codes and labels as AreaTypes.AREA_TYPES, without its "ANY" row.
        dataTypeParam.options = new String[][] {
                {"AADM1", "Adm 1 Area"},
                {"AADM2", "Adm 2 Area"},
                {"AADM3", "Adm 3 Area"},
                {"AADM4", "Adm 4 Area"},
                {"AADM5", "Adm 5 Area"},
                {"XFAAC", "Airport Code FAAC"},
                {"XIATA", "Airport Code IATA"},
                {"XICAO", "Airport Code ICAO"},
                {"PPPLC", "Capital"},
                {"P*", "City, Place"},
                {"LCONT", "Continent"},
                {"APCLI", "Country"},
                {"XCISO2", "Country Code ISO 2"},
                {"XCISO3", "Country Code ISO 3"},
                {"H*", "Lake, Canal etc"},
                {"XPC", "Postal Code"},
                {"L*", "Zone, Tract, Landuse etc"}
        };
        dataTypeParam.defaultValue = "APCLI";
        // Country codes and service name are optional; the service name defaults to "default".
        OperationParameter countryParam = new OperationParameter("country", "string", "Country code(s)");
        countryParam.optional = true;
        OperationParameter serviceNameParam = new OperationParameter("serviceName", "string", "Name of service");
        serviceNameParam.optional = true;
        serviceNameParam.defaultValue = "default";
        // Carries no CRS parameter, unlike the other descriptions.
        locationServiceDef = OperationParameter.toJsonObject("LOCATIONSERVICE", "Standard areas and points",
                geometryKindParam,
                dataTypeParam,
                countryParam,
                serviceNameParam);

        // In the geo file description, url is the only parameter not marked optional. File type
        // and expected geometry type both default to "auto".
        OperationParameter fileKeyFieldParam = new OperationParameter("keyField", "string", "Key Field");
        fileKeyFieldParam.optional = true;
        OperationParameter fileTypeParam = new OperationParameter("type", "string", "File Type");
        fileTypeParam.optional = true;
        fileTypeParam.options = new String[][] {
                {"auto", "Auto"},
                {"geojson", "GeoJSON"},
                {"gml", "GML"},
                {"esrijson", "EsriJson"},
                {"shape", "ESRI shape file"},
                {"dxf", "AutoCAD DXF file"}
        };
        fileTypeParam.defaultValue = "auto";
        OperationParameter expectedGeomTypeParam = new OperationParameter("expectedGeomType", "string", "Expected Geometry Type");
        expectedGeomTypeParam.optional = true;
        expectedGeomTypeParam.options = new String[][] {
                {"auto", "Auto"},
                {"point", "Point"},
                {"line", "Line"},
                {"polygon", "Polygon"}
        };
        expectedGeomTypeParam.defaultValue = "auto";
        OperationParameter fileEncodingParam = new OperationParameter("encoding", "string", "Character Encoding");
        fileEncodingParam.optional = true;
        geoFileDef = OperationParameter.toJsonObject("GEOFILE", "File based geo dataset",
                new OperationParameter("url", "string", "URL"),
                fileKeyFieldParam,
                fileTypeParam,
                expectedGeomTypeParam,
                fileEncodingParam,
                crsParam);

        // In the CSV description, key field, geometry field, geometry type and suffix are
        // optional, and geometry type defaults to POINT.
        OperationParameter csvKeyFieldParam = new OperationParameter("keyField", "string", "Key Field");
        csvKeyFieldParam.optional = true;
        OperationParameter csvGeometryFieldParam = new OperationParameter("geometryField", "string", "Geometry Field");
        csvGeometryFieldParam.optional = true;
        OperationParameter csvGeometryTypeParam = new OperationParameter("geometryType", "string", "Geometry Type");
        csvGeometryTypeParam.optional = true;
        csvGeometryTypeParam.options = new String[][] {
                {"POINT", "Point"},
                {"LINE", "Line"},
                {"POLYGON", "Polygon"},
                {"POINTLATLON", "Latitude and Longitude Point"},
                {"WKT", "WKT formatted geometries"},
                {"LOCATIONNAMEDPOINT", "Location Named Point"},
                {"LOCATIONNAMEDAREA", "Location Named Area"},
                {"NONE", "None"}
        };
        csvGeometryTypeParam.defaultValue = "POINT";
        OperationParameter csvSuffixParam = new OperationParameter("suffix", "string", "Location ID Suffix");
        csvSuffixParam.optional = true;
        // Encoding and the separator and quote settings are not marked optional but carry
        // defaults: UTF-8, TAB, NEWLINE and DOUBLEQUOTE.
        OperationParameter csvEncodingParam = new OperationParameter("encoding", "string", "Character Encoding");
        csvEncodingParam.defaultValue = "UTF-8";
        OperationParameter fieldSeparatorParam = new OperationParameter("fieldSeparator", "string", "Field Separator");
        fieldSeparatorParam.defaultValue = "TAB";
        OperationParameter recordSeparatorParam = new OperationParameter("recordSeparator", "string", "Record Separator");
        recordSeparatorParam.defaultValue = "NEWLINE";
        OperationParameter stringQuotesParam = new OperationParameter("stringQuotes", "string", "String Quotes");
        stringQuotesParam.defaultValue = "DOUBLEQUOTE";
        csvDef = OperationParameter.toJsonObject("CSV", "Separated text file",
                new OperationParameter("url", "string", "URL"),
                csvKeyFieldParam,
                csvGeometryFieldParam,
                csvGeometryTypeParam,
                csvSuffixParam,
                csvEncodingParam,
                fieldSeparatorParam,
                recordSeparatorParam,
                stringQuotesParam,
                crsParam);

        // In the database description, user, password, table and select statement are each
        // optional.
        OperationParameter userParam = new OperationParameter("userField", "string", "Database user name");
        userParam.optional = true;
        OperationParameter passwordParam = new OperationParameter("passwordField", "string", "Database password");
        passwordParam.optional = true;
        OperationParameter tableParam = new OperationParameter("tableField", "string", "Table");
        tableParam.optional = true;
        OperationParameter selectParam = new OperationParameter("selectField", "string", "Select statement");
        selectParam.optional = true;
        OperationParameter dbKeyFieldParam = new OperationParameter("keyField", "string", "Key Field");
        dbKeyFieldParam.optional = true;
        OperationParameter dbGeometryFieldParam = new OperationParameter("geometryField", "string", "Geometry Field");
        dbGeometryFieldParam.optional = true;
        OperationParameter dbGeometryTypeParam = new OperationParameter("geometryType", "string", "Geometry Type");
        dbGeometryTypeParam.optional = true;
        // Same eight geometry types as the CSV description, but WKT comes first and is the
        // default.
        dbGeometryTypeParam.options = new String[][] {
                {"WKT", "WKT formatted geometries"},
                {"POINT", "Point"},
                {"LINE", "Line"},
                {"POLYGON", "Polygon"},
                {"POINTLATLON", "Latitude and Longitude Point"},
                {"LOCATIONNAMEDPOINT", "Location Named Point"},
                {"LOCATIONNAMEDAREA", "Location Named Area"},
                {"NONE", "None"}
        };
        dbGeometryTypeParam.defaultValue = "WKT";
        OperationParameter dbSuffixParam = new OperationParameter("suffix", "string", "Location ID Suffix");
        dbSuffixParam.optional = true;
        databaseDef = OperationParameter.toJsonObject("DATABASE", "Connect to Database",
                new OperationParameter("url", "string", "URL"),
                userParam,
                passwordParam,
                tableParam,
                selectParam,
                dbKeyFieldParam,
                dbGeometryFieldParam,
                dbGeometryTypeParam,
                dbSuffixParam,
                crsParam);
    }

    /**
     * Decides, per source kind and request context, which descriptions describeSources includes.
     */
    public final AccessChecker filter;
    public final DataSourceConfig config;
    public final int mode;

    public DataSourceCatalog(AccessChecker filter, DataSourceConfig config, int mode) {
        this.filter = filter;
        this.mode = mode;
        this.config = config;

    }

    /**
     * Checks the kinds in a fixed order (locationservice, geofile, csv, database, inline), so the
     * array keeps that order. Each permitted entry is followed by a comma.
     */
    public final String describeSources(RequestContext ctx, OperationRequest.Client client) {
        try {
            StringBuilder sb = new StringBuilder("[");
            if (filter.checkWrite("locationservice", ctx, false)) {
                sb.append(locationServiceDef).append(",");
            }

            if (filter.checkWrite("geofile", ctx, false)) {
                sb.append(geoFileDef).append(",");
            }

            if (filter.checkWrite("csv", ctx, false)) {
                sb.append(csvDef).append(",");
            }

            if (filter.checkWrite("database", ctx, false)) {
                sb.append(databaseDef).append(",");
            }

            if (filter.checkWrite("inline", ctx, false)) {
                // QLIK clients also get table name and table field parameters
                List<OperationParameter> params = new ArrayList<OperationParameter>();

                // tableName is optional but tableFields is not. Both come before the other inline
                // parameters.
                if (client == OperationRequest.Client.QLIK) {
                    OperationParameter tableNameParam = new OperationParameter("tableName", "string", "Table Name");
                    tableNameParam.optional = true;
                    params.add(tableNameParam);
                    params.add(new OperationParameter("tableFields", "string", "Table Fields (key,geometry,...)"));
                }

                // Built anew on each call, with the same options and POINT default as the CSV
                // geometry type.
                OperationParameter geometryTypeParam = new OperationParameter("geometryType", "string", "Geometry Type");
                geometryTypeParam.optional = true;
                geometryTypeParam.options = new String[][] {
                        {"POINT", "Point"},
                        {"LINE", "Line"},
                        {"POLYGON", "Polygon"},
                        {"POINTLATLON", "Latitude and Longitude Point"},
                        {"WKT", "WKT formatted geometries"},
                        {"LOCATIONNAMEDPOINT", "Location Named Point"},
                        {"LOCATIONNAMEDAREA", "Location Named Area"},
                        {"NONE", "None"}
                };
                geometryTypeParam.defaultValue = "POINT";
                // Accepts NO or YES and defaults to NO.
                OperationParameter loadDistinctParam = new OperationParameter("loadDistinct", "string", "Only load distinct");
                loadDistinctParam.optional = true;
                loadDistinctParam.options = new String[][] {
                        {"NO", "No"},
                        {"YES", "Yes"}
                };
                loadDistinctParam.defaultValue = "NO";
                OperationParameter suffixParam = new OperationParameter("suffix", "string", "Location ID Suffix");
                suffixParam.optional = true;

                // The inline parameter order is therefore any QLIK table parameters, then
                // geometryType, loadDistinct, suffix and crs.
                params.addAll(Arrays.asList(
                        geometryTypeParam,
                        loadDistinctParam,
                        suffixParam,
                        crsParam
                ));
                sb.append(
                        OperationParameter.toJsonObject(
                                "INLINE", "Loaded table",
                                params.toArray(new OperationParameter[params.size()])
                        )
                ).append(",");
            }

            // Drops the trailing comma. When nothing was permitted, the builder holds only "[" and
            // the result is "[]". If only csv and inline are permitted, the result is
            // "[<csv>,<inline>]".
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() -1);
            }
            sb.append("]");

            return sb.toString();
        } catch (DataSourceException dse) {
            // A DataSourceException raised inside the try is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(dse);
        }
    }


    /**
     * Returns the static array itself, not a copy.
     */
    public static String[] getSourceTypeNames() {
        return sourceTypeNames;
    }
    }
