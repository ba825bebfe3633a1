package prirotor.server.impl;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

import prirotor.misc.ConfigNode;

/**
 * A <code>ConfigNode</code> backed by the parameters of a servlet request. The
 * request parameters are read regardless of the http method used. The node has
 * no sub nodes. All calls to the instance reflect the parameters of the request.
 */
public final class ServletConfigNode implements ConfigNode {

    /**
     * Name passed into the constructor
     */
    private final String name;

    /**
     * the request whose parameters this node reads
     */
    private final ServletRequest request;

    /**
     * Constructor for class
     * @param request
	 *      the request that this node is accessing
     * @param name
     *      the name of this node
     */
    public ServletConfigNode(ServletRequest request, String name) {
        this.request = request;
        this.name = name;
    }

    /**
     * Attempts a get on the contents value of the request. if an exception
     * occurs, will return an empty string.
     *
     * @return
     *      the the request value on the content if exists
     */
    public final String getContents() {
        // Any failure, including a missing parameter, gives an empty string.
        try {
            return getValue("contents");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @param name
     *      the name for the sub node you return
     * @return
     *      The current implementation will always return a null
     */
    public final ConfigNode getSubNode(String name) {
        // Request parameters are flat, so there are never sub nodes.
        return null;
    }

    /**
     * @param name
     *      the name for the sub node you want to get
     * @return
     *      will return a zero length array always
     */
    public final ConfigNode[] getSubNodes(String name) {
        return new ConfigNode[0];
    }

    public final ConfigNode[] getSubNodes() {
        return new ConfigNode[0];
    }

    /**
     * @param name
     *      the name for the parameter that you want to return
     * @return
     *      The parameter found in the request given the name passed in
     * @throws ConfigException
     *      if the parameter does not exists
     */
    public final String getValue(String name) throws ConfigException {
        String result = request.getParameter(name);

        if (result == null) {
            // Only the name-only variant throws; the variants with a default return the default
            // instead.
            throw new ConfigException("No value named " + name + " in config.");
        }
        return result;
    }

    public final String getValue(String name, String defaultValue) {
        String result = request.getParameter(name);
        return result == null ? defaultValue : result;
    }
    
    public final String[] getValue(String name, String[] defaultValue) {
         String[] parameterValues = request.getParameterValues(name);
		 return parameterValues == null ? defaultValue : parameterValues;
	}

    public final float getValue(String name, float defaultValue) {
        String result = request.getParameter(name);
        // A present but malformed number throws NumberFormatException rather than using the
        // default.
        return result == null ? defaultValue : Float.parseFloat(result);
    }

    public final double getValue(String name, double defaultValue) {
        String result = request.getParameter(name);
        return result == null ? defaultValue : Double.parseDouble(result);
    }

    public final int getValue(String name, int defaultValue) {
        String result = request.getParameter(name);
        return result == null ? defaultValue : Integer.parseInt(result);
    }

    public final boolean getValue(String name, boolean defaultValue) {
        String result = request.getParameter(name);
        if (result == null) {
            return defaultValue;
        }
        // "on" is accepted as true because checkbox fields send it; anything else but "true" in
        // any case is false.
        if ("on".equalsIgnoreCase(result)) {
            return true;
        }
        return Boolean.parseBoolean(result);
    }

    /**
     * @return
     *      An enumerator that will enumerate all of the request's parameter
     *      names. The enumerator will be empty if the request has no
     *      parameters.
     */
    public final Enumeration<String> getNames() {
        return request.getParameterNames();
    }

    public final boolean hasValue(String name) {
        String result = request.getParameter(name);
        if (result == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the named value passed through {@link #absolutePath(String)}.
     *
     * @param name
     *      the name of the value
     * @return
     *      The value as a path.
     */
    public final String getAbsolutePathValue(String name) throws ConfigException {
        String result = getValue(name);
        // getValue throws on a missing value, so this null branch is never taken.
        if (result == null) {
            return null;
        } else {
            return absolutePath(result);
        }
    }

    /**
     * Make path an absolute path. Is just a pass thru in this case.
     * @param path
	 *      The path
     * @return
     *      pass through, path
     */
    public final String absolutePath(String path) {
        return path;
    }

    public final String getName() {
        return name;
    }
}
