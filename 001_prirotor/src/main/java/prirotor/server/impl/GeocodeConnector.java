/*
 * Talks to an XML geocoding service over HTTP POST, for both forward and reverse geocoding. A
 * caller first calls setAddressParts, which builds one request string per row and decides whether
 * word-based mode applies. geocodeAddresses then wraps those strings in a requestset document, and
 * reverseGeocode does the same for points. Both methods go through fetchXml, which posts the body
 * with headers from the RequestContext and parses the reply as an XmlConfig. The read*Results
 * methods append each accepted location to the caller's parallel output lists, and readItem splits
 * its items into country, postal, city, region, street and house-number columns.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * Connects to a GeoCode service endpoint to fetch addresses or locations
 */
public final class GeocodeConnector extends GeoCodeResolver {

    private final String serviceUrl;
    private final String scheme;
    private final RequestContext context;
    /**
     * Points are built in SRID 4326 with floating precision, and toPoint uses the reply's x as the
     * coordinate's x.
     */
    private GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
    private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.geocoding.GeoCodeQlikConnector");

    public GeocodeConnector(String serviceUrl, String scheme, RequestContext context) {
        this.serviceUrl = serviceUrl;
        this.scheme = scheme;
        this.context = context;
    }

    /**
     * Posts xml and returns the parsed reply. A non-200 status, an IOException or an
     * XmlParseException each become an OperationFailedException, so callers handle a single
     * checked type.
     */
    private XmlConfig fetchXml(String xml) throws OperationFailedException {
        try {
            HttpURLConnection c = openPostConnection(xml);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String msg = c.getResponseMessage();
                throw new OperationFailedException("The GeoCode server responded with error: " + code + ", " + msg);
            }
            InputStream content = c.getInputStream(); // fixme: doesn't close
            XmlConfig cfg = new XmlConfig(content, null);
            return cfg;
        } catch (IOException e) {
            throw new OperationFailedException("Could not contact GeoCode service.", e);
        } catch (XmlParseException e) {
            throw new OperationFailedException("Could not parse result from GeoCode service.", e);
        }
    }

    /**
     * Returns the connection with the UTF-8 body already written, and fetchXml reads the status
     * from it next. The forwarding and Referer headers are set only when the request context
     * carries them.
     */
    private HttpURLConnection openPostConnection(String xml) throws IOException {
        HttpURLConnection c;
        c = (HttpURLConnection) new URL(serviceUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/xhtml+xml");
        if (context.forwardedFor != null) {
            c.setRequestProperty("X-Forwarded-For", context.forwardedFor);
        }
        if (context.referer != null) {
            c.setRequestProperty("Referer", context.referer);
        }
        // Write the document as the body of the POST
        OutputStream os = c.getOutputStream();
        // Closing the writer also closes the connection's output stream, which completes the
        // request body.
        try( OutputStreamWriter w = new OutputStreamWriter(os, StandardCharsets.UTF_8) )
        {
            w.write(xml);
            w.flush();
        }
        return c;
    }

    //
    // Geocode address
    //

    private String[] requestAddresses;
    /**
     * requestAddresses and this flag are set by setAddressParts and read by geocodeAddresses, so
     * setAddressParts must be called on the same instance first.
     */
    private boolean wordBased = false;

    @Override
    public final void setAddressParts(int count, String[] address, String[] city,
          String[] region, String[] subregion, String[] postalCode, String[] streetNumber, String[] streetName, String country)
    {
        // Word mode applies only when a free address column is given and the street, postal,
        // region and subregion columns are all absent; a city column may still be present.
        wordBased = address != null && streetNumber == null && streetName == null && postalCode == null && region == null && subregion == null;

        requestAddresses = new String[count];
        for (int q = 0; q < count; q++) {
            String a = "";

            if (wordBased) {
                // In word mode no tags are added, e.g. address " Main St 5 " and city "Oslo" give
                // "Main St 5,Oslo".
                if (address[q] != null && hasText(address[q])) {
                    a = address[q].trim();
                }
                if (city != null && hasText(city[q])) {
                    a = a.isEmpty() ? city[q].trim() : a + "," + city[q].trim();
                }
            }
            else {
                // Structured mode joins each present part with commas and appends a pipe-prefixed
                // code tag, and the free address part gets no tag. E.g. city "Oslo" and postal
                // code "0150" give "Oslo|1111,0150|3136".
                a = appendPart(a, address, q, null);
                a = appendPart(a, city, q, "|1111");
                a = appendPart(a, region, q, "|1112");
                a = appendPart(a, subregion, q, "|3136|1119|1120|7379");
                a = appendPart(a, postalCode, q, "|3136");

                // When both the street number and the name are non-blank they form one part, e.g.
                // "5" and "Main St" give "5 Main St|4110"; otherwise whichever one has text is
                // appended alone with the same tag.
                if (streetNumber != null && streetName != null && streetNumber[q] != null && streetName[q] != null &&
                    !streetNumber[q].trim().isEmpty() && !streetName[q].trim().isEmpty())
                {
                    if (!a.isEmpty()) a += ',';
                    a += streetNumber[q].trim() + ' ' + streetName[q].trim() + "|4110";
                }
                else {
                    a = appendPart(a, streetNumber, q, "|4110");
                    a = appendPart(a, streetName, q, "|4110");
                }
            }

            requestAddresses[q] = a;
        }
    }

    /**
     * Returns address unchanged when parts is null or parts[i] has no text. Otherwise it appends
     * the trimmed part, preceded by a comma only if address is already non-empty and followed by
     * tag when tag is not null.
     */
    private static String appendPart(String address, String[] parts, int i, String tag) {
        if (parts != null && hasText(parts[i])) {
            return (address.isEmpty() ? address :  address + ',') + parts[i].trim() + (tag != null ? tag : "");
        }
        else {
            return address;
        }
    }

    /**
     * Appends exactly one value to each of the six lists, using an empty string for anything not
     * found, so the lists stay index-aligned with the caller's other outputs. A later item of the
     * same kind overwrites an earlier one, except for the city fallback below.
     */
    private static void readItem(ConfigNode item, ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities, ArrayList<String> regionCodes, ArrayList<String> streets, ArrayList<String> houseNumbers) throws ConfigException {
        ConfigNode items = item.getSubNode("items");
        String countryCode = "";
        String postalCode = "";
        String regionCode = "";
        String city = "";
        String street = "";
        String houseNumber = "";
        if (items != null ) {
            for (ConfigNode it : items.getSubNodes("item")) {
                String type = it.getValue("type", "");
                String subtype = it.getValue("subtype", "");
                String v = it.getValue("name", "");
                if (v.isEmpty())  continue; // only save valid (non-empty) values
                switch (type) {
                    case "1111":
                        if ("code".equals(subtype))  countryCode = v;
                        break;
                    case "3136":
                        // A 3136 item with subtype codename fills city; any other subtype of 3136
                        // fills postalCode.
                        if ("codename".equals(subtype))  city = v;
                        else postalCode = v;
                        break;
                    case "1119":
                    case "1120":
                    case "7379":
                        // Type 1119, 1120 or 7379 only fills city if nothing set it earlier; a
                        // later 3136 codename still overwrites it.
                        if (city.isEmpty())  city = v;
                        break;
                    case "1112":
                        if ("code".equals(subtype))  regionCode = v;
                        break;
                    case "4110":
                        // Street comes only from a 4110 item whose subtype is empty.
                        if (subtype != null && subtype.isEmpty())  street = v;
                        break;
                    case "10000":
                        houseNumber = v;
                        break;
                }
            }
        }
        countryCodes.add(countryCode);
        postalCodes.add(postalCode);
        cities.add(city);
        regionCodes.add(regionCode);
        streets.add(street);
        houseNumbers.add(houseNumber);
    }

    @Override
    public final void geocodeAddresses(String[] rowIds, double minSimilarity, String languageCode,
                                       ArrayList<Double> scores, ArrayList<String> addresses, ArrayList<Point> geopoints,
                                       ArrayList<String> rowIndexes, ArrayList<String> countryCodes, ArrayList<String> postalCodes,
                                       ArrayList<String> cities, ArrayList<String> regionCodes,
                                       ArrayList<String> streets, ArrayList<String> houseNumbers)
            throws OperationFailedException
    {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        // The wordBased attribute is written only when the last setAddressParts call chose word
        // mode.
        xml.append("<requestset scheme=\"").append(scheme).append("\" key=\"").append(context.apiKey).append(wordBased ? "\" wordBased=\"true" : "").append("\" replyExtent=\"L\">\n");
        // rowIds needs at least as many entries as requestAddresses. Rows with an empty address,
        // or with an empty or "-" id, are left out, so the reply can hold fewer locations than
        // there are rows.
        for (int i = 0; i < requestAddresses.length; i++) {
            String address = requestAddresses[i];
            String locationId = rowIds[i];
            if (!address.isEmpty() && !locationId.isEmpty() && !"-".equals(locationId)) {        // locationId="-" means "no value"
                // Escaping keeps quotes, ampersands and angle brackets in the values from breaking
                // the attribute markup.
                address = StringEscapeUtils.escapeXml10(address);
                locationId = StringEscapeUtils.escapeXml10(locationId);
                xml.append("<request address=\"").append(address).append("\" locationId=\"").append(locationId).append("\"/>\n");
            }
        }
        xml.append("</requestset>");

        // Results are tied back to rows only through the locationId that the service echoes back.
        XmlConfig response = fetchXml(xml.toString());
        readAddressResults(response, minSimilarity, scores, addresses, geopoints, rowIndexes,
                           countryCodes, postalCodes, cities, regionCodes, streets, houseNumbers);
    }

    /**
     * Keeps only locations whose similarity is at least minSimilarity, e.g. 0.7 is rejected when
     * minSimilarity is 0.8. For each kept location every output list grows by one entry, so all
     * lists stay aligned by index.
     */
    private void readAddressResults(XmlConfig cfg, double minSimilarity,
          ArrayList<Double> scores, ArrayList<String> addresses, ArrayList<Point> geopoints, List<String> rowIndexes,
          ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities, ArrayList<String> regionCodes,
          ArrayList<String> streets, ArrayList<String> houseNumbers)
        throws OperationFailedException
    {
        try {
            ConfigNode[] locations = cfg.getSubNodes("location");
            for (ConfigNode loc : locations) {
                // parseDouble throws NumberFormatException on a non-numeric similarity, and this
                // method does not catch it.
                double simil = Double.parseDouble(loc.getValue("similarity"));
                if (simil < minSimilarity) {
                    continue;
                }
                addresses.add(loc.getValue("address"));
                scores.add(simil);
                readItem(loc, countryCodes, postalCodes, cities, regionCodes, streets, houseNumbers);
                geopoints.add(toPoint(loc.getValue("x"), loc.getValue("y")));
                rowIndexes.add(loc.getValue("locationId"));
            }
        }
        catch (ConfigException e) {
            logger.error("Could not parse result from GeoCode service.", e);
            throw new OperationFailedException("Could not parse result from GeoCode service.", e);
        }
    }

    private Point toPoint(String a, String b) {
        Double x = Double.parseDouble(a);
        Double y = Double.parseDouble(b);
        return geometryFactory.createPoint(new Coordinate(x, y));
    }

    //
    // Reverse-geocode
    //

    @Override
    public final void reverseGeocode(String[] rowIds, List<Point> coords, String languageCode,
                    ArrayList<String> rowIndexes, ArrayList<String> addresses, ArrayList<Point> locations,
                          ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities,
                          ArrayList<String> regionCodes, ArrayList<String> streets, ArrayList<String> houseNumbers,
                          ArrayList<Double> distances)
            throws OperationFailedException
    {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        xml.append("<requestset scheme=\"").append(scheme).append("\" key=\"").append(context.apiKey).append("\" replyExtent=\"L\">\n");
        // Writes one request per point. coords and rowIds are read at the same index, so rowIds
        // needs at least coords.size() entries. Unlike forward geocoding, an empty id is not
        // skipped.
        for (int q = 0; q < coords.size(); q++) {
            Point point = coords.get(q);
            String locationId = rowIds[q];
            locationId = StringEscapeUtils.escapeXml10(locationId);

            double coordX = point.getCoordinate().x;
            double coordY = point.getCoordinate().y;
            // Coordinates are written with Java's default double-to-string formatting.
            xml.append("<request x=\"").append(coordX).append("\" y=\"").append(coordY).append("\" locationId=\"").append(locationId).append("\"/>\n");
        }
        xml.append("</requestset>");

        XmlConfig cfg = fetchXml(xml.toString());
        readReverseResults(cfg, rowIds, coords, rowIndexes, addresses, locations,
                           countryCodes, postalCodes, cities, regionCodes, streets, houseNumbers, distances);
    }

    /**
     * Pairs each returned location with its input point by walking locationIds forward, on the
     * assumption that results come back in request order; offset only ever increases.
     */
    private void readReverseResults(XmlConfig cfg, String[] locationIds, List<Point> coords,
             ArrayList<String> rowIndexes, ArrayList<String> addressStrings, ArrayList<Point> locations,
             ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities, ArrayList<String> regionCodes,
             ArrayList<String> streets, ArrayList<String> houseNumbers, ArrayList<Double> distances)
            throws OperationFailedException
    {
        try {
            ConfigNode[] reverseResults = cfg.getSubNodes("location");

            int offset = 0;
            // locationIds must be non-empty even when the reply has no locations, because index 0
            // is read first.
            String locationId = locationIds[0];
            for (ConfigNode a : reverseResults) {
                // find next reverseResult to match
                while (!locationId.equals(a.getValue("locationId", "")) && offset < locationIds.length-1) {
                    offset++;
                    locationId = locationIds[offset];
                }
                Point point = coords.get(offset);
                Point target = toPoint(a.getValue("x"), a.getValue("y"));
                // Distance runs from the requested point to the returned point, computed by
                // Crs.wgs84.distance.
                double distance = Crs.wgs84.distance(point.getX(), point.getY(), target.getX(), target.getY());

                rowIndexes.add(locationId);
                addressStrings.add(a.getValue("address"));
                readItem(a, countryCodes, postalCodes, cities, regionCodes, streets, houseNumbers);
                locations.add(target);
                distances.add(distance);

                // Once offset is at the last id, the loop cannot advance, so any further results
                // pair with the last point.
                locationId = "NaN";       // any bad value will do to advance the "locationId" loop
            }
        }
        catch (ConfigException e) {
            logger.error("Could not parse result from GeoCode service.", e);
            throw new OperationFailedException("Could not parse result from GeoCode service.", e);
        }
    }

}
