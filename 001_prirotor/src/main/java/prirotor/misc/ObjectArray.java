package prirotor.misc;

/**
 * A growable array of objects, unsynchronized, with direct access to its backing array.
 */
public final class ObjectArray
{
	private Object[] array;

	private int size;

	public ObjectArray()
	{
		this(10);
	}

	public ObjectArray(int capacity)
	{
		this.array = new Object[capacity];
	}

	public final int size()
	{
		return size;
	}

	public final Object get(int index)
	{
		// Only the upper bound is checked here; a negative index fails on the array access itself.
		// Slots between size and capacity count as out of range.
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return array[index];
	}

	public final void set(int index, Object value)
	{
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		array[index] = value;
	}

	public final void add(Object value)
	{
		if (size == array.length) grow(size + 1);
		array[size++] = value;
	}

	/**
	 * Inserts the element at the index; the elements from there on move up by one.
	 */
	public final void add(int index, Object value)
	{
		if (index > size) throw new ArrayIndexOutOfBoundsException(index);
		if (size == array.length) grow(size + 1);
		// Shifts size - index elements up before writing; index equal to size appends.
		System.arraycopy(array, index, array, index + 1, size - index);
		array[index] = value;
		size++;
	}

	public final Object getLast()
	{
		// On an empty array this reads index -1 and throws, so removeLast leaves size unchanged.
		return get(size - 1);
	}

	public final Object removeLast()
	{
		final Object last = getLast();
		array[--size] = null;
		return last;
	}

	/**
	 * Removes the element at the index; the elements after it move down by one.
	 */
	public final Object remove(int index)
	{
		final Object removed = get(index);
		System.arraycopy(array, index + 1, array, index, size - index - 1);
		array[--size] = null;
		return removed;
	}

	public final void clear()
	{
		for (int i = 0; i < size; i++)
			array[i] = null;
		size = 0;
	}

	/**
	 * Sets the number of elements. Growing fills with null; with clear set, the elements dropped
	 * by shrinking are released as well.
	 */
	public final void setSize(int newSize, boolean clear)
	{
		if (newSize > array.length) grow(newSize);
		// Without clear, shrinking keeps old references behind size; growing always writes null,
		// so they never return as elements.
		if (newSize < size && clear)
		{
			for (int i = newSize; i < size; i++)
				array[i] = null;
		}
		else if (newSize > size)
		{
			for (int i = size; i < newSize; i++)
				array[i] = null;
		}
		size = newSize;
	}

	/**
	 * The backing array; only the first size() entries are elements.
	 */
	public final Object[] getArray()
	{
		return array;
	}

	private void grow(int minCapacity)
	{
		// Doubling, at least 4: capacity 0 grows to 4, capacity 10 to 20.
		int capacity = Math.max(array.length * 2, minCapacity);
		if (capacity < 4) capacity = 4;
		final Object[] grown = new Object[capacity];
		System.arraycopy(array, 0, grown, 0, size);
		array = grown;
	}
}
