/*
 * A growable list of primitive longs, backed by an array that starts with room for 4. It also
 * works as a stack through push, pop and peek. Indexes are checked only against the array's
 * capacity, not the logical size, so callers must keep them within size().
 */
package prirotor.server.impl;

public final class LongArrayList {
	private long[] values;
	private int count;

	public LongArrayList() {
		count = 0;
		values = new long[4];
	}

	public final int size() {
		return count;
	}

	public final void setSize(int value) {
		resize(value, false);
	}

	/**
	 * Reallocates only when the new count exceeds capacity, copying the old elements over.
	 * Shrinking just lowers the count and leaves the old values in the array.
	 */
	private void resize(int count, boolean trim) {
		if (count > values.length) {
			var newValues = new long[count];
			if (this.count > 0) {
				System.arraycopy(values, 0, newValues, 0, count > this.count ? this.count : count);
			}
			values = newValues;
		}

		this.count = count;
	}

	public final long get(int index) {
		return values[index];
	}

	public final void set(int index, long value) {
		values[index] = value;
	}

	public final void insert(int index, long value) {
		resize(count + 1, false);
		// Runs after resize has already raised count, shifting elements one place right from the
		// end down to index.
		for (int i = count - 1; i > index; i--) {
			values[i] = values[i - 1];
		}
		values[index] = value;
	}

	public final void removeAt(int index) {
		for (int i = index; i < count - 1; i++) {
			values[i] = values[i + 1];
		}
		count--;
	}

	public final long pop() {
		count--;
		return values[count];
	}

	public final long peek() {
		return values[count - 1];
	}

	public final void push(long value) {
		int countBefore = count;
		if (count == values.length) {
			// Capacity grows by half plus 4: 4 becomes 10, then 19.
			resize((count * 3 / 2) + 4, false);
		}
		values[countBefore] = value;
		count = countBefore + 1;
	}
}
