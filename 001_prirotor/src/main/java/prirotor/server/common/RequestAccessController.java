package prirotor.server.common;

import java.util.HashMap;

import prirotor.server.impl.RequestParameterMap;

/**
 * A plug-in that decides whether a request to a geocoding scheme is let through. The class is
 * named in the scheme's AccessController element, loaded with the plug-in class loader and made
 * with its public constructor without arguments.
 */
public interface RequestAccessController {

	/**
	 * Called once after the plug-in is made.
	 * @param args the name and value of each Argument element of the AccessController element
	 */
	void config(HashMap<String, String> args);

	/**
	 * @param operation the operation asked for, e.g. "Geocode"
	 * @param parameters the request's parameters
	 * @param clientIp the address of the client
	 * @return 2 or 3 to refuse the request (the caller answers 403), any other value to let it through
	 */
	int request(String operation, RequestParameterMap parameters, String clientIp);
}
