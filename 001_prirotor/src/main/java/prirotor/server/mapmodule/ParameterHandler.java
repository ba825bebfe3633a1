package prirotor.server.mapmodule;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/**
 * A plug-in of a map producer that reads request parameters of its own and changes the map for
 * the request, for example by adding a layer. A producer names its handlers in
 * <code>&lt;ParameterHandler class="..." name="value" .../&gt;</code> elements; every map of the
 * producer gets its own instance, made with the no-argument constructor.
 */
public interface ParameterHandler {
    /**
     * Called once when the map is made.
     *
     * @param map the map the handler works on
     * @param config the other attributes of the ParameterHandler element
     */
    void initMap(GeoMap map, Properties config);

    /** Reads the handler's parameters of a request; bad values throw IllegalArgumentException. */
    void readParameters(HttpServletRequest request) throws IllegalArgumentException;

    /** Changes the map for the request just read. */
    void prepareMap(GeoMap map) throws RaveException;

    /** Undoes what prepareMap did, after the map has been rendered. */
    void unprepareMap(GeoMap map);
}
