/*
 * Derives an object's geometry from its class's default geometry attribute, which holds x values
 * at that attribute id and y values at the next id. Point classes give one coordinate pair from
 * two int attributes. Line and polygon classes give coordinate arrays, read as a slice that starts
 * at the array offset. lineGeometry does the extraction, and complexGeometry and getBounds build
 * on it. Any other base type throws RaveGeometryException.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveGeometryException;

public final class ObjectGeometry extends GeoObject {

    @Override
    public final void lineGeometry(final PointArray line) throws RaveGeometryException {

        // The output is set to two coordinates per point before the type is checked, so it changes
        // even when the type is then rejected.
        line.setDimension(2);
            
            final ClassObject cls = getClassObject();
            final short aid = cls.getDefaultGeometryAID();
            final short type = cls.getBaseType();

            switch (type) {
                case ClassObject.GEO_SIMPLE_POINT_TYPE: 
                    line.resize(1);
                    
                    line.setX(0, getInt(aid));
                    line.setY(0, getInt((short)(aid + 1)));
                    break;
                case ClassObject.GEO_SIMPLE_LINE_TYPE:
                case ClassObject.GEO_SIMPLE_POLYGON_TYPE:
                    // The object's points are the slice from offset to offset+length-1, so each
                    // read adds offset; for example, offset 10 and length 3 copy elements 10, 11
                    // and 12.
                    int offset = getArrayOffset(aid);
                    int nbrObjects = getArrayLength(aid);
                    
                    line.resize(nbrObjects);
                    final int[] x = (int[])getArrayData(aid);
                    final int[] y = (int[])getArrayData((short)(aid + 1));
                    
                    for (int index = 0; index < nbrObjects; ++index) {
                        line.setX(index, x[index + offset]);
                        line.setY(index, y[index + offset]);
                    }

                    break;
                default:
                    throw new RaveGeometryException();
            }
    }

    @Override
    public final void complexGeometry(final PointArray points, IntArray parts)
            throws RaveGeometryException {
        lineGeometry(points);
        // A single part spanning all points, holding points.size() as lineGeometry left it.
        parts.resize(1);
        parts.set(0, points.size());
    }

    @Override
    public final void pointGeometry(int[] position) throws RaveGeometryException {

            final ClassObject cls = getClassObject();
            final short aid = cls.getDefaultGeometryAID();
            final short type = cls.getBaseType();

            switch (type) {
                case ClassObject.GEO_SIMPLE_POINT_TYPE:
                    position[0] = getInt(aid);
                    position[1] = getInt((short)(aid + 1));
                    break;
                case ClassObject.GEO_SIMPLE_LINE_TYPE:
                case ClassObject.GEO_SIMPLE_POLYGON_TYPE:
                    // Picks the middle vertex, not a computed midpoint: offset 10 and length 5
                    // give index 12, and length 4 also gives 12, the upper of the two middle
                    // vertices.
                    int mid = getArrayOffset(aid) + getArrayLength(aid) / 2;
                    final int[] x = (int[])getArrayData(aid);
                    final int[] y = (int[])getArrayData((short)(aid + 1));
                    
                    position[0] = x[mid];
                    position[1] = y[mid];
                    break;
                default:
                    throw new RaveGeometryException();
            }
    }

    @Override
    public final void getBounds(final int[] bbox, int[] offset) {
        // Bounds come from a temporary copy of the line geometry, so an unsupported type fails
        // here with lineGeometry's exception.
        final PointArray ptArray = new PointArray();
        lineGeometry(ptArray);
        ptArray.computeBounds(bbox, offset);
    }
}
