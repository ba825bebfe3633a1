package prirotor.server.impl;

import prirotor.IntArray;

/**
 * 32-bit words of a bit stream, filled and read from the most significant bit.
 * <p>
 * Writing: {@link #writeBits} appends to the last word, of which {@link #usedBits} bits are used;
 * a new word is started only when more bits come, so the last word always holds the last bits.
 * Reading: {@link #position} is the current word and {@link #bitOffset} the number of its bits
 * already read.
 */
public final class BitBuffer {
    public final IntArray words = new IntArray();
    public int usedBits = 0;
    public int position = 0;
    public int bitOffset = 0;

    public BitBuffer() {
        // The buffer always holds at least one word, so words.size() - 1 is always a valid index.
        words.add(0);
    }

    /**
     * Appends the low numBits bits of value (0 to 32 bits).
     */
    public final void writeBits(int value, int numBits) {
        while (numBits > 0) {
            // A new word is started only when more bits arrive, never right after a word fills.
            if (usedBits == 32) {
                words.add(0);
                usedBits = 0;
            }
            // No mask for 32 bits: Java shifts an int by the low five bits only, so 1 << 32 is 1.
            if (numBits < 32)
                value &= (1 << numBits) - 1;
            int space = 32 - usedBits;
            int last = words.size() - 1;
            if (numBits <= space) {
                // E.g. 3 bits used and 5 bits to write: space is 29, so the value is shifted left
                // by 24 into bits 28 to 24.
                words.set(last, words.get(last) | value << (space - numBits));
                usedBits += numBits;
                numBits = 0;
            } else {
                // The high bits go into the rest of this word; the loop writes the remaining low
                // bits into a new word.
                words.set(last, words.get(last) | value >>> (numBits - space));
                usedBits = 32;
                numBits -= space;
            }
        }
    }

    /** Skips the rest of the current word when some of its bits have been read. */
    public final void align(int offset) {
        // An offset of 0 means nothing of the current word was read, so the position stays.
        if (offset != 0) {
            position++;
            bitOffset = 0;
        }
    }
}
