package prirotor;

import java.lang.reflect.Array;

import prirotor.server.impl.ClassObjectFactory;
import prirotor.server.impl.DatasetCluster;
import prirotor.server.impl.DataTable;
import prirotor.server.impl.LogSetup;
import prirotor.server.impl.ObjectConnectorSet;

/**
 * Represents data object (instance of some class ) stored at particular
 * position into DataTable.
 * <p>
 * It is possible to update this object fields and navigate to next data item in
 * the table.
 */
public final class WritableDataObject extends DataObject {

	static { new LogSetup(WritableDataObject.class, (byte) 0); }
	/**
	 * Add next element to the data table. Do not forget to call this method if
	 * you using streaming nser interface.
	 */
	public void next() {
		// The table is advanced before the index, so the row exists once setters write at the new
		// index.
		table.advance();
		index += 1;
	}

	/**
	 * Make sure that number of rows in table is greater than spesified
	 * 
	 * @param nRows
	 *            reserved number of rows
	 */
	public void reserv(int nRows) {
		table.reserve(nRows);
	}

	/***
	 * @return number of added rows
	 */
	public int nAdded() {
		return index + 1;
	}

	public void setInt(int value) {
		((int[]) table.columns[row])[index] = value;
	}

	public void setInt(short fld, int value) {
		((int[]) table.columns[row + fld])[index] = value;
	}

	public void setShort(short value) {
		((short[]) table.columns[row])[index] = value;
	}

	public void setShort(short fld, short value) {
		((short[]) table.columns[row + fld])[index] = value;
	}

	public void setByte(byte value) {
		((byte[]) table.columns[row])[index] = value;
	}

	public void setByte(short fld, byte value) {
		((byte[]) table.columns[row + fld])[index] = value;
	}

	public void setBoolean(boolean value) {
		((boolean[]) table.columns[row])[index] = value;
	}

	public void setBoolean(short fld, boolean value) {
		((boolean[]) table.columns[row + fld])[index] = value;
	}

	public void setFloat(float value) {
		((float[]) table.columns[row])[index] = value;
	}

	public void setFloat(short fld, float value) {
		((float[]) table.columns[row + fld])[index] = value;
	}

	public void setDouble(double value) {
		((double[]) table.columns[row])[index] = value;
	}

	public void setDouble(short fld, double value) {
		((double[]) table.columns[row + fld])[index] = value;
	}

	/**
	 * Set value of string field
	 * 
	 * @param value
	 *            new value of field
	 */
	public void setString(String value) {
		// The offset column holds the cumulative end position of each row's string in the shared
		// char column. The start is the previous row's end, or 0 for the first row. If the
		// previous end is 5, "abc" stores 8 and fills chars 5..7.
		int[] offset = (int[]) table.columns[row];
		int start = (index == 0) ? 0 : offset[index - 1];
		offset[index] = start + value.length();
		table.setLength(row + 1, start + value.length());
		char[] body = (char[]) table.columns[row + 1];
		value.getChars(0, value.length(), body, start);
	}

	/**
	 * Set value of string field
	 * 
	 * @param fld
	 *            field ID (multiple fields in row are supported)
	 * @param value
	 *            new value of field
	 */
	public void setString(short fld, String value) {
		int[] offset = (int[]) table.columns[row + fld];
		int start = (index == 0) ? 0 : offset[index - 1];
		int end = start + value.length();
		offset[index] = end;
		// The char column is grown here before the copy, so a string longer than the remaining
		// space does not overflow. The used length is then recorded as the new end.
		ensureCapacity(row + fld + 1, end);
		char[] body = (char[]) table.columns[row + fld + 1];
		value.getChars(0, value.length(), body, start);
	}

	/**
	 * Grows the column at the given position so it holds at least end elements, then records end
	 * as its used length. Growth is 2 * end + 20, so end 30 gives 80 slots. This leaves room for
	 * later appends without resizing each time. A null column is not resized, but its offset is
	 * still set.
	 */
	private void ensureCapacity(int row, int end) {
		if (table.columns[row] != null && Array.getLength(table.columns[row]) < end) {
			table.resizeColumn(row, 2 * end + 20);
		}
		table.setLength(row, end);
	}

	/**
	 * Cancel putting current data object into data table. Cursor will be moved to the
	 * previous current position.
	 */
	public void cancelCurrent() {
		// Drops the last counted row and moves the cursor back by one.
		table.setRowCount(table.sizes[0] - 1);
		index -= 1;
	}

