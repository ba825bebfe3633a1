package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Packs the first characters of a name into one int key, for the name column of a MemoryTable.
 * The layout gives the number of bits of each character, first character first, in the top bits:
 * "55544333" keeps eight characters at 5, 5, 5, 4, 4, 3, 3 and 3 bits. Keys compared unsigned sort
 * like their names' first characters, so names that share a prefix lie together (see
 * MemoryTable.lowerBound and nextMatch), and 0 marks "no character".
 * <p>
 * A field of 8 bits or more keeps the character's low byte as it is ("8888": four characters of a
 * partition name). A narrower field holds a letter code, case ignored: A-Z are 1-26, space 27, the
 * digits 28-30 (in groups of four) and anything else 31; a field of fewer than 5 bits keeps that
 * code coarser, in 2^bits - 1 steps.
 */
public final class NameDictionary {

	@NonNull
	final String layout;

	/** Bits of each character. */
	final int[] widths;

	/** Shift of each character in the key. */
	final int[] shifts;

	/** Mask of each character, after shifting the key right by its shift. */
	final int[] masks;

	public NameDictionary(@NonNull final String layout) {
		this.layout = layout;
		final int n = layout.length();
		widths = new int[n];
		shifts = new int[n];
		masks = new int[n];
		int shift = 32;
		for (int i = 0; i < n; i++) {
			// Each layout character is a digit giving one width. The widths must add up to at most
			// 32, or a shift goes negative. For "55544333" the shifts are 27, 22, 17, 13, 9, 6, 3
			// and 0.
			widths[i] = layout.charAt(i) - '0';
			shift -= widths[i];
			shifts[i] = shift;
			masks[i] = (1 << widths[i]) - 1;
		}
	}

	private static int charCode(final char ch, final int width) {
		if (width >= 8)
			return ch & 0xff;
		final char c = Character.toUpperCase(ch);
		// Digits share codes in fours: 0-3 are 28, 4-7 are 29, 8 and 9 are 30.
		final int code;
		if (c >= 'A' && c <= 'Z')
			code = c - 'A' + 1;
		else if (c == ' ')
			code = 27;
		else if (c >= '0' && c <= '9')
			code = 28 + (c - '0') / 4;
		else
			code = 31;
		if (width >= 5)
			return code;
		// Scales 1-31 onto 1 to 2^width - 1, never 0. For width 3, A (1) gives 1, Z (26) gives 6
		// and 31 gives 7.
		return 1 + (code - 1) * ((1 << width) - 1) / 31;
	}

	/** The key of a name; characters beyond the layout are left out. */
	public final int encode(@NonNull final String name) {
		int key = 0;
		// When the widths fill all 32 bits, the first field holds the sign bit, so keys are
		// compared unsigned. In an 8-bit field, a character whose low byte is 0 writes 0, which
		// length reads as the end of the name.
		for (int i = 0; i < widths.length && i < name.length(); i++)
			key |= charCode(name.charAt(i), widths[i]) << shifts[i];
		return key;
	}

	/** The mask that keeps the first nChars characters of a key (all of them for nChars past the layout). */
	public final int prefixMask(final int nChars) {
		int mask = 0;
		for (int i = 0; i < widths.length && i < nChars; i++)
			mask |= masks[i] << shifts[i];
		return mask;
	}

	/**
	 * Similarity of two keys, 0 to 1: the share of the character places of key1 (the name searched
	 * for) that hold the same character in key2, so that a name's beginning matches the longer
	 * name as a prefix search does, and a shorter key2 counts against it. As in RankCalculator.similarity,
	 * a character that one name has and the other lacks is stepped over, so the rest of the names
	 * still line up; places of different widths hold the same character when the letter codes their
	 * codes stand for overlap.
	 */
	public final float similarity(final int key1, final int key2) {
		final int n1 = length(key1);
		final int n2 = length(key2);
		int same = 0;
		for (int i = 0, k = 0; i < n1 && k < n2; i++, k++) {
			if (sameChar(key1, i, key2, k)) {
				same++;
			} else if (i + 1 < n1 && sameChar(key1, i + 1, key2, k)) {
				i++;
				same++;
			} else if (k + 1 < n2 && sameChar(key1, i, key2, k + 1)) {
				k++;
				same++;
			}
		}
		// An empty key1 matches anything fully.
		return n1 == 0 ? 1f : (float) same / n1;
	}

	/** The number of characters a key holds. */
	private int length(final int key) {
		int n = 0;
		// Stops at the first empty field, so a name ends at its first 0 code.
		while (n < widths.length && ((key >>> shifts[n]) & masks[n]) != 0)
			n++;
		return n;
	}

	private boolean sameChar(final int key1, final int i, final int key2, final int k) {
		final int c1 = (key1 >>> shifts[i]) & masks[i];
		final int c2 = (key2 >>> shifts[k]) & masks[k];
		if (widths[i] == widths[k])
			return c1 == c2;
		// Different widths: the ranges of letter codes the two codes cover must overlap.
		return firstLetter(c1, widths[i]) < firstLetter(c2 + 1, widths[k]) && firstLetter(c2, widths[k]) < firstLetter(c1 + 1, widths[i]);
	}

	/** The first letter code (see charCode) that a code of the width stands for; 32 past the last. */
	private static int firstLetter(final int code, final int width) {
		if (width >= 5)
			return code;
		final int steps = (1 << width) - 1;
		// Rounds up, the inverse of charCode. For width 3, code 2 stands for letter codes 6 to 9
		// (code 3 starts at 10), and code 8 gives 32.
		return 1 + ((code - 1) * 31 + steps - 1) / steps;
	}
}
