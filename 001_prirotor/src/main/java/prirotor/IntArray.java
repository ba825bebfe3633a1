package prirotor;

/**
 * A growable array of ints with direct access to its backing array.
 */
public final class IntArray
{
	private int[] data;

	private int size;

	public IntArray()
	{
		this(8);
	}

	public IntArray(int capacity)
	{
		// A capacity of at least 1 lets the doubling in grow always add room; a capacity of 0
		// becomes 1.
		data = new int[Math.max(capacity, 1)];
	}

	public final int size()
	{
		return size;
	}

	public final int get(int index)
	{
		// Only the upper bound is checked here; a negative index fails on the backing array.
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	public final void set(int index, int value)
	{
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		data[index] = value;
	}

	public final void add(int value)
	{
		if (size == data.length)
			grow(size + 1);
		data[size++] = value;
	}

	/** Removes the last value and returns it. */
	public final int popBack()
	{
		if (size == 0)
			throw new ArrayIndexOutOfBoundsException(-1);
		return data[--size];
	}

	/** Sets the number of values; new values are 0. */
	public final void resize(int newSize)
	{
		resize(newSize, false);
	}

	/**
	 * Sets the number of values. New values are 0; with clear set, every value is set to 0.
	 */
	public final void resize(int newSize, boolean clear)
	{
		if (newSize > data.length)
			grow(newSize);
		// Entries past size may still hold old values after popBack or clear, so only those being
		// exposed are zeroed.
		if (clear)
			java.util.Arrays.fill(data, 0, newSize, 0);
		else if (newSize > size)
			java.util.Arrays.fill(data, size, newSize, 0);
		size = newSize;
	}

	/** Sets every value to the given one. */
	public final void assign(int value)
	{
		java.util.Arrays.fill(data, 0, size, value);
	}

	public final void clear()
	{
		// Capacity and the old values stay; resize zeroes whatever it exposes again.
		size = 0;
	}

	/** The backing array; only the first size() entries are values. */
	public final int[] getArray()
	{
		return data;
	}

	private void grow(int minCapacity)
	{
		// The array doubles, or jumps straight to the size asked for: a full 8 becomes 16, and
		// resize(40) from 8 gives 40.
		int[] grown = new int[Math.max(data.length * 2, minCapacity)];
		System.arraycopy(data, 0, grown, 0, size);
		data = grown;
	}
}
