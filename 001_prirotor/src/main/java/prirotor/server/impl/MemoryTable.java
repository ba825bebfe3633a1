package prirotor.server.impl;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * In-memory columnar integer table, sorted by its key column, that can be
 * saved to and loaded from a file.
 */
public final class MemoryTable
{
    /**
     * Every file starts with this signature and version; read rejects anything else.
     */
    private static final int SIGNATURE = 0xBABEBABE;
    private static final int VERSION = 1;

    private int[][] columns;

    /**
     * Table should be already sorted by keyColumn during construction.
     */
    private int[] keyColumn;

    private int rowCount = 0;

    private String[] columnNames;

    /**
     * Per-column name dictionaries; the first column holds encoded names.
     */
    NameDictionary[] dictionaries;

    /**
     * Row order by the sort column, built by buildSortOrder.
     */
    private int[] sortOrder;
    private int sortColumn = -1;

    /**
     * Create empty table of certain size and load data manually
     */
    MemoryTable(int columns, int rows, @NonNull String[] columnNames)
    {
        rowCount = rows;
        this.columns = new int[columns][];
        this.columnNames = columnNames;

        for (int i = 0; i < columns; i++) {
            this.columns[i] = new int[rows];
        }
        // After loading the table should be sorted by the key column
        keyColumn = this.columns[0];
        dictionaries = new NameDictionary[columns];
    }

    /**
     * Construct table from the file
     * 
     * @param file
     */
    public MemoryTable(@NonNull String file) throws IOException, RaveException
    {
        try (FileInputStream fis = new FileInputStream(file)) {
            read(new BufferedInputStream(fis));
        }
    }

    /**
     * Rows are written in result order starting at row 0; the table needs sorting afterwards.
     */
    final void load(@NonNull ResultSet rs, @NonNull NameDictionary dictionary, int textColumn) throws SQLException
    {
        dictionaries[textColumn] = dictionary;

        int currentItem = 0;
        while (rs.next()) {
            // database result: the text column is encoded by the dictionary, others are integers.
            if (textColumn >= 0) {
                // The text column is read by 1-based JDBC position textColumn + 1.
                String str = rs.getString(textColumn + 1);
                columns[textColumn][currentItem] = dictionary.encode(str);
            }
            for (int j = 0; j < columns.length; ++j)
                if (j != textColumn) {
                    int refColumnValue = rs.getInt(j + 1);
                    columns[j][currentItem] = refColumnValue;
                }
            currentItem++;
        }
    }

    /**
     * Sorts all columns by the key column (the first column).
     * 
     * @param column not used; the first column is always the key
     */
    final void sortByColumn(int column)
    {
        SortKey[] temp = new SortKey[rowCount];

        for (int i = 0; i < rowCount; ++i)
            temp[i] = new SortKey(columns[0][i], i);

        Arrays.sort(temp);

        // One spare array is swapped with each column in turn, so sorting allocates only one extra
        // column.
        int[] swap = new int[rowCount];

        for (int r = 0; r < columns.length; r++) {
            int[] col = columns[r];
            for (int i = 0; i < rowCount; i++) {
                swap[i] = col[temp[i].row];
            }
            columns[r] = swap;
            swap = col;
        }
        // The key column reference must be refreshed, since the arrays were swapped.
        keyColumn = columns[0];
    }

    /**
     * Lower-bound returns the position just before the first entry that is not less than check.
     * Used as iterator initiator for nextMatch.
     * 
     * @param check number for searching
     * @return location, where the key starts. You need to start from next element for exclusive search
     */
    public final int lowerBound(int check)
    {
        int min = 0;
        int max = rowCount;
        // Comparisons are unsigned, matching the sort order of SortKey.
        while (min + 1 < max) { // If only two elements left, work with them as min && max.
            // Example: with rowCount 10, min 0 and max 10 give ptr 5.
            int ptr = (min + max) / 2;
            if (keyColumn[ptr] == check) {
                // maybe lower in entries exist!
                for (int tptr = ptr; tptr >= 0; tptr--)
                    if (keyColumn[tptr] != check)
                        return tptr; // linear search is fast enough, since not binary search for equal entries!

                return -1; // no entries with less index(i.e. all equal)
            }
            if (isLess(keyColumn[ptr], check))
                min = ptr;
            else
                max = ptr;
        }
        if (min != max && !isLess(keyColumn[min], check))
            return min - 1;
        return max - 1;
    }

    /**
     * Returns the next row after start whose masked key equals check, or -1.
     * 
     * @param start previous row
     * @param check masked key to match
     * @param mask applied to the key before comparison
     */
    public final int nextMatch(int start, int check, int mask)
    {
        // Checks only the next row; matches must be contiguous, which holds because the table is
        // sorted by key.
        int st = start + 1;
        if (st < rowCount && ((keyColumn[st] & mask) == check))
            return st;
        return -1;
    }

