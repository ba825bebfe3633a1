package prirotor.server.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Implements HTML-based diagnostics.
 */
public final class WmsDiagnosticsServlet extends AbstractDiagnosticsServlet {
    private final WmsProducers producers;
    
    /** Logging facility. */
    private final static Logger logger = Logger.getLogger("prirotor.server.mapmodule.wms.DiagnosticsPagesServlet");
    
    /**
     * Constructor.
     * @param producers the WMS producers whose configurations are shown
     * @param debugMode loads the page templates from the source folder instead of the class path
     */
    public WmsDiagnosticsServlet(final WmsProducers producers, final boolean debugMode) {
        // This fixed classpath prefix locates the diagnostics page templates.
        super("/prirotor/server/mapmodule/wms/diagnostics_pages/name/html/", debugMode);

        this.producers = producers;
    }
    
    @Override
    protected final Map<String, Object> buildModel(final HttpServletRequest req, final String requestedName) throws HttpStatusException {
        // The module URL is derived from the request and the requested name, before the producer
        // lookup.
        final String moduleUrlString = DiagnosticsPages.getModuleUrl(req, requestedName);
        
        WmsProducer producer;
        
        // An unknown name gives 404. The warning text has no space before "does".
        if((producer = producers.getProducer(requestedName)) == null) {
            logger.warn("Can't get diagnostics page since a configuration named " + requestedName + "does not exist.");
            // Each request for an unknown name logs one warning and then fails with 404.
            throw new HttpStatusException(404);
        }

        // Pages show the map snapshot held by the producer, not a live worker map.
        return DiagnosticsPages.buildPageModel(requestedName, moduleUrlString, producer.mapHolder);
    }
}
