/*
 * Reads one cluster of a dataset from a RecordSource and holds it as a tree node: parse reads a
 * class index table, then one DataTable per entry, and, when the last entry names the subcluster
 * class, a table of child addresses and sizes. When the dataset has no class descriptors yet, the
 * row with class id -24 is turned into ClassObjects, possibly shared through GeoDataset.registry,
 * and the remaining rows are resolved against them. A row with class id -15 becomes the cluster's
 * string list. Children are created lazily by getChild and newChild, stored by attach, which also
 * registers them in a ClusterCache, and removed by detach when the cache evicts them. Cluster
 * positions pack into long keys through makeKey.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

/**
 * A node in the cluster tree of a dataset, holding the data tables of its rows.
 */
public class DatasetCluster {
  private static final Logger LOG = Logger.get("prirotor.Cluster");

  /**
   * Subcluster table filled only at the end of parse; column 0 of entry i + 1 is read as a child's
   * depth by getAddress and column 1 as its size by getSize.
   */
  private final DataTable header = new DataTable();

  /** Child clusters, filled in as they are attached. */
  public DatasetCluster children[];
  public final DatasetCluster parent;
  /**
   * Slot of this cluster in its parent's children, used by getBaseOffset to read the parent's size
   * entry.
   */
  public final short code;

  public final GeoDataset dataset;

  /**
   * firstOffset, depth and stride place this cluster for computeRange and makeKey; the constructor
   * starts them at 0, 1 and 1.
   */
  protected int firstOffset;
  protected int depth;
  protected int stride;

  /**
   * One table per entry of the class index table, excluding a trailing subcluster entry.
   */
  protected DataTable rows[];
  /**
   * Position in the ClusterCache list, or null when not cached; attach of a grandchild is refused
   * while this is null and a cache is given.
   */
  protected LruList.ListNode cacheNode;

  /** Strings read from the string table row. */
  private ObjectArray strings;

  /**
   * Starts with empty children and rows arrays, so lookups see no children until parse sizes the
   * array.
   */
  DatasetCluster(final GeoDataset dataset, final DatasetCluster parent, final short code) {
    this.dataset = dataset;

    firstOffset = 0;
    depth = 1;
    stride = 1;

    this.parent = parent;
    this.code = code;

    cacheNode = null;
    children = new DatasetCluster[0];
    rows = new DataTable[0];

  }

  /**
   * Returns the root Cluster without loading or allocating any data.
   */
  public static DatasetCluster createRoot(final GeoDataset dataset) {
    return new DatasetCluster(dataset, null, (short) 0);
  }

  public final void load(final GeoDataset dataset, final RecordSource source) throws RaveException {
    parse(dataset, source);
  }

  /**
   * For entries fromRow to toRow - 1, reads the class id from column 0 of 1-based entry i + 1 and
   * allocates the matching row; an id the dataset does not know fails with RaveException.
   */
  private void loadClassObjects(final DataTable header, final int fromRow, final long toRow,
      final GeoDataset dataset) throws RaveException {
    for (int i = fromRow; i < toRow; i++) {
      final ClassObject descriptor = dataset.classObjectById(header.getShort(i + 1, (short) 0));
      if (descriptor == null)
        throw new RaveException("Missing class info. Database does not match schema");
      rows[i].classObject = descriptor;
      rows[i].allocate();
    }
  }

  /**
   * Copies the rows into an array one longer, so each append costs time proportional to the
   * current row count.
   */
  final DataTable appendRow(final ClassObject descriptor) {
    final DataTable[] newRows = new DataTable[rows.length + 1];
    for (int i = 0; i < newRows.length - 1; i++)
      newRows[i] = rows[i];
    newRows[newRows.length - 1] = new DataTable();
    newRows[newRows.length - 1].classObject = descriptor;
    newRows[newRows.length - 1].allocate();

    rows = newRows;
    return rows[rows.length - 1];
  }

