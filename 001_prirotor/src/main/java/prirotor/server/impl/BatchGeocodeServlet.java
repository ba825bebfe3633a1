package prirotor.server.impl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.geocodemodule.GeocodeModule2;

/**
 * Servlet for batch geocoding in the geocode2 module: one POST holds many forward and reverse
 * requests, answered in one reply in request order. Only POST requests are supported.
 * <p>
 * The body is an XML document:
 * <pre>
 * &lt;requestset scheme="..." key="..." [other Geocode parameters]&gt;
 *   &lt;request address="..." locationId="..."/&gt;   (forward)
 *   &lt;request x="..." y="..." locationId="..."/&gt;  (reverse)
 * &lt;/requestset&gt;
 * </pre>
 * Each request takes the Geocode parameters from its own attributes, then from the requestset's,
 * with maxAnswers 1 unless given and strict="true" for strict matching. The reply is a resultset
 * as Geocode writes it (outputFormat of the URL, XML by default) holding the locations of every
 * request in turn, each with its originalAddress and locationId.
 */
public final class BatchGeocodeServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger("prirotor.server.geocodemodule.BatchGeocode");

    private final GeocodeModule2 geocodeModule;
    private final GeocodeManager geocodeManager;

    public BatchGeocodeServlet(final GeocodeModule2 gmod,
            final ServiceAccessManager aliasRegistry,
            final BaseAccessController securityManager) {
        this.geocodeModule = gmod;
        this.geocodeManager = new GeocodeManager(gmod, aliasRegistry, securityManager);
    }


    @Override
    protected final void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // CORS headers are set first, so error replies carry them as well.
        RequestUtil.setCorsHeaders(resp, "*", "POST");

        final XmlConfig requestSet;
        final ConfigNode[] requests;
        try {
            // A body that is not a requestset document is answered with 400 before any scheme or
            // key is looked at.
            requestSet = new XmlConfig(req.getInputStream(), "requestset");
            requests = requestSet.getSubNodes("request");
        } catch (final XmlParseException | ConfigException exception) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request set: " + exception.getMessage());
            return;
        }
        // getSchemeFromConfig and resolveScheme have already written the failure when null.
        final String schemeName = GeocodeManager.getSchemeFromConfig(resp, requestSet);
        if (schemeName == null) { return; }
        // A key attribute in the request set takes precedence over the key parameter of the URL.
        final String key = requestSet.getValue("key", ServerUtil.getKeyParameter(req));
        final GeocodingScheme scheme = this.geocodeManager.resolveScheme(req, resp, schemeName, key);
        if (scheme == null) { return; }
        try {
            // A denied request gets the exception's status code and no body, since no output has
            // been started yet.
            GeocodeManager.checkAccess(req, scheme);
        } catch (final HttpStatusException exception) {
            resp.sendError(exception.statusCode);
            return;
        }

        // Output is begun only after every check has passed, so the earlier failures can still set
        // their own status.
        final ResponseWriter out = ServerUtil.createOutput(req, resp, "xml", scheme.charset, false);
        out.beginArray("resultset");
        for (final ConfigNode request : requests) {
            try {
                final ConfigNode params = mergeParameters(requestSet, request);
                // Strict matching is off unless the merged parameters say strict="true".
                final SearchSettings options = new SearchSettings(params, scheme, params.getValue("strict", false));
                ResultSetFormatter.writeResults(new ReverseGeocodeEngine(options).geocode(), options, out, true);
            } catch (final Exception exception) {
                // A request that fails gets no location; the others are still answered.
                logger.error("Batch geocoding failed for address=" + request.getValue("address", "")
                        + " x=" + request.getValue("x", "") + " y=" + request.getValue("y", ""), exception);
            }
        }
        out.endArray();
        out.finish();

        // The count includes requests that failed and got no location.
        this.geocodeManager.logGeocode(req, key, schemeName, requests.length);
        this.geocodeModule.logRequest("BGC", schemeName, RequestUtil.getNormalizedClientAddress(req));
    }


    /** The request's attributes over the request set's, over maxAnswers 1. */
    static private ConfigNode mergeParameters(final ConfigNode requestSet, final ConfigNode request) {
        final HashMap<String, Object> values = new HashMap<>();
        // Put first so that either the request set or the request can override it.
        values.put("maxAnswers", "1");
        // The request set is merged first and the request second, so the request's own attributes
        // win.
        for (final ConfigNode node : new ConfigNode[] { requestSet, request }) {
            for (final Enumeration<?> names = node.getNames(); names.hasMoreElements(); ) {
                final String name = (String) names.nextElement();
                values.put(name, node.getValue(name, ""));
            }
        }
        return new MapConfigNode(values, "request", false);
    }
}
