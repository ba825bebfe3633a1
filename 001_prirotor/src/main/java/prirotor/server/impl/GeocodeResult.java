package prirotor.server.impl;

/**
 * Plain holder for one geocoding match; fields are filled within the package. The geometry
 * services' name lookups use it too: the item asked for (query, its lower-cased name key, the
 * country, admin1 and admin2 it names and a type filter) and, once found, the place (id, prio,
 * type, country, admin1, admin2, latitude and longitude, or the area's geometry JSON). status is 0
 * unresolved, 1 resolved, 2 ambiguous.
 */
public final class GeocodeResult {
    String name;
    String type;
    public String address;
    String streetName;
    String city;
    String county;
    String state;
    String zip;
    String country;
    double latitude;
    double longitude;
    String locationId;
    String matchType;
    byte score;
    int precision;
    int status;
    String query;
    String key;
    String queryCountry;
    String queryAdmin1;
    String queryAdmin2;
    String typeFilter;
    String id;
    int prio;
    String admin1;
    String admin2;
    String geometryJson;

    GeocodeResult() {
    }

}
