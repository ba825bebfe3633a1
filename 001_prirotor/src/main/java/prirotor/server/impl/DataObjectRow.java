package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.IntArray;

/**
 * A table that is filled in memory, for instance through a WritableDataObject, and then written
 * as one table stream of a cluster record. DataTable.read reads the stream back.
 */
public final class DataObjectRow extends DataTable {

    public DataObjectRow(ClassObject classObject) {
        setSchema(classObject);
    }

    /** Drops all rows. */
    public final void reset() {
        // Re-allocating drops every column array, so all columns are empty afterwards.
        allocate();
    }

    /** Sets the number of rows, making room for them. */
    public final void setCount(int rows) {
        setRowCount(rows);
    }

    /**
     * Writes the table: for each column the number of values in 32 bits, then the values through
     * TableCompressor. Floats go as their bit patterns, doubles as two int columns (high words,
     * then low words). With the compressor disabled every value is written at its full width.
     */
    public final void writeTo(BitStreamWriter out, TableCompressor compressor) {
        // The enabled flag applies only to int-like columns; float and double columns never use
        // it.
        boolean compress = compressor.enabled;
        for (int col = 0; col < columns.length; col++) {
            int count = sizes[col];
            // The count is written even when zero, since the reader reads one count per column.
            out.writeValue(count, 32);
            if (count == 0)
                continue;
            Object c = columns[col];
            int type = storageType(col);
            if (c instanceof double[]) {
                IntArray hi = new IntArray(count);
                IntArray lo = new IntArray(count);
                for (int i = 0; i < count; i++) {
                    long bits = Double.doubleToRawLongBits(((double[]) c)[i]);
                    // High word first, as DataTable.read expects. 1.0 has bits 0x3FF0000000000000,
                    // giving 0x3FF00000 and 0.
                    hi.add((int) (bits >>> 32));
                    lo.add((int) bits);
                }
                TableCompressor.encode(hi, 0, false, out);
                TableCompressor.encode(lo, 0, false, out);
            } else if (c instanceof float[]) {
                IntArray v = new IntArray(count);
                for (int i = 0; i < count; i++)
                    v.add(Float.floatToRawIntBits(((float[]) c)[i]));
                TableCompressor.encode(v, 9, false, out);
            } else {
                IntArray v = new IntArray(count);
                for (int i = 0; i < count; i++)
                    v.add(intAt(col, i));
                // Storage 12 is encoded as 4; newColumn keeps both in byte arrays.
                TableCompressor.encode(v, type == 12 ? 4 : type, compress, out);
            }
        }
    }
}
