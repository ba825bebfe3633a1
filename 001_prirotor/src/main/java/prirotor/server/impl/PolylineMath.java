package prirotor.server.impl;

import prirotor.Route;

/**
   Utility functions for calculations on polylines.
 */
public final class PolylineMath {
    /**
       Linear index and fraction of a point along line.
     */
    static final class LinePosition {
        /** Index between two polylinePoints */
        public final int index;
        /** Fraction between two points */
        public final double fraction;

        private LinePosition(int index, double fraction) {
            this.index = index;
            this.fraction = fraction;
        }
    }

    public final int x;
    public final int y;
    public final int dx;
    public final int dy;

    PolylineMath(int x, int y, int dx, int dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }

    /**
       @param lineX x coordinate array
       @param lineY y coordinate array
       @param startOffset where in array start of line is
       @param endOffset where in array end of line is
       @param posInTenThousandths length-wise relative position from 0 to 10000
       @param aspectRatio scale factor applied to x differences

       @return a LinePosition instance
     */
    static LinePosition locateAlongLine(int[] lineX, int[] lineY, int startOffset,
                                        int endOffset, int posInTenThousandths, double aspectRatio) {

        // first: calculate line length

        int i;
        // Segments run from startOffset to endOffset - 1, so endOffset is exclusive; with fewer
        // than two points the length stays 0.0.
        double lineLength;

        for (i = startOffset + 1, lineLength = 0.0; i < endOffset; i++) {
            double dx, dy;

            // Only x differences are scaled, so aspectRatio corrects horizontal distances alone,
            // for example a cosine of latitude.
            dx = (lineX[i] - lineX[i - 1]) * aspectRatio;
            dy = lineY[i] - lineY[i - 1];
            lineLength += Math.sqrt(dx * dx + dy * dy);
        }

        /* our goal length along polyline */
        double targetLength =  (posInTenThousandths * lineLength) / 10000.0;
        double guessedLength = 0.0;

        /* loop through all points again and find the section where the target length lies. */
        for (i = startOffset + 1; i < endOffset; i++) {
            double dx, dy;
            double sectionLength;
            double maxLength;

            dx = (lineX[i] - lineX[i - 1]) * aspectRatio;
            dy = lineY[i] - lineY[i - 1];
            sectionLength = Math.sqrt(dx * dx + dy * dy);
            maxLength = guessedLength + sectionLength;

            // The upper bound is exclusive, so a target that lands exactly on a vertex belongs to
            // the following segment.
            if (targetLength >= guessedLength && targetLength < maxLength) {
                // index is the end point of the segment, so the position lies between points index
                // - 1 and index. A zero-length segment never matches here, because its range is
                // empty, so this division never divides by zero.
                return new LinePosition(i, (targetLength - guessedLength)
                                        / sectionLength);
            }

            // Accumulating the length again can differ slightly from the first sum, so a target of
            // 10000 per mil may miss every segment.
            guessedLength = maxLength;
        }

        /*
          target is beyond line, based on rounding error. lets bring back to the end
        */
        return new LinePosition(endOffset - 1, 1.);
    }
    
    /**
     * Returns the x scale factor at the given latitude for routes with
     * angular length units, otherwise 1.0.
     * @param latitude
     * @param route
     */
    public static double getLongitudeScale(int latitude, Route route) {
        // Only these two length unit codes get the cosine correction; every other unit is treated
        // as linear.
        if ((route.getLengthUnit() == 9102) || (route.getLengthUnit() == 9122)) {
            // latitude is scaled by getFactorY and converted from degrees to radians. Example: a
            // scaled value of 60 degrees gives 0.5.
            return Math.cos(route.getFactorY() * latitude * Math.PI / 180.0);
        } else {
            return 1.0;
        }
    }
}