	/**
	 * Resize array in data table cell. Position for subsequent setXXX methods is not affected
	 * @param len new array length
	 */
	@Override
	public void arrayResize(int len) {
		// Every nested attribute column of the array grows by delta, the difference between the
		// new and current length. Offset columns (primitive type 13) get their new tail slots
		// filled with the last existing offset, so the added items start out empty. Their own
		// nested attributes are then skipped, because those are sized through the offsets.
		int nAttrs = table.classObject.getNestedAttributeCount(row);
		int delta = len - getArraySize();
		for (short fld = (short)(row+1); fld <= row+nAttrs; fld++) {
			int used = table.sizes[fld];
			ensureCapacity(fld, used + delta);
			if (table.classObject.getAttributeClass(fld).getPrimitiveType() == 13) {
				// offset column: fill the new slots with the last offset
				int[] offset = (int[])table.columns[fld];
				int attrLen = (used > 0)
					? offset[used - 1]
					: 0;
				for (int i = 0; i < delta; i++) {
					offset[used + i] = attrLen;
				}
				fld += table.classObject.getNestedAttributeCount(fld);
			}
		}
		// The end offset of this row moves by delta. Any later rows already counted are set to the
		// same end, so their ranges stay consistent with this row.
		int[] offset = (int[])table.columns[row];
		offset[index] += delta;
		int count = table.sizes[row];
		for (int i = index + 1; i < count; i++) {
			offset[i] = offset[index];
		}
	}

    
	/**
	 * Method perform effective copying of primitive array or subarray.
	 * Arrays should by of the same type.
	 * It is used for copying parts of array of primitive elements
	 * where regular assignment could not be used
	 * @param dest destination array
	 * @param destPos position in destination array
	 * @param src source array
	 * @param srcPos position in source array
	 * @param length number of elements to be copied
	 */
	static private void copyPrimitiveArray(Object dest, int destPos, Object src, int srcPos, int length)
	{  
		// The element type is read from the boxed first element of dest, so dest must have at
		// least one element. Both arrays must have that same primitive type, otherwise the cast
		// fails.
		Class aClass = Array.get(dest, 0).getClass();
		if (aClass == Integer.class) { 
			int[] ad = (int[])dest;
			int[] as = (int[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Character.class) { 
			char[] ad = (char[])dest;
			char[] as = (char[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Double.class) { 
			double[] ad = (double[])dest;
			double[] as = (double[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Float.class) { 
			float[] ad = (float[])dest;
			float[] as = (float[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Boolean.class) { 
			boolean[] ad = (boolean[])dest;
			boolean[] as = (boolean[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Short.class) { 
			short[] ad = (short[])dest;
			short[] as = (short[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Byte.class) { 
			byte[] ad = (byte[])dest;
			byte[] as = (byte[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else if (aClass == Long.class) { 
			long[] ad = (long[])dest;
			long[] as = (long[])src;
			for (int i = 0; i < length; i++) {
				ad[destPos + i] = as[srcPos + i];
			}
		} else {
			System.out.println("Error determining primitive type in DataObject.equals()");
		}
	}

    /**
	 * Copy all fields from one object into another. 
	 * Object should belong to the same class.
	 * @param obj copied object
	 * @throws RaveException if objects belong to different classes
	 */
	public void copy(DataObject obj) throws RaveException
	{
		// Copying is allowed only between objects of the same table.
		if (table.getId() != obj.table.getId()) { 
			throw new RaveException("Can not copy from different class");
		}
	
		// The target array is resized to the source length first, so the per-field copies below
		// stay within bounds.
		if (getClassObject().isArray() && obj.getClassObject().isArray()) {		  
			arrayResize(obj.getArraySize());
			if (getArraySize() > 0) { 
				
				ClassObject c = getClassObject().getArrayItemClass();
				int nFlds = c.nAttributes();
				boolean isPrimitiveArray = true;					
				if (!c.isPrimitive()) { 
					for (short fld = 0; fld < nFlds; fld ++) { 
						if (!c.getAttributeClass(fld).isPrimitive()) {
							isPrimitiveArray = false;
						}
					}
				}							 
				// If every item field is primitive, whole column ranges are copied at once.
				// Otherwise each item is copied recursively.
				if (isPrimitiveArray) { 
					for( short fld = 0; fld < nFlds; fld++ ) {
						copyPrimitiveArray(table.columns[row+1 + fld], getArrayStart(),
								obj.table.columns[row + 1 + fld], obj.getArrayStart(),
	    						getArraySize());
					}
				} else { 
					DataObject elem = new DataObject();
					int nElems = getArraySize();
					for (int i = 0; i < nElems; i++) { 
						obj.loadArrayValue(i, elem);
						getWritableArrayValue(i).copy(elem);
					}				  
				}						
			}
		} else { 
			if (isComposite() && obj.isComposite()) { 
				for (short fld = getClassObject().firstAttributeId(); 
					 fld != Short.MAX_VALUE; 
					 fld = getClassObject().nextAttributeId(fld))
				{   
					getWritableSubobject(fld).copy(obj.getSubobject(fld));
				} 
			} else { 
				// check if objects hold the same primitive type
				if (Array.get(table.columns[row], 0).getClass() != Array.get(obj.table.columns[obj.row], 0).getClass())
				{ 
		  			throw new RaveException("Can not copy from different class");
				}
				copyPrimitiveArray(table.columns[row],index, obj.table.columns[obj.row],obj.index, 1);            
			}
		} 
	}

	public static int objectSize(DataObject obj) {
		int size = 0;
		ClassObject clazz = obj.getClassObject();
		for (short fld = clazz.firstAttributeId(); fld != Short.MAX_VALUE; fld = clazz.nextAttributeId(fld)) {				 
			ClassObject ac = clazz.getAttributeClass(fld);
			if (ac.isPrimitive()) { 
				size += ClassObjectFactory.sizeOf(ac.getPrimitiveType());
			} else if (ac.isEnumeration()) { 
				// An enumeration is counted at the size of primitive type 2.
				size += ClassObjectFactory.sizeOf(2);
			} else if (ac.isArray()) {
				try { 
					// An array attribute counts 4 for its offset, plus its items: primitive items
					// by element size, composite items recursively.
					size += 4; // offset 
					DataObject arr = obj.getSubobject(fld);
					int len = arr.getArraySize();
					if (ac.getArrayItemClass().isPrimitive()) { 
						size += len*ClassObjectFactory.sizeOf(ac.getArrayItemPrimitiveType());
					} else {
						for (int i = 0; i < len; i++) { 
							size += objectSize(arr.getArrayValue(i));
						}
					}
				} catch (RaveException x) {  
					throw new RuntimeException(x);
				}
			} else { 
				size += objectSize(obj.getSubobject(fld));
			}
		}
		return size;		
	}
	
	
    /**
	    * Get subobject from structured data. If this objecti is array, 
	    * than subobject mans array item, if this object is reference, than
	    * subobject means referenced object, if this object is class instance,
	    * than subobject means fied with specified number
	    * For arrays use getArrayValue() methods.
	    * @param fld   field number or array index
	    */
	   public final WritableDataObject getWritableSubobject(int fld)
	   {  
	   	   // Field 0 stays at the same row one level deeper. Any other field starts a new depth of
	   	   // 1.
	   	   return new WritableDataObject(table, cluster, (short)(row+fld), index,
	   			   (fld == 0) ? (short)(depth+1) : 1, connectors);
	   }

	   /**
	    * Get subobject from sequence field of structured data
	    * @param elemIndex array element index
	    */
	   public final WritableDataObject getWritableArrayValue(int elemIndex)
	   {   	   
	 	  // Array items of all rows are stored flat in the column after the offset column. An
	 	  // item's position is the previous row's end offset plus elemIndex. With a previous end
	 	  // of 10, item 2 is at 12.
	 	  int start; 
	 	  if (index == 0) { 
	 		start =  elemIndex;	 		
	 	  } else { 
	 		start = ((int[])table.columns[row])[index-1] + elemIndex;
	 	  }
		  return new WritableDataObject(table, cluster, (short)(row+1), 
	 			   start, (short)(depth+1), connectors);
	   }

	private WritableDataObject(DataTable table, DatasetCluster cluster,
			short row, int index, short depth, ObjectConnectorSet connectors) {
		super(table, cluster, row, index, depth, connectors);
	}
	public WritableDataObject(DataTable table, DatasetCluster cluster) {
			// The index starts at -1, so the first next() moves to row 0 and nAdded() reports
			// index + 1.
			super(table, cluster, (short) 0, -1, (short) 0, null);
	}
	/**
	 * Get plain data object
	 * @return immutable view
	 */
	public DataObject toDataObject() { 
		return new DataObject(table, cluster, row, index, depth, connectors);
	}
}
