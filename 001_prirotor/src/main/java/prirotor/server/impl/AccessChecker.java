package prirotor.server.impl;

/**
 * The permission checks of the geo-analytics services: operations, dataset types, geometry and
 * route services, row limits and file URLs, for the key of a request.
 */
public interface AccessChecker
{
	/** May the key use the operation? */
	boolean checkAccess(String operation, RequestContext context, boolean throwOnMissing) throws StatusException;

	/** May the key use the dataset type? */
	boolean checkWrite(String datasetType, RequestContext context, boolean throwOnMissing) throws DataSourceException;

	/** May the key use the geometry service? */
	boolean checkDelete(String geometryService, RequestContext context, boolean throwOnMissing) throws StatusException;

	/** May the key use the route service? */
	boolean checkAdmin(String routeService, RequestContext context, boolean throwOnMissing) throws StatusException;

	/** Is the key free of the dataset row limit? */
	boolean isValid(RequestContext context);

	/** Does the key have the licensed (higher) row limit? */
	boolean isValidFor(RequestContext context, boolean throwOnMissing) throws DataSourceException;

	/** May the key read from the URL? */
	boolean checkUser(String url, RequestContext context) throws DataSourceException;

	/**
	 * This one answers no question and declares no checked exception, so a failure here can only
	 * surface unchecked.
	 */
	void recordUsage(String operation, RequestContext context, int usage);
}
