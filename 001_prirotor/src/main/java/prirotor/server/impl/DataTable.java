package prirotor.server.impl;

import prirotor.ClassObject;

/**
 * The rows of one class in a cluster, stored by column. There is one column per attribute of the
 * flattened class. A column holds one value per row, unless it lies inside an array: then it holds
 * the items of all rows one after the other, and the array's offset column holds, for each of its
 * entries, the end position of that entry's items (the start is the previous end). A string is
 * an offset column followed by a char column.
 * <p>
 * Columns are plain Java arrays: int[] for int, unsigned int, references and offsets, short[],
 * byte[], boolean[], char[], float[] and double[]. {@link #sizes} holds the number of values in
 * use of each column; <code>sizes[0]</code> is the number of rows. Row arguments of the
 * <code>get</code> methods are 1-based.
 */
public class DataTable {

    /** The class of the rows. */
    public ClassObject classObject;

    /** One array per column. */
    public Object[] columns;

    /** Number of values in use in each column. */
    public int[] sizes;

    /** Storage type of each column (the TypeTable "alignment" of its type). */
    private int[] storage;

    /**
     * For each column, the offset column that counts its values, or -1 when it holds one value
     * per row.
     */
    private int[] owners;

    public DataTable() {
    }

    /** Sets the class and allocates an empty table for it. */
    public final void setSchema(ClassObject classObject) {
        this.classObject = classObject;
        allocate();
    }

    /** Allocates the column list for the class; every column starts empty. */
    public final void allocate() {
        int n = columnCount();
        columns = new Object[n];
        sizes = new int[n];
        storage = new int[n];
        owners = new int[n];
        if (classObject.isPrimitive()) {
            int type = classObject.getId() == -25 ? 1 : classObject.getPrimitiveType();
            storage[0] = TypeTable.getTypeAlignment(type);
            owners[0] = -1;
        } else {
            for (int i = 0; i < n; i++)
                storage[i] = TypeTable.getTypeAlignment(classObject.attributes[i].type);
            layout(classObject, 0, -1);
        }
    }

    /** Assigns the owners of the columns of cls, which start at column col. */
    private void layout(ClassObject cls, int col, int owner) {
        if (cls.isPrimitive()) {
            owners[col] = owner;
        } else if (cls.isArray()) {
            owners[col] = owner;
            // Attribute 0 of an array is the offset column itself, so the items start at attribute
            // 1.
            layoutFlat(cls, 1, cls.nAttributes(), col + 1, col);
        } else {
            layoutFlat(cls, 0, cls.nAttributes(), col, owner);
        }
    }

    private void layoutFlat(ClassObject cls, int from, int to, int col, int owner) {
        int aid = from;
        while (aid < to) {
            AttributeInfo ai = cls.attributes[aid];
            if (ai.isStruct()) {
                // A nested struct takes nAttributes columns, so the scan skips past all of them.
                layout(ai.attributeClass, col + aid - from, owner);
                aid += ai.attributeClass.nAttributes();
            } else {
                owners[col + aid - from] = owner;
                aid++;
            }
        }
    }

    public final int columnCount() {
        return classObject.nAttributes();
    }

    /** The class id of the rows. */
    public final short getId() {
        return classObject.getId();
    }

    /** The storage type of a column. */
    public final int storageType(int col) {
        return storage[col];
    }

    /** The offset column that counts the values of col, or -1 for a column with a value per row. */
    public final int ownerOf(int col) {
        return owners[col];
    }

    // ------------------------------------------------------------------ typed access

    public final int getInt(int row, short col) {
        // Rows are 1-based; row 0 reads index -1 and throws.
        return intAt(col, row - 1);
    }

    public final short getShort(int row, short col) {
        return (short) intAt(col, row - 1);
    }

    public final byte getByte(int row, short col) {
        return (byte) intAt(col, row - 1);
    }

