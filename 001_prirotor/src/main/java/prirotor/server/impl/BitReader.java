package prirotor.server.impl;

/**
 * Reads values from a bit stream segment that BitStreamWriter wrote and ServerUtil.writeBitStream
 * stored: every word but the last as 4 bytes low byte first, then the last word, which holds the
 * last bits, high byte first in as many bytes as its bits need (1 to 4). Bits are read from the
 * most significant bit of each word.
 */
public final class BitReader {
    public final BitBuffer state = new BitBuffer();

    /** Takes length bytes of data from offset as the new segment to read. */
    public final void setData(byte[] data, int offset, int length) {
        // Rounded up to whole words: 10 bytes give 3 words, the last filled from 2 bytes.
        int n = (length + 3) / 4;
        state.words.resize(n, true);
        int[] w = state.words.getArray();
        int p = offset;
        for (int i = 0; i < n - 1; i++, p += 4)
            w[i] = data[p] & 0xff | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | data[p + 3] << 24;
        // A length of 0 gives no words, so any read then throws.
        if (n > 0) {
            int word = 0;
            // The last word is filled from bit 31 down; with 2 bytes, bits 15 to 0 stay zero.
            for (int shift = 24; p < offset + length; p++, shift -= 8)
                word |= (data[p] & 0xff) << shift;
            w[n - 1] = word;
        }
        state.position = 0;
        state.bitOffset = 0;
    }

    /** Reads numBits (0 to 32) bits as an unsigned value. */
    public final int readBits(int numBits) {
        int result = 0;
        int[] w = state.words.getArray();
        while (numBits > 0) {
            // The zero padding in the last word can still be read; only reading past the last word
            // throws.
            if (state.position >= state.words.size())
                throw new IllegalStateException("Read past the end of the data");
            int left = 32 - state.bitOffset;
            int take = Math.min(left, numBits);
            int word = w[state.position] << state.bitOffset;
            // The next take bits of the word, moved down to the low end.
            int bits = word >>> (32 - take);
            result = take == 32 ? bits : result << take | bits;
            numBits -= take;
            state.bitOffset += take;
            if (state.bitOffset == 32) {
                state.position++;
                state.bitOffset = 0;
            }
        }
        return result;
    }

    /** Reads width bits as an unsigned value. */
    public final int readUnsigned(int width) {
        return readBits(width);
    }

    /** Reads width bits as a two's complement value. */
    public final int readSigned(int width) {
        int v = readBits(width);
        // Sign extension: width 4 and bits 1110 give -2.
        return width < 32 ? v << (32 - width) >> (32 - width) : v;
    }

    /**
     * Reads a value that ServerUtil.packSignedBits packed for a base width: a 0 bit and the value
     * in width bits, or k one bits, a 0 bit and the value of width + k bits without its sign bit,
     * which is the inverse of the bit below it.
     */
    public final int readFixed(int width) {
        int k = 0;
        // The number of leading one bits gives how many bits are added to the width.
        while (readBits(1) == 1)
            k++;
        if (k == 0)
            return readSigned(width);
        int w = width + k;
        int m = readBits(w - 1);
        // A set top bit means the dropped sign bit was 0. Otherwise the sign is extended: width 3,
        // one prefix bit, and bits 011 give 1011 in 4 bits, which is -5.
        if ((m >>> (w - 2) & 1) != 0)
            return m;
        return m | -1 << (w - 1);
    }
}
