/*
 * Adapts a GeoObject returned by a pick iterator to the MapObject interface. It reports attribute
 * values as text and class names, and scales the line geometry from dataset units to world units
 * with the per-axis factors. A nested enumeration lists only the attribute names whose values can
 * be turned into text.
 */
package prirotor.server.impl;

import java.util.Enumeration;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.map.MapObject;

/**
 * Wraps a geographical <code>GeoObject</code> to a <code>MapObject</code>.
 */
final class GeoMapObject implements MapObject {
    /** Iterator item that is wrapped */
    private final GeoObject geoObject;
    /** Multiplication dataset to world coordinates */
    private final double scaleX, scaleY;
    
    /**
     * Creates a new <code>GeoMapObject</code> for a given geographical object
     * and world coordinate scaling.
     * 
     * @param geo
     *            source data object
     * @param scaleX
     *            multiplies a dataset x-coordinate to a world coordinate value
     * @param scaleY
     *            multiplies a dataset y-coordinate to a world coordinate value
     */
    GeoMapObject(GeoObject geo, double scaleX, double scaleY) {
        if (geo == null)
            throw new IllegalArgumentException("Input geo object cannot be null.");
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        geoObject = geo;
    }

    @Override
    public final String getAttribute(String attributeName) {
        // The value is turned into text by its class: strings are returned as they are, listed
        // primitive codes are formatted, arrays give an empty string, and enumerations give their
        // string form.
        short id = geoObject.getClassObject().getAttributeId(attributeName);
        DataObject obj;
        ClassObject cls;
        if ((cls = (obj = geoObject.getAttribute(id)).getClassObject()).isString())
            return obj.getString();
        else if (cls.isPrimitive()) {
            switch (cls.getPrimitiveType()) {
            case 6: return (obj.getBoolean() ? "true" : "false");
            case 4: return obj.getByte() + "";
            case 2: return obj.getShort() + "";
            case 0: return obj.getInt() + "";
            case 9: return obj.getFloat() + "";
            case 10: return obj.getDouble() + "";
            // Primitive code 11 yields an empty string, while codes not listed yield "unknown
            // type".
            case 11: break;
            default: return "unknown type";
            }
            return "";
        } else if (cls.isArray()) {
            return "";
        } else if (cls.isEnumeration()) {
            return obj.getEnumerationString();
        }
        return "";
    }

    @Override
    public final Enumeration getAttributeNames() {
        return new AttributeNameEnumeration(geoObject.getClassObject());
    }

    @Override
    public final String getClassName() {
        return geoObject.getClassObject().getName();
    }
    
    @Override
    public final PointArray2D getGeometry(PointArray2D in) {
        // A given array is reused and resized; otherwise a new one is created. Each point is
        // multiplied by the scale factors, so x=3000 with scaleX 0.5 becomes 1500.
        PointArray2D out = (in != null ? in : new PointArray2D());
        PointArray points = new PointArray();
        geoObject.lineGeometry(points);
        out.resize(points.size());
        for (int i = 0; i < points.size(); i++) {
            out.set(i, points.getX(i) * scaleX, points.getY(i) * scaleY);
        }
        return out;
    }

    /**
     * Walks the class's attributes in id order. 32767 serves as the end marker checked by
     * hasMoreElements.
     */
    final static class AttributeNameEnumeration implements Enumeration {
        private final ClassObject classObject;
        private short attributeId;

        AttributeNameEnumeration(ClassObject c) {
            classObject = c;
            attributeId = classObject.firstAttributeId();
            advance();
        }

        /** Skips attributes that have no textual value. */
        private void advance() {
            if (attributeId == 32767) {
                return;
            }
            ClassObject attributeClass = classObject.getAttributeClass(attributeId);
            // Attributes whose class is not a string, enumeration or primitive, or whose primitive
            // code is 11, are skipped. The skip goes through nextElement, which calls advance
            // again and so passes over runs of such attributes.
            if (!attributeClass.isString() && !attributeClass.isEnumeration() && !attributeClass.isPrimitive()
                    || attributeClass.getPrimitiveType() == 11) {
                nextElement();
            }
        }

        @Override
        public final boolean hasMoreElements() {
            return(attributeId != 32767);
        }

        @Override
        public final Object nextElement() {
            String attrName = classObject.getAttributeName(attributeId);
            // The next id is fetched and skipped ahead before the name is returned, so
            // hasMoreElements is already correct for the following call.
            attributeId = classObject.nextAttributeId(attributeId);
            advance();
            return attrName;
        }
    }
}