    /** Value at a 1-based row as an int, whatever the column type. */
    public final int getValue(int row, short col) {
        return intAt(col, row - 1);
    }

    /** Value number index (0-based) of a column as an int. */
    public final int intAt(int col, int index) {
        Object c = columns[col];
        if (c instanceof int[])
            return ((int[]) c)[index];
        if (c instanceof short[]) {
            short v = ((short[]) c)[index];
            // Storage 3 reads as unsigned and 2 keeps the sign, so the short -1 gives 65535 or -1.
            // Bytes work the same way with 5.
            return storage[col] == 3 ? v & 0xffff : v;
        }
        if (c instanceof byte[]) {
            byte v = ((byte[]) c)[index];
            return storage[col] == 5 ? v & 0xff : v;
        }
        if (c instanceof char[])
            return ((char[]) c)[index];
        if (c instanceof boolean[])
            return ((boolean[]) c)[index] ? 1 : 0;
        if (c instanceof float[])
            return (int) ((float[]) c)[index];
        if (c instanceof double[])
            return (int) ((double[]) c)[index];
        // A column that was never allocated has no array and ends here.
        throw new IllegalStateException("Column " + col + " of " + classObject.getName() + " has no data");
    }

    /** Value number index (0-based) of a column as a double. */
    public final double doubleAt(int col, int index) {
        Object c = columns[col];
        if (c instanceof double[])
            return ((double[]) c)[index];
        if (c instanceof float[])
            return ((float[]) c)[index];
        // Storage 1 is read as unsigned 32 bits, so -1 gives 4294967295.0.
        if (storage[col] == 1)
            return intAt(col, index) & 0xffffffffL;
        return intAt(col, index);
    }

    // ------------------------------------------------------------------ building

    /** Creates an empty array of the column's type with the given length. */
    final Object newColumn(int col, int length) {
        // Storage types not listed, 1 among them, get int arrays; 12 shares byte arrays with 4 and
        // 5.
        switch (storage[col]) {
        case 2:
        case 3:
            return new short[length];
        case 4:
        case 5:
        case 12:
            return new byte[length];
        case 6:
            return new boolean[length];
        case 8:
            return new char[length];
        case 9:
            return new float[length];
        case 10:
            return new double[length];
        default:
            return new int[length];
        }
    }

    /** Replaces a column by a new empty array of the given length. */
    public final void allocateColumn(int col, int length) {
        columns[col] = newColumn(col, length);
    }

    /** Grows or shrinks the array of a column, keeping its values. */
    public final void resizeColumn(int col, int length) {
        Object c = newColumn(col, length);
        if (columns[col] != null) {
            // Only the overlap is copied, so shrinking drops the values at the end.
            int n = Math.min(length, java.lang.reflect.Array.getLength(columns[col]));
            System.arraycopy(columns[col], 0, c, 0, n);
        }
        columns[col] = c;
    }

    /** Sets the number of values in use of a column, growing its array if needed. */
    public final void setLength(int col, int length) {
        // A missing array gets exactly the length; a short one at least doubles. An array of 10
        // asked for 11 gets room for 20.
        if (columns[col] == null)
            resizeColumn(col, length);
        else if (java.lang.reflect.Array.getLength(columns[col]) < length)
            resizeColumn(col, Math.max(length, 2 * java.lang.reflect.Array.getLength(columns[col])));
        // The count is set even when smaller; the array itself is never shrunk here.
        sizes[col] = length;
    }

    /**
     * Sets the number of rows. New rows are empty: their arrays and strings have no items.
     */
    public final void setRowCount(int count) {
        reserve(count);
        for (int col = 0; col < owners.length; col++) {
            // Only row-level columns change. Item columns keep their counts, since new rows have
            // no items.
            if (owners[col] != -1)
                continue;
            // New entries of an offset column repeat the last end, so [3, 5] grown to four rows
            // gives [3, 5, 5, 5], each new row empty.
            if (count > sizes[col] && storage[col] == 1 && isOffsetColumn(col)) {
                int[] offsets = (int[]) columns[col];
                int end = sizes[col] == 0 ? 0 : offsets[sizes[col] - 1];
                for (int i = sizes[col]; i < count; i++)
                    offsets[i] = end;
            }
            sizes[col] = count;
        }
    }

