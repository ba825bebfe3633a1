package prirotor;

import prirotor.server.impl.AttributeInfo;
import prirotor.server.impl.ClassCluster;
import prirotor.server.impl.DatasetCluster;
import prirotor.server.impl.DataTable;
import prirotor.server.impl.ObjectConnectorSet;

/**
 * A view of one value in a cluster table: a whole row, an attribute of it, a part of a
 * structured attribute or an item of an array.
 * <p>
 * The value starts at column <code>row</code> of the table and is entry <code>index</code> of its
 * columns. <code>depth</code> tells how deep it lies in its first column: 0 for a whole row, 1 for
 * an attribute as the flattened attribute list of the table's class describes it, one more for
 * each step into the first attribute of a structure or into the items of an array. A DataObject
 * that is not bound to a table is nil.
 */
public class DataObject
{
	/** The table the value is in, null when nil. */
	public DataTable table;

	/** The cluster the table belongs to. */
	public DatasetCluster cluster;

	/** The first column of the value. */
	public short row;

	/** The entry of the value in its columns. */
	public int index;

	/** How deep the value lies in its first column. */
	public short depth;

	/** Connection information added by a Connector, or null. */
	public ObjectConnectorSet connectors;

	/** Creates a nil object. */
	public DataObject()
	{
	}

	protected DataObject(DataTable table, DatasetCluster cluster, short row, int index, short depth,
			ObjectConnectorSet connectors)
	{
		bindRow(table, cluster, row, index, depth, connectors);
	}

	/** Returns row number row (1-based) of a table as an object. */
	public static DataObject create(DataTable table, DatasetCluster cluster, int row)
	{
		// The 1-based row number becomes a 0-based entry, so row 3 is index 2; column 0 and depth
		// 0 mark a whole row.
		return new DataObject(table, cluster, (short) 0, row - 1, (short) 0, null);
	}

	/** Returns attribute attr of row number row (1-based) of a table. */
	public static DataObject createForFirstLevelAttribute(DataTable table, short attr, DatasetCluster cluster, int row)
	{
		// The attribute number is used as the first column, and depth 1 marks a first-level
		// attribute.
		return new DataObject(table, cluster, attr, row - 1, (short) 1, null);
	}

	/** Returns link number link (1-based) of a cluster's link table. */
	public static DataObject createFromLinkTable(ClassCluster cluster, int link)
	{
		return create(cluster.linkTable, cluster, link);
	}

	/** Binds the object to a value. */
	public final void bindRow(DataTable table, DatasetCluster cluster, short row, int index, short depth,
			ObjectConnectorSet connectors)
	{
		this.table = table;
		this.cluster = cluster;
		this.row = row;
		this.index = index;
		this.depth = depth;
		this.connectors = connectors;
	}

	/** Binds the object to the same value as data. */
	public final void initialize(DataObject data)
	{
		bindRow(data.table, data.cluster, data.row, data.index, data.depth, data.connectors);
	}

	/** Binds the object to entry index (0-based) of a table. */
	public final void bind(DataTable table, DatasetCluster cluster, int index)
	{
		bindRow(table, cluster, (short) 0, index, (short) 0, null);
	}

	/** True when the object is bound to no table. */
	public final boolean isNil()
	{
		return table == null;
	}

	/** True when the object is bound to a value that the table holds. */
	public final boolean isPresent()
	{
		// Each of these checks guards the next one. The index must lie below the number of entries
		// held in the value's first column.
		return table != null && table.columns != null && row < table.columns.length
				&& table.columns[row] != null && index >= 0 && index < table.sizes[row];
	}

	/** The class of the value, null when nil. */
	public final ClassObject getClassObject()
	{
		if (table == null)
			return null;
		ClassObject cls = table.classObject;
		// A whole row, or any value of a primitive table, has the table's class itself.
		if (depth == 0 || cls.isPrimitive())
			return cls;
		AttributeInfo ai = cls.attributes[row];
		cls = ai.attributeClass;
		// The walk starts at the attribute's own depth. Each further level steps into attribute 0,
		// and it stops early at a primitive class.
		for (int d = ai.depth; d < depth && !cls.isPrimitive(); d++)
			cls = cls.attributes[0].attributeClass;
		return cls;
	}

	/** True when the value is a structure: its class has attributes and is no array. */
	public final boolean isComposite()
	{
		ClassObject cls = getClassObject();
		return cls != null && !cls.isPrimitive() && !cls.isArray();
	}

	// ---------------------------------------------------------------- primitive values

	public final int getInt()
	{
		return table.intAt(row, index);
	}

