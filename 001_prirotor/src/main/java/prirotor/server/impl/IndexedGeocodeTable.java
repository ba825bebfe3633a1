package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

/**
 * An in-memory index of a forward geocoding table, built from the database
 * and cached in an index file.
 */
public class IndexedGeocodeTable extends ElementTable
{
    private final static String[] baseColumns = { "name", "id", "parent" };
    private final static String[] aliasColumns = { "name", "id", "parent", "aliasid" };

    private static final Logger logger = Logger.getLogger("prirotor.server.geocodemodule.IndexedGCTable");

    private @Nullable MemoryTable index;
    private boolean lazy = false;
    private final String indexPath;

    /**
     * Create new FT index table from the database
     * 
     * @param db database
     * @param alias do we have alias table to consider
     * @param indexPath cache file name to load/store index
     * @param tableType table type
     * @param lazy load the index on first use instead of now
     * @param extended extended indexing flag
     * @throws Exception
     */
    public IndexedGeocodeTable(@NonNull GeocoderDatabase db, boolean alias, String indexPath, String tableType, boolean lazy, boolean extended) throws Exception
    {
        super(db, alias, tableType, extended);
        this.lazy = lazy;
        this.indexPath = indexPath;

        if (!this.lazy)
            loadOrCreateIndex();
    }

    /**
     * Builds the index from the database and writes it to indexPath when that file is absent;
     * otherwise reads the cached file. A stale cache file is used as is.
     */
    private void loadOrCreateIndex() throws Exception
    {
        // Create index from the existing original warehouse table
        File f = new File(indexPath);
        if (!f.exists()) {
            logger.info("Cached index " + indexPath + " not found. Creating new!");

            int indexSize = 0;
            // row count query
            PreparedStatement sql = db.prepareStatement(4, tableType, locale, null);
            try {
                try (ResultSet rs = sql.executeQuery()) {
                    // The count query is expected to return one row; its value sizes every column
                    // of the table before any data rows are read.
                    rs.next();
                    indexSize = rs.getInt(1);
                }
            }
            finally {
                db.releaseStatement(sql);
            }

            // columns: name code, id, parent and, for aliases, alias id
            String[] columnNames = isAlias() ? aliasColumns : baseColumns;
            // Column order matters: column 0 is the encoded name key, 1 the id, 2 the parent, 3
            // the alias id. The reads by index below depend on it.
            MemoryTable index = new MemoryTable(columnNames.length, indexSize, columnNames);

            // index rows query, alias or plain
            PreparedStatement initSql = db.prepareUncached(isAlias() ? 6 : 5, tableType, locale, null);
            try {
                try (ResultSet rs = initSql.executeQuery()) {
                    NameDictionary dict = new NameDictionary("55544333");
                    // Rows beyond the counted size would overflow the preallocated columns, so the
                    // count and row queries must agree.
                    index.load(rs, dict, 0);
                }
            } finally {
                db.closeAndRelease(initSql);
            }

            // Sorting by the name key must precede buildSortOrder, because the id order holds row
            // positions taken after this sort.
            index.sortByColumn(0);
            // Prepare id sort
            index.buildSortOrder(1);

            File parentDir = f.getParentFile();
            if (parentDir != null)
                parentDir.mkdirs();
            // save closes the stream itself, so no separate close is needed here.
            index.save(new FileOutputStream(indexPath));

            // Assigned only after the file is written, so a failed save leaves index null.
            this.index = index;
            logger.info("Cached index " + indexPath + " created with " + indexSize + " entries.");
        }
        else {
            logger.debug("Loading cached index " + indexPath);
            index = new MemoryTable(indexPath);
        }
    }
    /**
     * When not lazy the constructor already loaded the index, so no locking is needed. Lazy
     * callers serialize here so only one thread builds or reads the file.
     */
    private void ensureLoaded() throws RaveException
    {
        if (!lazy) {
            return;
        }

        synchronized (this) {
            if (index == null) {
                try { // load index atomic to avoid double index load anticipation for double instance load threads
                    loadOrCreateIndex();
                }
                catch (Exception e) {
                    // Any load or build failure is wrapped, and index stays null, so the next call
                    // retries.
                    throw new RaveException("Failed to load/create index " + indexPath + "(" + e + ")");
                }
            }
        }
    }

