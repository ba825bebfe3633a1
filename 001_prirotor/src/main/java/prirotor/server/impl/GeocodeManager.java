/*
 * Turns a scheme name into a GeocodingScheme, checks whether a request may use it, and records
 * usage. A caller gets the name with getSchemeParam (from the request) or getSchemeFromConfig
 * (from a config node), passes it to resolveScheme, then calls the static checkAccess on the
 * scheme, and logGeocode once the work is done. Each of the first three methods writes the error
 * status itself when it fails; the name methods and resolveScheme then return null, and
 * checkAccess throws HttpStatusException. On null the caller must stop and write nothing more.
 * Both injected access objects are shared by every request this manager serves.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.server.common.RequestAccessController;
import prirotor.server.geocodemodule.GeocodeModule2;

/**
 * This manager resolves a geocoding scheme from its name or an alias and checks access to it.
 */
public final class GeocodeManager {

    private static final Logger logger = Logger.getLogger("prirotor.server.geocodemodule.GeocodeManager");

    private final GeocodeModule2 geocodeModule;
    /**
     * Used only on the key-based alias path: it checks access for a key, maps the alias to a
     * service URL, and logs usage in logGeocode.
     */
    private final ServiceAccessManager aliasStore;
    /**
     * Consulted only for real scheme names and module aliases, and only to detect an expired
     * alias.
     */
    private final BaseAccessController aliasRegistry;

    public GeocodeManager(final GeocodeModule2 gmod,
            final ServiceAccessManager aliasStore,
            final BaseAccessController aliasRegistry) {
        this.geocodeModule = gmod;
        this.aliasStore = aliasStore;
        this.aliasRegistry = aliasRegistry;
    }


    /**
     * Only a missing parameter is rejected with 400; an empty "scheme=" value is returned as an
     * empty string.
     */
    static public String getSchemeParam(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {
        final String schemeName = req.getParameter("scheme");
        if (schemeName == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: scheme");
            return null;
        }
        return schemeName;
    }


    static public String getSchemeFromConfig(final HttpServletResponse resp,
            final ConfigNode cfgNode) throws IOException {
        // The "" default makes a missing entry and an empty value take the same path, both
        // answered with 400.
        final String schemeName = cfgNode.getValue("scheme", "");
        if ("".equals(schemeName)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: scheme");
            return null;
        }
        return schemeName;
    }


    /** Tries to get a valid scheme from the name provided. Returns result or null and the reason
     * for the failure of the operation is written into the response.
     */
    public final GeocodingScheme resolveScheme(final HttpServletRequest req, final HttpServletResponse resp,
            final String schemeName, final String key) throws IOException {
        final GeocodingScheme scheme;
        ServiceAccessManager.AccessResult result = null;
        // Names the module knows directly go through the expiry check and direct resolution; any
        // other name is treated as a key-protected alias.
        if (this.geocodeModule.schemes.schemes.containsKey(schemeName)
                || this.geocodeModule.schemes.registry.get().hasAlias(schemeName)) { // real name of scheme, or alias of the module
            // Status 3 means the alias has expired.
            final int status = this.aliasRegistry.checkAccess(schemeName, req.getRequestURL().toString());
            // Any status other than 3 is not rejected here.
            if (status == 3) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Alias '%s' has expired.", schemeName));
                return null;
            }
            scheme = this.geocodeModule.schemes.resolve(schemeName);
        } else {  // an alias
            final String referer = req.getHeader("referer");
            final String clientIp = RequestUtil.getNormalizedClientAddress(req);
            // The access result is kept and judged only after the scheme lookup, so an unknown
            // scheme is answered with 503 before any access refusal.
            result = this.aliasStore.checkAccessForKey(
                    key, ArtifactIds.buildId("geocode2", "geocode", schemeName),
                    referer, clientIp, false);
            final String serviceUrl = this.aliasStore.getServiceUrlFor(
                    "geocode2", "geocode", schemeName);
            // The scheme is resolved from the service URL whether or not access was granted.
            scheme = this.geocodeModule.schemes.resolve(serviceUrl);
        }

        if (scheme == null) {
            final String message = String.format("Scheme '%s' does not exist.", schemeName);
            logger.info(message);
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
            return null;
        }

        // The result stays null on the direct-name path, so this check applies only to key-based
        // aliases; the denial response is written by the result itself.
        if (result != null && !result.isGranted()) {
            result.writeResponse(resp);
            return null;
        }

        return scheme;
    }


    static public void checkAccess(final HttpServletRequest req, final GeocodingScheme scheme)
            throws HttpStatusException {
        final RequestAccessController rac = scheme.accessController;
        // A scheme without its own access controller lets every request through.
        if (rac == null) {
            return;
        }

        final int validationFailureCode = rac.request("Geocode", new RequestParameterMap(req),
                RequestUtil.getClientAddress(req));
        // Codes 2 and 3 refuse the request; every other code lets it through.
        switch (validationFailureCode) {
            case 2:
                // Both refusal codes throw the same 403 with no cause, so a caller that logs
                // getCause() logs null here.
                throw new HttpStatusException(null, HttpServletResponse.SC_FORBIDDEN, (byte) 0);
            case 3:
                throw new HttpStatusException(null, HttpServletResponse.SC_FORBIDDEN, (byte) 0);
            default:
                return;
        }
    }


    public final void logGeocode(final @NonNull HttpServletRequest req, final @Nullable String key,
            final @Nullable String geocodeName, final int requestCount) {
        // Nothing is logged without a name; requestCount is passed through unchanged, and the
        // servlet passes 1.
        if (geocodeName != null) {
            this.aliasStore.logUsageForKey(req, "geocode2",
                    "geocode", geocodeName, key, requestCount);
        }
    }


}
