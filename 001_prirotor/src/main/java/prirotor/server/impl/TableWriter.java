package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.ClassObject;
import prirotor.RaveException;

/**
 * Writes the Table object to the binary writer
 *
 */
final class TableWriter extends TableStreamer {
  /**
   * The table object
   */
  @NonNull
  private final DataTable table;
  
  /**
   * The projection used to adjust the ids of the default geometry attribute
   */
  @Nullable
  private final AbstractProjection projection;
  
  /**
   * Create a writer to remember the table object
   * @param table
   * @param projection
   */
  TableWriter(@NonNull DataTable table, @Nullable AbstractProjection projection) {
    this.table = table;
    this.projection = projection;
  }
  
  /**
   * Writes the table to the output stream
   * @param output
   * @throws IOException 
   */
  final void write(@NonNull OutputStream output, boolean compress) throws IOException {
    // The byte count starts over for each call so it covers only this table.
    written = 0;
    try (BinaryWriter writer = BinaryWriter.create(output, compress)) {
      // A geometry attribute is adjusted only when a mapper is present, the class is neither an
      // array nor an enumeration, and the id is not 32767; any other case leaves -5, which no
      // column index can equal.
      short geomAttr = this.table.classObject.getDefaultGeometryAID();
      if (this.projection == null || geomAttr == 32767 || this.table.classObject.isArray() || this.table.classObject.isEnumeration())
        geomAttr = -5;
      else {
        // Base types 8 and 9 move the mapped column one place along, type 7 keeps it, and every
        // other base type disables mapping.
        short baseType = this.table.classObject.getBaseType();
        if (baseType == 8 || baseType == 9)
          geomAttr++;
        else if (baseType != 7)
          geomAttr = -5;
      }
      
      // Index contains the row count, attribute count, offset and types
      int columnCount = this.table.columnCount();
      ClassObject cls = this.table.classObject;
      int rowCount = this.table.sizes[0];
      
      int[] index = {columnCount, rowCount};
      
      // The offsets and type of each attribute
      int[] offsets = new int[columnCount];
      byte[] types = new byte[columnCount];
      
      // The header is two ints, then one int offset and one type byte per column. With 3 columns
      // the data starts at 8 + 12 + 3 = 23, which rounds up to 24.
      int offset = 8 + (columnCount << 2) + columnCount; // Header is 2 arrays + 2 int
      for (int i = 0; i < columnCount; i++) {
        AttributeInfo attr = cls.attributes[i];
        short baseType = attr.type;
        int typeSize = TypeTable.getTypeSize(TypeTable.getTypeAlignment(baseType));
        
        // Align the offset to 4 bytes
        offset = (offset + 3) / 4 * 4;
        offsets[i] = offset;
        types[i] = encodeType(baseType, TypeTable.getTypeAlignment(baseType), cls, i);
        
        // The next column begins after this column's element count times its element size, before
        // rounding up to 4.
        offset += this.table.sizes[i] * typeSize;
      }
      
      // Write the index
      writeArray(index, index.length, writer);
      // The header must go out in this order (counts, then offsets, then types) because the
      // offsets were computed for exactly that layout.
      writeArray(offsets, offsets.length, writer);
      writeArray(types, types.length, writer);
      
      // Write the data
      for (int i = 0; i < this.table.columnCount(); i++) {
        // The padding here must match the 4-byte rounding used for the offsets, or readers would
        // find the columns at the wrong positions.
        writePadding(writer); // Alignment
        
        // The column holding primary ids is copied before remapping so the table's own data is
        // left unchanged.
        if (this.projection != null && i == geomAttr) {
          // Update the mapped id
          int[] src = (int[]) this.table.columns[i];
          int[] dst = new int[src.length];
          
          for (int j = 0; j < src.length; j++)
            dst[j] = this.projection.toLinear(src[j]);
          
          writeArray(dst, this.table.sizes[i], writer);
        }
        else if (this.projection != null && i == geomAttr + 1) {
          // Update the mapped id
          int[] src = (int[]) this.table.columns[i];
          int[] dst = new int[src.length];
          
          for (int j = 0; j < src.length; j++)
            dst[j] = this.projection.toMercator(src[j]);
          
          writeArray(dst, this.table.sizes[i], writer);
        }
        else
          writeArray(this.table.columns[i], this.table.sizes[i], writer);
      }
      
      // The stream is flushed before try-with-resources closes the writer, so buffered or
      // compressed bytes reach the output.
      writer.flush();
    }
  }
  
  /**
   * Encode the base type
   * @param baseType The base type to encode
   * @param typeId The ID of the type (alignment ID for simple types)
   * @param cls The class that holds the type
   * @param index The attribute index
   * @return
   */
  private static byte encodeType(int baseType, int typeId, @NonNull ClassObject cls, int index) {
    // Base type 13 is encoded as 16 plus the attribute count of the item class, with a floor of 1.
    // Three attributes give 19. Column 0 of an array class uses the class itself.
    if (baseType == 13)
      try {
        return (byte) (16 +
          Math.max(1, (index == 0 && cls.isArray() ? cls : cls.getAttributeClass((short) index).getArrayItemClass()).nAttributes()));
      }
      catch (RaveException e) {
        // The checked lookup failure is wrapped because this method declares no checked exception.
        throw new RuntimeException(e);
      }
    
    // Any other type id must fit the simple-type codes 0 to 10.
    if (typeId > 10)
      throw new RuntimeException("Should not specify other than the simple types (TableStreamer).");
    
    return (byte) typeId;
  }
  
}
