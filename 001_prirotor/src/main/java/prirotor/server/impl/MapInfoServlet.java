/*
 * Answers a map-info request with an XML description of a named map producer: its sorted layer
 * names, length unit, coordinate factor, scaled geo center and scale range. GET is routed to the
 * POST handler. The name is resolved either through the alias table, where only expiry is checked
 * and usage is logged, or through the access manager, which must grant access before its service
 * URL is used to find the producer. Each failure is written as an XML error with a code, message
 * and HTTP status.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Returns information about a GeoMap as XML. */
public final class MapInfoServlet extends HttpServlet {
	
	private final MapProducers producers;

	private final BaseAccessController aliasService;

	private final ServiceAccessManager accessControl;
	
	/** Constructor */
	public MapInfoServlet(MapProducers producers, BaseAccessController aliasService, ServiceAccessManager accessControl) {
		
		this.producers = producers;
		this.aliasService = aliasService;
		this.accessControl = accessControl;
	}


	/** Handles the GET request */
	@Override
	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}


	/** Handles the POST request */
	@Override
	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// Get parameter values.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
		ServerUtil.setNoCacheHeaders(response);
		
		final String name = request.getParameter("name");
		if (name == null)
			{
			// Only able to write xml because the requested format in unspecified.
			ResponseWriter output = ServerUtil.createOutput(request, response, "xml", null, true);
			output.writeError("PARAM_ERROR", "Missing parameter: name", HttpServletResponse.SC_BAD_REQUEST);
			return;
			}

		// Aliases have a different access rule.
		MapProducerInfo mapProducer;
		if (producers.aliases.get().hasAlias(name))
			{
			int aliasStatus = aliasService.checkAccess(name, request.getRequestURL().toString());
			// 3 means the alias has expired.
			if (aliasStatus == 3)
				{
				ResponseWriter output = ServerUtil.createOutput(request, response, "xml", null, true);
				output.writeError("PARAM_ERROR", String.format("Alias '%s' has expired.", name), HttpServletResponse.SC_BAD_REQUEST);
				return;
				}
			
			final String producerName = producers.resolveAlias(name);
			mapProducer = producers.getProducer(producerName);
			// Usage is logged only when the alias resolves to a known producer. An alias pointing
			// at an unknown producer falls through to the "No map producer" error below without a
			// log entry.
			if (mapProducer != null)
				accessControl.logUsage(request, "map2", "map", name, 1);
			}
		else
			{
			// The access check comes before the producer lookup, so a denied caller gets
			// ACCESS_DENIED with the result's own message and status code even when no producer
			// has that name.
			final ServiceAccessManager.AccessResult accessResult = accessControl.checkAccess(request, "map2", "map", name, false);
			if (!accessResult.isGranted())
				{
				ResponseWriter output = ServerUtil.createOutput(request, response, "xml", null, true);
				output.writeError("ACCESS_DENIED", accessResult.getMessage(), accessResult.getStatusCode());
				return;
				}
			String accessUrl = accessControl.getServiceUrlFor("map2", "map", name);
			mapProducer = producers.getProducer(accessUrl);
			}
		
		if (mapProducer == null)
			{
			ResponseWriter output = ServerUtil.createOutput(request, response, "xml", null, true);
			output.writeError("PARAM_ERROR", String.format("No map producer with name '%s'.", name), HttpServletResponse.SC_BAD_REQUEST);
			return;
			}
		
		// Created only once every check has passed, so a response holds either one error or one
		// mapInfo document.
		final ResponseWriter output = ServerUtil.createOutput(request, response, "xml", null, true);

		final MapSnapshot mapSnapshot = mapProducer.snapshot;
		// The geo center is scaled by this factor: geoCenterX 1000 with coordFactor 0.001 is
		// written as x=1.0. The factor itself is written alongside the scaled values.
		final double coordFactor = mapProducer.coordFactor;
		
		// Build the response. Geo coordinates are multiplied by coordFactor.
		output.startObject("mapInfo");
		output.writeString("name", name);
		output.startList("layerNames");
		// The snapshot holds the names already deduplicated and sorted, so the list order is the
		// same on every request.
		for (String layerName : mapSnapshot.layerNames)
			output.writeString("layerName", layerName);
		output.endList();
		output.writeString("lengthUnitCode", mapSnapshot.lengthUnitCode);
		output.writeValue("coordFactor", Double.toString(coordFactor));
		output.startObject("geoCenter");
		output.writeValue("x", Double.toString(mapSnapshot.geoCenterX * coordFactor));
		output.writeValue("y", Double.toString(mapSnapshot.geoCenterY * coordFactor));
		output.endObject();
		output.writeValue("minScale", Integer.toString(mapSnapshot.minScale));
		output.writeValue("maxScale", Integer.toString(mapSnapshot.maxScale));
		output.endObject();
		// Each start above is paired with its end before finish is called.
		output.finish();
	}

}
