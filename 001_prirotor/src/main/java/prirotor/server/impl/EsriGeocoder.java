/*
 * Geocodes addresses and reverse-geocodes points against an Esri GeocodeServer, sending every
 * request as a form-encoded POST that returns JSON. setAddressParts must run first: it turns each
 * row's parts into a map of Esri address fields. geocodeAddresses then sends those maps in batches
 * and maps each result back to its row through the record ids. Both operations go through call,
 * which adds the output format and a token fetched once per instance, and post, which does the
 * HTTP exchange. Each accepted result appends one entry to every one of the caller's parallel
 * lists, and the rows sent or points asked are recorded as usage.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Geocodes through Esri's geocode service (ArcGIS REST API: geocodeAddresses in batches,
 * reverseGeocode a point at a time), signing in with the application's client id and secret.
 * Every geocoded row is recorded as usage of the key.
 */
public final class EsriGeocoder extends GeoCodeResolver
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.geocoding.EsriGeocoder");
	private static final String DEFAULT_URL = "https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";
	private static final String TOKEN_URL = "https://www.arcgis.com/sharing/rest/oauth2/token";
	/** Usage record of Esri geocoding. */
	private static final String USAGE_ID = "geoanalytics:geocoding:esri";

	private final String serviceUrl;
	private final String clientId;
	private final String secret;
	private final int batchSize;
	private final RequestContext context;
	private final AccessChecker usage;
	/**
	 * SRID 4326 matches the outSR sent with each request, so the returned x and y are longitude
	 * and latitude.
	 */
	private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
	private String token;
	/** One map of Esri address fields (SingleLine, Address, City, ...) a row. */
	private List<Map<String, String>> requests;

	public EsriGeocoder(String url, String clientId, String secret, int batchSize, RequestContext context, AccessChecker usage)
	{
		this.serviceUrl = url == null || url.isEmpty() ? DEFAULT_URL : url;
		this.clientId = clientId;
		this.secret = secret;
		// Esri accepts at most 1000 addresses a batch
		this.batchSize = batchSize <= 0 ? 150 : Math.min(batchSize, 1000);
		this.context = context;
		this.usage = usage;
	}

	@Override
	public final void setAddressParts(int count, String[] address, String[] city, String[] region, String[] subregion,
			String[] postalCode, String[] streetNumber, String[] streetName, String country)
	{
		// Replaces any earlier rows; this must be called before geocodeAddresses, which reads this
		// list.
		requests = new ArrayList<>(count);
		for (int q = 0; q < count; q++) {
			final Map<String, String> r = new LinkedHashMap<>();
			put(r, "SingleLine", address, q);
			put(r, "CountryCode", city, q);
			put(r, "Region", region, q);
			put(r, "City", subregion, q);
			put(r, "Postal", postalCode, q);
			// A trimmed street number is joined with the street name when one is given, so 12 and
			// Main St give Address 12 Main St, and 12 alone gives 12. A street name without a
			// number is dropped.
			if (streetNumber != null && hasText(streetNumber[q]))
				r.put("Address", (streetNumber[q].trim() + " " + (streetName != null && hasText(streetName[q]) ? streetName[q].trim() : "")).trim());
			// The shared country fills CountryCode only when the row's own parts left it unset.
			if (hasText(country) && !r.containsKey("CountryCode"))
				r.put("CountryCode", country.trim());
			requests.add(r);
		}
	}

	private static void put(Map<String, String> r, String key, String[] parts, int q)
	{
		// A null array or a part without text leaves the key out instead of sending an empty
		// field.
		if (parts != null && hasText(parts[q]))
			r.put(key, parts[q].trim());
	}

	@Override
	public final void geocodeAddresses(String[] rowIds, double minSimilarity, String languageCode,
			ArrayList<Double> scores, ArrayList<String> addresses, ArrayList<Point> geopoints,
			ArrayList<String> rowIndexes, ArrayList<String> countryCodes, ArrayList<String> postalCodes,
			ArrayList<String> cities, ArrayList<String> regionCodes,
			ArrayList<String> streets, ArrayList<String> houseNumbers) throws OperationFailedException
	{
		int sent = 0;
		for (int start = 0; start < requests.size(); start += batchSize) {
			final JSONArray records = new JSONArray();
			for (int i = start; i < Math.min(requests.size(), start + batchSize); i++) {
				// Rows with no address fields are skipped but keep their place, since OBJECTID is
				// the row index plus one.
				if (requests.get(i).isEmpty())
					continue;
				final JSONObject attributes = new JSONObject();
				attributes.put("OBJECTID", i + 1);
				attributes.putAll(requests.get(i));
				final JSONObject record = new JSONObject();
				record.put("attributes", attributes);
				records.add(record);
			}
			// A batch of only empty rows sends no request and adds nothing to the usage count.
			if (records.isEmpty())
				continue;
			final JSONObject batch = new JSONObject();
			batch.put("records", records);
			final Map<String, String> params = new LinkedHashMap<>();
			params.put("addresses", batch.toJSONString());
			params.put("outSR", "4326");
			if (hasText(languageCode))
				params.put("langCode", languageCode);
			final JSONObject reply = call("geocodeAddresses", params);
			// Counted as sent whether or not the service finds a match, and even when the reply
			// has no locations array.
			sent += records.size();
			final Object locations = reply.get("locations");
			if (!(locations instanceof JSONArray))
				continue;
			for (Object o : (JSONArray) locations) {
				final JSONObject loc = (JSONObject) o;
				final JSONObject attrs = (JSONObject) loc.get("attributes");
				final JSONObject point = (JSONObject) loc.get("location");
				if (attrs == null || point == null || point.get("x") == null)
					continue;
				// Esri scores run from 0 to 100 and are scaled to the fraction that minSimilarity
				// uses, so 87 becomes 0.87 and is kept for a minSimilarity of 0.8.
				final double score = number(loc.get("score")) / 100.0;
				if (score < minSimilarity)
					continue;
				// ResultID echoes the OBJECTID sent, so ResultID 1 maps back to row 0 and its id
				// in rowIds; ids outside the rows are dropped.
				final int row = (int) number(attrs.get("ResultID")) - 1;
				if (row < 0 || row >= rowIds.length)
					continue;
				// Each accepted match appends one value to every output list, the last six through
				// addItems, so the lists stay aligned by index.
				scores.add(score);
				addresses.add(text(loc.get("address")));
				geopoints.add(geometryFactory.createPoint(new Coordinate(number(point.get("x")), number(point.get("y")))));
				rowIndexes.add(rowIds[row]);
				addItems(attrs, countryCodes, postalCodes, cities, regionCodes, streets, houseNumbers);
			}
		}
		usage.recordUsage(USAGE_ID, context, sent);
	}

	@Override
	public final void reverseGeocode(String[] rowIds, List<Point> coords, String languageCode,
			ArrayList<String> rowIndexes, ArrayList<String> addresses, ArrayList<Point> locations,
			ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities,
			ArrayList<String> regionCodes, ArrayList<String> streets, ArrayList<String> houseNumbers,
			ArrayList<Double> distances) throws OperationFailedException
	{
		for (int i = 0; i < coords.size(); i++) {
			final Point p = coords.get(i);
			final Map<String, String> params = new LinkedHashMap<>();
			params.put("location", p.getX() + "," + p.getY());
			params.put("outSR", "4326");
			if (hasText(languageCode))
				params.put("langCode", languageCode);
			final JSONObject reply = call("reverseGeocode", params);
			final JSONObject address = (JSONObject) reply.get("address");
			final JSONObject location = (JSONObject) reply.get("location");
			// A point with no address or location adds nothing to any list, so rowIndexes shows
			// which points were answered.
			if (address == null || location == null)
				continue;
			final Point target = geometryFactory.createPoint(new Coordinate(number(location.get("x")), number(location.get("y"))));
			rowIndexes.add(rowIds[i]);
			addresses.add(text(address.get("Match_addr")));
			locations.add(target);
			addItems(address, countryCodes, postalCodes, cities, regionCodes, streets, houseNumbers);
			// The distance between the point asked and the location returned, computed on WGS84.
			distances.add(Crs.wgs84.distance(p.getX(), p.getY(), target.getX(), target.getY()));
		}
		// Every point asked is counted, whether it was answered or not.
		usage.recordUsage(USAGE_ID, context, coords.size());
	}

	private static void addItems(JSONObject attrs, ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities,
			ArrayList<String> regionCodes, ArrayList<String> streets, ArrayList<String> houseNumbers)
	{
		// CountryCode is preferred over Country, and RegionAbbr over Region, when the reply has
		// both; any missing field becomes an empty string.
		countryCodes.add(text(attrs.get(attrs.containsKey("CountryCode") ? "CountryCode" : "Country")));
		postalCodes.add(text(attrs.get("Postal")));
		cities.add(text(attrs.get("City")));
		regionCodes.add(text(attrs.get(attrs.containsKey("RegionAbbr") ? "RegionAbbr" : "Region")));
		streets.add(text(attrs.get("StName")));
		houseNumbers.add(text(attrs.get("AddNum")));
	}

	private static String text(Object o)
	{
		return o == null ? "" : o.toString();
	}

	private static double number(Object o)
	{
		// Numbers are taken as they are, null becomes 0, and anything else is parsed from its
		// text, so the string 12.5 gives 12.5.
		return o instanceof Number ? ((Number) o).doubleValue() : o == null ? 0 : Double.parseDouble(o.toString());
	}

	/** Signs in with the client id and secret; the token is kept for the operation. */
	private String token() throws OperationFailedException
	{
		// Only the first call signs in; later calls on this instance reuse the token.
		if (token == null) {
			final Map<String, String> params = new LinkedHashMap<>();
			params.put("client_id", clientId);
			params.put("client_secret", secret);
			params.put("grant_type", "client_credentials");
			final Object t = post(TOKEN_URL, params).get("access_token");
			if (t == null)
				throw new OperationFailedException("Esri refused the geocoding credentials.");
			token = t.toString();
		}
		return token;
	}

	private JSONObject call(String operation, Map<String, String> params) throws OperationFailedException
	{
		// These are added to the caller's map, so each call sends the format and the current token
		// along with its own parameters.
		params.put("f", "json");
		params.put("token", token());
		final JSONObject reply = post(serviceUrl + "/" + operation, params);
		// The service can report an error inside a reply with status 200; this turns it into an
		// exception carrying Esri's message.
		if (reply.get("error") instanceof JSONObject)
			throw new OperationFailedException("The Esri geocoder answered with an error: " + ((JSONObject) reply.get("error")).get("message"));
		return reply;
	}

	private JSONObject post(String url, Map<String, String> params) throws OperationFailedException
	{
		final StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Keys and values are URL-encoded as UTF-8 and joined with &, in the map's
				// insertion order.
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (context.referer != null)
				c.setRequestProperty("Referer", context.referer);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 fails before the body is read.
			if (c.getResponseCode() != 200)
				throw new OperationFailedException("The Esri geocoder responded with error: " + c.getResponseCode() + ", " + c.getResponseMessage());
			try (InputStream in = c.getInputStream()) {
				// A reply whose top level is not a JSON object fails the cast and is reported as
				// unparsable below.
				return (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			logger.debug("Esri geocoder request failed.", e);
			throw new OperationFailedException("Could not contact the Esri geocoder.", e);
		} catch (ParseException | ClassCastException e) {
			throw new OperationFailedException("Could not parse the reply of the Esri geocoder: " + e.getMessage());
		}
	}
}
