/*
 * Resolves free-text place names against a SQL table of names, with an areas table for polygon
 * geometry, and returns the matches as compact JSON, CSV hierarchy listings or dataset rows. A
 * JSON-like request goes through parseQuery. resolveLocations then splits each item into name,
 * admin and country parts, maps countries through the countryCodes map filled once at
 * construction, and turns admin names into codes with side queries. runQueries fetches candidate
 * rows in batches of 100 names, and readRow folds each row into the GeocodeResult objects keyed by
 * lowercased name, marking each resolved or ambiguous by priority. Every database call borrows a
 * connection from connectionPool and returns it in a finally block.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.PrecisionModel;

import prirotor.misc.ConfigNode;

/**
 * Holds no per-request state: countryCodes is filled in the constructor and afterwards only read,
 * while each lookup builds its own result lists and maps.
 */
public final class GeometryLocationService extends NamedService implements GeocodeService {

    /**
     * Column names passed to ServerUtil.buildLikeClause for the type and country filters in
     * runQueries and queryAll.
     */
    private static final String TYPE = "type";

    private static final String COUNTRY = "country";

    /**
     * Shared by every query here; each method acquires one connection and releases it in finally,
     * so a connection is held only for one query.
     */
    public final ConnectionPool connectionPool;


    /**
     * May be null; buildJson logs unresolved and ambiguous lookups only when it is set.
     */
    private final AccessLog auditLog;


    /**
     * Builds the point geometries in writeDataset with floating precision and SRID 4326, the same
     * code parseQuery uses as its default crs.
     */
    private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
    /**
     * Turns the jsoncoords text of area rows into MultiPolygons in writeDataset.
     */
    private final PolygonParser geoParser = new PolygonParser();

    private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.location.GeometryService");

    /**
     * Falls back to the config's name entry when name is null. The country map is loaded last,
     * after the pool exists, because loadCountryCodes needs a connection, and an IOException from
     * it aborts construction.
     */
    public GeometryLocationService(ConfigNode serviceConf, String name, ClassLoader libLoader, AccessLog auditLog) throws ConfigException, IOException {
        super(name == null ? serviceConf.getValue("name") : name);

        String driver = serviceConf.getValue("driver");
        String configurationPath = serviceConf.absolutePath("");
        Url url = Url.parse(configurationPath);
        // $HERE in the configured connection string is replaced by the path part of the
        // configuration's absolute location.
        String connection = serviceConf.getValue("connection").replace("$HERE", url.getPath());
        connectionPool = new ConnectionPool(driver, connection, libLoader, 10);
        this.auditLog = auditLog;
        if (logger.isInfoEnabled())
            logger.info("Configured Geometry Service " + name);

        loadCountryCodes();
    }

    /**
     * Maps an uppercased country name or code to its country code. Although declared after the
     * constructor, as an instance initialiser it is created before the constructor body calls
     * loadCountryCodes.
     */
    private final HashMap<String, String> countryCodes = new HashMap<>();

    private void loadCountryCodes() throws IOException {
        // Rows come ordered by o ascending: APCLI rows (0) first, then XCISO3 (1), then XCISO2
        // (2). Since a later put overwrites an earlier one, a name listed under several types
        // keeps the country from the row that comes last.
        String sql = "SELECT distinct Name, Country, case when type='XCISO2' then 2 " +
                "when type='XCISO3' then 1 else 0 end as o FROM names WHERE " +
                "type in ('APCLI','XCISO2','XCISO3') order by case when type='XCISO2' then 2 when type='XCISO3' then" +
                " " +
                "1 else 0 end";

        Connection c = connectionPool.acquire();
        try {
            try (PreparedStatement stmt = c.prepareStatement(sql)) {
                try (ResultSet resultSet = stmt.executeQuery()) {
                    while (resultSet.next()) {
                        String name = resultSet.getString(1);
                        String code = resultSet.getString(2);
                        // Keys are uppercased in the English locale so toIsoCountry can match
                        // input written in any case.
                        countryCodes.put(name.toUpperCase(Locale.ENGLISH), code);
                    }
                }
            }
        } catch (SQLException err) {
            throw new IOException("Failed to query database." + err);
        } finally {
            if (c != null)
                connectionPool.release(c);
        }
    }

