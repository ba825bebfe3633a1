package prirotor.server.impl;

import prirotor.GeoObject;

/**
   Superclass which contains data for a label
 */
public class LabelData {
    public short width, height;
    public String text;
    /**
     * When set, LabelFilter skips this label while it filters placed labels.
     */
    public boolean suppressed = false;
    public short priority;
    public int anchorX, anchorY;
    public short offset = 0;
    public GeoObject geoObject;    
}
