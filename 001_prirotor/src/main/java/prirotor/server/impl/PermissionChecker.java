/*
 * Decides whether a request's key may use an operation, a dataset type, a geometry service, a
 * route service or a URL, by asking a ServiceAccessManager about permission strings of the form
 * "account:category:name". A single lookup table, filled once in the constructor, maps lowercased
 * operation and dataset-type names to permission names; checkAccess and checkWrite consult it,
 * while checkDelete and checkAdmin use the lowercased name directly. Names missing from the table
 * yield false without asking the manager. checkAccess also calls checkWrite for the two named
 * lookups, so they need both an operation permission and the location service dataset permission.
 */
package prirotor.server.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

public final class PermissionChecker implements AccessChecker {

    private final ServiceAccessManager serviceAccessManager;

    /**
     * Holds two kinds of key in one map, operation names and dataset types, so the two lists must
     * not reuse a name.
     */
    private final Map<String,String> operationTypes = new HashMap<>();

    /** Create a PermissionChecker.
     *
     * @param serviceAccessManager manager used for the access checks
     * @param config configuration node
     */
    public PermissionChecker(final ServiceAccessManager serviceAccessManager, final ConfigNode config) {
        this.serviceAccessManager = serviceAccessManager;
        // operation, permission name
        operationTypes.put("binning".toLowerCase(), "indexing");
        operationTypes.put("SpatialIndex".toLowerCase(), "indexing");
        operationTypes.put("closest".toLowerCase(), "geometrics");
        operationTypes.put("closer".toLowerCase(), "geometrics");
        operationTypes.put("cluster".toLowerCase(), "geometrics");
        operationTypes.put("dissolve".toLowerCase(), "geometrics");
        operationTypes.put("simplify".toLowerCase(), "geometrics");
        operationTypes.put("intersects".toLowerCase(), "geometrics");
        operationTypes.put("intersectsmost".toLowerCase(), "geometrics");
        operationTypes.put("iplookup".toLowerCase(), "geometrics");
        operationTypes.put("namedpointlookup".toLowerCase(), "geometrics");
        operationTypes.put("namedarealookup".toLowerCase(), "geometrics");
        operationTypes.put("AddressPointLookup".toLowerCase(), "geocoding");
        operationTypes.put("PointToAddressLookup".toLowerCase(), "geocoding");
        operationTypes.put("within".toLowerCase(), "geometrics");
        operationTypes.put("Load".toLowerCase(), "geometrics");
        operationTypes.put("routes".toLowerCase(), "geometrics");
        operationTypes.put("travelAreas".toLowerCase(), "geometrics");

        // dataset, permission name
        operationTypes.put("csv", "file");
        operationTypes.put("geofile", "file");
        operationTypes.put("inline", "inline");
        operationTypes.put("locationservice", "locationservice");

        // With the flag off, which is its default, "database" has no entry and checkWrite returns
        // false for it.
        if (config.getValue("enableDatabaseAccess", false)) {
            operationTypes.put("database", "file");
        }

    }

    @Override
    public final boolean checkAccess(final @NonNull String operation, final @NonNull RequestContext context,
            final boolean throwOnMissing)
                    throws OperationFailedException {
        // An unknown operation returns false without throwing, even when throwOnMissing is true;
        // for example "Foo" is not in the table and yields false.
        final String permission = operationTypes.get(operation.toLowerCase());
        if (permission == null) {
            return false;
        }
        // For account "a1" and operation "Dissolve" this asks for "a1:operations:geometrics"; only
        // this check passes context.enabled, while the others pass false.
        final ServiceAccessManager.AccessResult ok =
                serviceAccessManager.checkAccessForKey(context.apiKey, context.account + ":operations:" + permission,
                        context.referer,
                        context.forwardedFor, context.enabled);
        if (!ok.isGranted()) {
            if (throwOnMissing) {
                throw new OperationFailedException(
                        "You are not allowed to use the " + operation + " operation: " + ok.getMessage());
            }
            return false;
        }

        // check address points also for location service
        if (operation.equalsIgnoreCase("namedpointlookup")
                || operation.equalsIgnoreCase("namedarealookup")) {
            try {
                return checkWrite("locationservice", context, throwOnMissing);
            } catch (final DataSourceException e) {
                throw new OperationFailedException(e);
            }
        }

        return true;
    }

