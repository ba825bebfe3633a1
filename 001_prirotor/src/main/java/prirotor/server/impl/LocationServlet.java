/*
 * HTTP endpoint for the GeoAnalytics module. The lower-cased path picks between an IP lookup,
 * which the module's geometry registry handles, and a location lookup. The location lookup reads a
 * line-based request body, builds a LocationDataSet and writes it as text. A StatusException
 * becomes the response body and status. IOExceptions while responding are dropped.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class LocationServlet extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger("prirotor.server.geoanalyticsmodule.LocationServlet");
	
	private GeoAnalyticsModule module;
	
	public LocationServlet(GeoAnalyticsModule module) {
		this.module = module;
	}
	
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// to allow cross-domain requests.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
		
		// Matching ignores case, so "/LookupIP" works too. A function that matches neither case
		// writes nothing and leaves the default status.
		String function = RequestUtil.getTrimmedPathInfo(request).toLowerCase();
		LocationRoutes lookupService;
		lookupService = this.module.geometryRegistry;
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application");
		
		request.setCharacterEncoding("UTF-8");
		try (
			OutputStream os = response.getOutputStream();
			InputStream is = request.getInputStream();
		) {
			try {
				String key = ServerUtil.getKeyParameter(request);
				// The version "1.3" set here is later passed to the text exporter to pick the
				// output format.
				RequestContext context = new RequestContext(
					key,
					"geoanalytics",
					request.getHeader("referer"),
					RequestUtil.getNormalizedClientAddress(request),
					"1.3",
					true
				);
				
				switch (function) {
				case "lookupip": {
					lookupService.processIpLookup(is, os, context);
					break;
				}
				case "lookuplocation": {
					processLocationLookup(context, os, is, lookupService);
					break;
				}
				}
			}		
			catch (StatusException e) {
				// The exception's message becomes the body and its status code the response
				// status.
				logger.error("Error processing request.", e);
				os.write(e.getMessage().getBytes());
				response.setStatus(e.getStatusCode());
			}
			
			// flush inside the try, so that errors on flush() are not suppressed by the automatic close.
			os.flush();
		}
		catch (IOException e) {
			// errors while sending the response are ignored.
		}
	}
	
	/**
	 * The request body is read line by line: the service name, area service, point service, lookup
	 * data, geometry type, a name count, then that many names. The service name goes through
	 * config.checkDelete before anything else is read, and a StatusException from it ends the
	 * request.
	 */
	private void processLocationLookup(RequestContext request, OutputStream os, InputStream reqstr, LocationRoutes lookupService) throws StatusException {
		LineReader reader = new LineReader(new InputStreamReader(reqstr, StandardCharsets.UTF_8));
		try {
			String service;
			if ((service = reader.readLine()) == null || service.isEmpty())
				throw new StatusException("The first line must be the name of the service you want to use.");

			lookupService.config.checkDelete(service, request, true);

			String areaServiceName = reader.readLine();
			String pointServiceName = reader.readLine();
			String lookupData = reader.readLine();
			String geoType;
			if ((geoType = reader.readLine()) == null || geoType.isEmpty())
				throw new StatusException("The fifth line must be either 'point' or 'area'.");
			
			String numStr;
			if ((numStr = reader.readLine()) == null || numStr.isEmpty())
				throw new StatusException("The sixth line must be number of names in the request.");

			int numNames;
			try {
				numNames = Integer.parseInt(numStr);
			}
			catch (NumberFormatException e) {
				throw new StatusException("The sixth line must be number of names in the request.");
			}
			// A count of zero is allowed and yields an empty name list, which the branch below
			// depends on.
			if (numNames < 0)
				throw new StatusException("The sixth line must be number of names in the request.");

			List<String> names = LocationRoutes.readLines(reader, numNames);
			
			final GeometryLocationService geoService;
			geoService = lookupService.registry.getLocationService(service);
			
			LocationDataSet dataSet;
			// The second part of the condition already needs a non-empty point service name, so
			// this branch runs exactly when there are no names and the point service name is
			// non-empty. It then loads the whole lookup keyed by LocationDbId instead of looking
			// up names.
			if (names.isEmpty() && (pointServiceName != null && !pointServiceName.isEmpty() || lookupData != null && pointServiceName != null && !pointServiceName.isEmpty())) {
				dataSet = new LocationDataSet(pointServiceName, lookupData, areaServiceName, "remoteLookup", geoType, "LocationDbId", "DB", geoService, true);
				DataSetBuilder dataSetBuilder = new DataSetBuilder(dataSet.keyField);
				// Geometry is treated as area only when line five is exactly "area". Any other
				// value is handled as non-area.
				dataSet.locationService.writeLookup(dataSet.sourceName, dataSet.indexName, dataSetBuilder, dataSet.fieldPrefix, dataSet.geometryType.equals("area"), -1);
				dataSet.populate(dataSetBuilder);
			}
			else {
				dataSet = new LocationDataSet(pointServiceName, lookupData, areaServiceName, "remoteLookup", geoType, "Name", "DB",
					geoService
				);
				dataSet.lookup(names);
			}
			
			// The PrintStream does not flush on its own. The body goes out through the flush of os
			// in doPost.
			TextExporter.writeDataSetWithVersion(dataSet, new PrintStream(os, false, "UTF8"), request.version);
		}
		catch (IOException e) {
			// Read and write failures are logged and wrapped, so doPost sends the message back as
			// an error body.
			LocationRoutes.logger.error(e);
			throw new StatusException(e);
		}
	}
}
