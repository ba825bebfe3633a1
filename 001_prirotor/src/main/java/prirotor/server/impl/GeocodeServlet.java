/*
 * Answers GET geocoding requests for the geocode2 module; POST is refused. doGet sets CORS
 * headers, reads the scheme and key, and resolves the scheme through GeocodeManager, which writes
 * any error itself. It then checks access, builds SearchSettings from the request's "parameters"
 * node, runs a ReverseGeocodeEngine and writes the results as XML. Usage is logged only when at
 * least one answer was written. Failures while building settings or searching become
 * HttpStatusException with status 406.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.geocodemodule.GeocodeModule2;

/**
 * Servlet for the geocode2 module. Only GET requests are supported.
 * 
 * PARAMETERS:
 *   scheme, address, x, y
 */
public final class GeocodeServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger("prirotor.server.geocodemodule.Geocode");

    private final GeocodeModule2 geocodeModule;
    private final GeocodeManager geocodeManager;

    public GeocodeServlet(final GeocodeModule2 gmod,
            final ServiceAccessManager aliasRegistry,
            final BaseAccessController securityManager) {
        this.geocodeModule = gmod;
        // The ServiceAccessManager becomes the manager's key-based alias store, and the
        // BaseAccessController becomes its expiry check.
        this.geocodeManager = new GeocodeManager(gmod, aliasRegistry, securityManager);
    }


    @Override
    protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        RequestUtil.setCorsHeaders(resp, "*", "GET");

        final String schemeName = GeocodeManager.getSchemeParam(req, resp);
        // The key is read before the null check because resolveScheme needs it for alias access; a
        // missing scheme already has its 400 sent.
        final String key = ServerUtil.getKeyParameter(req);
        if (schemeName == null) { return; }
        final GeocodingScheme scheme = this.geocodeManager.resolveScheme(req, resp, schemeName, key);
        if (scheme == null) {
            return;
        }

        try {
            if (checkAccess(req, resp, scheme)) {
                // Usage is counted only when an answer was written, so denied requests and empty
                // results are not logged.
                this.geocodeManager.logGeocode(req, key, schemeName, 1);
                this.geocodeModule.logRequest("GC", schemeName, RequestUtil.getNormalizedClientAddress(req));
            }
        } catch (final HttpStatusException exception) {
            // Access refusals are handled inside checkAccess, so exceptions reaching here are 406
            // errors from building settings or searching; they are sent with their message.
            logger.error("Geocoding failed for " + describeRequest(req), exception.getCause());
            resp.sendError(exception.statusCode, exception.getMessage());
        }
    }


    @Override
    protected final void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // POST is answered with 500, not 405.
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "This servlet only support GET communication.");
    }


    static private boolean checkAccess(final HttpServletRequest req, final HttpServletResponse resp,
            final GeocodingScheme scheme) throws HttpStatusException, IOException {

        try {
            GeocodeManager.checkAccess(req, scheme);
        } catch (final HttpStatusException exception) {
            if (logger.isDebugEnabled()) {
                logger.debug("Access not allowed for " + describeRequest(req), exception.getCause());
            }
            // Only the status is sent, with no message, and false is returned so doGet logs no
            // usage.
            resp.sendError(exception.statusCode);
            return false;
        }

        // The search settings come from the request's parameters, read through the "parameters"
        // config node.
        final ServletConfigNode paramsCfg = new ServletConfigNode(req, "parameters");
        final SearchSettings options = buildSearchOptions(scheme, paramsCfg);

        final int outputCount = searchWithRetries(req, resp, scheme, paramsCfg, options);
        return (outputCount > 0);
    }


    /** Searches and writes the answers. While fewer answers were written than wanted although more
     * results exist, the search is repeated (at most three retries) with a doubled maximum. */
    static private int searchWithRetries(final HttpServletRequest req, final HttpServletResponse resp,
            final GeocodingScheme scheme, final ConfigNode paramsCfg,
            SearchSettings options) throws HttpStatusException, IOException {

        // For example, with a default of 10 answers the first search finds 25 results but only 8
        // are written. The next attempt searches with a maximum of 20, then 40, then 80.
        final int defaultMaxAnswers = options.maxAnswers;
        int corrAnswerCount = defaultMaxAnswers;
        int requestRetries = 0;
        int lastRequestCount = 0;
        while (true) {
            ++requestRetries;

            final ReverseGeocodeEngine engine = new ReverseGeocodeEngine(options);
            final List<AddressItem> results = runSearch(engine);
            if (logger.isDebugEnabled()) {
                logger.debug(describeRequest(req) + " (" + results.size() + " answers)");
            }
            final int numberOfResults = results.size();

            // The output uses the original maximum number of answers
            options.maxAnswers = defaultMaxAnswers;
            final ResponseWriter out = ServerUtil.createOutput(
                    req, resp, "xml", scheme.charset, false);
            final int returnedCount = ResultSetFormatter.writeResultSet(results, options, out);

            // Stops when enough answers were written, or on the fourth search. It also stops when
            // the search found no more results than the default, because a larger maximum cannot
            // add anything, or when it found as many as last time, because doubling gained
            // nothing.
            if (returnedCount >= defaultMaxAnswers || requestRetries > 3
                    || numberOfResults <= defaultMaxAnswers
                    || numberOfResults == lastRequestCount) {
                out.finish();
                return returnedCount;
            } else {
                lastRequestCount = numberOfResults;
                corrAnswerCount *= 2;
                // Settings are rebuilt from the config each time instead of reusing the old
                // object, and only the maximum is overridden.
                options = buildSearchOptions(scheme, paramsCfg);
                options.maxAnswers = corrAnswerCount;
                logger.debug("Retrying to get more answers.");
            }
        }
    }


    static private String describeRequest(final HttpServletRequest req) {
        // A missing parameter appears as the text "null".
        return ("address=" + req.getParameter("address")
                + " x=" + req.getParameter("x")
                + " y=" + req.getParameter("y"));
    }


    // UTILS -------------------------------------------------------------------

    static private List<AddressItem> runSearch(final ReverseGeocodeEngine engine)
            throws HttpStatusException {
        try {
            return engine.geocode();
        } catch (final Exception exception) {
            throw new HttpStatusException(exception, HttpServletResponse.SC_NOT_ACCEPTABLE);
        }
    }


    static private SearchSettings buildSearchOptions(final GeocodingScheme scheme,
            final ConfigNode config) throws HttpStatusException {
        try {
            return new SearchSettings(config, scheme, false);
        } catch (final RaveException exception) {
            // A settings error is reported as 406, the same status as a search failure.
            throw new HttpStatusException(exception, HttpServletResponse.SC_NOT_ACCEPTABLE);
        }
    }

}
