package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.RoutesOperation;
import com.mivalor.geoanalytics.operations.SimplifyOperation;

import java.util.Collection;

/**
 * Builds operations from requests by name and holds the two row limits that are handed only to
 * closest, routes and travelareas; the others get no limit from here.
 */
public final class OperationFactory {
	private static final String[] categories = { "geometrics", "indexing", "geocoding" };
	private AccessChecker licenseChecker;
	private DataSourceConfig serviceRegistry;
	private final int defaultSizeLimit;
	private final int licensedSizeLimit;
	
	
	/**
	 * Creates an OperationFactory
	 * @param licenseChecker  License to be used
	 * @param serviceRegistry Service registry with configured services
	 * @param defaultSizeLimit Upper limit to the number of rows in a dataset to be processed with the default license
	 * @param licensedSizeLimit Upper limit to the number of rows in a dataset to be processed with a valid license 
	 */
	public OperationFactory(AccessChecker licenseChecker, DataSourceConfig serviceRegistry, final int defaultSizeLimit, final int licensedSizeLimit){
		this.licenseChecker = licenseChecker;
		this.serviceRegistry = serviceRegistry;			
		this.defaultSizeLimit = defaultSizeLimit;
		this.licensedSizeLimit = licensedSizeLimit;
	}
	
	
	/**
	 * Creates an operation from an OperationRequest
	 * @param request
	 * @param context
	 * @return A new operation
	 * @throws StatusException
	 */
	public final Operation create(OperationRequest request, RequestContext context) throws StatusException {

		// The name may be null (a query without an operation); it is replaced with an empty
		// string before the license check, which has no permission for it.
		String name = request.name;
		if (name == null) {
			// Without this, toLowerCase would throw on a null name.
			name = "";
		}
		
		// Verify license for that type
		if (!licenseChecker.checkAccess(name, context, true)){
			// A denied name fails with status 570 before the size limit is worked out or any
			// operation is built.
			throw new OperationFailedException("You are not allowed to use the " + name + " operation.");
		}
				
		// Verify license for individual services
		// ... individual services are verified by operations

		// Set size limit
		int sizeLimit;
		// The limit depends on the license being valid for the context as a whole, not on the
		// operation, so every limited operation in one request gets the same limit.
		if (licenseChecker.isValidFor(context, false)){ 
				sizeLimit = licensedSizeLimit;
		} else {
			sizeLimit = this.defaultSizeLimit;
		}
		
		// Matching ignores case, so "Routes" and "ROUTES" both pick the routes case; a new case
		// label must be written in lowercase or it can never match.
		switch (name.toLowerCase()) {
		case "cluster":
			return new ClusterOperation(request);
		case "dissolve":
			return new DissolveOperation(request);
		case "simplify":
			return new SimplifyOperation(request);
		case "within":
			return new WithinOperation(request);
			
		case "closest":
			// Only these cases take sizeLimit; an operation that needs the license row limit must
			// be passed it here, because nothing else in this factory applies it.
			return new ClosestOperation(request, serviceRegistry, context, licenseChecker, sizeLimit);
		case "closer":
			return new CloserOperation(request);
		case "intersects":
			return new IntersectsOperation(request);
		case "intersectsmost":
			return new IntersectsMostOperation(request);
		case "iplookup":
			return new IpLookupOperation(request,  serviceRegistry);
		case "binning":
			return new BinningOperation(request);
		case "spatialindex":
			return new SpatialIndexOperation(request);
		case "namedarealookup":
			return new NamedAreaLookupOperation(request,  serviceRegistry);
		case "namedpointlookup":
			return new NamedPointLookupOperation(request,  serviceRegistry);					
		case "load":
			return new DatasetLoadOperation(request);
		case "routes":
			return new RoutesOperation(request, context, serviceRegistry, licenseChecker, sizeLimit);
		case "travelareas":
			return new TravelAreasOperation(request, context, serviceRegistry, licenseChecker, sizeLimit);
		case "addresspointlookup":
			return new  AddressPointLookupOperation(request, context, serviceRegistry);	
		case "pointtoaddresslookup":
			return new  PointToAddressLookupOperation(request, context, serviceRegistry);	 				
		default:
			// Plain StatusException, so its status code differs from the 570 used for a license
			// denial.
			throw new StatusException("Unknown operation: " + name);
		}
	}
	
	
	/**
	 * Creates a suitable operation to pass the incoming datasets and a column selection to the next stage
	 * @param dataSets Datasets
	 * @param columnFilter Filter to be applied to the columns
	 * @return A new operation
	 */
	public static Operation forDataSets(Collection<DataSet> dataSets, ColumnFilter columnFilter) {
		return new DataSetsOperation(dataSets, columnFilter);
	}
	
