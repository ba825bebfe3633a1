package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveGeometryException;

public final class ObjectGeometry extends GeoObject {

    @Override
    public final void lineGeometry(final PointArray part1) throws RaveGeometryException {

        // Sets two dimensions before the switch, so the array is set up even when the type is not
        // supported.
        part1.setDimension(2);
            
            final ClassObject cls = getClassObject();
            final short aid = cls.getDefaultGeometryAID();
            final short type = cls.getBaseType();

            switch (type) {
                // Base type 7 is a single point taken from the geometry attribute and the next
                // one.
                case 7: 
                    part1.resize(1);
                    
                    part1.setX(0, getInt(aid));
                    part1.setY(0, getInt((short)(aid + 1)));
                    break;
                case 8:
                // Types 8 and 9 read x from attribute aid and y from aid + 1, starting at
                // arrayStart and shared backing arrays.
                case 9:
                    int offset = getArrayOffset(aid);
                    int nbrObjects = getArrayLength(aid);
                    
                    part1.resize(nbrObjects);
                    final int[] x = (int[])getArrayData(aid);
                    final int[] y = (int[])getArrayData((short)(aid + 1));
                    
                    for (int index = 0; index < nbrObjects; ++index) {
                        part1.setX(index, x[index + offset]);
                        part1.setY(index, y[index + offset]);
                    }

                    break;
                default:
                    throw new RaveGeometryException();
            }
    }

    @Override
    public final void complexGeometry(final PointArray part1, IntArray part2)
            throws RaveGeometryException {
        lineGeometry(part1);
        // Records one part that covers every point of the line.
        part2.resize(1);
        part2.set(0, part1.size());
    }

    @Override
    public final void pointGeometry(int[] part1) throws RaveGeometryException {

            final ClassObject cls = getClassObject();
            final short aid = cls.getDefaultGeometryAID();
            final short type = cls.getBaseType();

            switch (type) {
                case 7:
                    part1[0] = getInt(aid);
                    part1[1] = getInt((short)(aid + 1));
                    break;
                case 8:
                case 9:
                    // Picks the middle vertex, e.g. start 10 with size 5 gives index 12; an empty
                    // array still reads the slot at its start.
                    int mid = getArrayOffset(aid) + getArrayLength(aid) / 2;
                    final int[] x = (int[])getArrayData(aid);
                    final int[] y = (int[])getArrayData((short)(aid + 1));
                    
                    part1[0] = x[mid];
                    part1[1] = y[mid];
                    break;
                default:
                    throw new RaveGeometryException();
            }
    }

    @Override
    public final void getBounds(final int[] bbox, int[] offset) {
        final PointArray ptArray = new PointArray();
        // Unsupported base types throw RaveGeometryException from here.
        lineGeometry(ptArray);
        ptArray.computeBounds(bbox, offset);
    }
}
