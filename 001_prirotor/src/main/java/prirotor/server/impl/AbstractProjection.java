package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.GeoDataset;

public abstract class AbstractProjection
{
    protected final double scale;

    public AbstractProjection(@NonNull GeoDataset dataset)
    {
        // Only factor 1 is kept as the scale for y values. The result of the call below is
        // discarded.
        scale = dataset.getFactor(1);
        dataset.getFactor(0);
    }

    // Converts a y coordinate without projection
    public abstract int toLinear(int y);


    // Converts a y coordinate to its Mercator projected value
    public abstract int toMercator(int y);
}