    public String queryHierarchy(String type, String parentType, String host, String parentAdm1) {
        String sql;
        type = type.trim().toUpperCase(Locale.ENGLISH);

        host = toIsoCountry(host);

        if (parentAdm1 != null)
            parentAdm1 = parentAdm1.trim().toUpperCase(Locale.ENGLISH);

        // parentType is matched as given, without the trim and uppercasing applied to type.
        switch (parentType) {
            case "APCLI":
                // The CASE picks which column of the child row is reported as its code, based on
                // the requested type; any other type yields an empty code.
                sql = "select names.name as name, " +
                        "case when ?='AADM2' then names.admin2 " +
                        "when ?='AADM1' then names.admin1 " +
                        "when ?='APCLI' then names.country else '' end as code," +
                        "parent.name as parentname, parent.country as parentcode, " +
                        "names.latitude, names.longitude " +
                        "from names " +
                        "join names as parent on parent.type='APCLI' and parent.country=? " +
                        "and parent.isprimary=true " +
                        "where names.type=? and names.country=? and names.isprimary=true " +
                        "and (0=? or names.admin1=?)";
                break;
            // The parent is matched by sharing admin1, and children with an empty admin1 are
            // excluded.
            case "AADM1":
                sql = "select names.name as name, " +
                        "case when ?='AADM2' then names.admin2 " +
                        "when ?='AADM1' then names.admin1 " +
                        "when ?='APCLI' then names.country else '' end as code," +
                        "parent.name as parentname, parent.admin1 as parentcode, " +
                        "names.latitude, names.longitude " +
                        "from names " +
                        "join names as parent on parent.admin1=names.admin1 " +
                        "and parent.type='AADM1' and parent.country=? " +
                        "and parent.isprimary=true " +
                        "where names.type=? and names.country=? and names.isprimary=true " +
                        "and names.admin1<>'' " +
                        "and (0=? or names.admin1=?)";
                break;
            // The parent must match both the admin2 and the admin1 of the child, and children with
            // an empty admin2 are excluded.
            case "AADM2":
                sql = "select names.name as name, " +
                        "case when ?='AADM2' then names.admin2 " +
                        "when ?='AADM1' then names.admin1 " +
                        "when ?='APCLI' then names.country else '' end as code," +
                        "parent.name as parentname, parent.admin2 as parentcode, " +
                        "names.latitude, names.longitude " +
                        "from names " +
                        "join names as parent on parent.admin2=names.admin2 " +
                        "and parent.admin1=names.admin1 " +
                        "and parent.type='AADM2' and parent.country=? " +
                        "and parent.isprimary=true " +
                        "where names.type=? and names.country=? and names.isprimary=true " +
                        "and names.admin2<>'' " +
                        "and (0=? or names.admin1=?)";
                break;
            default:
                throw new RuntimeException("Parent type " + parentType + " not supported.");
        }

        Connection c = connectionPool.acquire();
        String csv;
        try (PreparedStatement stmt = c.prepareStatement(sql)) {
            // Parameters 1 to 3 feed the CASE, 4 the parent's country, and 5 and 6 the child's
            // type and country.
            stmt.setString(1, type);
            stmt.setString(2, type);
            stmt.setString(3, type);
            stmt.setString(4, host);
            stmt.setString(5, type);
            stmt.setString(6, host);
            // Parameters 7 and 8 drive (0=? or names.admin1=?). With flag 0 the first test is true
            // and the admin1 filter is off; with flag 1 and parentAdm1 XY, only rows whose admin1
            // is XY remain.
            if (parentAdm1 != null) {
                stmt.setInt(7, 1);
                stmt.setString(8, parentAdm1);
            } else {
                stmt.setInt(7, 0);
                stmt.setString(8, "");
            }
            csv = buildCsv(stmt).toString();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to query database.", e);
        } finally {
            if (c != null)
                connectionPool.release(c);
        }
        // The SQL is traced only after the query has run and the connection is back in the pool.
        if (logger.isTraceEnabled())
            logger.trace("Location hierarchy sql: " + sql);
        return csv;
    }

    /**
     * Answers a query with coordinates: names are resolved without geometry and each is written as
     * latitude and longitude in the JSON table. An empty names array skips the database and yields
     * a table with no rows.
     */
    public String lookupPoint(String query) throws StatusException {
        LookupQuery parsed = parseQuery(query);
        if (parsed.names.length == 0)
            return buildJson(Arrays.asList(new GeocodeResult[0]), parsed.id, parsed.replyExtent);

        if (logger.isTraceEnabled())
            logger.trace("Point Geometry Service looking up " + parsed.names.length + "names");
        List<GeocodeResult> results = findLocations(Arrays.asList(parsed.names), false);
        return buildJson(results, parsed.id, parsed.replyExtent);
    }

    /**
     * Works like lookupPoint but asks for area rows, so each resolved entry carries the jsoncoords
     * text from the areas table instead of coordinates.
     */
    public String lookupArea(String query) throws StatusException {
        LookupQuery parsed = parseQuery(query);
        if (parsed.names.length == 0)
            return buildJson(Arrays.asList(new GeocodeResult[0]), parsed.id, parsed.replyExtent);

        if (logger.isTraceEnabled())
            logger.trace("Area Geometry Service looking up " + parsed.names.length + "names");
        List<GeocodeResult> results = findLocations(Arrays.asList(parsed.names), true);
        return buildJson(results, parsed.id, parsed.replyExtent);
    }

    /**
     * Parsed form of a lookup request; the names already have surrounding quotes removed and any
     * suffix appended.
     */
    static final class LookupQuery {
        String[] names;
        String crs;
        String id;

        /**
         * First character of the replyExtent property, 'M' when absent; buildJson adds type and
         * key to each row only for 'L'.
         */
        char replyExtent;
    }

    /**
     * Reads a JSON-like object whose keys may be bare or quoted; e.g. {names:['Paris','Lyon'],
     * suffix:',FR', id:'q1'} gives names Paris,FR and Lyon,FR with id q1. Values other than names
     * must be quoted strings, and names must be a bracketed array. Unknown properties are ignored,
     * a repeated property keeps its last value, and malformed input throws RuntimeException.
     */
    private static LookupQuery parseQuery(String text) {
        text = text.trim();
        // Outer braces are required; an empty text throws StringIndexOutOfBoundsException from
        // charAt before this check can throw its own message.
        if (text.charAt(0) != '{' || text.charAt(text.length() - 1) != '}')
            throw new RuntimeException("Malformed query ({})");
        text = text.substring(1, text.length() - 1);

        String[] properties = splitTopLevel(text);
        String namesValue = null;
        String crsValue = "EPSG:4326";
        String appendValue = "";
        String outputId = null;
        char replyExtent;
        String replyExtentValue = "";
        for (String property : properties) {
            // The first colon splits key from value, so colons inside the value survive; a
            // property with no colon, or with the colon as its last character, throws.
            int index = property.indexOf(':');
            if ( index < 0 || index >= property.length()-1)
                throw new RuntimeException("Malformed property in query");

            String[] nameValue = new String[2];
            String token = property.substring(0, index).trim();
            // Single quotes are stripped from the key first, and double quotes are tried only when
            // none were present; a bare key is kept as is.
            String newToken = stripQuotes(token, '\'');
            nameValue[0] = newToken.length() != token.length() ? newToken : stripQuotes(newToken, '"');
            nameValue[1] = property.substring(index + 1).trim();
            if ("names".equals(nameValue[0]))
                namesValue = nameValue[1];
            if ("crs".equals(nameValue[0]))
                crsValue = unquoteValue(nameValue[1]);
            if ("suffix".equals(nameValue[0]))
                appendValue = unquoteValue(nameValue[1]);
            if ("id".equals(nameValue[0]))
                outputId = unquoteValue(nameValue[1]);
            if ("replyExtent".equals(nameValue[0]))
                replyExtentValue = unquoteValue(nameValue[1]);
        }

        // Only the first character of the value counts, so 'Long' and 'L' both select 'L'.
        if (replyExtentValue.isEmpty())
            replyExtent = 'M';
        else
            replyExtent = replyExtentValue.charAt(0);

        if (namesValue == null)
            throw new RuntimeException("Missing names in query");

        namesValue = namesValue.trim();
        // The names value must be a bracketed array, so a single quoted string is rejected here.
        if (namesValue.charAt(0) != '[' || namesValue.charAt(namesValue.length() - 1) != ']')
            throw new RuntimeException("Malformed query (names array)");

        namesValue = namesValue.substring(1, namesValue.length() - 1);

        // Items are split only at top-level commas, so a quoted name such as 'Paris, TX' stays one
        // item.
        String[] names = splitTopLevel(namesValue);
        for (int namexi = 0; namexi < names.length; namexi++) {

            // The suffix is appended after unquoting: suffix ,FR turns 'Paris' into Paris,FR,
            // which resolveLocations later reads as name and country.
            names[namexi] = unquoteValue(names[namexi]) + appendValue;
        }

        LookupQuery result = new LookupQuery();
        result.names = names;
        result.crs = crsValue;
        result.id = outputId;
        result.replyExtent = replyExtent;
        return result;
    }

