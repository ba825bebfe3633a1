/*
 * Maps y values through the Mercator formula, with scale converting integer units to degrees and
 * back; toLinear returns its input unchanged.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.GeoDataset;

public final class MercatorProjection extends AbstractProjection
{
    public MercatorProjection(@NonNull GeoDataset dataset)
    {
        super(dataset);
    }


    @Override
    public final int toLinear(int y)
    {
        return y;
    }


    @Override
    public final int toMercator(int y)
    {
        double deg = y * scale;
        // Clamped to ±88 degrees because the formula grows without bound at the poles.
        deg = Math.max(-88, Math.min(88, deg));
        double m = 0.5 * Math.log((1 + Math.sin(Math.toRadians(deg))) / (1 - Math.sin(Math.toRadians(deg))));
        return (int)(Math.toDegrees(m) / scale);
    }
}
