package prirotor.map;

import java.util.Enumeration;

import prirotor.geometry.PointArray2D;

/**
 * An object on the map as a picking client sees it: class, attributes as text, and geometry in
 * world coordinates.
 */
public interface MapObject {
    /** The value of the attribute as text, or null when the object has no such attribute. */
    String getAttribute(String attributeName);

    /** The names of the attributes given by getAttribute. */
    Enumeration getAttributeNames();

    /** Name of the class of the object. */
    String getClassName();

    /**
     * The geometry in world coordinates.
     *
     * @param in array to fill, or null for a new one
     * @return the filled array
     */
    PointArray2D getGeometry(PointArray2D in);
}
