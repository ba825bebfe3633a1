/*
 * Stores count bytes at the front of values, growing the array when it is full.
 */
package prirotor.server.impl;

/**
 * A growable list of bytes; the byte twin of LongArrayList.
 */
public final class ByteArrayList {
	private byte[] values;
	private int count;

	public ByteArrayList() {
		count = 0;
		values = new byte[4];
	}

	public final int size() {
		return count;
	}

	public final byte get(int index) {
		return values[index];
	}

	public final void set(int index, byte value) {
		values[index] = value;
	}

	public final void insert(int index, byte value) {
		// Push grows the array and lengthens the list; the loop then shifts everything from index
		// onward one place right, e.g. [a,b] insert(0,x) gives [x,a,b].
		push(value);
		for (int i = count - 1; i > index; i--) {
			values[i] = values[i - 1];
		}
		values[index] = value;
	}

	public final void push(byte value) {
		if (count == values.length) {
			// Starting from 4 slots, this gives 10, then 19.
			var newValues = new byte[count * 3 / 2 + 4];
			System.arraycopy(values, 0, newValues, 0, count);
			values = newValues;
		}
		values[count++] = value;
	}
}
