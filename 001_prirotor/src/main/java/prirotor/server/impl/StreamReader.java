package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public final class StreamReader implements Serializable {
  public final transient FileHeader header;
  private final transient DataInputStream stream;
  
  /**
   * Reads the header at once, so the stream must sit at its start.
   */
  public StreamReader(final DataInputStream stream) throws IOException {
    this.stream = stream;
    header = FileHeader.read(stream);
  }
  
  // Skips records marked with 0x2A and returns the next other marker (0x1A at the end)
  public final byte nextMarker() throws IOException {
    // A stream that ends before any other marker makes readByte throw EOFException.
    for (;;) {
      final byte marker = stream.readByte();
      switch (marker) {
        case 0x1A: return marker;
        // The marker byte is already read, so header.type - 1 more bytes reach the next marker.
        case 0x2A: stream.skipBytes(header.type - 1); break;
        default: return marker;
      }
    }
  }
}
