package prirotor.server.impl;

import prirotor.IntArray;

/**
 * Packs integer values into a bit buffer.
 */
public final class BitStreamWriter {
    final BitBuffer bits = new BitBuffer();
    /**
     * One word, reused for the width that packSignedBits returns on every call, so a writer is not
     * to be used by several threads at once.
     */
    final int[] buffer = new int[1];

    /**
     * Write the low bits of an integer to the buffer.
     * @param value the integer to write
     * @param numBits number of low bits of value that are written
     */
    public void writeLowBits(final int value, final int numBits) {
        // A mask of all ones shifted right by 32 - numBits keeps the low numBits bits, e.g.
        // numBits 5 gives 0x1f; Java shifts only by the low five bits, so numBits 0 keeps all 32
        // bits.
        bits.writeBits(value & (0xffffffff >>> (32 - numBits)), numBits);
    }
    
    /** Writes the low numBits bits of a set of flags. */
    public void writeFlags(final int flags, final int numBits) {
        writeLowBits(flags, numBits);
    }

    /**
     * Writes a bit width (0 to 32): the number of bits the width itself needs, in lengthBits bits,
     * then the width in that many bits. EncodingHeader reads it back.
     */
    public void writeBitWidth(final int width, final int lengthBits) {
        // The number of bits the width needs: width 20 needs 5 bits, and width 0 needs none, so
        // only the length is written. lengthBits must hold that length, 6 for width 32.
        int length = 32 - Integer.numberOfLeadingZeros(width);
        bits.writeBits(length, lengthBits);
        bits.writeBits(width, length);
    }

    public void writeValue(int value, int numBits) {
        bits.writeBits(value, numBits);
    }

    public void writeBits(final int value, final int packBits) {
        int bitCount = 1;
        
        // Finds the smallest width of at least 1 bit that holds value, e.g. 5 needs 3 bits; a
        // negative value stops at 1 bit.
        while (value > (1 << bitCount) - 1 && bitCount < 32) {
            bitCount++;
        }
        
        // the packed value is returned, its bit width is stored in buffer[0]
        int packed = ServerUtil.packSignedBits(value, packBits, buffer, Math.max(bitCount, packBits));  
        bits.writeBits(packed, buffer[0]);
    }

    /**
     * Swaps the byte order of every word except the last one and returns the words.
     */
    public IntArray toIntArray() {
        // The last word is left out of the swap, so it stays in its current byte order.
        final int count = bits.words.size() - 1;
        // The swap is done in place on the buffer's own words, so a second call swaps them back.
        final int[] words = bits.words.getArray();
        for (int i = 0; i < count; i++) {
            final int word = words[i];
            // Reverses the four bytes of the word, e.g. 0x11223344 becomes 0x44332211; the last
            // byte uses >>> so no sign bits are copied in.
            words[i] = (word & 0xff) << 24 | (word >> 8 & 0xff) << 16 | (word >> 16 & 0xff) << 8 | word >>> 24;
        }
        // The byte order now matches what BitReader.setData expects: every word but the last low
        // byte first.
        return bits.words;
    }

    /**
     * Number of bytes needed to hold the written bits.
     */
    public int byteLength() {
        // Bits in all words minus the unused tail of the last word, rounded up to whole bytes; two
        // words with 5 used bits gives (64 - 27 + 7) / 8 = 5.
        return (32 * bits.words.size() - (32 - bits.usedBits) + 7) / 8;
    }
}