  private void parse(final GeoDataset dataset, final RecordSource source) throws RaveException {
    final BitReader r = new BitReader();

    // Fills enough for the three 16-bit fields read next, of which only the middle one, the entry
    // count of the class index table, is kept.
    source.fill(r, 6);

    r.readBits(16);
    final int rowCount = r.readBits(16);
    r.readBits(16);

    source.fill(r, rowCount);

    // Local class index table, distinct from the header field: column 0 holds each row's class id
    // and column 1 the amount filled before that row is read.
    final DataTable header = new DataTable();
    header.classObject = TypeTable.getClassIndexObject();
    header.allocate();
    header.read(r);

    // The last entry is left out of rows when its class id is the subcluster class, for example
    // five entries ending in the subcluster give four rows, and entry 5 is read at the end.
    int last = header.sizes[0];
    final short subCode = TypeTable.getSubclusterObject().getId();
    boolean hasSub = last > 0 && header.getShort(last, (short) 0) == subCode;
    if (hasSub)
      --last;

    rows = new DataTable[last];
    for (int i = 0; i < last; i++) {
      rows[i] = new DataTable();
    }

    // With known class objects every row is resolved up front; otherwise rows are resolved one at
    // a time until the class table row has been read.
    boolean robust = dataset.classObjects.size() > 0;
    if (robust)
      loadClassObjects(header, 0, last, dataset);

    for (int di = 0; di < last; ++di) {
      short id = 0;

      if (!robust) {
        id = ((short[]) header.columns[0])[di];
        final ClassObject descriptor = dataset.classObjectById(id);
        if (descriptor == null)
          throw new RaveException("Missing class info. Database does not match schema");
        rows[di].classObject = descriptor;
        rows[di].allocate();
      }

      // Fills the source with the size listed in column 1 of this row's entry before the row is
      // read.
      source.fill(r, header.getInt(di + 1, (short) 1));

      // Hook run before each row is read; empty in this class.
      prepareRow(di);

      rows[di].read(r);

      if (!robust) {
        // Only reached while descriptors are still unknown, so the class table is processed at
        // most once per parse.
        if (id == -24) {
          // the class table: build the dataset's class objects from it
          final DataTable clsTab = rows[di];

          for (int i = 0; i < clsTab.sizes[0]; i++) {
            final DataObject idobj = DataObject.createForFirstLevelAttribute(clsTab, (short) 0,
                this.dataset.rootCluster_, i + 1);
            final String name = idobj.getString();

            ClassObject descriptor = null;

            boolean overwrite = false;
            boolean register = false;

            // The one-pass loop lets break jump straight to building a fresh descriptor.
            do {
              // Only the first 48 entries of a dataset whose root is a ClassCluster may reuse a
              // registered descriptor; every other entry builds its own.
              if (i <= 47 && this.dataset.rootCluster_ instanceof ClassCluster) {
                // in case we're using a set schema, use that instead
                register = true;

                if ((descriptor = (ClassObject) GeoDataset.registry.get(name)) != null) {
                  // check if the number of dataobjects is the same
                  boolean dangerous =
                      i == this.dataset.classIdOffset || i == this.dataset.metaDataId;
                  if (dangerous) {
                    final DataObject contidobj = DataObject.createForFirstLevelAttribute(clsTab,
                        (short) 3, this.dataset.rootCluster_, i + 1);
                    final int contids = contidobj.getArraySize();
                    final int size = GeoDataset.countAttributes(descriptor);
                    if (contids != size) {
                      descriptor = null;
                    }
                  }
                }
                if (descriptor == null) {
                  overwrite = true;
                  break;
                }

                this.dataset.classObjects.add(descriptor);
              } else {
                overwrite = true;
              }
            } while (false);

            // A fresh descriptor takes id i, first copies the parent's attributes when column 2
            // holds a nonzero parent id, then adds the attributes listed in column 3 and the
            // enumeration strings in column 8.
            if (overwrite) {
              descriptor = new ClassObject(name, (short) i);

              this.dataset.classObjects.add(descriptor);

              final DataObject inheritObject = DataObject.createForFirstLevelAttribute(clsTab, (short) 2,
                  this.dataset.rootCluster_, i + 1);
              final short inherit = inheritObject.getShort();
              if (inherit != 0) {
                ClassObject parentDescriptor = this.dataset.classObjectById(inherit);
                if (parentDescriptor == null)
                  throw new RaveException("Missing class info. Database does not match schema");
                for (short j = 0; j < parentDescriptor.nAttributes(); j++) {
                  descriptor.addAttribute(parentDescriptor.attributes[j]);
                }

                descriptor.parent = parentDescriptor;
              }

              final DataObject attributeList = DataObject.createForFirstLevelAttribute(clsTab, (short) 3,
                  this.dataset.rootCluster_, i + 1);
              final int arraySize = attributeList.getArraySize();
              for (int j = 0; j < arraySize; j++) {
                final DataObject od = attributeList.getArrayValue(j);

                // Each attribute entry gives its name in subobject 0, its class id in subobject 2
                // and a kind byte in subobject 3.
                byte type = od.getSubobject(3).getByte();
                String identifier = od.getSubobject(0).getString();
                id = od.getSubobject(2).getShort();

                final ClassObject attributeDescriptor;

                // format 5 stores the attribute class ids masked
                if (this.dataset.formatVersionMajor == 5)
                  id ^= 0x153;

                attributeDescriptor = this.dataset.classObjectById(id);
                if (attributeDescriptor == null)
                  throw new RaveException("Missing class info. Database does not match schema");

                // Kind 1 with the string class -15 becomes a class attribute of class -25; other
                // kind 1 attributes become type 11 entries pointing at their class; all other
                // kinds are added as class attributes directly.
                if (type == 1) {
                  if (attributeDescriptor.getId() == -15) {
                    descriptor.addClassAttribute(identifier, TypeTable.getClassObjectByCode(-25));
                  } else {
                    descriptor.addAttribute(new AttributeInfo(identifier, (short) 11, TypeTable
                        .getClassObject(11), 1, attributeDescriptor));
                  }
                } else {
                  descriptor.addClassAttribute(identifier, attributeDescriptor);
                }
              }

              final DataObject enumerationList = DataObject.createForFirstLevelAttribute(clsTab, (short) 8,
                  this.dataset.rootCluster_, i + 1);
              final int eroCount = enumerationList.getArraySize();
              for (int j = 0; j < eroCount; j++) {
                final DataObject od = enumerationList.getArrayValue(j);
                String enumString = od.getString();

                descriptor.enumerationStrings.add(enumString);
              }

              // Replaces any earlier registry entry of the same name, so later datasets reuse this
              // descriptor.
              if (register)
                GeoDataset.registry.put(name, descriptor);
            }
          }

          // Drops the raw class table data once descriptors exist.
          clsTab.columns = null;

          // With a ClassCluster root, ids 1, 3 and 6 get base types 1 to 3, and from list position
          // 7 on the first isA match among 7, 8 and 10 sets base type 4, 5 or 6.
          if (this.dataset.rootCluster_ instanceof ClassCluster) {

            this.dataset.classObjectById((short) 1).baseType = 1;
            this.dataset.classObjectById((short) 3).baseType = 2;
            this.dataset.classObjectById((short) 6).baseType = 3;

            for (int i = 7; i < this.dataset.classObjects.size(); i++)

              if (((ClassObject) this.dataset.classObjects.get(i)).isA((short) 7))
                ((ClassObject) this.dataset.classObjects.get(i)).baseType = 4;
              else if (((ClassObject) this.dataset.classObjects.get(i)).isA((short) 8))
                ((ClassObject) this.dataset.classObjects.get(i)).baseType = 5;
              else if (((ClassObject) this.dataset.classObjects.get(i)).isA((short) 10)) {
                ((ClassObject) this.dataset.classObjects.get(i)).baseType = 6;
              }
          } else if (this.dataset.rootCluster_ instanceof GeoCluster) {

            this.dataset.fileIndex = -1;

            if (this.dataset.findClassObject("DatasetInfoItem") != null) {
              this.dataset.fileIndex = this.dataset.getClassId("DatasetInfoItem");
            }

            final ClassObject coordinateSystem = this.dataset.findClassObject("CoordinateSystem");
            this.dataset.coordinateSystemId = (coordinateSystem == null ? 32767 : coordinateSystem.getId());

            final ClassObject metaData = this.dataset.findClassObject("MetaData");
            this.dataset.metaDataId = (metaData == null ? 32767 : metaData.getId());

            final ClassObject datasetInfo = this.dataset.findClassObject("DatasetInfo");
            // Without a DatasetInfo class this falls back to fileIndex, which is -1 when
            // DatasetInfoItem is also missing.
            this.dataset.classIdOffset = (datasetInfo == null ? this.dataset.fileIndex : datasetInfo.getId());

            final ClassObject subtileInfo = this.dataset.findClassObject("SubtileInfo");
            if (subtileInfo != null) {
              this.dataset.attributeBase = subtileInfo.getId();
            }

            // 32767 marks an absent class, and the same value ends the attribute walk at 432.
            short coord2Id = 32767, coord2PathId = 32767, coord2RingId = 32767;

            for (int i = 0, size = this.dataset.classObjects.size(); i < size; i++) {
              final ClassObject classObject = (ClassObject) this.dataset.classObjects.get(i);
              if (classObject.getName().equals("Coord2"))
                coord2Id = classObject.getId();
              else if (classObject.getName().equals("Coord2Path"))
                coord2PathId = classObject.getId();
              else if (classObject.getName().equals("Coord2Ring"))
                coord2RingId = classObject.getId();
            }

            // the first coordinate attribute decides the geometry type of a class
            for (int i = 0; i < this.dataset.classObjects.size(); i++) {
              final ClassObject classObject = (ClassObject) this.dataset.classObjects.get(i);
              // Enumerations and arrays never get a geometry type; other classes get 7, 8 or 9
              // from the first attribute whose class is Coord2, Coord2Path or Coord2Ring.
              if (classObject.isEnumeration() || classObject.isArray())
                continue;
              for (short j = classObject.firstAttributeId(); j != 32767; j =
                  classObject.nextAttributeId(j)) {
                final short classId = classObject.getAttributeClass(j).getId();
                if (classId == coord2Id) {
                  classObject.baseType = 7;
                  classObject.defaultGeometryAID = j;
                  break;
                } else if (classId == coord2PathId) {
                  classObject.baseType = 8;
                  classObject.defaultGeometryAID = j;
                  break;
                } else if (classId == coord2RingId) {
                  classObject.baseType = 9;
                  classObject.defaultGeometryAID = j;
                  break;
                }
              }
            }
          }
          // Rows before di were resolved one by one; the rest are resolved in bulk now, and robust
          // skips per-row lookup from here on.
          loadClassObjects(header, di + 1, last, dataset);
          robust = true;
        }
      }

      final ClassObject descriptor = rows[di].classObject;
      final int descId = descriptor.getId();

      // Column 0 holds cumulative end offsets into column 1's characters, for example value abcde
      // with offsets 2 and 5 gives ab and cde; an offset going backwards or past the end throws
      // RaveException.
      if (descId == -15) {
        final DataTable table = rows[di];
        strings = new ObjectArray();
        final int off[] = (int[]) table.columns[0];
        final char value[] = (char[]) table.columns[1];

        if (off != null) {
          final int size = off.length;

          int stringStart = 0;
          if (value != null) {
            for (int j = 0; j < size; j++) {
              if (off[j] < stringStart || off[j] > value.length)
                throw new RaveException("Invalid string table offset");
              strings.add(new String(value, stringStart, off[j] - stringStart));
              stringStart = off[j];
            }
          } else {
            // With no character data every listed string is empty.
            for (int j = 0; j < size; j++)
              strings.add("");
          }
        }

        table.columns = null;
      } else {
        // Hook for rows other than the string table; empty in this class.
        readStrings(di);
      }
    }

    // Reads the subcluster table into the header field and sizes children to its entry count, with
    // every slot null.
    if (hasSub) {
      source.fill(r, header.getInt(last + 1, (short) 1));
      this.header.classObject = TypeTable.getSubclusterObject();
      this.header.allocate();
      this.header.read(r);
      children = new DatasetCluster[this.header.sizes[0]];
    }

    finishLoad();
  }

