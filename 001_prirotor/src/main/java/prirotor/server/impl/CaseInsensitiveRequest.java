/*
 * Request wrapper that copies the parameter map once, at construction, with every name
 * upper-cased, so lookups match a name in any case.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Parameter names without regard to case.
 * 
 */
public final class CaseInsensitiveRequest extends HttpServletRequestWrapper {

	private final Map<String, String[]>	upperCaseParams;

	/**
	 * @param request The wrapped request.
	 */
	public CaseInsensitiveRequest(final HttpServletRequest request) {
		super(request);
		final Map<String, String[]> params = request.getParameterMap();
		upperCaseParams = new HashMap<>();
		// Names differing only in case collide, and just one of their value arrays survives.
		for (String key : params.keySet())
			upperCaseParams.put(key.toUpperCase(), params.get(key));
	}

	@Override
	public String getParameter(final String name) {
		// Returns only the first value; a null name throws NullPointerException here.
		String[] params = upperCaseParams.get(name.toUpperCase());
		if (params == null)
			return null;
		else
			return params[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// The keys in this map are upper-cased.
		return upperCaseParams;
	}

}
