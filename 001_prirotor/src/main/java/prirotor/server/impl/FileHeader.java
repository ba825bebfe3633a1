/*
 * Reads a fixed 32-byte header and then a list of DbfField records from a stream. Only a
 * little-endian length, a little-endian type value and the records are kept. Every other header
 * byte is read and discarded, so the stream ends up just past the field list.
 */
package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.EndianUtils;

public final class FileHeader implements Serializable {
  public static FileHeader read(final DataInputStream input) throws IOException {
    final FileHeader header = new FileHeader();
    input.readByte();
    input.readByte();
    input.readByte();
    input.readByte();
    header.length = EndianUtils.readSwappedInteger(input);
    EndianUtils.readSwappedShort(input);
    header.type = EndianUtils.readSwappedShort(input);
    input.readShort();
    input.readByte();
    input.readByte();
    input.readInt();
    input.readInt();
    input.readInt();
    input.readByte();
    input.readByte();
    input.readShort();
    header.records = new ArrayList<>();
    // The loop stops at the first null from DbfField.read, so DbfField decides where the list
    // ends.
    DbfField r;
    while ((r = DbfField.read(input)) != null) header.records.add(r);
    header.records.size();
    return header;
  }
  
  public int length;
  public short type;
  public List<DbfField> records;
}
