/*
 * Reads one geocoding service's settings from a ConfigNode and builds a per-request connector from
 * them. The provider is lower-cased and checked at construction, so createConnector only has to
 * choose between the two accepted values.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

/**
 * Instances of this class contain configuration settings for geocoding services.
 */
public final class GeocoderConfig extends NamedService implements GeocodeService {
    private final String provider;
    private final String url;
    private final String scheme;
    private final String clientId;
    private final String secret;
    private final int batchSize;
    private final AccessChecker cache;

    public GeocoderConfig(ConfigNode cfg, String name, AccessChecker cache) throws ConfigException {
        super(name);
        provider = cfg.getValue("provider", "GeoAnalytics").toLowerCase();
        if (!provider.equals("geoanalytics") && !provider.equals("esri")) {
            throw new ConfigException("Invalid provider for Geocoding service specified: " + provider);
        }
        // moduleUrl takes precedence over url, and one trailing slash is stripped, e.g. "a/b/"
        // becomes "a/b".
        String baseUrl = cfg.hasValue("moduleUrl") ? cfg.getValue("moduleUrl") : cfg.getValue("url", "");
        this.url = baseUrl.replaceAll("/$", "");
        scheme = cfg.getValue("scheme", "default");
        clientId = cfg.getValue("clientId", "");
        secret = cfg.getValue("secret", "");
        // batchSize defaults to -1 and is passed only to the connector used for the non-default
        // provider.
        batchSize = cfg.getValue("batchSize", -1);
        this.cache = cache;
    }

    /**
     * Each call returns a new connector bound to the given request context.
     */
    public final GeoCodeResolver createConnector(RequestContext context) {
        if (provider.equals("geoanalytics")) {
            return new GeocodeConnector(url, scheme, context);
        }
        else {
            return new EsriGeocoder(url, clientId, secret, batchSize, context, cache);
        }
    }

}