	public final int getInt(short fld)
	{
		return table.intAt(row + fld, index);
	}

	public final short getShort()
	{
		return (short) table.intAt(row, index);
	}

	public final short getShort(short fld)
	{
		return (short) table.intAt(row + fld, index);
	}

	public final byte getByte()
	{
		return (byte) table.intAt(row, index);
	}

	public final byte getByte(short fld)
	{
		return (byte) table.intAt(row + fld, index);
	}

	public final boolean getBoolean()
	{
		return table.intAt(row, index) != 0;
	}

	public final boolean getBoolean(short fld)
	{
		return table.intAt(row + fld, index) != 0;
	}

	public final float getFloat()
	{
		return (float) table.doubleAt(row, index);
	}

	public final float getFloat(short fld)
	{
		return (float) table.doubleAt(row + fld, index);
	}

	public final double getDouble()
	{
		return table.doubleAt(row, index);
	}

	public final double getDouble(short fld)
	{
		return table.doubleAt(row + fld, index);
	}

	/**
	 * The value as a string: the chars of a string value, or the entry of the dataset's string
	 * table that a short string (sstring) refers to. A nil object gives null.
	 */
	public final String getString()
	{
		if (table == null)
			return null;
		ClassObject cls = getClassObject();
		// Values of the class with id -25 hold an int reference into the string table instead of
		// chars, and 0 stands for the empty string.
		if (cls.getId() == -25) {
			int ref = table.intAt(row, index);
			// The string table is the dataset's, in the root; child clusters have none.
			return ref == 0 ? "" : cluster.dataset.rootCluster_.getString(ref);
		}
		int[] offsets = (int[]) table.columns[row];
		// The first column holds the end offset of each entry, so entry i spans offsets[i-1] to
		// offsets[i]. With offsets {3, 3, 7}, entry 1 is empty and entry 2 is chars 3 to 6.
		int start = index == 0 ? 0 : offsets[index - 1];
		int end = offsets[index];
		if (end == start)
			return "";
		// The chars themselves are in the column right after the offsets.
		return new String((char[]) table.columns[row + 1], start, end - start);
	}

	public final String getString(short fld)
	{
		return getSubobject(fld).getString();
	}

	/** The enumeration string the value stands for. */
	public final String getEnumerationString()
	{
		return getClassObject().getEnumerationString((short) table.intAt(row, index));
	}

	/**
	 * True when the attributes before attribute number count (in the flattened attribute list)
	 * of both objects hold equal values.
	 */
	public final boolean equals(DataObject other, int count)
	{
		ClassObject cls = getClassObject();
		// Only this object's class is walked; other is assumed to share it. The loop ends at the
		// list's end or at count, whichever comes first.
		for (short f = cls.firstAttributeId(); f != ClassObject.INVALID_ATTRIBUTE_ID && f < count; f = cls.nextAttributeId(f)) {
			if (!sameValue(getSubobject(f), other.getSubobject(f)))
				return false;
		}
		return true;
	}

	private static boolean sameValue(DataObject a, DataObject b)
	{
		ClassObject cls = a.getClassObject();
		if (cls.getId() == -25 || cls.isString())
			return a.getString().equals(b.getString());
		if (cls.isPrimitive())
			return a.table.doubleAt(a.row, a.index) == b.table.doubleAt(b.row, b.index);
		if (cls.isArray()) {
			// Arrays are equal when their sizes match and every item matches in turn.
			int n = a.getArraySize();
			if (n != b.getArraySize())
				return false;
			for (int i = 0; i < n; i++)
				if (!sameValue(a.getArrayValue(i), b.getArrayValue(i)))
					return false;
			return true;
		}
		for (short f = cls.firstAttributeId(); f != ClassObject.INVALID_ATTRIBUTE_ID; f = cls.nextAttributeId(f))
			if (!sameValue(a.getSubobject(f), b.getSubobject(f)))
				return false;
		return true;
	}

	// ---------------------------------------------------------------- structure

	/**
	 * Attribute fld of the value (attribute numbers as in the flattened attribute list of the
	 * value's class). A nil object gives a nil object.
	 */
	public final DataObject getSubobject(int fld)
	{
		DataObject result = new DataObject();
		return getObject(fld, result);
	}

	/** The attribute with the given name; a nil object gives a nil object. */
	public final DataObject getSubobject(String name)
	{
		if (table == null)
			return new DataObject();
		return getSubobject(getClassObject().getAttributeId(name));
	}