    public final int value(int i, int j)
    {
        return columns[j][i];
    }

    /**
     * Finds the row whose sort column value equals check, using the sort order built by buildSortOrder.
     * 
     * @param check value to find
     * @return row, or -1 if not found
     */
    public final int findRowById(int check)
    {
        // Valid only after buildSortOrder or a read of a file that saved a sort order; otherwise
        // sortColumn is -1.
        int[] index = columns[sortColumn];
        int min = 0;
        int max = rowCount - 1;
        while (min <= max) {
            int ptr = min + (max - min) / 2;

            if (index[sortOrder[ptr]] == check) {
                return sortOrder[ptr];
            }
            if (isLess(index[sortOrder[ptr]], check))
                min = ptr + 1;
            else
                max = ptr - 1;
        }
        return -1;
    }

    public final void buildSortOrder(int column)
    {
        sortOrder = new int[rowCount];
        // The argument is ignored; the id column is always used.
        sortColumn = 1; // Always sorts by the id column
        SortKey[] temp = new SortKey[rowCount];
        for (int i = 0; i < rowCount; ++i)
            temp[i] = new SortKey(columns[1][i], i);
        Arrays.sort(temp);
        for (int i = 0; i < rowCount; ++i)
            sortOrder[i] = temp[i].row;
    }

    /**
     * Always unsigned comparison. This is the reason I should not use Integer.compare().
     */
    private static boolean isLess(int left, int right)
    {
        // Masking to long compares as unsigned, for example 0xFFFFFFFF counts as greater than 1.
        if ((left & 0xFFFFFFFFL) < (right & 0xFFFFFFFFL)) {
            return true;
        }
        return false;
    }

    /**
     * Table content save feature. The stream is closed afterwards.
     * 
     * @param os target stream
     */
    public final void save(OutputStream os) throws IOException
    {
        // The layout is signature, version, column count, row count, sort column, names,
        // dictionary layouts, column data, then the sort order if present.
        try (DataOutputStream s = new DataOutputStream(os)) {
            s.writeInt(SIGNATURE);
            s.writeInt(VERSION);
            s.writeInt(columns.length);
            s.writeInt(rowCount);
            s.writeInt(sortColumn);
            for (int i = 0; i < columns.length; ++i) {
                s.writeUTF(columnNames[i]);
            }
            for (int i = 0; i < columns.length; ++i) {
                // A column with no dictionary is written as an empty layout and read back as null.
                s.writeUTF(dictionaries[i] == null ? "" : dictionaries[i].layout);
            }
            for (int[] col: columns)
                for (int val: col)
                    s.writeInt(val);
            if (sortColumn != -1)
                for (int val: sortOrder)
                    s.writeInt(val);
        }
    }

    private void read(@NonNull InputStream is) throws IOException, RaveException
    {
        try (DataInputStream s = new DataInputStream(is)) {
            if (s.readInt() != SIGNATURE)
                throw new RaveException("Not a memory table file");
            if (s.readInt() != VERSION)
                throw new RaveException("Cannot read this version");
            int colcnt = s.readInt();
            rowCount = s.readInt();
            sortColumn = s.readInt();
            columnNames = new String[colcnt];
            for (int i = 0; i < colcnt; ++i) {
                columnNames[i] = s.readUTF();
            }
            dictionaries = new NameDictionary[colcnt];
            for (int i = 0; i < colcnt; ++i) {
                String s1 = s.readUTF();
                if (!s1.isEmpty())
                    dictionaries[i] = new NameDictionary(s1);
            }
            columns = new int[colcnt][];
            for (int i = 0; i < colcnt; ++i) {
                columns[i] = new int[rowCount];
            }
            // The file is assumed already sorted by the key column, as save writes it after
            // sorting.
            keyColumn = columns[0];
            for (int[] col: columns)
                for (int i = 0; i < col.length; i++)
                    col[i] = s.readInt();

            if (sortColumn != -1) {
                sortOrder = new int[rowCount];
                for (int i = 0; i < sortOrder.length; i++)
                    sortOrder[i] = s.readInt();
            }
        }
    }

    static final class SortKey implements Comparable
    {
        SortKey(int k, int r)
        {
            key = k;
            row = r;
        }

        @Override
        public final int compareTo(@NonNull Object o)
        {
            SortKey s = (SortKey) o;
            // Unsigned comparison, consistent with isLess.
            if ((key & 0xFFFFFFFFL) == (s.key & 0xFFFFFFFFl))
                return 0;
            if ((key & 0xFFFFFFFFL) < (s.key & 0xFFFFFFFFl))
                return -1;
            return 1;
        }

        private int key;
        final int row;
    }
}
