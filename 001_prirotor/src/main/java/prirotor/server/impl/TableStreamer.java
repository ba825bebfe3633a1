/*
 * Writes the first size elements of a primitive array to a BinaryWriter in their natural width and
 * keeps a running count of bytes written. writePadding then uses that count to pad the output to
 * the next multiple of 4 bytes, so writeArray calls and padding share the counter and must target
 * the same output.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

class TableStreamer {
  /**
   * Bytes written so far across all calls; never reset here.
   */
  int written;

  final void writeArray(@Nullable final Object a, final int size, @NonNull final BinaryWriter out)
      throws IOException {
    // A null array writes nothing and adds nothing to the count.
    if (a == null) {
      return;

    } else if (a instanceof byte[]) {
      out.write((byte[]) a, 0, size);
      written += size;
    } else if (a instanceof short[]) {
      final short[] shorts = (short[]) a;
      for (int i = 0; i < size; i++)
        out.writeShort(shorts[i]);

      written += size << 1;
    } else if (a instanceof char[]) {
      final char[] chars = (char[]) a;
      for (int i = 0; i < size; i++)

        out.writeChar(chars[i]);

      written += size << 1;
    } else if (a instanceof int[]) {
      final int[] ints = (int[]) a;
      for (int i = 0; i < size; i++)
        out.writeInt(ints[i]);

      written += size << 2;
    } else if (a instanceof boolean[]) {
      final boolean[] bools = (boolean[]) a;
      // Booleans become one byte each, 1 or 0; the scratch array is as long as the whole array
      // though only size bytes are sent.
      final byte[] bytes = new byte[bools.length];
      for (int i = 0; i < size; i++) {
        bytes[i] = bools[i] ? (byte) 1 : 0;
      }
      out.write(bytes, 0, size);

      written += size;
    } else if (a instanceof float[]) {
      final float[] floats = (float[]) a;
      for (int i = 0; i < size; i++)
        out.writeFloat(floats[i]);

      written += size << 2;
    } else if (a instanceof double[]) {
      final double[] doubles = (double[]) a;
      for (int i = 0; i < size; i++)
        out.writeDouble(doubles[i]);

      written += size << 3;
    } else {
      // Any other array type is rejected rather than skipped.
      throw new RuntimeException("Unknown array type in TableStreamer");
    }
  }

  final void writePadding(@NonNull final OutputStream out) throws IOException {
    // Rounds the count up to a multiple of 4, for example 10 written gives 12 and 2 zero bytes,
    // while 12 needs none.
    final int padding = ((written + 3) / 4 << 2) - written;
    for (int i = 0; i < padding; i++)
      out.write(0);
    written += padding;
  }
}
