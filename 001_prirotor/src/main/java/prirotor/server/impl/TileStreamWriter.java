/*
 * Writes a dataset view's root cluster as one binary blob of tables. The tables are the subtile
 * table, the string table and one table per dataset class; TableWriter renders each into its own
 * byte array. Tables that are null or whose first size is 0 are dropped, so the header count and
 * index always match the tables actually written. The header holds the table count and then a
 * (class id, offset) pair per table, followed by each table's bytes.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.ClassObject;

public class TileStreamWriter extends TableStreamer {
    /**
     * Shared by all instances; it is built once, on the first subtile write, under the class lock.
     */
    @Nullable
    private static ClassObject schema;

    @NonNull
    private final DatasetView tileData;
    @Nullable
    private final AbstractProjection projection;

    public TileStreamWriter(@NonNull DatasetView tileData, @Nullable AbstractProjection projection) {
        this.tileData = tileData;
        this.projection = projection;
    }

    public final void writeTo(@NonNull OutputStream output, boolean compress) throws IOException {
        // Resets the inherited byte counter before each write.
        written = 0;
        ArrayList<byte[]> tableBytes = new ArrayList<>();
        ArrayList<Integer> classIds = new ArrayList<>();
        GeoCluster rootCluster = this.tileData.root;
        // Write sub tiles
        DataTable subtiles = buildSubtileInfo();
        writeTile(subtiles, tableBytes, classIds, compress);
        // Write string table
        writeTile(buildNameTable(), tableBytes, classIds, compress);
        // Write object data...
        for (int i = 0; i < this.tileData.dataset.nClasses(); i++) {
            writeTile(rootCluster.findRow(this.tileData.dataset.classObjectByIndex(i).getId()), tableBytes,
                    classIds, compress);
        }

        try (BinaryWriter binaryOut = BinaryWriter.create(output, compress)) {
            writeHeader(tableBytes, classIds, binaryOut);
            for (byte[] data : tableBytes) {
                // writeHeader rounds each table's start offset up to a multiple of four;
                // writePadding runs before each table.
                writePadding(binaryOut);
                writeArray(data, data.length, binaryOut);
            }
            binaryOut.flush();
        }
    }

    @Nullable
    private DataTable buildSubtileInfo() {
        GeoCluster rootCluster = this.tileData.root;
        // Without a subtile table this returns null, and writeTile then skips it.
        if (rootCluster.subtileTable == null) {
            return null;
        }
        synchronized (TileStreamWriter.class) {
            if (schema == null) {
                schema = ClassObjectFactory.create("SubtileInfo2", -19);
                schema.addClassAttribute("major", TypeTable.findClassObject("short"));
                schema.addClassAttribute("minor", TypeTable.findClassObject("int"));
                schema.addClassAttribute("level", TypeTable.findClassObject("byte"));
                schema.addClassAttribute("xmin", TypeTable.findClassObject("int"));
                schema.addClassAttribute("ymin", TypeTable.findClassObject("int"));
                schema.addClassAttribute("xmax", TypeTable.findClassObject("int"));
                schema.addClassAttribute("ymax", TypeTable.findClassObject("int"));
            }
        }
        DataTable data = new DataTable();
        data.setSchema(schema);
        GeoCluster cluster = this.tileData.root;
        // One row per child of the root; the row count is cast to short.
        data.setRowCount((short) cluster.children.length);
        short[] major_t = (short[]) data.columns[0];
        int[] minor_t = (int[]) data.columns[1];
        byte[] level_t = (byte[]) data.columns[2];
        int[] xmin_t = (int[]) data.columns[3];
        int[] ymin_t = (int[]) data.columns[4];
        int[] xmax_t = (int[]) data.columns[5];
        int[] ymax_t = (int[]) data.columns[6];
        int[] c = new int[2];
        int[] p = new int[2];
        for (int i = 0; i < (short) cluster.children.length; i++) {
            short address = (short) cluster.getAddress(i);
            major_t[i] = address;
            // minor holds the first element of computeRange only when the child address equals the
            // cluster depth; otherwise it is 0.
            minor_t[i] = address == cluster.getDepth() ? cluster.computeRange(i)[0] : 0;
            level_t[i] = (byte) cluster.getChildLevel(i);
            cluster.readChildLowerBounds(i, p);
            cluster.readChildUpperBounds(i, c);
            // With a projection, x bounds go through toLinear and y bounds through toMercator;
            // without one, the raw bounds are stored.
            if (projection != null) {
                xmin_t[i] = projection.toLinear(p[0]);
                ymin_t[i] = projection.toMercator(p[1]);
                xmax_t[i] = projection.toLinear(c[0]);
                ymax_t[i] = projection.toMercator(c[1]);
            } else {
                xmin_t[i] = p[0];
                ymin_t[i] = p[1];
                xmax_t[i] = c[0];
                ymax_t[i] = c[1];
            }
        }
        return data;
    }

    @Nullable
    private DataTable buildNameTable() {
        GeoCluster rootCluster = this.tileData.root;
        if (rootCluster.stringCount() == 0) {
            return null;
        }
        DataTable data = new DataTable();
        // Column 0 holds cumulative end offsets and column 1 the concatenated characters.
        data.setSchema(TypeTable.getClassObjectByCode(-15));
        data.setRowCount(rootCluster.stringCount());
        int[] offset_t = (int[]) data.columns[0];
        int count = rootCluster.stringCount();
        // Space starts at ten characters per string, and the length is set to the running total
        // before each copy.
        data.allocateColumn(1, count * 10);
        int c = 0;
        for (int i = 0; i < count; i++) {
            int start = c;
            // Strings are read from index 1. For example, "ab" and "cde" give the offsets 2 and 5.
            String str = rootCluster.getString(i + 1);
            c += str.length();
            offset_t[i] = c;
            data.setLength(1, c);
            char[] name_t = (char[]) data.columns[1];
            str.getChars(0, str.length(), name_t, start);
        }
        return data;
    }

    private void writeHeader(@NonNull ArrayList<byte[]> tableBytes, @NonNull ArrayList<Integer> classIds,
            @NonNull BinaryWriter output) throws IOException {
        // The header is a 4-byte count word plus two 4-byte ints per table. For example, with
        // three tables the first offset is 4+24=28, and a 10-byte first table puts the next offset
        // at 38, rounded up to 40.
        int pos = 4;
        int[] indices = new int[2 * tableBytes.size()];
        pos += indices.length << 2;
        for (int i = 0; i < tableBytes.size(); i++) {
            indices[2 * i] = classIds.get(i);

            // 0: Class id
            // 1: Data offset
            pos = (pos + 3) / 4 * 4;
            indices[2 * i + 1] = pos;
            pos += tableBytes.get(i).length;
        }

        byte[] countWord = new byte[4];
        countWord[0] = 0;
        countWord[1] = 0;
        countWord[2] = 0;
        // The count is stored in the fourth byte only.
        countWord[3] = (byte) tableBytes.size();
        writeArray(countWord, countWord.length, output);
        writeArray(indices, indices.length, output);
    }

    private void writeTile(@Nullable DataTable data, @NonNull ArrayList<byte[]> tableBytes,
            @NonNull ArrayList<Integer> classIds, boolean compress) throws IOException {
        // The class id is added only together with its bytes, which keeps the two lists
        // index-aligned.
        if ((data != null) && (data.sizes[0] != 0)) {
            TableWriter writer = new TableWriter(data, projection);
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                writer.write(output, compress);
                tableBytes.add(output.toByteArray());
            }
            classIds.add((int) data.getId());
        }
    }
}