    @Override
    public final boolean checkWrite(final @NonNull String writeOperation, final @NonNull RequestContext context,
            final boolean throwOnMissing)
                    throws DataSourceException {
        // Dataset types resolve through the same table, so "CSV" maps to "file" and asks for
        // "<account>:datasets:file".
        final String permission = operationTypes.get(writeOperation.toLowerCase());
        if (permission == null) {
            return false;
        }
        final ServiceAccessManager.AccessResult ok =
                serviceAccessManager.checkAccessForKey(context.apiKey, context.account + ":datasets:" + permission,
                        context.referer, context.forwardedFor, false);
        if (!ok.isGranted()) {
            if (throwOnMissing) {
                throw new DataSourceException("You are not allowed to use the " + writeOperation + " dataset type: "
                        + ok.getMessage());
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean checkDelete(final @NonNull String geometryOperation, final @NonNull RequestContext context,
            final boolean throwOnMissing)
                    throws StatusException {
        // Throws on missing access regardless of throwOnMissing.
        final ServiceAccessManager.AccessResult ok =
                serviceAccessManager.checkAccessForKey(context.apiKey,
                            context.account + ":geometry:" + geometryOperation.toLowerCase(), context.referer,
                            context.forwardedFor, false);
        if (!ok.isGranted()) {
                throw new DataSourceException("You are not allowed to use the " + geometryOperation
                            + " geometry service: " + ok.getMessage());
        }

        return true;
    }

    @Override
    public final boolean checkAdmin(final @NonNull String adminOperation, final @NonNull RequestContext context,
            final boolean throwOnMissing) throws StatusException {
        final ServiceAccessManager.AccessResult ok =
                serviceAccessManager.checkAccessForKey(context.apiKey,
                            context.account + ":route:" + adminOperation.toLowerCase(), context.referer,
                            context.forwardedFor, false);
        if (!ok.isGranted()) {
            if (throwOnMissing) {
                throw new DataSourceException("You are not allowed to use the " + adminOperation
                        + " route service: " + ok.getMessage());
            }
            return false;
        }
        return true;
    }

    @Override
    public final boolean isValid(final @NonNull RequestContext context) {
        // Grants only when the key holds the bigdata dataset permission; denial returns false and
        // never throws.
        final ServiceAccessManager.AccessResult ok =
                serviceAccessManager.checkAccessForKey(context.apiKey,
                        context.account + ":datasets:bigdata",
                        context.referer,
                        context.forwardedFor, false);
        return ok.isGranted();
    }

    @Override
    public final boolean isValidFor(final @NonNull RequestContext context, boolean throwOnMissing)
            throws DataSourceException {
        // Same pattern as isValid, but for the plus dataset permission.
        final ServiceAccessManager.AccessResult ok =
                serviceAccessManager.checkAccessForKey(context.apiKey,
                        context.account + ":datasets:plus",
                        context.referer,
                        context.forwardedFor, false);
        ok.isGranted();
        return ok.isGranted();
    }

    @Override
    public final boolean checkUser(final @NonNull String url, final @NonNull RequestContext context)
            throws DataSourceException {

        final URL urlObj;
        try {
            // A malformed URL is reported as a DataSourceException rather than returning false.
            urlObj = new URL(url);
        } catch (final MalformedURLException e) {
            throw new DataSourceException(e);
        }
        // If file: protocol is used, check user's access to local files.
        if (urlObj.getProtocol().equals("file")) {
            // Local file URLs need the localfile dataset permission; a denial always throws, since
            // this method has no flag to suppress it.
            final ServiceAccessManager.AccessResult ok = serviceAccessManager.checkAccessForKey(context.apiKey,
                    context.account + ":datasets:localfile",
                    context.referer,
                    context.forwardedFor, false);

            if (!ok.isGranted()) {
                throw new DataSourceException("File URLs are not allowed. '" + url + "'");
            }
        }
        // Don't allow jar URLs
        else if (urlObj.getProtocol().equals("jar")) {
            // Jar URLs are refused for every key; any other protocol, such as http, passes with
            // true.
            throw new DataSourceException("Jar URLs are not allowed. '" + url + "'");
        }

        return true;
    }

    @Override
    public final void recordUsage(final @NonNull String operation, final @NonNull RequestContext context,
            final int usage) {
        if (serviceAccessManager != null) {
            // Usage is recorded against the key without its id suffix and the referer reduced to
            // its origin, with an empty string as the second argument.
            serviceAccessManager.recordUsage(
                    operation, "", ServerUtil.stripIdSuffix(context.apiKey),
                    RequestUtil.getUrlOrigin(context.referer),
                    context.forwardedFor, usage);
        }
    }
}