  void prepareRow(final int row) throws RaveException {}

  void readStrings(final int row) throws RaveException {}

  void finishLoad() throws RaveException {}

  /**
   * Returns an attached child cluster, or creates a new one and parses it when a source is given.
   */
  public final DatasetCluster getChild(final short i, final RecordSource source, final ClusterCache cache)
      throws RaveException {
    DatasetCluster result;

    if ((result = children[i]) != null)
      return result;

    result = newChild(i);

    if (source != null)
      result.parse(dataset, source);

    return result;
  }

  public final int getAddress(final int i) {
    return header.getInt(i + 1, (short) 0);
  }

  final int getSize(final int i) {
    return header.getInt(i + 1, (short) 1);
  }

  /**
   * Returns the index of the child with the given address and size.
   */
  final short findChildIndex(final int start, final int end) throws IllegalArgumentException {
    for (short i = 0; i < (short) children.length; i++) {
      if (getSize(i) == end && getAddress(i) == start) {
        return i;
      }
    }
    throw new IllegalArgumentException();
  }

  /**
   * The root reports 0 when its first offset is 0 and -1 otherwise; other clusters read their size
   * entry from the parent by code.
   */
  final int getBaseOffset() {
    if (parent == null)
      return firstOffset == 0 ? 0 : -1;
    return parent.getSize(this.code);
  }

