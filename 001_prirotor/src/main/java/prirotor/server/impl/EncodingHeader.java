package prirotor.server.impl;

/**
 * The header TableCompressor.encode writes before a run of values: 7 flag bits (4 = first value
 * in 32 bits then packed deltas, 2 = plain values, neither = packed deltas, 8 = signed), then the
 * value width, written as its own bit length in 3 bits followed by the width in that many bits.
 * <p>
 * The encoding numbers are those ServerUtil.readIntArray switches on: 0 packed values
 * (BitReader.readFixed), 2 plain values (readUnsigned), 6 a 32-bit first value then packed
 * values. Filter 1 means the values are deltas.
 */
public final class EncodingHeader {
    public final int encoding;
    public final byte[] widths;
    public final int filter0;
    public final int filter1;

    public EncodingHeader(BitReader r) {
        // Only flag bits 4 and 2 choose the encoding, and 4 wins when both are set. The sign bit 8
        // is read but not kept.
        int flags = r.readBits(7);
        int lengthBits = r.readBits(3);
        // The width takes 3 + its own bit length bits. For example, 12 is written as 4 in 3 bits,
        // then 12 in 4 bits, so a width can be at most 127.
        widths = new byte[] {(byte) r.readBits(lengthBits)};
        if ((flags & 4) != 0) {
            encoding = 6;
            filter0 = 1;
        } else if ((flags & 2) != 0) {
            encoding = 2;
            filter0 = 0;
        } else {
            encoding = 0;
            filter0 = 1;
        }
        filter1 = 0;
    }
}