    /**
     * Splits at commas outside quotes and outside any (), [] or {} nesting; brackets are only
     * counted, not paired by kind. For 'a','b,c',[1,2] it returns 'a', 'b,c' and [1,2], each still
     * quoted and untrimmed. A trailing empty segment is dropped, so an empty text gives an empty
     * array, while empty segments between commas are kept.
     */
    private static String[] splitTopLevel(String text) {
        int depth = 0, lastTok = 0;
        java.util.List<String> result = new java.util.ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            switch (text.charAt(i)) {
                case '"':
                    // Jumps to the closing quote so that commas and brackets inside a quoted
                    // string are ignored; the loop's i++ then moves past it.
                    i = findClosingQuote('\"', text, i);
                    break;
                case '\'':
                    i = findClosingQuote('\'', text, i);
                    break;
                case '(':
                case '[':
                case '{':
                    depth += 1;
                    break;
                case ')':
                case ']':
                case '}':
                    depth -= 1;
                    break;
                case ',':
                    if (depth == 0) {
                        result.add(text.substring(lastTok, i));
                        lastTok = i + 1;
                    }
                    break;
                default:
                    break;
            }
        }

        // Adds the text after the last top-level comma, but only when it is not empty.
        if (text.length() - lastTok > 0)
            result.add(text.substring(lastTok));

        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns the index of the matching quote after index, treating a backslash as escaping the
     * next character. With no closing quote it returns text.length(), which ends the caller's
     * loop.
     */
    private static int findClosingQuote(char quote, String text, int index) {
        for (int i = index + 1; i < text.length(); i++) {
            char chr = text.charAt(i);
            if (chr == '\\') {
                i += 1;
            } else if (chr == quote) {
                return i;
            }
        }
        return text.length();
    }

    /**
     * Writes {"id":"...","table":[...]} with one array per result in input order, leaving out the
     * id member when id is null. Resolved and ambiguous rows carry either the raw geometry JSON or
     * latitude,longitude after the status, while unresolved ones carry only the status. With type
     * 'L' a resolved point row looks like [1,lat,lon,"type","key"] and an unresolved one like
     * [0,"key"].
     */
    private String buildJson(List<GeocodeResult> results, String id, char type) {
        StringBuilder locWriter = new StringBuilder();
        locWriter.append("{");
        if (id != null)
            locWriter.append("\"id\":\"").append(id).append("\",");
        locWriter.append("\"table\":[");
        boolean first = true;
        for (GeocodeResult result : results) {
            if (!first)
                locWriter.append(",");
            first = false;
            locWriter.append("[").append(result.status);

            // status 0 = unresolved, 1 = resolved, 2 = ambiguous
            if (this.auditLog != null && (result.status == 0 || result.status == 2))
                this.auditLog.logEvent("LocationLookup", "Failed", result.query, result.status == 0 ? "Unresolved" : "Ambiguous");

            // A non-null geometryJson takes precedence over the coordinates, so area lookups write
            // the geometry text in place of latitude and longitude.
            if (result.status != 0) {
                locWriter.append(",");
                if (result.geometryJson != null) {
                    locWriter.append(result.geometryJson);
                } else {
                    locWriter.append(result.latitude);
                    locWriter.append(",").append(result.longitude);
                }

                if (type == 'L')
                    locWriter.append(",\"").append(result.type).append("\"");
            }

            if (type == 'L')
                locWriter.append(",\"").append(result.key).append("\"");

            locWriter.append("]");
        }
        locWriter.append("]}");

        return locWriter.toString();
    }

    /**
     * Entry point for the JSON lookups: it matches on the Name column with no suffix and no type,
     * country or admin filters, so each item's own country and admin parts drive the query.
     */
    private List<GeocodeResult> findLocations(List<String> srcLocQuery, boolean withGeometry) throws StatusException {
        return resolveLocations(srcLocQuery, "Name", "", withGeometry, new HashSet<String>(), new HashSet<String>(),
                new HashSet<String>(), new HashSet<String>(), -1);

    }

