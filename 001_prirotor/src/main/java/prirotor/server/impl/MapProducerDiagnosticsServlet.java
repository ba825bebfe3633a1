package prirotor.server.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Diagnostics pages of the map producers: a page per producer that shows its map and settings.
 */
public final class MapProducerDiagnosticsServlet extends AbstractDiagnosticsServlet {
	/**
	 * The logger is named after the mapproducer package, so logging settings for that name apply
	 * here.
	 */
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.mapproducer.DiagnosticsPagesServlet");

	private final MapProducers producers;

	/**
	 * @param producers the map producers shown
	 * @param debugMode loads the page templates from the source folder instead of the class path
	 */
	public MapProducerDiagnosticsServlet(final MapProducers producers, final boolean debugMode) {
		// Page templates are looked up under this path, from the source folder in debug mode.
		super("/prirotor/server/mapmodule/mapproducer/diagnostics_pages/name/html/", debugMode);
		this.producers = producers;
	}

	@Override
	protected final Map<String, Object> buildModel(final HttpServletRequest req, final String requestedName) throws HttpStatusException {
		// The name is looked up directly, with no alias resolution, so an alias gets a 404.
		final MapProducerInfo producer = producers.getProducer(requestedName);
		if (producer == null) {
			logger.warn("Can't get diagnostics page since a map producer named " + requestedName + " does not exist.");
			throw new HttpStatusException(404);
		}
		return DiagnosticsPages.buildPageModel(requestedName, DiagnosticsPages.getModuleUrl(req, requestedName), producer.snapshot);
	}
}