  final int getDepth() {
    return depth;
  }

  /**
   * Sums, per row and column, the type size of the attribute's aligned type times the column's
   * entry count; the cache adds this at insert and subtracts it at eviction, so both match only
   * while rows are unchanged.
   */
  final int computeSize() {
    int total = 0;

    for (int i = 0; i < rows.length; ++i) {
      final DataTable table = rows[i];
      int size = 0;
      for (short j = 0; j < table.columnCount(); j++)
        size +=
            TypeTable.getTypeSize(TypeTable.getTypeAlignment(table.classObject.attributes[j].type))
                * table.sizes[j];
      total += size;
    }

    return total;
  }

  public final long getKey() {
    return makeKey(depth, firstOffset, 0);
  }

  /**
   * Returns the first row whose class id equals code, skipping rows without a class object, or
   * null.
   */
  public final DataTable findRow(final short code) {
    DataTable table;

    for (int i = 0; i < rows.length; i++)
      if ((table = rows[i]).classObject != null && table.classObject.getId() == code)
        return rows[i];

    return null;
  }

  /** Returns offset and stride. */
  final int[] computeRange(final int i) {
    // Children share this cluster's positions in interleaved form: with firstOffset 0, stride 1
    // and 3 children, child 1 gets offset 2 and stride 4.
    final int size = stride * ((short) children.length + 1);
    final int offset = firstOffset + stride * (i + 1);
    return new int[] {offset, size};
  }

