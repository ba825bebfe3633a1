/*
 * Looks up an upper-cased search key in a tree of clusters holding index and leaf tables, loading
 * clusters from a FileStore on demand. The constructor normalizes the key and descends with
 * seekLeaf, recording in matchedPrefix and prefixLength the part of the key already consumed by
 * index entries. The first next call uses setFirst and setLast to fix a start entry and an
 * exclusive end. Each later call steps one entry, moving to the following leaf cluster when a
 * table runs out. copyEntryTo reads the current entry, and close, called directly or from
 * finalize, unregisters from TableCache and hands back the store.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.DataObject;
import prirotor.RaveException;

/**
 * Provides case insensitive prefix search over an indexed table.
 * A search key ending with '*' matches every entry that starts with the rest of the key.
 */
public final class IndexedTableIterator {

    private static final Logger logger = Logger.get("prirotor.IndextedTableIterator");
    
    
    /*
     * The cache this iterator is registered with; cleared when the iterator is closed.
     */
    private TableCache tree;
    /*
     * Keeps the top cluster reachable while the iterator is open.
     */
    DatasetCluster topCluster;
    
    /*
     * The file store the clusters are loaded from.
     */
    private final FileStore store;
    
    /**
     * Upper-cased copy of the key with any trailing '*' removed; all comparisons read it from
     * index 0 or from prefixLength.
     */
    private final char[] searchKey;
    
    /**
     * Characters of the key accounted for by the index entry above the current leaf; leaf keys are
     * compared against the search key from this length onward.
     */
    private String matchedPrefix = "";
    private int prefixLength;

    /**
     * 1-based number of the current entry in currentTable; the row index is entryIndex - 1.
     */
    private int entryIndex;
    private DataTable currentTable;
    private DatasetCluster currentCluster;
    
    /**
     * Exclusive end of the range: on endCluster, the entry numbered endIndex and those after it
     * are not returned.
     */
    private DatasetCluster endCluster;
    private int endIndex;
    
    private final boolean exactMatch;
    /**
     * Set by seekLeaf when the index is empty, so the first next call returns false without
     * searching.
     */
    private boolean exhausted = false;
    
    /**
     * A cluster holding a LeafEntry table is a leaf; any other cluster must hold an IndexEntry
     * table.
     */
    private final short leafEntryType;
    private final short indexEntryType;

    /**
     * Scratch objects rebound by almost every method, so a binding made in one step does not
     * survive a later call.
     */
    private final DataObject keyObject = new DataObject();
    private final DataObject valueObject = new DataObject();

    IndexedTableIterator(DatasetCluster top, String searchKey, TableCache tree, FileStore store) throws RaveException {
        
        this.store = store;
        this.tree = tree;
        
        entryIndex = 0;
        endIndex = 0;
        currentTable = null;
        
        
        int len = searchKey.length();
        // A trailing '*' selects prefix mode and is dropped, so "ab*" gives key "AB" with
        // exactMatch false; an empty key or a lone '*' leaves an empty key.
        if (searchKey.length() > 0 && searchKey.charAt(searchKey.length() - 1) == '*') {

            len--;
            this.exactMatch = false;
        } 
        else {

            this.exactMatch = true;
        }
        this.searchKey = new char[len];

        // Upper-case ASCII and Latin-1 letters
        for (int i = 0; i < this.searchKey.length; i++) {

            char c = searchKey.charAt(i);
            if (c >= 'a' && c <= 'z') {


                // Subtracting 32 maps 'a'..'z' to 'A'..'Z', and U+00E0..U+00FE to U+00C0..U+00DE
                // in the same way, skipping the division sign U+00F7.
                c -= ((char) 32);
            }
            else if (c >= '\u00e0' && c <= '\u00fe' && c != '\u00f7')
            {
                c -= ((char) 32);
            }
            
            this.searchKey[i] = c;
        }
        
        leafEntryType = top.dataset.getClassId("LeafEntry");
        indexEntryType = top.dataset.getClassId("IndexEntry");
        
        // The GC must keep the reference to TopCluster alive until the iterator is closed, 
        //  this is done by keeping the topCluster reference.
        topCluster = null;        
        TableCache.register(this);
        // Child 0 of the given cluster is where seekLeaf starts; passing isTopCluster makes
        // loadChild point topCluster at each cluster loaded on this descent.
        top = loadChild(top, (short) 0, true);
        topCluster = seekLeaf(top);

    }
    
