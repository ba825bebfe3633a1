package prirotor.server.impl;

/**
 * A growable list of strings whose fields are read directly: the first {@code size} entries of
 * {@code items} are in use.
 */
public final class StringList
{
    public int size;
    public String[] items = new String[4];

    public final void add (final String item)
    {
        // The array doubles when it is full (4, 8, 16, …), so size never exceeds items.length.
        if (this.size == this.items.length)
        {
            final String[] grown = new String[this.items.length * 2];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        this.items[this.size++] = item;
    }
}
