/*
 * Holds one projection's coordinate system and bounding values as strings, both in x/y form and in
 * the axis order the system prescribes, and exposes them as a map for template rendering. The
 * node-based constructor reads crs and minX through maxY, then asks a shared CrsManager whether
 * axes are reversed to fill minCoord1 through maxCoord2. The no-argument constructor supplies
 * whole-world EPSG:4326 bounds with latitude first.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.misc.ConfigNode;

/**
 * Projection configuration object.
 *
 */
public final class ProjectionConfig {
    /**
     * Shared by all instances and fetched on the first node-based construction; the default
     * constructor never touches it.
     */
    private static CrsManager crsManager;
    final String crs;
    private String minX, minY, maxX, maxY;
    private String minCoord1, minCoord2, maxCoord1, maxCoord2;

    /**
     * Creates a projection configuration object from the corresponding node.
     * @param projectionNode the projection configuration node
     */
    public ProjectionConfig(@NonNull final ConfigNode projectionNode) throws ConfigException, RaveException {
        if(crsManager == null) {
            crsManager = CrsManager.getInstance();
        }

        this.crs = projectionNode.getValue("crs");
            this.minX = projectionNode.getValue("minX");
            this.minY = projectionNode.getValue("minY");
            this.maxX = projectionNode.getValue("maxX");
            this.maxY = projectionNode.getValue("maxY");
            
            final boolean reverseNeeded = crsManager.isAxesOrderReversed(crs);
            
            // For reversed axes the Coord fields take y before x: minX "-180" and minY "-90" give
            // minCoord1 "-90" and minCoord2 "-180". The values stay strings, with no numeric
            // check.
            if(reverseNeeded) {
                this.minCoord1 = minY;
                this.minCoord2 = minX;
                this.maxCoord1 = maxY;
                this.maxCoord2 = maxX;
            } else {
                this.minCoord1 = minX;
                this.minCoord2 = minY;
                this.maxCoord1 = maxX;
                this.maxCoord2 = maxY;
            }
    }
    
    /**
     * Constructor which assumes default configuration.
     */
    ProjectionConfig() {
        this.crs = "EPSG:4326";
        this.minX = "-180";
        this.minY = "-90";
        this.maxX = "180";
        this.maxY = "90";
        
        // Latitude comes first in the Coord fields, the same swap the node-based constructor
        // applies when axes are reversed.
        this.minCoord1 = "-90";
        this.minCoord2 = "-180";
        this.maxCoord1 = "90";
        this.maxCoord2 = "180";
    }
    
    /**
     * Constructs a map with string variable names and values.
     * @return map representation (for XML templating library).
     */
    @NonNull
    public final Map<String, Object> toMap() {
        // A new HashMap is built on every call, so a caller that changes it does not affect this
        // object. The keys match the field names.
        final Map<String, Object> map = new HashMap<>();
        map.put("crs", crs);
        map.put("minX", minX);
        map.put("minY", minY);
        map.put("maxX", maxX);
        map.put("maxY", maxY);
        map.put("minCoord1", minCoord1);
        map.put("minCoord2", minCoord2);
        map.put("maxCoord1", maxCoord1);
        map.put("maxCoord2", maxCoord2);
        return map;
    }
}