  /**
   * The child's depth comes from its subcluster entry; only a child at the parent's depth takes an
   * interleaved range, others keep offset 0 and stride 1.
   */
  DatasetCluster newChild(final short i) {
    final DatasetCluster result = new DatasetCluster(dataset, this, i);
    result.depth = getAddress(i);
    if (result.depth == depth) {
      final int range[] = computeRange(i);
      result.firstOffset = range[0];
      result.stride = range[1];
    }
    return result;
  }

  /**
   * Clearing the node makes attach refuse this cluster's children while a cache is given.
   */
  final void dropCache() {
    cacheNode = null;
  }

  /**
   * Refused when the slot is out of range or taken, the child is a root, or the child's parent is
   * not the root and has no cache node; a negative index fails on the array access.
   */
  public final boolean attach(final DatasetCluster child, final int index, final ClusterCache cache) {
    if (index >= children.length) {
      return false;
    } else if (children[index] != null) {
      return false;
    } else if (child.parent == null) {
      return false;
    } else if (child.parent.parent == null) {
      // children of the root are attached regardless of the parent's cache node
    } else if (child.parent.cacheNode == null && cache != null) {
      return false;
    }

    children[index] = child;

    if (cache != null) {
      // Inserts the child before this cluster's cache node, or at the tail when this cluster has
      // none.
      child.cacheNode = cache.insert(child, cacheNode);
    }

    return true;
  }

  /**
   * Clears the first slot holding this exact object; an absent child only logs a warning.
   */
  public final void detach(final DatasetCluster child) {
    for (short i = 0; i < (short) children.length; i++) {
      if (children[i] == child) {
        children[i] = null;
        return;
      }
    }

    LOG.warning("removeChild: Cluster child not found");
  }

  public final long getKeyAt(final int i) {
    return makeKey(depth, firstOffset, i);
  }

  /**
   * Puts offset in the upper 32 bits, depth from bit 22 and index in the low 22 bits, for example
   * depth 3, offset 5, index 7 give 0x500C00007; depth must fit 10 bits and index 22 bits or the
   * fields overlap.
   */
  public static long makeKey(final int depth, final int offset, final int index) {
    return (long) offset << 32 | (long) depth << 22 | index;
  }

  /**
   * Returns the 10-bit field above bit 22, which makeKey fills from depth.
   */
  public static int keyIndex(final long key) {
    return (int) (key >> 22) & 0x03FF;
  }

  public static int keyOffset(final long key) {
    return (int) (key >> 32);
  }

  /**
   * Returns the low 22 bits, which makeKey fills from index.
   */
  public static int keyValue(final long key) {
    return (int) key & 0x003FFFFF;
  }

  /**
   * Index 1 is the first string; index 0 or any index past the end fails in the array lookup.
   */
  public final String getString(final int i) {
    return (String) strings.get(i - 1);
  }

  /**
   * Reports 0 until a string table row has been parsed.
   */
  final int stringCount() {
    return strings == null ? 0 : strings.size();
  }
}
