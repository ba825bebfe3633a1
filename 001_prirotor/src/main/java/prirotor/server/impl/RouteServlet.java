/*
 * Serves the route HTTP API and treats GET and POST alike. A request passes through these steps in
 * order: a ResponseFormatter is built from format and callback, a POST body is parsed as XML, and
 * the service name and key are read. The access manager then checks the key, the route service is
 * looked up, and the path info picks the engine command. Each failure is written through the
 * formatter as an error code, message and HTTP status, and usage is logged only after a command
 * completes.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.route2module.Route2Module;

/** Basic HTTP servlet that proxies requests to the route2 library.
 */
public final class RouteServlet extends HttpServlet {
	/**
	 * A read-only view of the module's map, so later changes to that map stay visible here.
	 */
	private final Map<String, RouteService> routeServices ;
	private final Route2Module route2Module ;
	
	
	
	public RouteServlet(@NonNull Route2Module route2Module) {
		this.route2Module = route2Module ;
		this.routeServices = Collections.unmodifiableMap(this.route2Module.routeServices) ;
	}
	
	
	
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doPost(request, response) ;
    }
    
    
    
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// Headers are set before anything is written, because a committed response ignores them.
    	RequestUtil.setCorsHeaders(response, "*", "GET,POST") ;
    	response.setHeader("Cache-Control", "no-cache") ;
    	
    	String formatStr = request.getParameter("format") ;
    	ResponseFormatter w ;
    	try {
    		w = new ResponseFormatter(formatStr, response, request.getParameter("callback")) ;
    	}
    	catch (Exception e) {
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage()) ;
    		return ;
    	}
    	
    	XmlConfig body = null ;
    	String httpMethod = request.getMethod() ;
    	// Only POST reads a body; on GET, body stays null and parameters come from the query
    	// alone.
    	if ("POST".equals(httpMethod)) {
    		try {
    			body = new XmlConfig(request.getInputStream(), null) ;
    		}
    		catch (XmlParseException e) {
    			w.writeNumber("FAILED_ROUTE", e.getMessage(), HttpServletResponse.SC_BAD_REQUEST) ;
    			return ;
    		}
    	}
    	
    	String serviceName ;
    	// Defaults to "default", so this branch runs only if RequestUtil yields null.
    	if ((serviceName = getParam("service", request, body, "default")) == null) {
    		w.writeNumber("PARAM_ERROR", "Missing service parameter.", HttpServletResponse.SC_BAD_REQUEST) ;
    		return ;
    	}
    	
    	// A missing key is passed on as the empty string.
    	String apiKey = getParam("key", request, body, "") ;
    	ServiceAccessManager accessManager = this.route2Module.server.getAccessConfig() ;
    	ServiceAccessManager.AccessResult ar = accessManager.checkAccessForKey(
    			apiKey, 
    			ArtifactIds.buildId("route2", "route", serviceName), 
    			request.getHeader("referer"), 
    			RequestUtil.getNormalizedClientAddress(request), 
    			false) ;
    	if (!ar.isGranted()) {
    		w.writeNumber("ACCESS_DENIED", ar.getMessage(), ar.getStatusCode()) ;
    		return ;
    	}
    	
    	RouteService rs ;
    	// Services are keyed by the URL the access manager derives from the name, not by the raw
    	// name.
    	if ((rs = this.routeServices.get(accessManager.getServiceUrlFor("route2", "route", serviceName))) == null) {
    		w.writeNumber("NO_SERVICE", "Could not find route service '" + serviceName + "'.", HttpServletResponse.SC_BAD_REQUEST) ;
    		return ;
    	}
    	
    	String servicePath = RequestUtil.getTrimmedPathInfo(request) ;
    	
        // Each parameter contributes only its first value, which is what getParameter returns.
        ConfigElement params = buildParameters(request) ;

        try {
	    	switch (servicePath) {
	    	case "route":
	            // A single route request counts as one unit of usage.
	            rs.engine.a(params, w) ;
	            accessManager.logUsageForKey(request, "route2", "route", serviceName, apiKey, 1) ;
	    		break ;
	    		
	    	case "routes":
	    		// This Exception is not a ConfigException, so it reaches the Throwable handler and
	    		// is answered as INTERNAL_ERROR with status 500.
	    		if (body == null) {
	    			throw new Exception("Tried to use 'routes' without posting any data.") ;
	    		}
	            // The count returned by the engine is logged as the usage amount, so batch
	            // requests are charged per returned unit.
	            int n = rs.engine.c(body, w) ;
	            accessManager.logUsageForKey(request, "route2", "route", serviceName, apiKey, n) ;
	    		break ;
	    		
	    	// Both spellings are accepted; a posted body takes precedence over the request
	    	// parameters.
	    	case "distancematrix":
	    	case "distanceMatrix":
	    		ConfigNode input = (body == null)?(params):(body) ;
	            rs.engine.b(input, w) ;
	            accessManager.logUsageForKey(request, "route2", "route", serviceName, apiKey, 1) ;
	    		break ;
	    		
	    	case "travelarea":
	    	case "travelArea":
	            rs.engine.d(params, w) ;
	            accessManager.logUsageForKey(request, "route2", "route", serviceName, apiKey, 1) ;
	    		break ;
	    		
	    	case "travelareas":
	    	case "travelAreas":
	    		if (body == null) {
	    			throw new Exception("Tried to use 'travelAreas' without posting any data.") ;
	    		}
	            n = rs.engine.a(w, body) ;
	            accessManager.logUsageForKey(request, "route2", "route", serviceName, apiKey, n) ;
	    		break ;
	    		
	    	// Unknown commands log no usage.
	    	default:
	    		w.writeNumber("NO_SERVICE", "Undefined command " + servicePath, HttpServletResponse.SC_BAD_REQUEST) ;
	    		break ;
	    	}
    	}
    	catch (ConfigException e) {
    		w.writeNumber("PARAM_ERROR", e.getMessage(), HttpServletResponse.SC_BAD_REQUEST) ;
    	}
    	catch (Throwable t) {
    		w.writeNumber("INTERNAL_ERROR", t.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR) ;
    	}
    }
    
    
    
    private static ConfigElement buildParameters(@NonNull HttpServletRequest request) {
        ConfigElement params = new ConfigElement("Parameters") ;
        Enumeration<String> names = request.getParameterNames() ;
        while (names.hasMoreElements()) {
        	String name = names.nextElement() ;
        	params.putValue(name, request.getParameter(name)) ;
        }
        return params ;
    }
    
    
    
    /**
     * The body value, or defaultValue when nothing was posted, is handed to RequestUtil as the
     * fallback for the request parameter.
     */
    private static @Nullable String getParam(@NonNull String name, @NonNull HttpServletRequest request, @Nullable XmlConfig body, @Nullable String defaultValue) {
    	return RequestUtil.getParameterOrDefault(request, name, (body == null)?(defaultValue):(body.getValue(name, defaultValue))) ;
    }
}