    @Override
    public final @NonNull AddressItem getById(int parsedId, SearchSettings settings) throws RaveException
    {
        ensureLoaded();
        assert (index != null);
        // Binary search over the id sort order; -1 means the id is absent.
        int offset = index.findRowById(parsedId);
        if (offset == -1)
            throw new RaveException("Address item id not found: " + parsedId);

        // We always have parent. So store it.
        int parent = index.value(offset, 2);

        // Only id and parent are known from the index; the name is left as a fixed placeholder.
        AddressItem result = new AddressItem(parsedId, "noname", null, parent, 0.0f, (short) 0);
        return result;
    }

    /**
     * Fuzzy prefix search by name in the index. Matches above the threshold are appended to the result.
     */
    @Override
    public final void searchPrefix(@NonNull String prefix, @NonNull NameNode node, @NonNull SearchSettings settings, @NonNull ArrayList<AddressItem> result) throws RaveException
    {
        ensureLoaded();
        assert (index != null);

        int initialCount = 0;

        int maxRadius = settings.getMaxWords();

        // code of the full prefix
        int prefixCode = index.dictionaries[0].encode(prefix);

        // Put preference on result having parent mentioned as the same string.
        boolean approvedParentSearch = settings.wordBased && node.parent !=null && index.dictionaries[0].widths.length > prefix.length() + 1;
        int parentCode = approvedParentSearch ? index.dictionaries[0].encode(prefix + ' ' + node.parent.name) : 0;

        // lookup expanding search radius until certain amount of items or max radius reached

        for (;;) {
            // Only the first maxRadius characters form the search key; the mask limits comparison
            // to that width, or the full 32 bits when the prefix is shorter.
            int keyCode = index.dictionaries[0].encode(prefix.substring(0, Math.min(maxRadius, prefix.length())));
            int keyMask = index.dictionaries[0].prefixMask(maxRadius > prefix.length() ? 32 : maxRadius);
            boolean moreSearch = false;
            // The lower bound gives the row before the first candidate, which nextMatch then
            // advances from.
            int i = index.lowerBound(keyCode);

            // lookup all entries with the same starting name code
            int processed = 0; // If too many, expand the radius.
            while ((i = index.nextMatch(i, keyCode, keyMask)) != -1) {
                // Up to 9999 matches are scored; reaching 10000 means the radius is too narrow.
                if (++processed < 10000) {
                    // get full name code

                    int code = index.value(i, 0);

                    // similarity to the prefix
                    float extFactor = index.dictionaries[0].similarity(prefixCode, code);

                    if (approvedParentSearch) {
                        extFactor = Math.max(extFactor, index.dictionaries[0].similarity(parentCode, code));
                    }

                    if (extFactor > settings.getThreshold()) {
                        // point by entity ID internal local offset

                        int id = index.value(i, 1);

                        // We always have parent. So store it.
                        int parent = index.value(i, 2);

                        AddressItem item = new AddressItem(id, "", node, parent, extFactor, (short) 0);
                        // Alias rows are flagged and carry their alias id from column 3.
                        if (this.alias) {
                            // alias flag
                            item.flags = (short) 512;
                            item.nameId = item.aliasId = index.value(i, 3);
                        }
                        result.add(item);
                        initialCount++;
                    }
                }
                else {
                    // too many items. Clear everything collected and expand to wider search
                    while (initialCount > 0) {
                        result.remove(result.size() - 1);
                        initialCount--;
                    }

                    // limit to no more than triple size
                    maxRadius++;
                    // Widening stops once the radius reaches three times the configured maximum
                    // words; the last pass then keeps no results.
                    moreSearch = maxRadius < settings.getMaxWords() * 3;
                    break;
                }
            }
            if (!moreSearch)
                break;
        }
    }
}
