/*
 * Read-only Map view over a servlet request's parameters, with each get looked up live through the
 * request. A key beginning with "header:" falls back to the header named by the rest of the key
 * when no parameter has that exact name. The key set is read once and cached, and it holds only
 * parameter names, never header keys. Every mutating method and entrySet throw
 * UnsupportedOperationException.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Extracts request parameters on demand to provide a mapping of request string to value.
 * 
 */
public final class RequestParameterMap implements Map {

	private final HttpServletRequest request;
	/**
	 * Filled on the first keySet call and never refreshed; size, isEmpty, values and containsValue
	 * all go through it.
	 */
	private HashSet<String>			keyCache;

	/**
	 * @param request The servlet request containing the parameters.
	 */
	public RequestParameterMap(final HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("clear");
	}

	@Override
	public boolean containsKey(final Object key) {
		return getParameterValue(key) != null;
	}

	@Override
	public boolean containsValue(final Object value) {
		return values().contains(value);
	}

	@Override
	@NonNull
	public Set<Map.Entry<String, String>> entrySet() {
		throw new UnsupportedOperationException("entrySet");
	}

	private String getParameterValue(final Object key) {
		// A key that is not a String fails here with ClassCastException.
		final String parameterName = (String) key;
		String value = request.getParameter(parameterName);
		if (value == null) {
			final String headerName = "header:";
			// Example: "header:Accept" with no parameter of that name returns getHeader("Accept").
			if (parameterName.startsWith(headerName))
				value = request.getHeader(parameterName.substring(headerName.length()));
		}
		return value;
	}

	@Override
	public boolean isEmpty() {
		return keySet().isEmpty();
	}

	@Override
	@NonNull
	public Set<String> keySet() {
		if (keyCache == null) {
			keyCache = new HashSet<>();

			final Enumeration<?> keys = request.getParameterNames();
			while (keys.hasMoreElements())
				keyCache.add((String) keys.nextElement());
		}

		return keyCache;
	}

	@Override
	public void putAll(@NonNull final Map map) {
		throw new UnsupportedOperationException("putAll");
	}

	@Override
	public int size() {
		return keySet().size();
	}

	@Override
	@NonNull
	public Collection<String> values() {
		final Set<String> keys = keySet();
		final ArrayList<String> values = new ArrayList<String>();
		// Each name adds its first value, and the list is rebuilt on every call, so containsValue
		// is a linear scan.
		for (String key : keys)
			values.add(request.getParameter(key));
		return values;
	}

	@Override
	public Object remove(final Object key) {
		throw new UnsupportedOperationException("remove");
	}

	@Override
	public Object put(final Object key, final Object value) {
		throw new UnsupportedOperationException("put");
	}

	@Override
	public Object get(final Object key) {
		return getParameterValue(key);
	}

}