    public final boolean next() throws RaveException {
        if (currentTable == null) {
            if (exhausted) {
                return false;
            }

            // First call: locate the range
            endCluster = null;
            // setFirst receives the prefix length found by seekLeaf; its own changes to that
            // parameter do not reach the field.
            setFirst(topCluster, prefixLength);
            // setFirst sets the end cluster only when nothing matches
            if (endCluster == null) {
                setLast(topCluster, prefixLength);
            }

        }


        // setFirst leaves entryIndex on the entry before the first match, so this increment lands
        // on the first match; later calls step one entry each.
        entryIndex++;

        if (entryIndex > currentTable.sizes[0]) {

            if (currentCluster == endCluster) {
                return false;
            }

            DatasetCluster cluster = currentCluster;

            // Determine next cluster at the same level
            DatasetCluster parent;

            // Climbs while the cluster is the last child of its parent, so the next cluster is the
            // following sibling of the lowest ancestor that has one; at the root, an Error is
            // raised.
            while (cluster.parent != null && (short) cluster.parent.children.length == cluster.code + 1) {
                cluster = cluster.parent;
            }

            short clusterCode = (short) (cluster.code + 1);
            parent = cluster.parent;

            if (parent == null) {
                throw new Error("Fatal, no next cluster");
            }
            cluster = parent;
            
            // The sibling is read from the store only if it is not yet attached; the loop below
            // then descends through child 0 until a cluster has no children.
            cluster = loadChild(cluster, clusterCode, false);

            // Descend to the first leaf of the new cluster
            while ((short) cluster.children.length > 0) {
                parent = cluster;
                clusterCode = 0;
                cluster = loadChild(cluster, (short) 0, false);
            }

            // Sets the matchedPrefix from the parent's index entry of the new leaf cluster
            this.keyObject.bind(parent.findRow(indexEntryType), parent, clusterCode);
            this.keyObject.getObject(0, valueObject);
            // Byte field 2 gives how many characters of the entry's key form the prefix for the
            // leaf below; for key "ABCD" with 2, matchedPrefix becomes "AB".
            byte clen = keyObject.getByte((short) 2);
            this.matchedPrefix = this.valueObject.getString().substring(0, clen);


            currentCluster = cluster;

            currentTable = currentCluster.findRow(leafEntryType);

            // Continue with the first row of the new leaf table (indices are 1-based)
            entryIndex = 1;
        }

        // This check also covers the first entry of a newly entered leaf, so a range ending at
        // endIndex 1 returns nothing there.
        if (currentCluster == endCluster && entryIndex >= endIndex) {
            return false;
        }

        if (exactMatch) {


            keyObject.bind(currentTable, currentCluster, entryIndex - 1);

            this.keyObject.getObject(0, valueObject);

            // Reject entries longer than the search key
            int ln = valueObject.getArraySize();
            // In exact mode, the first entry longer than the key ends the run; for key "AB" with
            // matchedPrefix "A", a stored "BC" gives 1 + 2 > 2 and stops.
            if (this.matchedPrefix.length() + ln > searchKey.length) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Valid only after next returned true; binds target to the row of the current entry,
     * entryIndex - 1.
     */
    public final void copyEntryTo(DataObject target ) {
        target.bindRow(currentTable, currentCluster, (short) 2, entryIndex - 1, (short) 1, null);
    }

    public final void close() {
        // Clearing tree at the end makes any second call, such as the one from finalize after an
        // explicit close, do nothing.
        if ( this.tree != null ) {
            TableCache.unregister(this);   
            // The size the cache reports for the root's first child is released when it is
            // positive.
            DatasetCluster top = tree.dataset.rootCluster_.children[0];
            if ( top != null) {
                long size = tree.sizeOf(top);
                if ( size > 0 ) {
                    TableCache.releaseSize(top, size);
                }
            }
            this.tree = null;
            
            // Hand back the file store
            FileStore store = this.store;
            // A store whose file was never opened has nothing to cache, so only release is called.
            if ( store.file == null ) {
                FileStore.release();
            }
            else {
                // Cache the open file unless another one is already cached
                Url key = store.baseUrl.resolve( Integer.toString(store.storeNumber));
                // The check and the put share one lock on openFiles, so two closing iterators
                // cannot both store a file under the same key; the one that finds the key taken
                // closes its file.
                synchronized ( FileStore.openFiles) {
                    if ( FileStore.openFiles.containsKey(key)) {
                        store.close();
                    }
                    else {
                        FileStore.openFiles.put(key, store);
                    }
                }
                FileStore.release();
            }
        }
    }
    
    @Override
    protected final void finalize() throws Throwable {
        // An iterator that was never closed still unregisters and hands back its store when
        // collected; super.finalize runs even if close throws.
        try {
            this.close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Compares a from its start against b from offsetB over at most prefixLength characters; a is
     * less at the first lower character, or when all compared characters match and a is shorter
     * than prefixLength. For example, a = "AB", b = "ABC", length 3 gives true, while a = "ABD"
     * gives false.
     */
    private static boolean isPrefixLess(char[] a, int offsetA, char[] b, int offsetB, int prefixLength) {

        int i = Math.min(prefixLength, a.length);
        for (int m = 0; m < i; m++) {

            if (a[m] != b[m + offsetB]) {
                if (a[m] < b[m + offsetB]) {
                    return true;
                }
                return false;
            }
        }


        if (a.length < prefixLength) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like isPrefixLess, but reads a from offsetA and counts a tie as less: when the compared
     * characters match, the result is true if a's remaining length is at most prefixLength, so
     * "AB" against "AB" is true.
     */
    private static boolean isSuffixLess(char[] a, int offsetA, char[] b, int offsetB, int prefixLength) {

        int i = Math.min(prefixLength, a.length - offsetA);
        for (int m = 0; m < i; m++) {

            if (a[m + offsetA] != b[m + offsetB]) {
                if (a[m + offsetA] < b[m + offsetB]) {
                    return true;
                }
                return false;
            }
        }

        if (a.length - offsetA <= prefixLength) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only min(prefixLength, searchKey.length) characters, so a key shorter than the
     * entry prefix still matches: "A" against "AB" with prefixLength 2 is true.
     */
    private static boolean startsWith(char[] searchKey, char[] b, int offsetB, int prefixLength) {

        int i = Math.min(prefixLength, searchKey.length);
        for (int m = 0; m < i; m++) {

            if (searchKey[m] != b[m + offsetB]) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only at a first differing character where a is lower; matching compared characters give
     * false whatever the lengths, so "AB" against "ABC" is false.
     */
    private static boolean isStrictlyLess(char[] a, int offsetA, char[] b, int offsetB, int prefixLength) {

        int i = Math.min(prefixLength, a.length - offsetA);
        for (int m = 0; m < i; m++) {

            if (a[m + offsetA] != b[m + offsetB]) {
                if (a[m + offsetA] < b[m + offsetB]) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Descends from the given cluster to the leaf cluster that holds the start of the search key,
     * setting matchedPrefix and prefixLength on the way.
     */
        private final DatasetCluster seekLeaf(
            DatasetCluster cluster) throws RaveException {
        
        DataTable index;

        // Each pass handles one index level; the loop ends on the first cluster holding a
        // LeafEntry table, or on an early return that leaves prefixLength at 0.
        SEEK:
        while (cluster.findRow(this.leafEntryType) == null) {
            
            index = cluster.findRow(indexEntryType);
            
            if (index == null) {
                
                throw new Error("Internal: Can not find correct tables in index (setTop)");
            }
            
            // An empty index leaves nothing to iterate
            if ( index.sizes[0] == 0) {
                
                exhausted = true;
                prefixLength = 0;
                matchedPrefix = "";
                return cluster;
            }
            
            DataObject key1 = new DataObject();
            DataObject key2 = new DataObject();

            // Scans adjacent entries i - 1 and i; entry i - 1's child is taken when the key is not
            // before entry i - 1, lies strictly before entry i, and starts with entry i - 1's
            // prefix characters.
            for (int i = 1; i < index.sizes[0]; i++) {

                keyObject.bind(index, cluster, i - 1);
                keyObject.getObject(0, valueObject);

                key1.bind(index, cluster, i);
                key1.getObject(0, key2);

                boolean startLess = !isPrefixLess(searchKey, 0, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize());
                boolean endLess = isStrictlyLess(searchKey, 0, (char[]) key2.getArrayData(), key2.getArrayStart(), key2.getArraySize());

                if (startLess && endLess && startsWith(searchKey, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), keyObject.getByte((short) 2))) {
                    // The child at i - 1 contains the lower bound
                    short subcluster = keyObject.getShort((short) 3);
                    
                    prefixLength = keyObject.getByte((short) 2);
                    matchedPrefix = keyObject.getString((short) 0).substring(0, prefixLength);
                    
                    cluster = loadChild(cluster, subcluster, true);
                    continue SEEK;
                }
                
                // The key lies before entry i without fitting entry i - 1, so the descent stops on
                // this level and setFirst resolves the range from here.
                if (endLess) {
                    // Part of the search key could not be matched
                    prefixLength = 0;
                    matchedPrefix = "";
                    return cluster;
                }
            }
            
            // Compare against the entry i == index.sizes[0]
            this.keyObject.bind(index, cluster, index.sizes[0] - 1);
            this.keyObject.getObject(0, this.valueObject);
            if (!isPrefixLess(searchKey, 0, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) 
            {
                prefixLength = keyObject.getByte((short) 2);
                matchedPrefix = keyObject.getString((short) 0).substring(0, prefixLength);
                
                // The last entry leads to the last child, chosen by position rather than by field
                // 3.
                short subclusterIx = (short) ((short) cluster.children.length - 1);

                if (IndexedTableIterator.startsWith(searchKey, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), prefixLength)) {

                    cluster = loadChild(cluster, subclusterIx, true);
                }
                else {
                
                    prefixLength = 0;
                    matchedPrefix = "";
                    return cluster;
                }
            }
            else {
                
                return cluster;
            }
        }

        return cluster;
    }

    /**
     * Descends to the leaf holding the first match and sets currentCluster, currentTable and
     * entryIndex to the entry before it. At each index level, only the entry found by binary
     * search and the one after it are tried.
     */
    private void setFirst(DatasetCluster cluster, int prefixLength) throws RaveException {

        // Table search of the indexed match
        SEARCH:
        while (true) {
            
            DataTable table;
            DataTable index;
            
            if ( (table = cluster.findRow(this.leafEntryType)) != null) {
                
                // table.sizes[0] + 1 is the exclusive end of the 1-based row numbers.
                this.entryIndex = binarySearchLower(table, 1, table.sizes[0] + 1, prefixLength);
                this.currentCluster = cluster;
                this.currentTable = this.currentCluster.findRow(leafEntryType);
                return;                
            }
            else if ( (index = cluster.findRow(this.indexEntryType)) != null) {
                
                // from is the last entry the key lies after, or 0 when it is not after the first
                // entry; matches can start under that entry or the next one, hence the two tries
                // below.
                int from = binarySearchFirst(index, 1, index.sizes[0] + 1);
                if (from == 0) {

                    from = 1;
                }

                for (int i = from; i < from + 2 && i <= index.sizes[0]; i++) {

                    this.keyObject.bind(index, cluster, i - 1);

                    // 3 = child Cluster index of the index entry
                    short childIx = keyObject.getShort((short) 3);


                    prefixLength = keyObject.getByte((short) 2);
                    
                    this.keyObject.getObject(0, valueObject);
                    // matchedPrefix follows the entry tried last, even when its child is not
                    // taken.
                    this.matchedPrefix = valueObject.getString().substring(0, prefixLength);

                    if (startsWith(searchKey, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), prefixLength)) {

                        cluster = loadChild(cluster, childIx, false);
                        continue SEARCH;
                    }
                }
                
                // Nothing matches: the iteration is empty
                this.entryIndex = 0;
                this.currentCluster = cluster;
                // With currentTable on the index, endCluster on this cluster and endIndex 0, next
                // returns false on every call.
                this.currentTable = index;
                this.endIndex = 0;
                this.endCluster = cluster;
                return;
            }
            else {
                
                throw new Error("Internal: Can not find correct tables in index (setFirst)");
            }            
        }

    }

    /**
     * Finds the exclusive end the same way setFirst finds the start: endCluster is the leaf
     * holding the last match, and endIndex is the number just past it.
     */
    private void setLast(DatasetCluster cluster, int prefixLength) throws RaveException {

        SEARCH:
        while (true) {
            
            DataTable table;
            DataTable index;
            
            if ( (table = cluster.findRow(this.leafEntryType)) != null) {
            
                this.endIndex = binarySearchUpper(table, 1, table.sizes[0] + 1, prefixLength);
                this.endCluster = cluster;
                return;
            }
            else if ( (index = cluster.findRow(indexEntryType)) != null) {

                // binarySearchLast yields the last entry that the key does not lie strictly
                // before.
                int from = binarySearchLast(index, 1, index.sizes[0] + 1);
                if (from == 0) {
                    throw new Error("Can not find last entry");
                }

                for (int i = from; i < from + 2 && i <= index.sizes[0]; i++) {

                    this.keyObject.bind(index, cluster, i - 1);

                    // 3 = child Cluster index of the index entry
                    short childIx = keyObject.getShort((short) 3);

                    prefixLength = keyObject.getByte((short) 2);
                    
                    this.keyObject.getObject(0, valueObject);
        
                    if (IndexedTableIterator.startsWith(searchKey, 
                            (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), 
                            prefixLength)) {
                        

                        cluster = loadChild(cluster, childIx, false);
                        continue SEARCH;
                    }
                }
                
                this.endIndex = 0;
                // Ending on the leaf chosen by setFirst with endIndex 0 makes next return false as
                // soon as it stands on that leaf.
                this.endCluster = currentCluster;
                return;
            }
            else {
                
                throw new Error("Internal: Can not find correct tables in index (setEnd)");
            }            
        }

    }

    /**
     * Binary search in a leaf table, comparing the search key from the given prefix position.
     */
    private final int binarySearchLower(DataTable table, int from, int to, int prefix) {
        
        // from and to bound a half-open range of 1-based rows. The result is the last row the
        // key's suffix lies strictly after, or 0 when it is not after row 1. For rows A, DA, DB, G
        // and suffix D: middle 3 (DB) sets to to 3, middle 2 (DA) sets to to 2, then row 1 (A)
        // lies before D, so 1 is returned and next starts at row 2.
        while (from != to) {
            
            if (from + 1 == to) {

                // Test whether the key lies before the first row
                if (from == 1) {

                    this.keyObject.bind(table, null, from - 1);
                    this.keyObject.getObject(0, valueObject);
                    if (isSuffixLess(searchKey, prefix, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {
                        return 0;
                    }
                }

                return from;
            }

            int middle = (from + to) / 2;

            this.keyObject.bind(table, null, middle - 1);
            this.keyObject.getObject(0, valueObject);

            if (isSuffixLess(searchKey, prefix, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {
                
                to = middle;
            } else {
                
                from = middle;
            }
        }
        
        // Reached only when from equals to on entry, which is an empty table.
        return -1;
    }

    private int binarySearchUpper(DataTable table, int from, int to, int prefix) {

        // Returns the number just past the last row the key does not lie strictly before; rows A,
        // DA, DB, G with suffix D give 4, so G is the first excluded row.
        while (from != to) {

            if (from + 1 == to) {
                
                this.keyObject.bind(table, null, from - 1);
                
                this.keyObject.getObject(0, valueObject);

                if (isStrictlyLess(searchKey, prefix, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {
                    
                    return from;
                } 
                else {
                    
                    return to;
                }
            }

            int middle = (from + to) / 2;

            this.keyObject.bind(table, null, middle - 1);

            this.keyObject.getObject(0, valueObject);

            if (isStrictlyLess(searchKey, prefix, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {
           
                to = middle;
            } 
            else {
                
                from = middle;
            }
        }

        return -1;
    }

    private int binarySearchFirst(DataTable table, int from, int to) {
        
        // Same search as binarySearchLower, but over an index table and comparing the whole key
        // from position 0.
        while (from != to) {
            if (from + 1 == to) {

                // Test whether the key lies before the first row
                if (from == 1) {

                    this.keyObject.bind(table, null, from - 1);
                    this.keyObject.getObject(0, valueObject);
                    if (isSuffixLess(searchKey, 0, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {
                        return 0;
                    }
                }

                return from;
            }

            int middle = (from + to) / 2;

            this.keyObject.bind(table, null, middle - 1);
            this.keyObject.getObject(0, valueObject);

            if (isSuffixLess(searchKey, 0, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {

                to = middle;
            }
            else {
                
                from = middle;
            }

        }
        
        return -1;
    }

    private int binarySearchLast(DataTable table, int from, int to) {
        // There is no final probe here: with one row left, from is already the last entry the key
        // does not lie strictly before.
        while (from != to) {
            
            if (from + 1 == to) {               

                return from;
            }

            int middle = (from + to) / 2;
            
            this.keyObject.bind(table, null, middle - 1);
            this.keyObject.getObject(0, valueObject);

            if (isStrictlyLess(searchKey, 0, (char[]) valueObject.getArrayData(), valueObject.getArrayStart(), valueObject.getArraySize())) {
                
                to = middle;
            }
            else {
                
                from = middle;
            }
        }

        return -1;
    }

    /**
     * When the slot is empty, the child is read from the store: getSize gives the file offset, the
     * file is opened on first use, and the child is attached while the cache is locked. A filled
     * slot is returned without file access. Any failure is logged and rethrown as RaveException.
     */
    private DatasetCluster loadChild(DatasetCluster cluster, short childIx, boolean isTopCluster) 
                throws RaveException {
        
        if (cluster.children[childIx] == null) {
        
            DatasetCluster child = null;
            try {                
                long offset = cluster.getSize(childIx);

                // Open the file if needed
                if (this.store.file == null) {
                    this.store.open();
                }
                this.store.file.seek(offset);

                child = cluster.getChild(childIx, store, null);
                if ( isTopCluster && cluster.parent == null ) {
                    topCluster = child;
                }
                
                // Register
                synchronized ( tree ) {
                    cluster.attach(child, childIx, null);
                }
                
                // With isTopCluster set, topCluster follows each newly loaded cluster, so the
                // descent stays reachable until the constructor stores seekLeaf's result.
                if ( isTopCluster ) {
                    topCluster = child;
                }
                
            } catch (Exception ex) {
                logger.error("IndexedTableIterator.cluserChild", ex);
                throw new RaveException(ex.toString());
            }        
        }
        return cluster.children[childIx];
    }    
    
}