    /** Makes room for at least the given number of rows. */
    public final void reserve(int rows) {
        for (int col = 0; col < owners.length; col++) {
            if (owners[col] != -1)
                continue;
            if (columns[col] == null || java.lang.reflect.Array.getLength(columns[col]) < rows)
                resizeColumn(col, Math.max(rows, 2 * sizes[col] + 8));
        }
    }

    /** Appends an empty row. */
    public final void advance() {
        // sizes[0] is the row count, since layout always gives column 0 no owner.
        setRowCount(sizes[0] + 1);
    }

    /** True when the column holds the end offsets of an array or string. */
    final boolean isOffsetColumn(int col) {
        // A column is an offset column when some later column names it as owner; the scan is
        // linear on each call.
        for (int i = col + 1; i < owners.length; i++)
            if (owners[i] == col)
                return true;
        return false;
    }

    // ------------------------------------------------------------------ reading

    /**
     * Reads the table from its bit stream: for each column its number of values (32 bits), then,
     * when there are any, the values as TableCompressor encodes them. A double column is sent as
     * two int columns, the high words and then the low words.
     */
    public final void read(BitReader r) {
        for (int col = 0; col < columns.length; col++) {
            int count = r.readBits(32);
            // Each column array is made exactly as long as its count.
            sizes[col] = count;
            Object c = newColumn(col, count);
            if (count > 0) {
                if (c instanceof double[]) {
                    int[] hi = readInts(r, count);
                    int[] lo = readInts(r, count);
                    double[] d = (double[]) c;
                    for (int i = 0; i < count; i++)
                        d[i] = Double.longBitsToDouble((long) hi[i] << 32 | lo[i] & 0xffffffffL);
                } else {
                    int[] v = readInts(r, count);
                    if (c instanceof int[])
                        c = v;
                    else if (c instanceof short[])
                        for (int i = 0; i < count; i++) ((short[]) c)[i] = (short) v[i];
                    else if (c instanceof byte[])
                        for (int i = 0; i < count; i++) ((byte[]) c)[i] = (byte) v[i];
                    else if (c instanceof boolean[])
                        for (int i = 0; i < count; i++) ((boolean[]) c)[i] = v[i] != 0;
                    else if (c instanceof char[])
                        for (int i = 0; i < count; i++) ((char[]) c)[i] = (char) v[i];
                    else if (c instanceof float[])
                        for (int i = 0; i < count; i++) ((float[]) c)[i] = Float.intBitsToFloat(v[i]);
                }
            }
            columns[col] = c;
        }
    }

    /** Reads count values written by TableCompressor.encode. */
    static int[] readInts(BitReader r, int count) {
        // read calls this only for a count above 0, so encoding 6 always has a first value.
        int[] v = new int[count];
        EncodingHeader h = new EncodingHeader(r);
        int width = h.widths[0];
        switch (h.encoding) {
        case 0:
            for (int i = 0; i < count; i++) v[i] = r.readFixed(width);
            break;
        case 2:
            for (int i = 0; i < count; i++) v[i] = r.readUnsigned(width);
            break;
        case 6:
            // Encoding 6 sends the first value in 32 bits and the rest in the header's width.
            v[0] = r.readUnsigned(32);
            for (int i = 1; i < count; i++) v[i] = r.readFixed(width);
            break;
        default:
            throw new IllegalStateException("Unsupported encoding " + h.encoding);
        }
        // Filter 1 means the values are differences, summed after decoding, so 5, 2, 3 become 5,
        // 7, 10.
        if (h.filter0 == 1)
            for (int i = 1; i < count; i++) v[i] += v[i - 1];
        return v;
    }
}
