package prirotor.server.impl;

import java.awt.Color;

import prirotor.misc.ConfigNode;

/**
 * The view properties of a map element: image size, centre, extent, scale range, length unit,
 * coordinate reference system and background. Values read: width, height, geoCenterX,
 * geoCenterY, geoWidth, geoHeight, minScale, maxScale, lengthUnit, crs, up and background.
 */
public final class GeoMapProperties {
    public int width = 256;
    public int height = 256;
    public double geoCenterX = 0.0;
    public double geoCenterY = 0.0;
    public double geoWidth = 1.0;
    /** 0 when the height follows from the width and the image size. */
    public double geoHeight = 0.0;
    public int minScale = 0;
    /**
     * The default leaves the scale range unbounded above.
     */
    public int maxScale = Integer.MAX_VALUE;
    /** Code of the length unit of the map coordinates, empty when not given. */
    public String lengthUnitCode = "";
    /** Metres per length unit of the map coordinates. */
    public double gridParameter = 1.0;
    public String crs = "";
    public int up = 0;
    public Color background = Color.white;

    /** The defaults: a 256 pixel square of one unit in metres. */
    public GeoMapProperties() {
    }

    public GeoMapProperties(ConfigNode node) throws ConfigException {
        width = node.getValue("width", width);
        height = node.getValue("height", height);
        geoCenterX = node.getValue("geoCenterX", geoCenterX);
        geoCenterY = node.getValue("geoCenterY", geoCenterY);
        geoWidth = node.getValue("geoWidth", geoWidth);
        geoHeight = node.getValue("geoHeight", geoHeight);
        minScale = node.getValue("minScale", minScale);
        maxScale = node.getValue("maxScale", maxScale);
        lengthUnitCode = node.getValue("lengthUnit", lengthUnitCode);
        // This is derived from the unit code, so it must run after lengthUnit is read. The lookup
        // is case-sensitive, so "KM" counts as metres.
        gridParameter = metersPerUnit(lengthUnitCode);
        crs = node.getValue("crs", crs);
        up = node.getValue("up", up);
        background = ViewUtils.getColor(node, "background", background);
    }

    /**
     * Metres in one length unit: m, km, cm, mm, ft, yd, mi, nmi, or deg (a degree along the
     * equator), or the EPSG unit codes datasets give (9002 foot, 9102 and 9122 degree). An empty
     * or unknown code counts as metres.
     */
    public static double metersPerUnit(String code) {
        // code must not be null; the constructor's default of "" gives 1.0.
        if (code.equals("km")) return 1000.0;
        if (code.equals("cm")) return 0.01;
        if (code.equals("mm")) return 0.001;
        if (code.equals("ft") || code.equals("9002")) return 0.3048;
        if (code.equals("yd")) return 0.9144;
        if (code.equals("mi")) return 1609.344;
        if (code.equals("nmi")) return 1852.0;
        // This uses an equatorial radius of 6378137 m: 6378137 × π / 180 ≈ 111319.49 m per degree.
        if (code.equals("deg") || code.equals("9102") || code.equals("9122")) return 6378137.0 * Math.PI / 180.0;
        return 1.0;
    }
}
