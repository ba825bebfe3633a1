/*
 * Consumes eight bytes from the stream, as two big-endian ints, and keeps nothing.
 */
package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;

public final class HeaderReader {
  public HeaderReader(final DataInputStream stream) throws IOException {
    stream.readInt();
    stream.readInt();
  }
}
