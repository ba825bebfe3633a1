package prirotor.server.impl;

import com.mivalor.route.RouteEngine;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.misc.XmlConfig;

/** A service for creating route and travel area planning calculations.
 */
public final class RouteService {
	public final String name ;
	public final RouteEngine engine ;
	

	
	/** Creates a new route service.
	 * @throws RaveException The config is missing or there is not enough memory.
	 * @throws ConfigException The route engine could not be created from the config.
	 */
	public RouteService(@NonNull ServiceConfig config) throws ConfigException, RaveException {
		this.name = config.getName() ;
		XmlConfig engineConfig = config.config ;
		// A service without engine config is rejected before any engine loading.
		if (engineConfig == null) {
			throw new RaveException("Config is null.") ;
		}
		try {
			this.engine = new RouteEngine(engineConfig) ;
		}
		catch (OutOfMemoryError e) {
			throw new RaveException("Error creating RouteEngine: Not enough memory to load route graph.") ;
		}
		catch (Exception e) {
			throw new ConfigParseException(engineConfig, "Error creating RouteEngine: " + e.getMessage()) ;
		}
	}
}
