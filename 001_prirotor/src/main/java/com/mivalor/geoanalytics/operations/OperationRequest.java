/*
 * Holds one operation call's inputs: a name, label, client kind, named data sets and string
 * parameters, plus column filters added as sub-requests. The data-set and parameter maps are
 * created on first use by their getters. Callers that go through the getters never see null, but
 * direct field reads can. Every typed parameter reader goes through getParameters(). A missing key
 * gives the default, or a StatusException in the required form, and text that fails to parse
 * becomes a StatusException naming the parameter and the caller's context.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import prirotor.server.impl.ColumnFilter;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.StatusException;

public final class OperationRequest {
    /**
     * Shared across all instances and threads; the atomic increment gives each request a distinct
     * id, starting at 1.
     */
    private static final AtomicInteger requestCount = new AtomicInteger();

    /** Number of the request, for the log. */
    public final int id = requestCount.incrementAndGet();
    public List<ColumnFilter> subRequests = new ArrayList<>();
    public enum Client {
        QLIK, OTHER
    }

    public String name;
    public String label;
    public Client client;

    public Map<String, DataSet> dataSets;
    public Map<String, String> parameters;
    public ColumnFilter resource;


    public final void addSubRequest(ColumnFilter request) {
        subRequests.add(request);
    }

    /**
     * Creates the map only when none is set yet, so a map assigned directly to the field is
     * returned as is.
     */
    public final Map<String, DataSet> getDataSets() {
        if (dataSets == null) {
            this.dataSets = new HashMap();
        }

        return this.dataSets;
    }

    public final Map<String, String> getParameters() {
        if (this.parameters == null) {
            this.parameters = new HashMap();
        }

        return this.parameters;
    }

    /**
     * An absent key and a key mapped to null are treated alike and both raise the StatusException.
     */
    public final String getRequiredParameter(String name, String opContext) throws StatusException {
        String value = this.getParameters().get(name);
        if (value == null) {
            throw new StatusException("Missing parameter '" + name + "' in " + opContext);
        } else {
            return value;
        }
    }

    public final String getParameterOrDefault(String name, String defaultValue) {
        String value = this.getParameters().get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Only a NumberFormatException from ServerUtil.parseDecimal is turned into a StatusException;
     * the default is returned without any parsing.
     */
    public final double getDoubleParameter(String name, double defaultValue, String opContext) throws StatusException {
        String value = this.getParameters().get(name);
        if (value == null) {
            return defaultValue;
        } else {
            double parsedValue;
            try {
                parsedValue = ServerUtil.parseDecimal(value);
            } catch (NumberFormatException e) {
                throw new StatusException("The parameter '" + name + "' must be a number in " + opContext);
            }

            return parsedValue;
        }
    }

    /**
     * Integer.parseInt accepts an optional sign but no decimal point or surrounding spaces, so '7'
     * gives 7 while '7.0' or ' 7' raise the StatusException, as do values beyond int range.
     */
    public final int getIntParameter(String name, int defaultValue, String opContext) throws StatusException {
        String value = this.getParameters().get(name);
        if (value == null) {
            return defaultValue;
        } else {
            int parsedValue;
            try {
                parsedValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new StatusException("The parameter '" + name + "' must be an integer in " + opContext);
            }

            return parsedValue;
        }
    }
}
