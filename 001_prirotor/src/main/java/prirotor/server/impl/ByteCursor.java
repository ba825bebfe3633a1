package prirotor.server.impl;

import prirotor.RaveException;

/**
 * A record source over a byte array: the bytes from {@link #offset} up to the length are handed
 * out in order.
 */
public final class ByteCursor implements RecordSource {
    private final byte[] data;
    private final int length;

    /** Position of the next byte to hand out. */
    public int offset;

    public ByteCursor(byte[] data, int length) {
        this.data = data;
        this.length = length;
        this.offset = 0;
    }

    @Override
    public final void fill(BitReader reader, int nBytes) throws RaveException {
        // On failure the offset is unchanged and the reader keeps its old data.
        if (nBytes < 0 || offset + nBytes > length)
            throw new RaveException("Data format error, record is " + length + " bytes, "
                    + (offset + nBytes) + " needed");
        // The reader's previous segment is replaced and its read position reset.
        reader.setData(data, offset, nBytes);
        // The offset advances only after the bytes have been handed over.
        offset += nBytes;
    }
}
