/*
 * Stores a width-by-height byte matrix in one row-major array, so cell (x, y) lives at index y *
 * width + x. Callers must keep x in 0..width-1 and y in 0..height-1, because only the array's own
 * bounds are checked.
 */
package prirotor.server.impl;

/**
 * Simple two-dimensional grid of bytes.
 */
public final class ByteGrid
{
    /** The width of the grid. */
    public final int width;

    /** The height of the grid. */
    public final int height;

    public final prirotor.server.impl.ServerUtil defaults;

    /** The data matrix. */
    private final byte[] data;

    public ByteGrid(int width, int height, prirotor.server.impl.ServerUtil defaults)
    {
        this.width = width;
        this.height = height;
        this.data = new byte[width * height];
        // A null argument is replaced by a fresh ServerUtil, so this field is never null.
        this.defaults = (defaults != null) ? defaults : new prirotor.server.impl.ServerUtil();
    }

    public final byte get(int x, int y)
    {
        // For example, with width 4, cell (2, 1) maps to index 1 * 4 + 2 = 6.
        return data[y * width + x];
    }

    public final void set(int x, int y, byte value)
    {
        data[y * width + x] = value;
    }

    public final void fill(byte value)
    {
        // Each write goes through set, so it uses the same row-major layout as get.
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                set(x, y, value);
            }
        }
    }

    public final void paste(int xoffset, int yoffset, ByteGrid tile)
    {
        for (int y = 0; y < tile.height; y++)
        {
            for (int x = 0; x < tile.width; x++)
            {
                byte value = tile.get(x, y);
                set(x + 1, y + 1, value);
            }
        }
    }
}