    /**
     * Turns query items into GeocodeResult objects in input order, skipping nulls, then resolves
     * them all through runQueries and returns that same list. An item is a name plus optional
     * comma parts: with two parts the second is the country, with three they are
     * name,admin1,country, and with four name,admin2,admin1,country. A part may end in :filter to
     * restrict the row type. The countries, admins1 and admins2 sets belong to the caller and are
     * filled or cleared here.
     */
    public List<GeocodeResult> resolveLocations(List<String> srcLocQuery, String fieldName, String fieldSuffix,
                                                boolean withGeometry, Set<String> types,
                                                Set<String> countries, Set<String> admins1, Set<String> admins2, int limit) throws StatusException {
        // Only countries may be null; types, admins1 and admins2 are read or written without a
        // null check.
        if (countries == null)
            countries = new HashSet<>();

        // Requests over 50000 items, 100 types or 200 countries are refused with a StatusException
        // before any query runs.
        if (srcLocQuery.size() > 50000 || types.size() > 100 || countries.size() > 200) {
            if (logger.isDebugEnabled())
                logger.debug("Too many items, countries or types. " + srcLocQuery.size() + " items, " + types.size() + " types, " + countries.size() + " countries");
            throw new StatusException("Too many items in location lookup");
        }

        ArrayList<GeocodeResult> results = new ArrayList<>();
        HashSet<String> queryCountries = new HashSet<>();
        HashSet<String> queryAdmin1s = new HashSet<>();
        HashSet<String> queryAdmin2s = new HashSet<>();

        HashMap<String, List<GeocodeResult>> keyResult = new HashMap<>();

        // When the caller supplies countries, items are read as carrying no country, and their
        // comma parts shift down one level below.
        boolean hasHosts = !countries.isEmpty();

        // Each of these flags stays true only if every item supplies a country, admin1 or admin2
        // respectively; a single item without it turns the flag off for the whole batch.
        boolean hostFound = true;
        boolean adm1Found = true;
        boolean adm2Found = true;
        for (String item : srcLocQuery) {
            if (item == null)
                continue;

            GeocodeResult ucRes = new GeocodeResult();
            ucRes.query = item;
            // A suffix that does not start with ',' or ':' gets a ',' prepended, so suffix FR
            // makes Paris into Paris,FR. The reassigned fieldSuffix persists for later items,
            // where the check then finds the comma.
            if (fieldSuffix != null && !fieldSuffix.isEmpty()) {
                if (fieldSuffix.charAt(0) != ',' && fieldSuffix.charAt(0) != ':') {
                    fieldSuffix = ',' + fieldSuffix;
                }
                ucRes.query += fieldSuffix;
            }

            // Each extra part pushes the earlier ones down a level, e.g. Paris,Ile-de-France,FR
            // gives key Paris, admin1 Ile-de-France and country FR.
            if (ucRes.query.indexOf(',') >= 0) {
                String[] parts = ucRes.query.split(",");
                ucRes.key = parts.length > 0 ? parts[0].trim() : "";
                ucRes.queryCountry = parts.length > 1 ? parts[1].trim() : null;
                if (parts.length > 2) {
                    ucRes.queryAdmin1 = ucRes.queryCountry;
                    ucRes.queryCountry = parts[2].trim();
                    if (parts.length > 3) {
                        ucRes.queryAdmin2 = ucRes.queryAdmin1;
                        ucRes.queryAdmin1 = ucRes.queryCountry;
                        ucRes.queryCountry = parts[3].trim();
                    }
                }

                // With caller countries every part moves one level down: Springfield,Illinois
                // gives admin1 Illinois, and in a four-part item the original admin2 part is
                // dropped.
                if (hasHosts) {

                    ucRes.queryAdmin2 = ucRes.queryAdmin1;
                    ucRes.queryAdmin1 = ucRes.queryCountry;
                    ucRes.queryCountry = "";
                }

                ucRes.queryCountry = trimToNull(ucRes.queryCountry);

                if (ucRes.queryCountry != null) {
                    // A country part such as France:X* yields country France and type filter X*;
                    // the country is then uppercased and mapped through countryCodes.
                    if (ucRes.queryCountry.indexOf(':') >= 0) {
                        String[] parts2 = ucRes.queryCountry.split(":");
                        ucRes.queryCountry = parts2[0];
                        ucRes.typeFilter = parts2[1].trim();
                    }
                    ucRes.queryCountry = toIsoCountry(trimToNull(ucRes.queryCountry) == null ? null : trimToNull(ucRes.queryCountry).toUpperCase(Locale.ENGLISH));
                }
            } else {
                ucRes.key = ucRes.query;
                if (ucRes.query.indexOf(':') >= 0) {
                    String[] parts2 = ucRes.query.split(":");
                    ucRes.key = parts2[0];
                    ucRes.typeFilter = parts2[1].trim();
                }
            }

            // query is reset to the raw item, so the suffix never shows in the audit log or the
            // Name column, and duplicate detection below compares raw items.
            ucRes.query = item;
            // queryCountries gathers the distinct item countries that may later become the host
            // filter.
            if (ucRes.queryCountry != null && !ucRes.queryCountry.isEmpty()) {
                ucRes.queryCountry = toIsoCountry(ucRes.queryCountry);
                queryCountries.add(ucRes.queryCountry);
            } else
                hostFound = false;

            if (ucRes.queryAdmin1 != null && !ucRes.queryAdmin1.isEmpty())
                queryAdmin1s.add(ucRes.queryAdmin1.toLowerCase(Locale.ENGLISH));
            else
                adm1Found = false;

            if (ucRes.queryAdmin2 != null && !ucRes.queryAdmin2.isEmpty())
                queryAdmin2s.add(ucRes.queryAdmin2.toLowerCase(Locale.ENGLISH));
            else
                adm2Found = false;

            // Catches a type filter written on the name part, e.g. Paris:X,FR, which the comma
            // split left inside the key.
            if (ucRes.key.indexOf(':') >= 0 && ucRes.key.length() > 1) {
                String[] parts2 = ucRes.key.split(":");
                ucRes.key = parts2[0].trim();
                ucRes.typeFilter = parts2[1].trim();
            }

            ucRes.status = 0;
            // Keys are lowercased with backslashes turned into slashes. U+0130 is replaced first
            // because in the English locale Java lowercases it to i plus a combining dot.
            ucRes.key = ucRes.key.replace('\\', '/').replace('\u0130', 'i').toLowerCase(Locale.ENGLISH);

            // Items with the same key share one list in keyResult, so a row for that name is
            // checked against each item's own filters. An exact repeat of an item reuses its first
            // result object, which then appears in results more than once and is resolved only
            // once.
            List<GeocodeResult> resolutions = keyResult.get(ucRes.key);
            if (resolutions != null) {
                boolean found = false;
                for (GeocodeResult unres : resolutions) {
                    if (unres.query == null || unres.query.equals(ucRes.query)) {
                        found = true;
                        results.add(unres);
                        break;
                    }
                }
                if (!found) {

                    resolutions.add(ucRes);
                    results.add(ucRes);
                }
                continue;
            } else {
                resolutions = new LinkedList<>();
                resolutions.add(ucRes);
                results.add(ucRes);
                keyResult.put(ucRes.key, resolutions);
            }
        }

        // Maps admin1 names to codes with a single query whose map keys are NAME,COUNTRY in upper
        // case and whose values are Admin1 codes. An admin1 that already equals a known code,
        // compared in lower case, is kept as it is; otherwise NAME,COUNTRY is tried, then the name
        // with each caller country. Each resolved code is added to admins1 for the SQL filter.
        if (!queryAdmin1s.isEmpty()) {
            HashMap<String, String> adm1Map = queryNameMap(
                    "SELECT distinct concat(Name,',',Country) as Name, Admin1 FROM names WHERE type = 'AADM1' " +
                            ServerUtil.buildLikeClause("name", queryAdmin1s),
                    queryAdmin1s);
            for (GeocodeResult result : results) {
                if (result.queryAdmin1 == null) {
                    adm1Found = false;
                    continue;
                }
                if (!adm1Map.containsValue(result.queryAdmin1.toLowerCase(Locale.ENGLISH))) {
                    // For admin1 Bavaria and country DE the key looked up is BAVARIA,DE.
                    String adm1 = adm1Map.get((result.queryAdmin1 + "," + result.queryCountry).toUpperCase(Locale.ENGLISH));
                    if (adm1 != null) {
                        admins1.add(adm1);
                        result.queryAdmin1 = adm1;
                    } else {
                        adm1 = findByCountry(result.queryAdmin1, countries, adm1Map);
                        if (adm1 != null) {
                            admins1.add(adm1);
                            result.queryAdmin1 = adm1;
                        } else {
                            // An admin1 that cannot be resolved keeps the item's own text and
                            // switches off the batch-wide admin1 filter.
                            adm1Found = false;
                            continue;
                        }
                    }
                } else {
                    admins1.add(result.queryAdmin1);
                }

            }
        }

        // Follows the admin1 scheme one level down, keyed by NAME,ADMIN1,COUNTRY, where admin1 is
        // the code found above when that step succeeded.
        if (!queryAdmin2s.isEmpty()) {
            HashMap<String, String> adm2Map = queryNameMap(
                    "SELECT distinct concat(Name, ',', Admin1 ,',', Country) as Name, Admin2 FROM names WHERE type = 'AADM2' " +
                            ServerUtil.buildLikeClause("name", queryAdmin2s),
                    queryAdmin2s);
            for (GeocodeResult result : results) {
                if (result.queryAdmin2 == null) {
                    adm2Found = false;
                    continue;
                }
                if (!adm2Map.containsValue(result.queryAdmin2.toLowerCase(Locale.ENGLISH))) {
                    String adm2 = adm2Map.get((result.queryAdmin2 + "," + result.queryAdmin1 + "," + result.queryCountry).toUpperCase(Locale.ENGLISH));
                    if (adm2 != null) {
                        admins2.add(adm2);
                        result.queryAdmin2 = adm2;
                    } else {
                        adm2 = findByCountry(result.queryAdmin2 + "," + result.queryAdmin1, countries, adm2Map);
                        if (adm2 != null) {
                            admins2.add(adm2);
                            result.queryAdmin2 = adm2;
                        } else {
                            adm2Found = false;
                            continue;
                        }
                    }
                } else {
                    admins2.add(result.queryAdmin2);
                }
            }
        }

        // Caller countries are used when given. Otherwise item countries are used only when every
        // item had one and there are fewer than 20 of them, since a partial list would filter out
        // rows for items without a country; in all other cases hostSet stays empty.
        Set<String> hostSet = new HashSet<>();
        if (hasHosts) {
            for (String country : countries)
                hostSet.add(country.toUpperCase(Locale.ENGLISH));
        } else if (hostFound && queryCountries.size() < 20) {

            hostSet = queryCountries;
        }

        // The admin filters apply to the whole query, so they are dropped when any item lacked a
        // level or failed to resolve it; readRow still checks each item's own admin values.
        if (!adm1Found)
            admins1.clear();

        if (!adm2Found)
            admins2.clear();

        runQueries(results, keyResult, types, hostSet, admins1, admins2, fieldName, withGeometry);
        return results;
    }

