/*
 * Cuts a configured rectangle into a grid of tiles and has the writer Stage evaluate each tile's
 * bounds at a pixel size derived from the resolution. The constructor reads the extent, resolution
 * and tile size and fixes the grid. writer must be assigned before processAll or run, because both
 * use it without a check. processAll works through every id in turn, while run takes ids from the
 * TileQueue and reports each as completed or failed. A tile that throws StringTableFullException
 * is cut into ever finer sub tiles until they fit or fall below 20 pixels.
 */
package prirotor.server.impl;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class TileProcessor implements Runnable {
    private final String name;
    /**
     * When set, each tile's pixel width is scaled by the cosine of its centre latitude, which
     * treats y as degrees.
     */
    private boolean latitudeCompensation=false;
    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;
	private final double tileWidth;
    private final double tileHeight;
    public Stage writer;
    private final double resolution;
    private final int tileSizePixels;
    private final int columns;
    private final int rows;
    private final TileQueue queue = new TileQueue();

    private static final Logger log = Logger.getLogger("com.mivalor.areafiltering.TileProcessor");

    public TileProcessor(ConfigNode config) throws ConfigException {
        name = config.getValue("name", "unnamed");
        xMin = readRequiredValue(config, "xmin");
        yMin = readRequiredValue(config, "ymin");
        xMax = readRequiredValue(config, "xmax");
        yMax = readRequiredValue(config, "ymax");
        resolution = readRequiredValue(config, "resolution");
        double tileSize = readRequiredValue(config, "tileSize");

        // Compute the grid
        columns = (int) Math.ceil((xMax - xMin) / (resolution * tileSize) - 0.000000001);
        // The small epsilon stops a ratio that floating point pushes just above a whole number
        // from adding a column or row. Example: width 120 with resolution 1 and tileSize 50 gives
        // ceil(2.4) = 3 columns, and tileWidth stretches to 40 so the columns cover the extent
        // exactly.
        rows = (int) Math.ceil((yMax - yMin) / (resolution * tileSize) - 0.000000001);

        tileWidth = (xMax - xMin) / columns;
        tileHeight = (yMax - yMin) / rows;

        tileSizePixels = (int) Math.round(tileHeight / resolution);

        latitudeCompensation =config.getValue("latitudeResolutionCompensation", latitudeCompensation);
    }

    /**
     * Each of these parameters is mandatory; a missing key throws ConfigException naming it.
     */
    private static double readRequiredValue(ConfigNode config, String name) throws ConfigException {
        if(config.hasValue(name))
            return config.getValue(name, 0.0);
        throw new ConfigException("Missing parameter " + name + " in TileProducer");
    }

    public final void processAll() {
        log.trace("Processing " + columns + "x" + rows + " tiles");

        // Process each tile
        int tileCount = columns * rows;
        for (int tileId = 0; tileId < tileCount; tileId++) {
            processTile(tileId);
        }
    }

    private void processTile(int tileId) {
        // Ids run row by row.
        // Example: with 4 columns, id 6 is row 1, column 2.
        final int row = tileId / columns;
        final int column = tileId - row * columns;

        // Create a rectangle with normalized coordinates, so be aware of floating point errors
        WorldRect bounds = new WorldRect(xMin + tileWidth * column, yMin + tileHeight * row,
                xMin + tileWidth * (column + 1), yMin + tileHeight * (row + 1));

        String tileName = tileName(tileId);

        double latCompensation=1;
        // At 60 degrees the factor is 0.5.
        if(latitudeCompensation){
            // Latitude to radians
            double latitude = (bounds.y + bounds.height / 2) * Math.PI / 180;
            // Compensate for the spherical distortion
            latCompensation=Math.cos(latitude);
        }

        // Adjust the window size to compensate for non linear distortion if we are using a geodesic model.
        int sizeX = (int) (tileWidth * tileSizePixels / tileHeight * latCompensation + 0.4);

        // sizeX keeps the tile's width-to-height ratio in pixels, scaled by the latitude factor.
        // Adding 0.4 before truncation rounds up only from a fraction of 0.6; for example, a
        // square 256-pixel tile at 60 degrees gives 128.4, which becomes 128.
        log.trace("Processing tile " + tileName + ", at " + bounds.x + ", " + bounds.y + ", " + (bounds.x + bounds.width) + ", " + (bounds.y + bounds.height) + ", using tile size " + sizeX + "x" + tileSizePixels);
        long time=System.currentTimeMillis();
        try {
            // Calculate a single tile
            writer.evaluate(bounds, sizeX, tileSizePixels, tileName);

        } catch (ServerUtil.StringTableFullException e) {
            log.trace("WARNING: Too many categories, retrying by splitting in 2x2");

            // An EvaluationException is only logged, and processTile then returns normally.
            processSplitTile(bounds, sizeX, tileName, 2);
        } catch(EvaluationException e){
            log.trace("Tile quick skipped");
        }
        log.trace("Done tile "+tileName+","+"in "+(System.currentTimeMillis()-time)+"ms");
    }

    /**
     * Each attempt calls writer.forward, then evaluates split x split sub tiles under the same
     * tile name. An overflow in any sub tile doubles split and restarts the attempt, so sub tiles
     * already done are evaluated again.
     */
    private void processSplitTile(WorldRect bounds, int sizeX, String tileName, int initial) {
        int split = initial;
        while (true) {
            writer.forward(tileName);

            // Split the area into smaller parts
            double subWidth = bounds.width / split;
            double subHeight = bounds.height / split;

            // Output size of each sub tile, rounded up
            int subSizeX = (sizeX + split - 1) / split;
            // Starting from 256 pixels, splits of 2, 4 and 8 give 128, 64 and 32. A split of 16
            // gives 16, which is below 20 and so throws.
            int subSizeY = (tileSizePixels + split - 1) / split;

            // If the sizes drops below a certain threshold there is no point in continuing
            if (subSizeX < 20 || subSizeY < 20) {
                throw new RuntimeException("Too many categories in a small area. Try increasing the resolution.");
            }

            boolean retrySplit = false; // Ugly hack to restart the process

            // Split in each direction and process sub tiles
            for (int y = 0; y < split; y++) {
                for (int x = 0; x < split; x++) {
                    // Dimension of the sub tile
                    WorldRect subBounds = new WorldRect(bounds.x + subWidth * x, bounds.y + subHeight * y,
                            bounds.x + subWidth * (x + 1), bounds.y + subHeight * (y + 1));

                    log.trace("Processing splitted tile at " + subBounds.x + ", " + subBounds.y + ", " + (subBounds.x + subBounds.width) + ", " + (subBounds.y + subBounds.height) + ", using tile size " + subSizeX + "x" + subSizeY);

                    try {
                        log.trace("Processing splitted tile " + tileName + ", at " + subBounds.x + ", " + subBounds.y + ", " + (subBounds.x + subBounds.width) + ", " + (subBounds.y + subBounds.height) + ", " + subSizeX + "x" + subSizeY);
                        writer.evaluate(subBounds, subSizeX, subSizeY, tileName);

                    } catch (ServerUtil.StringTableFullException e) {
                        log.trace("WARNING: Too many categories, retrying by splitting in " + 2 * split + "x" + 2 * split);

                        split = split * 2;
                        retrySplit = true;
                        // Leaves the inner loop. The row loop and then the while loop check
                        // retrySplit to start over with the doubled split.
                        break;
                    } catch(EvaluationException e){
                        log.trace("Tile quick skipped");
                    }
                }
                if (retrySplit)
                    break;
            }
            if (!retrySplit)
                break;
        }
    }

    /**
     * Example: id 6 with 4 columns gives name-2-1.
     */
    private String tileName(int tile) {
        int row = tile / columns;
        int column = tile - row * columns;

        // The name is column then row.
        return name + '-' + column + '-' + row;
    }

    /**
     * Takes tile ids from the queue until all tiles are done, giving up after three failures in a row.
     */
    @Override
    public final void run() {
        int tileId = queue.next();
        int failures = 0;
        while (tileId < columns * rows) {
            // Exceptions that processTile does not catch, such as the RuntimeException for sub
            // tiles that are too small, land in the catch below.
            try {
                processTile(tileId);

                queue.complete(tileId);
                tileId = queue.next();
                failures = 0;
            } catch (Exception e) {
                String tileName = tileName(tileId);

                // Report the failure and retry 3 times
                log.error("ERROR: failed making tile " + tileName + ", " + e);
                e.toString();
                queue.fail(tileId);
                failures++;
                // Only consecutive failures count, since a success resets the count. Returning
                // here skips queue.finish.
                if (failures >= 3) {
                    log.trace("A thread have failed for 3 times, interrupting execution.");
                    return;
                }

                tileId = queue.next();
            }
        }
        queue.complete(tileId);

        queue.finish();
    }
}
