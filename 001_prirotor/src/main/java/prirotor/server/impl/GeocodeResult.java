package prirotor.server.impl;

/**
 * Plain holder for one geocoding match; fields are filled within the package.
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
    String status;

    GeocodeResult() {
    }

}