    /**
     * Runs a two-column query whose placeholders are filled from names starting at index 1, and
     * maps column 1, uppercased, to column 2; among duplicate keys the last row wins.
     */
    private HashMap<String, String> queryNameMap(String sql, HashSet<String> names) {
        HashMap<String, String> matchingHosts = new HashMap<>();
        Connection con = connectionPool.acquire();
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            ServerUtil.bindSetValues(stmt, 1, names);
            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString(1);
                    String found = resultSet.getString(2);
                    matchingHosts.put(name.toUpperCase(Locale.ENGLISH), found);
                }
            }
        } catch (SQLException err) {
            throw new RuntimeException("Failed to query database." + err);
        } finally {
            if (con != null)
                connectionPool.release(con);
        }
        return matchingHosts;
    }

    /**
     * Tries name,country for each country in the set's iteration order and returns the first hit.
     * A HashSet has no fixed order, so when several countries match, which code is returned is not
     * determined.
     */
    private static String findByCountry(String name, Set<String> countries, HashMap<String, String> adm1Map) {
        for (String country : countries) {
            String adm1 = adm1Map.get((name + "," + country).toUpperCase(Locale.ENGLISH));
            if (adm1 != null)
                return adm1;
        }
        return null;
    }

    /**
     * Returns the mapped code for a country name or code found in countryCodes, otherwise the
     * input unchanged and untrimmed; null stays null.
     */
    private String toIsoCountry(String value) {
        if (value == null)
            return null;
        String code = countryCodes.get(value.trim().toUpperCase(Locale.ENGLISH));
        if (code == null)
            return value;
        return code;
    }

    private static String trimToNull(String value) {
        if (value == null)
            return null;

        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Reads one candidate row, applies it to every result waiting on that name in keyResult, and
     * returns the running count of ambiguous results. Column 8 holds the geometry JSON when
     * withGeometry is set; otherwise columns 8 and 9 hold latitude and longitude. A result takes
     * the row only if its type filter, country, admin1 and admin2 all match.
     */
    private static int readRow(ResultSet resultSet, List<GeocodeResult> results,
                               Map<String, List<GeocodeResult>> keyResult, boolean withGeometry, boolean allowUnsearch,
                               int unresolved) throws SQLException {
        String foundId = resultSet.getString(1);
        String foundKey = resultSet.getString(2);
        String foundType = resultSet.getString(3);
        String foundCountry = resultSet.getString(4);
        String foundAdm1 = resultSet.getString(5);
        String foundAdm2 = resultSet.getString(6);
        int prio = resultSet.getInt(7);
        double lat = 0.0;
        double lon = 0.0;
        String json = "";
        if (withGeometry)
            json = resultSet.getString(8);
        else {
            lat = resultSet.getDouble(8);
            lon = resultSet.getDouble(9);
        }

        // keyResult is keyed by lowercased item names, so the name column must equal that form for
        // the row to be found.
        List<GeocodeResult> resultList = keyResult.get(foundKey);
        if (resultList == null) {
            // With allowUnsearch the row becomes a new result of its own. The new list is not put
            // into keyResult, so each such row yields a separate result even when names repeat.
            if (!allowUnsearch) {
                logger.warn("Strange, getting name not asked for: " + foundKey);
                return unresolved;
            } else {
                resultList = new LinkedList<>();
                GeocodeResult res = new GeocodeResult();
                resultList.add(res);
                res.key = foundKey;
                results.add(res);
            }
        }

        for (GeocodeResult result : resultList) {
            // A filter ending in * matches by prefix, so X* accepts type XY; any other filter
            // needs an equal type. A row with an empty type passes every filter.
            boolean asterisk = result.typeFilter != null && result.typeFilter.endsWith("*") ;
            String filter = asterisk ? result.typeFilter.substring(0, result.typeFilter.length() - 1) : null;
            boolean matches = (result.typeFilter == null || foundType.length() <= 0)
                    || ((asterisk && foundType.startsWith(filter)) || (!asterisk && result.typeFilter.equals(foundType)));

            if (matches) {
                matches = !(result.queryCountry != null && !result.queryCountry.equals(foundCountry));
            }

            if (matches)
                matches = result.queryAdmin1 == null || result.queryAdmin1.equals(foundAdm1);
            if (matches)
                matches = result.queryAdmin2 == null || result.queryAdmin2.equals(foundAdm2);

            if (!matches)
                continue;

            // A row whose priority is not better than the one already matched never replaces it.
            // Rows come ordered by ascending prio, so a later row of higher prio replaces the match
            // and later rows of equal prio can only mark it ambiguous.
            if (result.status != 0 && prio <= result.prio) {
                // Same priority at another position makes the result ambiguous
                if (result.status == 1 && prio == result.prio && (lat != result.latitude || lon != result.longitude)
                        && !allowUnsearch) {
                    // Counted once per result, since later equal rows find status 2 and skip this
                    // branch.
                    result.status = 2;
                    unresolved++;
                }
                continue;
            }

            result.id = foundId;

            if (withGeometry)
                result.geometryJson = json;
            else {
                result.latitude = lat;
                result.longitude = lon;
            }
            result.type = foundType;
            result.prio = prio;

            // A better row that clears an ambiguity lowers the count again before the result is
            // marked resolved.
            if (result.status == 2)
                unresolved--;
            result.status = 1;

            result.country = foundCountry;
            result.admin1 = foundAdm1;
            result.admin2 = foundAdm2;
        }

        return unresolved;
    }

    /**
     * Runs the prepared statement and writes one CSV line per row under a fixed header, leaving
     * the statement for the caller to close. Text fields are CSV-escaped and coordinates are
     * rounded to four decimals.
     */
    private static StringBuilder buildCsv(PreparedStatement stmt) {
        StringBuilder strWriter = new StringBuilder();
        strWriter.append("Name,Code,ParentName,ParentCode,Latitude,Longitude\n");
        try (ResultSet resultSet = stmt.executeQuery()) {
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                String code = resultSet.getString(2);
                String parentName = resultSet.getString(3);
                String parentCode = resultSet.getString(4);
                double latitude = resultSet.getDouble(5);
                double longitude = resultSet.getDouble(6);
                strWriter
                        .append(StringEscapeUtils.escapeCsv(StringUtil.normalize(name, 0, name.length())));
                strWriter.append(',');
                strWriter.append(StringEscapeUtils.escapeCsv(code));
                strWriter.append(',');
                strWriter.append(StringEscapeUtils.escapeCsv(StringUtil.normalize(parentName, 0, parentName.length())));
                strWriter.append(',');
                strWriter.append(StringEscapeUtils.escapeCsv(parentCode));
                strWriter.append(',');
                // E.g. 48.856613 becomes Math.round(488566.13) / 10000.0 = 48.8566.
                strWriter.append(Math.round(latitude * 10000.0) / 10000.0);
                strWriter.append(',');
                strWriter.append(Math.round(longitude * 10000.0) / 10000.0);
                strWriter.append('\n');
            }
        } catch (SQLException err) {
            throw new RuntimeException("Failed to query database.", err);
        }
        return strWriter;
    }

    /**
     * Queries candidate rows in batches of 100 results, so 250 results give three queries covering
     * [0,100), [100,200) and [200,250). Each query filters by the type, country and admin sets and
     * by the batch's names, ordered by prio so readRow sees better priorities later. Results are
     * updated in place.
     */
    private void runQueries(ArrayList<GeocodeResult> results, HashMap<String, List<GeocodeResult>> keyLookup,
                            Set<String> types, Set<String> countries, Set<String> admins1, Set<String> admins2, String fieldName,
                            boolean withGeometry) {
        int ItemsPerQuery = 100;
        int requests = (results.size() + ItemsPerQuery - 1) / ItemsPerQuery;

        for (int req = 0; req < requests; req++) {

            int from = req * ItemsPerQuery;
            int to = Math.min(results.size(), (req + 1) * ItemsPerQuery);

            StringBuilder sql = new StringBuilder();

            if (withGeometry) {
                sql.append("SELECT areas.id as id, name, type, country, admin1, admin2, prio, jsoncoords from ")
                        .append("names,").append("areas where names.id=areas.id");
            } else {
                sql.append(
                        "SELECT id, name, type, country, admin1, admin2, prio, latitude, longitude from ")
                        .append("names where true");
            }

            sql.append(ServerUtil.buildLikeClause(TYPE, types));
            sql.append(ServerUtil.buildLikeClause(COUNTRY, countries));
            sql.append(ServerUtil.buildLikeClause("admin1", admins1));
            sql.append(ServerUtil.buildLikeClause("admin2", admins2));
            sql.append(ServerUtil.buildInClause("name", from, to));
            sql.append(" order by prio, name");

            String sqlText = sql.toString();
            // The loop runs only when results is non-empty, so this is always false here, and rows
            // for names not asked for are only logged by readRow.
            boolean forceMatch = results.isEmpty();
            long startTime = System.currentTimeMillis();
            // unresolved is a tally for this batch alone and is not read after the batch ends.
            int unresolved = 0;

            long preQueryTime = System.currentTimeMillis();
            Connection con = connectionPool.acquire();
            try (PreparedStatement stmt = con.prepareStatement(sqlText)) {
                long preTypeTime = System.currentTimeMillis();

                ServerUtil.bindStringLists(stmt, types, countries, admins1, admins2, results, from, to);

                long preExecuteTime = System.currentTimeMillis();
                try (ResultSet resultSet = stmt.executeQuery()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Query in "+(System.currentTimeMillis() - preQueryTime) + ", where "+
                                (preTypeTime - preQueryTime) + " in prepare statement and " +
                                (preExecuteTime - preTypeTime) + " in setString");
                    }
                    while (resultSet.next()) {
                        unresolved = readRow(resultSet, results, keyLookup, withGeometry, forceMatch, unresolved);

                    }
                }

            } catch (SQLException e) {
                throw new RuntimeException("Failed to query database.", e);
            } finally {

                // Release errors are logged rather than thrown, so they neither replace a query
                // exception nor stop later batches.
                if (con != null) {
                    try {
                        connectionPool.release(con);
                    } catch (Exception err) {
                        logger.error("Error unborrowing connection", err);
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                long executionTime = System.currentTimeMillis();

                String sqlForLog = sqlText;
                // Below trace level, SQL longer than 200 characters is cut short in the timing
                // line.
                if (!logger.isTraceEnabled() && sqlText.length() > 200) {
                    sqlForLog = sqlForLog.substring(0, 200) + "...";
                }
                logger.debug("[Timing],[SqlQuery],[" + sqlForLog + "],[" + (executionTime - startTime) + "]");
            }

        }
    }

    /**
     * Exports every primary row that matches comma-separated type and country lists into builder,
     * with column names built from locColumn; a positive limit caps how many rows are read.
     */
    public void writeLookup(String types, String countryList, DataSetBuilder builder, String locColumn, boolean asAreas, int limit) {
        Set<String> countryset = parseSet(countryList, true);
        Set<String> typeset = parseSet(types, true);
        java.util.ArrayList<GeocodeResult> res = queryAll(asAreas, typeset, countryset, limit);

        writeDataset(builder, locColumn, res, asAreas);
    }

    /**
     * Reads all primary names, joined with areas when withGeometry is set, for the type and host
     * filters, ordered by prio and name. readRow is called with allowUnsearch set, so each row
     * becomes its own result and nothing is matched against queries.
     */
    private java.util.ArrayList<GeocodeResult> queryAll(boolean withGeometry, Set<String> types,
                                                        Set<String> hosts, int limit) {


        StringBuilder sql = new StringBuilder();
        if (withGeometry) {
            sql.append("SELECT areas.id as id, name, type, country, admin1, admin2, prio, jsoncoords from ")
                    .append("names,").append("areas where names.id=areas.id");
            sql.append(" and isPrimary=true");

            if (types != null)
                sql.append(ServerUtil.buildLikeClause(TYPE, types));
            if (hosts != null)
                sql.append(ServerUtil.buildLikeClause(COUNTRY, hosts));

            sql.append(" order by prio, name");
        } else {
            sql.append(
                    "SELECT id, name, type, country, admin1, admin2, prio, latitude, longitude from ")
                    .append("names where isPrimary=true");

            if (types != null)
                sql.append(ServerUtil.buildLikeClause(TYPE, types));

            if (hosts != null)
                sql.append(ServerUtil.buildLikeClause(COUNTRY, hosts));

            sql.append(" order by prio, name");
        }

        String sqlText = sql.toString();
        long startTime = System.currentTimeMillis();
        int unresolved = 0;

        long preQueryTime = System.currentTimeMillis();

        ArrayList<GeocodeResult> results = new ArrayList<>();
        HashMap<String, List<GeocodeResult>> keyResult = new HashMap<>();

        Connection con = connectionPool.acquire();
        try (PreparedStatement stmt = con.prepareStatement(sqlText)) {
            long preTypeTime = System.currentTimeMillis();

            ServerUtil.bindStringSets(stmt, types, hosts);

            long preExecuteTime = System.currentTimeMillis();
            try (ResultSet resultSet = stmt.executeQuery()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Query in "+(System.currentTimeMillis() - preQueryTime) + ", where "+
                            (preTypeTime - preQueryTime) + " in prepare statement and " +
                            (preExecuteTime - preTypeTime) + " in setString");
                }
                while (resultSet.next()) {
                    unresolved = readRow(resultSet, results, keyResult, withGeometry, true, unresolved);

                    // Stops once results minus the ambiguous count reaches limit + 1, so limit 10
                    // ends after the 11th row when no result is ambiguous; a limit of 0 or below
                    // reads every row.
                    if (limit > 0 && results.size() - unresolved >= limit + 1)
                        break;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to query database.", e);
        } finally {

            if (con != null) {
                try {
                    connectionPool.release(con);
                } catch (Exception err) {
                    logger.error("Error unborrowing connection", err);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            long executionTime = System.currentTimeMillis();

            String sqlForLog = sqlText;
            if (!logger.isTraceEnabled() && sqlText.length() > 200) {
                sqlForLog = sqlForLog.substring(0, 200) + "...";
            }
            logger.debug("[Timing],[SqlQuery],[" + sqlForLog + "],[" + (executionTime - startTime) + "]");
        }

        return results;
    }

    /**
     * Appends one row per resolved result (status 1) and skips unresolved and ambiguous ones.
     */
    public void writeDataset(DataSetBuilder builder, String prefix, List<GeocodeResult> results,
                             boolean incGeometry) {

        // With no results at all, only the columns are created, so the output still has its
        // schema.
        if (results.isEmpty()) {
            try {
                builder.getOrCreateColumn("LocationDbId", DataSet.FieldType.STRING);
                builder.getOrCreateColumn("Name", DataSet.FieldType.STRING);

                builder.addColumn(prefix + "_Name", DataSet.FieldType.STRING);
                builder.addColumn("LocationDbType", DataSet.FieldType.STRING);
                builder.addColumn("CountryIso2", DataSet.FieldType.STRING);
                builder.addColumn(prefix + "_Adm1Code", DataSet.FieldType.STRING);
                builder.addColumn(prefix + "_Adm2Code", DataSet.FieldType.STRING);
                builder.addColumn(prefix + "_Geometry", incGeometry ? DataSet.FieldType.POLYGON : DataSet.FieldType.POINT);
            } catch (DataSourceException e) {
                throw new RuntimeException("Failed to create empty dataset.", e);
            }

            return;
        }

        for (GeocodeResult result : results) {
            try {
                if (result.status == 1) {
                    builder.addString("LocationDbId", result.id);
                    // Name carries the raw query item, while the prefixed name column holds the
                    // matched key in title case.
                    builder.addString("Name", result.query);

                    builder.addString(prefix + "_Name", titleCase(result.key));
                    builder.addString("LocationDbType", result.type);
                    builder.addString("CountryIso2", result.country);
                    builder.addString(prefix + "_Adm1Code", result.admin1);
                    builder.addString(prefix + "_Adm2Code", result.admin2);
                    if (incGeometry) {
                        // A geometry that fails to parse is logged and written as a null polygon,
                        // and the row is still finished.
                        MultiPolygon polygon;
                        try {
                            polygon = this.geoParser.parse(result.geometryJson);
                        } catch (Exception err) {

                            logger.warn("Invalid geometry, object skipped, id=" + result.id);
                            polygon = null;
                        }
                        builder.addPolygon(prefix + "_Geometry", polygon);
                    } else {
                        builder.addPoint(prefix + "_Geometry",
                                this.geometryFactory.createPoint(new Coordinate(result.longitude, result.latitude)));
                    }

                    builder.finishRow();
                }
            } catch (DataSourceException e) {
                throw new RuntimeException("Failed to make points.", e);
            }
        }
    }

    /**
     * Splits on commas, trims, drops empty items and uppercases the rest, so ' fr, ,de' gives {FR,
     * DE}; an empty value gives an empty set.
     */
    public static Set<String> parseSet(String value, boolean toUpper) {
        Set<String> set = new HashSet<>();
        for (String item : value.split(",")) {
            item = item.trim();
            if (item.isEmpty())
                continue;
            item = item.trim().toUpperCase(Locale.ENGLISH);
            set.add(item);
        }
        return set;
    }


    /**
     * Uppercases the first character and any character after a space or hyphen, except when an
     * apostrophe follows two places later, and also uppercases the letter after an apostrophe that
     * starts a word. o'neil gives O'Neil, and de l'isle gives De l'Isle because the space before l
     * sees the apostrophe at index 4.
     */
    private static String titleCase(String value) {
        if (value == null || value.isEmpty())
            return "";
        char chars[] = new char[value.length()];
        boolean isNewWord = true;
        for (int i = 0; i < chars.length; i++) {
            char chr = value.charAt(i);
            if (isNewWord)
                chr = Character.toUpperCase(chr);
            chars[i] = chr;
            isNewWord = (chr == ' ' || chr == '-')
                    && !(chars.length > i + 2 && value.charAt(i + 2) == '\'');
            isNewWord = isNewWord
                    || (chr == '\'' && (i < 2 || value.charAt(i - 2) == ' ' || value.charAt(i - 2) == '-'));
        }
        return new String(chars);
    }

    /**
     * Requires single or double quotes around the trimmed value and returns what is inside, so
     * 'Paris' gives Paris and "" gives an empty string; a bare value throws.
     */
    private static String unquoteValue(String srcval) {
        String trimmed = srcval.trim();
        String newval = stripQuotes(trimmed, '\'');
        if (newval.length() != trimmed.length())
            return newval;
        String unquoted = stripQuotes(newval, '"');
        if (unquoted.length() == trimmed.length())
            throw new RuntimeException("Expected quoted string: " + srcval);
        return unquoted;
    }

    /**
     * Leaves a value that does not start with ch unchanged. A value that does start with ch must
     * also end with it and be at least two characters long, or it throws.
     */
    private static String stripQuotes(String value, char ch) {
        if (value.isEmpty() || value.charAt(0) != ch)
            return value;

        if (value.length() < 2 || value.charAt(value.length() - 1) != ch)
            throw new RuntimeException("Malformed string in query, " + value);

        return value.substring(1, value.length() - 1);
    }
}
