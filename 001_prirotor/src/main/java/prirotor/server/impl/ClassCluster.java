package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.IntArray;
import prirotor.PointArray;

/**
 * A cluster of a topological dataset. Its geometry is held in three tables of the fixed set
 * schema: the nodes (class 1: a missing flag, then the coordinates), the links (class 3: start
 * node, end node, then the points in between as an array with one column per coordinate, each
 * value relative to the lower corner of the cluster) and the rings (class 6: an array of link
 * numbers with a reversed flag each). Nodes, links and rings are numbered from 1. The objects of
 * the user classes refer to them.
 */
public final class ClassCluster extends GeoCluster {

    /** The node table, or null. */
    public DataTable table;

    /** The link table, or null. */
    public DataTable linkTable;

    /** The ring table, or null. */
    public DataTable ringTable;

    /** The tables of the user classes. */
    public DataTable[] attributeTables = new DataTable[0];

    /** For each node, the index of the mesh edge it lies on, or -1; filled by the mesh builder. */
    public final IntArray links = new IntArray();

    /**
     * The corners of the cluster box, counter-clockwise from (max x, min y), and their positions
     * along the border in the same direction (see {@link #boundaryPosition}).
     */
    public PointArray corners;
    public int[] cornerPositions;

    /** The points inside a link are stored as (value >> coordinateShift) + coordinateOffsets[d]. */
    public int coordinateShift = 0;
    public int[] coordinateOffsets;

    /** Bounding box of each link, dimension values per link; computed on first use. */
    private int[] elementMin;
    private int[] elementMax;

    ClassCluster(GeoDataset dataset, ClassCluster parent, short index) {
        super(dataset, parent, index);
    }

    public static ClassCluster createClassRoot(GeoDataset dataset) {
        return new ClassCluster(dataset, null, (short) 0);
    }

    /** Finds the tables and sets up the box of the cluster. */
    @Override
    public final void finishLoad() {
        super.finishLoad();
        table = findRow((short) 1);
        linkTable = findRow((short) 3);
        ringTable = findRow((short) 6);
        // Two passes, counting then filling, so the array has exactly one slot per table whose
        // class id lies above dataset.classIdOffset.
        int n = 0;
        for (int i = 0; i < rows.length; i++)
            if (rows[i].classObject.getId() > dataset.classIdOffset)
                n++;
        attributeTables = new DataTable[n];
        n = 0;
        for (int i = 0; i < rows.length; i++)
            if (rows[i].classObject.getId() > dataset.classIdOffset)
                attributeTables[n++] = rows[i];
        // The cluster box comes from the bounds set by super.finishLoad(), so this must run after
        // it.
        int[] min = lowerBounds;
        int[] max = upperBounds;
        corners = new PointArray(2, 4);
        corners.setX(0, max[0]);
        corners.setY(0, min[1]);
        corners.setX(1, max[0]);
        corners.setY(1, max[1]);
        corners.setX(2, min[0]);
        corners.setY(2, max[1]);
        corners.setX(3, min[0]);
        corners.setY(3, min[1]);
        int w = max[0] - min[0];
        int h = max[1] - min[1];
        // Positions along the border: for a box 10 wide and 4 high they are 0, 4, 14 and 18, and
        // the whole border is 28.
        cornerPositions = new int[] {0, h, h + w, 2 * h + w};
        // A copy, so changes to the offsets leave lowerBounds alone.
        coordinateOffsets = min.clone();
        // Cleared so that the link boxes are computed again from the tables just found.
        elementMin = null;
        elementMax = null;
    }

    /** The lower corner of the cluster box. */
    public final int[] getMinCorner() {
        return lowerBounds;
    }

    /** The upper corner of the cluster box. */
    public final int[] getMaxCorner() {
        return upperBounds;
    }

    /** The table of a class in this cluster, or null. */
    public final DataTable getAttributeTable(short classId) {
        return findRow(classId);
    }

    /** Copies the coordinates of a node (numbered from 1). */
    public final void fillPointCoords(int node, int[] coords) {
        for (int d = 0; d < coords.length; d++)
            coords[d] = table.intAt(d + 1, node - 1);
    }

    /** Copies attributes 1 to dimension of an object, the coordinates of a node. */
    public final void readValues(DataObject object, int[] values) {
        for (int d = 0; d < values.length; d++)
            values[d] = object.table.intAt(object.row + d + 1, object.index);
    }

    /**
     * The position of a node along the border of the box, counter-clockwise from (max x, min y);
     * Integer.MAX_VALUE when the node is not on the border.
     */
    public final int boundaryPosition(int node) {
        int x = table.intAt(1, node - 1);
        int y = table.intAt(2, node - 1);
        int[] min = lowerBounds;
        int[] max = upperBounds;
        int w = max[0] - min[0];
        int h = max[1] - min[1];
        // The order of the tests decides where corners fall. In the 10 by 4 box from (0,0): (10,0)
        // gives 0, (10,4) gives 4, (0,4) gives 14, (0,0) gives 18, and (3,0) gives 21.
        if (x == max[0])
            return y - min[1];
        if (y == max[1])
            return h + max[0] - x;
        if (x == min[0])
            return h + w + max[1] - y;
        if (y == min[1])
            return 2 * h + w + x - min[0];
        return Integer.MAX_VALUE;
    }