	/**
	 * Creates a suitable operation to pass the incoming dataset and a column selection to the next stage
	 * @param dataSet the new dataset
	 * @return A new operation
	 */
	public static Operation forDataSet(DataSet dataSet, ColumnFilter cs) {
		return new DataSetsOperation(dataSet, cs);
	}
	
	
	/**
	 * Returns a JSON array of descriptors for the operations this context may use, in a fixed
	 * order; with nothing allowed it returns "[]".
	 */
	public final String describeOperations(RequestContext rc){
		try {
			StringBuilder sb = new StringBuilder("");
			
			// Address lookup
			if (licenseChecker.checkAccess("AddressPointLookup", rc, false)){
				sb.append(AddressPointLookupOperation.operationName).append(",");
			}
			
			// Binning
			if (licenseChecker.checkAccess("binning", rc, false)){
				// Each descriptor is appended with a trailing comma; the last comma is removed
				// after the loop, so every block must end with exactly one.
				sb.append("{\"name\": \"Binning\", \"parameters\": [{\"name\": \"dataset\", \"type\": \"dataset\", \"label\": \"Point Dataset\"}, {\"name\": \"type\", \"type\": \"string\", \"label\": \"Shape of bins\", \"default\": \"RECT\",")
				.append("\"options\": {\"RECT\": \"Rectangular\", \"HEX\": \"Hexagonal\"}}, ")
				.append("{\"name\": \"gridSize\", \"type\": \"real\", \"label\": \"Side length of bins (deg)\"},")
				.append("{\"name\": \"gridWidthHeightRatio\", \"type\": \"real\", \"label\": \"Bin width-height-ratio\", \"default\": \"1.5\"}")
				.append("]}")
				.append(",");
			}
			
			// Closest
			if (licenseChecker.checkAccess("closest", rc, false)){
				// Admin rights on the "default" service choose the route-based Closest descriptor;
				// all other callers see the bird-distance variant.
				if (licenseChecker.checkAdmin("default", rc, false)){
					sb.append(ClosestOperation.routeDescriptor).append(",");
				} else {
					sb.append(ClosestOperation.birdDescriptor).append(",");
				}
			}
			
			// Cluster
			if (licenseChecker.checkAccess("cluster", rc, false)){
				sb.append("{\"name\": \"Cluster\", \"parameters\": [{\"name\": \"points\", \"type\": \"dataset\", \"label\": \"Point Dataset\"}, {\"name\": \"distance\", \"type\": \"real\", \"label\": \"Distance (m)\"}]}")
				.append(",");
			}
			
			// Dissolve
			if (licenseChecker.checkAccess("dissolve", rc, false)){
				sb.append("{\"name\": \"Dissolve\", \"parameters\": [")
				.append("{\"name\": \"dissolveDef\", \"type\": \"dataset\", \"label\": \"Dissolve definition dataset\"},")
				.append("{\"name\": \"dataset\", \"type\": \"dataset\", \"label\": \"Geometries to dissolve\", \"optional\":\"true\"},")
				.append("{\"name\": \"dissolveField\", \"type\": \"string\", \"label\": \"Dissolve field\" },")
				.append("{\"name\": \"resolution\", \"type\": \"string\", \"label\": \"Resolution\", \"default\": \"auto\", \"options\": {\"auto\": \"Auto\", \"autolow\": \"Auto low\", \"autohigh\": \"Auto high\", \"source\": \"Source\"}} ")
				.append("]}")
				.append(",");
			}
			
			// Intersects and Intersect Most
			if (licenseChecker.checkAccess("intersects", rc, false)){
				sb.append(IntersectsOperation.NAME).append(",");
			}
			if (licenseChecker.checkAccess("intersectsmost", rc, false)){
				sb.append(IntersectsMostOperation.NAME).append(",");
			}
			
			// IP lookup
			if (licenseChecker.checkAccess("iplookup", rc, false)){
				sb.append("{\"name\": \"IPLookup\", \"parameters\": [{\"name\": \"ipTable\", \"type\": \"dataset\", \"label\": \"IP table\"}, {\"name\": \"ipField\", \"type\": \"string\", \"label\": \"IP field\"}]}")
				.append(",");
			}
			
			if (licenseChecker.checkAccess("Load", rc, false)){
				sb.append("{\"name\": \"Load\", \"parameters\": [{\"name\": \"dataset\", \"type\": \"dataset\", \"label\": \"Dataset\"}]}")
				.append(",");
			}
			
			// Named lookups
			if (licenseChecker.checkAccess("namedarealookup", rc, false)){
				sb.append(NamedAreaLookupOperation.NAME).append(",");
			}
			if (licenseChecker.checkAccess("namedpointlookup", rc, false)){
				sb.append(NamedPointLookupOperation.NAME).append(",");
			}
			
			// Point to address lookup
			if (licenseChecker.checkAccess("PointToAddressLookup", rc, false)){
				sb.append(PointToAddressLookupOperation.descriptor).append(",");
			}
					
			// Routes
			if (licenseChecker.checkAccess("routes", rc, false)){
				sb.append(RoutesOperation.operationName).append(",");
			}
			
			// Simplify
			if (licenseChecker.checkAccess("simplify", rc, false)){
				sb.append(SimplifyOperation.operationName).append(",");
			}

			// Spatial index
			if (licenseChecker.checkAccess("SpatialIndex", rc, false)){
				sb.append("{\"name\": \"SpatialIndex\", \"parameters\": [{\"name\": \"dataset\", \"type\": \"dataset\", \"label\": \"Point Dataset\"},")
				.append("{\"name\": \"gridSize\", \"type\": \"real\", \"label\": \"Side length of cells (deg)\", \"default\": \"0.04\"},")
				.append("{\"name\": \"gridWidthHeightRatio\", \"type\": \"real\", \"label\": \"Cell width-height-ratio\", \"default\": \"1.5\"},")
				.append("{\"name\": \"nLevels\", \"type\": \"int\", \"label\": \"Number of levels\", \"default\": \"6\"},")
				.append("{\"name\": \"levelFactor\", \"type\": \"int\", \"label\": \"Level factor\", \"default\": \"4\"}")
				.append("]}")
				.append(",");
			}
			
			// TravelAreas
			if (licenseChecker.checkAccess("travelAreas", rc, false)){
				sb.append(TravelAreasOperation.descriptor).append(",");
			}
			
			// Within
			if (licenseChecker.checkAccess("within", rc, false)){
				sb.append("{\"name\": \"Within\", \"parameters\": [{\"name\": \"enclosed\", \"type\": \"dataset\", \"label\": \"Dataset to test within on\"}, {\"name\": \"enclosing\", \"type\": \"dataset\", \"label\": \"Area dataset\"}]}")
				.append(",");
			}

			
			// Deletes the final trailing comma; the length guard keeps an empty builder from
			// throwing when no operation is allowed.
			if (sb.length() > 0){
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.insert(0, "[");			
			sb.append("]");
			return(sb.toString());
		} catch (StatusException e) {
			// StatusException from the checks is wrapped unchecked, so callers of this method do
			// not declare it.
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Creates a suitable operation to pass the incoming dataset and a column selection to the next stage
	 * @param dataSet the new dataset
	 * @return A new operation
	 */
	public static Operation forDataSetPassThrough(DataSet dataSet, ColumnFilter cs) {
		return new ProjectionOperation(dataSet, cs);
	}	
	
	
	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the
	 * categories for every later caller.
	 */
	public static  String[]  getCategories(){
		return OperationFactory.categories;
	}
	
}
