package prirotor.server.impl;

import prirotor.IntArray;

/**
 * Packs values of a given bit width into 32-bit words,
 * filling each word from its most significant bit.
 */
public final class BitWriter {
    
    final IntArray words;
    int bitCount = 0;
    
    public BitWriter() {
        this.words = new IntArray();
        // Starts with one empty word so writeBits can always pop the current word.
        this.words.add(0);
    }

    /**
     * Appends value using bitCount bits; the value is expected to fit in bitCount bits.
     * 
     * @param value the bits to append
     * @param bitCount the number of bits to append
     */
    public final void writeBits(int value, int bitCount) {

        // this.bitCount is the number of bits used in the last word, 0 to 32.
        int bitsLeft = 32 - this.bitCount;
        if (bitCount > bitsLeft) {

            // Complete word and create new one
            if (bitsLeft != 0) {

                int current = this.words.popBack();

                // Add bits
                current |= (value >>> (bitCount - bitsLeft));

                this.words.add(current);
            }

            this.bitCount = bitCount - bitsLeft;
            // The remaining low bits start the new word at its top; higher bits of value are
            // shifted out.
            this.words.add(value << (32 - this.bitCount));

        } else {
            // Add bits to the current word
            int current = this.words.popBack();

            // Shifting places the value right after the used bits, so with 10 bits used an 8-bit
            // value goes to bits 21 down to 14.
            current |= (value << (32 - this.bitCount - bitCount));
            this.words.add(current);

            this.bitCount += bitCount;
        }
    }
    
}