    /**
     * The side of the box a node lies on in the top three bits (0 at max y, 1 at min x, 2 at min y,
     * 3 at max x, each walked from the corner before it in that order) and the distance from that
     * corner below; Integer.MAX_VALUE when the node is not on the border.
     */
    public final int getEdgeKey(int node) {
        int x = table.intAt(1, node - 1);
        int y = table.intAt(2, node - 1);
        int[] min = lowerBounds;
        int[] max = upperBounds;
        int side;
        int distance;
        // Each corner is given to the side that starts there, at distance 0. For example (min x,
        // max y) is side 1 and not the end of side 0.
        if (y == max[1] && x != min[0]) {
            side = 0;
            distance = max[0] - x;
        } else if (x == min[0] && y != min[1]) {
            side = 1;
            distance = max[1] - y;
        } else if (y == min[1] && x != max[0]) {
            side = 2;
            distance = x - min[0];
        } else if (x == max[0]) {
            side = 3;
            distance = y - min[1];
        } else {
            return Integer.MAX_VALUE;
        }
        // The distance is capped at 2^29 - 1 so it never runs into the side bits. Keys therefore
        // sort by side first, then by distance along it.
        return side << 29 | Math.min(distance, (1 << 29) - 1);
    }

    /** Computes the bounding boxes of the links, once. */
    public final void ensureBounds() {
        // The boxes are computed once. The arrays stay null until the link table exists.
        if (elementMin != null || linkTable == null)
            return;
        int dim = getDimension();
        int n = linkTable.sizes[0];
        int[] mn = new int[n * dim];
        int[] mx = new int[n * dim];
        int[] p = new int[dim];
        for (int link = 0; link < n; link++) {
            // Columns 0 and 1 of the link table hold the start and end node.
            fillPointCoords(linkTable.intAt(0, link), p);
            for (int d = 0; d < dim; d++)
                mn[link * dim + d] = mx[link * dim + d] = p[d];
            fillPointCoords(linkTable.intAt(1, link), p);
            widen(mn, mx, link * dim, p);
            // Column 2 holds where each link's points end. A link's points run from the end of the
            // previous link, so link 0 starts at 0.
            int start = link == 0 ? 0 : linkTable.intAt(2, link - 1);
            int end = linkTable.intAt(2, link);
            for (int i = start; i < end; i++) {
                for (int d = 0; d < dim; d++)
                    p[d] = coordinateOffsets[d] + (linkTable.intAt(3 + d, i) >> coordinateShift);
                widen(mn, mx, link * dim, p);
            }
        }
        elementMin = mn;
        elementMax = mx;
    }

    /**
     * Widens the box of one link in place, at offset at in the flat arrays.
     */
    private static void widen(int[] mn, int[] mx, int at, int[] p) {
        for (int d = 0; d < p.length; d++) {
            mn[at + d] = Math.min(mn[at + d], p[d]);
            mx[at + d] = Math.max(mx[at + d], p[d]);
        }
    }

    /** Same as {@link #ensureBounds()}: makes the bounds of the objects available. */
    public final void loadBounds() {
        ensureBounds();
    }

    /** Copies the bounding box of a link (numbered from 1). */
    public final void getElementBounds(int link, int[] min, int[] max) {
        ensureBounds();
        int dim = getDimension();
        for (int d = 0; d < min.length; d++) {
            // The arrays are flat, dim values per link: with dim 2, link 3 uses entries 4 and 5.
            min[d] = elementMin[(link - 1) * dim + d];
            max[d] = elementMax[(link - 1) * dim + d];
        }
    }

    /** Widens a box by the bounding box of a link (numbered from 1). */
    public final void addElementBounds(int link, int[] min, int[] max) {
        ensureBounds();
        int dim = getDimension();
        for (int d = 0; d < min.length; d++) {
            min[d] = Math.min(min[d], elementMin[(link - 1) * dim + d]);
            max[d] = Math.max(max[d], elementMax[(link - 1) * dim + d]);
        }
    }

    /**
     * Widens a box by a ring (numbered from 1) as drawn, which includes the corners of the box the
     * ring runs along between its links.
     */
    public final void addObjectBounds(int ring, int[] min, int[] max) {
        CompressedGeometry g = new CompressedGeometry();
        // The ring is decoded as drawn, so the box corners it passes along the border count too.
        // An empty ring leaves the box unchanged.
        g.bindRow(ringTable, this, (short) 0, ring - 1, (short) 0, null);
        PointArray line = new PointArray();
        g.lineGeometry(line);
        if (line.size() == 0)
            return;
        int[] mn = new int[min.length];
        int[] mx = new int[max.length];
        line.computeBounds(mn, mx);
        for (int d = 0; d < min.length; d++) {
            min[d] = Math.min(min[d], mn[d]);
            max[d] = Math.max(max[d], mx[d]);
        }
    }

    /**
     * For each row of a class, the row of its coarser version in the parent cluster: the values
     * of the class's attribute "lowerLevel"; empty when the class has none or the cluster no
     * table of it.
     */
    public final LevelIndex getLevelIndex(short classId) {
        DataTable t = findRow(classId);
        // A primitive class has no attributes, so there is no "lowerLevel" to look for.
        if (t == null || t.classObject.isPrimitive())
            return new LevelIndex(new int[0], 0);
        ClassObject cls = t.classObject;
        for (short a = 0; a < cls.attributeCount(); a++) {
            // The attribute index is used as the column index, and the name must match exactly.
            if (cls.attributes[a].name.equals("lowerLevel")) {
                int n = t.sizes[0];
                int[] levels = new int[n];
                for (int i = 0; i < n; i++)
                    levels[i] = t.intAt(a, i);
                return new LevelIndex(levels, n);
            }
        }
        return new LevelIndex(new int[0], 0);
    }
}
