package prirotor.map.geoobjects;

import java.awt.Graphics;

import prirotor.map.MapObject;
import prirotor.misc.CoordinateTransformer;

/** To be implemented by geo-objects which shall display themselves in a MapView. */
public interface CustomGeoObject
extends MapObject
{
    /**
     * Draws the geo object to the given graphics. The implementing object
     * is responsible for determining whether it is fully or partly within the
     * current display bounds.
     */
    public void draw(Graphics g, CoordinateTransformer trafo);

    /**
     * Calculates the min/max coordinates in either minCoords or maxCoords depending
     * on which of them is null. If both are null allocates new double[2] to contain
     * maximal 2D extent.
     */
    public void bounds(double[] minCoords, double[] maxCoords);

    /** Called by the associated map to display an indication whether this object has been selected. */
    public void displayBounds(int[] xCoords, int[] yCoords, CoordinateTransformer trafo);

    /**
     * Calculates whether the current geo object 'hits' the given rectangle or polygon
     * (according to its type - multi-points are handled like polygons).
     * Arguments are in display coordinates and should be used as input for a PointArray
     * and subsequently handed to the base PointFunctions.ringOverlaps... functions.
     * Returns true if the current object overlaps the given area.
     * If pick is called with xCoords[2] and yCoords[2] undefined or null then the object
     * should use all of its relevant display boundaries to pick.
     */
    public boolean pick(int[] xCoords, int[] yCoords, CoordinateTransformer trafo);

    /** Moves the object by the given deltaX/Y in geo coordinates. */
    public void move(double deltaX, double deltaY);

    /**
     * Changes the current selection state of the object.
     */
    public void setSelected(boolean selected);

    /**
     * Returns whether this object is currently selected (true) just as
     * false if it is not. An object is typically picked by pushing the
     * appropriate mouse buttons (left mouse button for keepOthers==false -
     * right mouse button for keepOthers==true). In the latter case other
     * objects of the display are kept selected, else all other objects
     * are unselected by the picking operation.
     */
    public boolean isSelected();
}
