package prirotor.server.impl;

import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Location;

/**
 * Where an IP address lies, as an IP lookup database gives it: the country (name and ISO code),
 * the city, the code of the first-level subdivision and the position. Values the database does
 * not hold are null.
 */
public final class IpLookupResult {
    private final String ip;
    private final String countryName;
    private final String countryIso2;
    private final String city;
    private final String adm1Code;
    private final String geometry;

    public IpLookupResult(CityResponse response, String ip) {
        // The address is stored as the caller passed it.
        this.ip = ip;
        this.countryName = response.getCountry().getName();
        this.countryIso2 = response.getCountry().getIsoCode();
        this.city = response.getCity().getName();
        // The least specific subdivision is the first level, for example a state rather than a
        // county.
        this.adm1Code = response.getLeastSpecificSubdivision().getIsoCode();
        final Location location = response.getLocation();
        // The position is written like a point of a dataset: [longitude,latitude].
        this.geometry = location.getLatitude() == null || location.getLongitude() == null ? null
                : "[" + location.getLongitude() + "," + location.getLatitude() + "]";
    }

    public final String getIp() {
        return ip;
    }

    public final String getCountryName() {
        return countryName;
    }

    public final String getCountryIso2() {
        return countryIso2;
    }

    public final String getCity() {
        return city;
    }

    public final String getAdm1Code() {
        return adm1Code;
    }

    /** @return the position as [longitude,latitude], or null */
    public final String getGeometry() {
        return geometry;
    }
}
