package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Point;

/**
 * A geocoder the address lookups use: the server's own geocode module ({@link GeocodeConnector})
 * or Esri's ({@link EsriGeocoder}).
 * <p>
 * The address parts are given per row; by the item types the geocode module uses, the slots carry:
 * address the free text, city the country (1111), region the first administrative level (1112),
 * subregion the city (1119/1120/7379), postalCode the postal code (3136), streetNumber the street
 * and streetName the house number (joined as one street part, 4110), country a constant country
 * code. The results are appended to the lists given, one entry a found row in each list: the row's
 * id (rowIndexes), the address, the point, the country code (countryCodes), the postal code (postalCodes), the
 * city (cities), the region code (regionCodes), the street (streets) and the house number
 * (houseNumbers).
 */
public abstract class GeoCodeResolver
{
	/**
	 * Call this before geocodeAddresses, which reads the address parts set here. The country code
	 * is one value shared by every row, not an array.
	 */
	public abstract void setAddressParts(int count, String[] address, String[] city, String[] region, String[] subregion,
			String[] postalCode, String[] streetNumber, String[] streetName, String country);

	/**
	 * Geocodes the addresses given by setAddressParts, keeping matches of at least minSimilarity
	 * (0..1, scores are appended in the same scale).
	 */
	public abstract void geocodeAddresses(String[] rowIds, double minSimilarity, String languageCode,
			ArrayList<Double> scores, ArrayList<String> addresses, ArrayList<Point> geopoints,
			ArrayList<String> rowIndexes, ArrayList<String> countryCodes, ArrayList<String> postalCodes,
			ArrayList<String> cities, ArrayList<String> regionCodes,
			ArrayList<String> streets, ArrayList<String> houseNumbers) throws OperationFailedException;

	/**
	 * Finds the nearest address of each point; distances are appended in metres.
	 */
	public abstract void reverseGeocode(String[] rowIds, List<Point> coords, String languageCode,
			ArrayList<String> rowIndexes, ArrayList<String> addresses, ArrayList<Point> locations,
			ArrayList<String> countryCodes, ArrayList<String> postalCodes, ArrayList<String> cities,
			ArrayList<String> regionCodes, ArrayList<String> streets, ArrayList<String> houseNumbers,
			ArrayList<Double> distances) throws OperationFailedException;

	/**
	 * Null, empty and text made only of spaces or control characters all count as absent. trim
	 * removes every character up to U+0020, so a lone tab is absent too.
	 */
	protected static boolean hasText(String s)
	{
		return s != null && !s.trim().isEmpty();
	}
}