	/** Binds holder to attribute fld of the value and returns it. */
	public final DataObject getObject(int fld, DataObject holder)
	{
		if (table == null)
			holder.bindRow(null, null, (short) 0, 0, (short) 0, null);
		else
			holder.bindRow(table, cluster, (short) (row + fld), index, (short) (fld == 0 ? depth + 1 : 1), connectors);
		return holder;
	}

	/** Binds holder to the array attribute fld of the value and returns it. */
	public final DataObject getArrayObject(int fld, DataObject holder)
	{
		return getObject(fld, holder);
	}

	/** The object that reference attribute fld refers to, nil when it refers to none. */
	public final DataObject getObject(short fld)
	{
		DataObject result = getReference(fld, new DataObject());
		return result != null ? result : new DataObject();
	}

	/**
	 * Binds holder to the row that reference attribute fld refers to (a row of the referred
	 * class's table in the same cluster, counted from 1) and returns it; null when the reference
	 * is 0 or the cluster has no such table.
	 */
	public final DataObject getReference(short fld, DataObject holder)
	{
		// Needs a bound object, since a nil one has no table.
		AttributeInfo ai = table.classObject.attributes[row + fld];
		return dereference(ai.referredClass, table.intAt(row + fld, index), holder);
	}

	/**
	 * When the value is a reference, binds holder to the row it refers to and returns it (null
	 * for a null reference); any other value returns itself.
	 */
	public final DataObject resolve(DataObject holder)
	{
		if (table == null || table.classObject.isPrimitive())
			return this;
		AttributeInfo ai = table.classObject.attributes[row];
		// Only a reference at its own attribute depth is followed; the parts and items below it
		// come back unchanged.
		if (!ai.isReference() || depth > ai.depth)
			return this;
		return dereference(ai.referredClass, table.intAt(row, index), holder);
	}

	private DataObject dereference(ClassObject referred, int ref, DataObject holder)
	{
		if (ref == 0 || referred == null)
			return null;
		// Referred rows are looked up by class id in this same cluster only.
		DataTable target = cluster.findRow(referred.getId());
		if (target == null)
			return null;
		// References count from 1, so ref 5 binds entry 4.
		holder.bindRow(target, cluster, (short) 0, ref - 1, (short) 0, null);
		return holder;
	}

	// ---------------------------------------------------------------- arrays and strings

	/** Number of items of the array (or chars of the string) value. */
	public final int getArraySize()
	{
		if (table == null || table.columns[row] == null)
			return 0;
		int[] offsets = (int[]) table.columns[row];
		// This is the span between this entry's end offset and the previous one; with offsets {2,
		// 5}, entry 1 has 3 items.
		return offsets[index] - (index == 0 ? 0 : offsets[index - 1]);
	}

	/** Position of the first item of the array value in its item columns. */
	public final int getArrayStart()
	{
		if (table == null || table.columns[row] == null || index == 0)
			return 0;
		return ((int[]) table.columns[row])[index - 1];
	}

	/** The first item column of the array value. */
	public final Object getArrayData()
	{
		return table.columns[row + 1];
	}

	/** Item column number fld + 1 of the array value: the column right after column fld. */
	public final Object getArrayData(short fld)
	{
		return table.columns[row + fld + 1];
	}

	/** Number of items of the array attribute fld. */
	public final int getArrayLength(int fld)
	{
		// Unlike getArraySize, this has no null check, so the column must exist.
		int[] offsets = (int[]) table.columns[row + fld];
		return offsets[index] - (index == 0 ? 0 : offsets[index - 1]);
	}

	/** Position of the first item of the array attribute fld in its item columns. */
	public final int getArrayOffset(int fld)
	{
		return index == 0 ? 0 : ((int[]) table.columns[row + fld])[index - 1];
	}

	/** Item i of the array value. */
	public final DataObject getArrayValue(int i)
	{
		return getElement(i, new DataObject());
	}

	/** Binds holder to item i of the array value and returns it. */
	public final DataObject getElement(int i, DataObject holder)
	{
		// Items are in the column after the offsets, starting at the array's first position, one
		// level deeper.
		holder.bindRow(table, cluster, (short) (row + 1), getArrayStart() + i, (short) (depth + 1), connectors);
		return holder;
	}

	/** Binds target to item i of the array value. */
	public final void loadArrayValue(int i, DataObject target)
	{
		getElement(i, target);
	}

	/** Changes the number of items of the array value; only writable objects can. */
	public void arrayResize(int length)
	{
		// Always throws here; a writable subclass must override this to resize.
		throw new UnsupportedOperationException("Read-only object");
	}
}
