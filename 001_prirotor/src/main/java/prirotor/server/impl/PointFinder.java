/*
 * Looks up point records in a database partition, either by an item identifier or by closeness to
 * a coordinate, and turns each matching row into an AddressItem added to a list the caller
 * supplies. The constructor reads the configured custom attributes into a list of names and a
 * matching list of columns. Both query methods ask for those columns after their fixed ones, and
 * attachAttributes pairs the values back with the names. The proximity search widens a radius step
 * by step. On each pass it turns the radius into grid tile ids, queries those tiles and keeps only
 * rows inside the radius, replacing the rows from the pass before. Entries already in the list
 * when a call starts are left as they are.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.IntArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class PointFinder
{
    @NonNull private final GeocoderDatabase database;
    @NonNull private final CoordinateGrid spatialIndex;
    private final boolean legacy;
    /**
     * Holds the attribute columns, each with a comma in front, e.g. ",a,b" for two attributes, or
     * an empty string when none are configured. Its order matches attributeNames, which
     * attachAttributes depends on.
     */
    @NonNull private final String attributeColumns;
    @NonNull private final String[] attributeNames;

    public PointFinder(@NonNull ConfigNode config, @NonNull GeocoderDatabase genericDatabase, int spatialGridSize,
            final boolean legacy) throws ConfigException
    {
        database = genericDatabase;
        config.getValue("crs", "EPSG:4326");
        this.legacy = legacy;

        final ConfigNode[] attrSubNodes = config.getSubNodes("CustomAttribute");
        attributeNames = new String[attrSubNodes.length];
        String columnList = "";
        for (int ai=0; ai<attrSubNodes.length; ++ai)
        {
            final String name = attrSubNodes[ai].getValue("name");
            attributeNames[ai] = name;
            // When no "column" value is given, the column defaults to the attribute's name.
            final String col = attrSubNodes[ai].getValue("column", name);
            columnList += ',' + col;
        }
        attributeColumns = columnList;
        spatialIndex = new CoordinateGrid(spatialGridSize);
    }


    /**
     * Adds each row whose name similarity to searchName is above the settings threshold (0.8 when
     * strict, 0.5 otherwise). Returns true when any row matched exactly, with similarity 1.0.
     * Columns are read as name, x, y, then the attributes from column 4. The statement is released
     * in finally on every path, including the 1000-row exception.
     */
    boolean findByItemId(final String searchName, @NonNull String itemId, int typeId,
                         final @NonNull GeocodePartition partition, final @NonNull SearchSettings settings,
                         final @NonNull ArrayList<AddressItem> resultSet) throws RaveException
    {
        boolean found = false;
        @NonNull PreparedStatement stmt = database.prepareStatement(
            (legacy) ? 16 : 18,
            "points", partition.name, attributeColumns);
        try
        {
            stmt.setInt(1, typeId);
            stmt.setString(2, itemId);
            try (ResultSet rset = stmt.executeQuery())
            {
                // The count includes rows below the threshold. The 1000th row aborts the whole
                // call with GeocodeException instead of returning a partial list.
                for (int count=0; rset.next(); )
                {
                    if (++count >= 1000)
                        throw new GeocodeException("points");
                    final String name = rset.getString(1);
                    final float score;
                    if ((score = RankCalculator.similarity(name, searchName, settings)) == 1.f)
                        found = true;
                    if (score > settings.getThreshold())
                    {
                        @NonNull AddressItem item = new AddressItem(0, name, null, typeId, score, (short)16383);
                        item.partition = partition;
                        // Every point row ends up with typeId 10000.
                        item.typeId = 10000;
                        item.setCoordinates(rset.getDouble(2), rset.getDouble(3), settings);
                        attachAttributes(item, rset, 4);
                        resultSet.add(item);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new RaveException("Failed to execute query: POINTS_BY_ITEM_ID (" + e.getMessage() + ")");
        }
        finally
        {
            database.releaseStatement(stmt);
        }
        return found;
    }

    /**
     * Reads one string per configured attribute from consecutive columns starting at offset and
     * stores them with the names as the item's matcher. With no attributes configured, both arrays
     * are empty.
     */
    private void attachAttributes(@NonNull AddressItem item, @NonNull ResultSet rs, int offset) throws SQLException
    {
        final String[] values = new String[attributeNames.length];
        for (int i=0; i<attributeNames.length; ++i)
            values[i] = rs.getString(offset + i);
        item.matcher = new TokenPair(attributeNames, values);
    }


    /**
     * Adds up to maxResults items near (x, y) within maxRadius meters. With maxRadius 500 the
     * passes use radii 20, 140, 380 and 500. The loop stops once maxResults new rows are present,
     * or after the pass at maxRadius has run.
     */
    public final void findBySpatialIndex(final double x, final double y, final int maxRadius, final int maxResults,
                                         final @NonNull GeocodePartition partition,
                                         final @NonNull SearchSettings settings,
                                         final @NonNull ArrayList<AddressItem> resultSet) throws RaveException
    {
        final DistanceUnit units = spatialIndex.units;
        // East-west distances shrink by cosLatitude. Dividing longitudeRange by it makes the box
        // span the same number of meters in longitude as in latitude.
        final double cosLatitude = units.cosLat(y);
        // Do an expanding ring search; start with a radius of 20 and grow according to 2*r+100.
        // First collect tile indexes.
        final int resultSize = resultSet.size();
        int radius = Math.min(20, maxRadius), searched = 0;
        while ((resultSet.size() - resultSize) < maxResults && searched < maxRadius)
        {
            final double latitudeRange = units.metersToUnit(radius, units.unitsPerMeter);
            final double longitudeRange = units.metersToUnit(radius, units.unitsPerMeter) / cosLatitude;
            final double upperRatio = 1024*32.;
            // A tile coordinate is the position divided by the index range, times 32768, then
            // floored. centerX and centerY name the tile that holds the point.
            final int centerX = CoordinateGrid.floorToInt(x / spatialIndex.rangeX * upperRatio);
            final int centerY = CoordinateGrid.floorToInt(y / spatialIndex.rangeY * upperRatio);
            final int minTileX = CoordinateGrid.floorToInt((x - longitudeRange) / spatialIndex.rangeX * upperRatio);
            final int maxTileX = CoordinateGrid.floorToInt((x + longitudeRange) / spatialIndex.rangeX * upperRatio);
            final int minTileY = CoordinateGrid.floorToInt((y - latitudeRange) / spatialIndex.rangeY * upperRatio);
            final int maxTileY = CoordinateGrid.floorToInt((y + latitudeRange) / spatialIndex.rangeY * upperRatio);
            final double maxDist2 = (double)radius*radius;

            final IntArray tileIds = new IntArray();
            for (int gy=minTileY; gy<=maxTileY; ++gy)
            {
                for (int gx=minTileX; gx<=maxTileX; ++gx)
                {
                    // For a tile outside the point's column, distance is measured to the tile edge
                    // nearer the point. That is the lower edge gx*scaleX, or the next edge when
                    // the tile's middle lies below x. A tile in the point's own column or row adds
                    // zero on that axis.
                    double distancex = 0;
                    if (gx != centerX)
                    {
                        double gridMiddlex = (double)gx * spatialIndex.scaleX;
                        if ((gridMiddlex + spatialIndex.scaleX / 2.) < x)
                            gridMiddlex += spatialIndex.scaleX;
                        distancex = spatialIndex.units.unitToMeters((x - gridMiddlex) * cosLatitude, spatialIndex.units.unitsPerMeter);
                    }
                    double distancey = 0;
                    if (gy != centerY)
                    {
                        double gridMiddley = (double)gy * spatialIndex.scaleY;
                        if ((gridMiddley + spatialIndex.scaleY / 2.) < y)
                            gridMiddley += spatialIndex.scaleY;
                        distancey = spatialIndex.units.unitToMeters(y - gridMiddley, spatialIndex.units.unitsPerMeter);
                    }
                    final double tileDist = (distancex * distancex + distancey * distancey);
                    if (tileDist <= maxDist2)
                        tileIds.add((gx << 16) | (gy & 0xFFFF));
                }
            }

            // Fall back to the tile containing the point itself.
            if (tileIds.size() == 0)
                tileIds.add((centerX << 16) | (centerY & 0xFFFF));
            // The tile ids go into the parameterized query as one comma-separated text value.
            final StringBuilder builder = new StringBuilder();
            builder.append(tileIds.get(0));
            for (int i=1; i<tileIds.size(); ++i)
                builder.append(',').append(tileIds.get(i));

            PreparedStatement stmt = null;
            try
            {
                final GeocoderDatabase.PooledConnection databaseConnection = database.acquire();
                stmt = databaseConnection.prepareParameterized(
                                legacy ? 17 : 19,
                                builder.toString(), "points", partition.name, attributeColumns);
                // Truncating here drops the rows of the previous, smaller pass before the new
                // query runs. Each pass therefore rebuilds the new-result part of the list from
                // scratch.
                truncate(resultSet, resultSize);
                final ResultSet rs = stmt.executeQuery();
                for (int count=0; rs.next(); )
                {
                    // Columns are read as id, name, x, y, then the attributes from column 5.
                    final double px = rs.getDouble(3);
                    final double py = rs.getDouble(4);
                    final double distancey = units.toMeters(py - y);
                    final double distancex = units.toMeters(px - x) * cosLatitude;
                    final double distanceSq = distancex * distancex + distancey * distancey;
                    // A covered tile can hold rows outside the circle. Those rows are skipped and
                    // do not count toward the 1000-row limit.
                    if (distanceSq > radius * radius)
                        continue;
                    if (++count >= 1000)
                        throw new GeocodeException("points");
                    final int ptid = rs.getInt(1);
                    final String name = rs.getString(2);
                    // The weight is the inverse of the distance in meters, so 9 m gives about
                    // 0.111. The tiny addend keeps a point at distance 0 finite.
                    final float weight = 1.f / ((float)Math.sqrt(distanceSq) + 1e-6f);
                    @NonNull AddressItem item = new AddressItem(0, name, null, ptid, weight, (short)16383);
                    item.partition = partition;
                    item.typeId = 10000;
                    item.setCoordinates(px, py, settings);
                    item.setMatchScore(weight);
                    attachAttributes(item, rs, 5);
                    resultSet.add(item);
                }
            }
            catch (SQLException e)
            {
                throw new RaveException("Failed to execute query: POINTS_BY_SPATIAL_INDEX (" + e.getMessage() + ")");
            }
            finally
            {
                if (stmt != null)
                    database.closeAndRelease(stmt);
            }

            // Grow radius, clamped to the requested maximum
            searched = radius;
            radius = radius * 2 + 100;
            if (radius > maxRadius)
                radius = maxRadius;
        }
        // Only the rows added by this call are sorted, using AddressItem's natural order. The list
        // is then cut to at most maxResults new rows, since the final pass may add more.
        Collections.sort(resultSet.subList(resultSize, resultSet.size()));
        truncate(resultSet, resultSize + maxResults);
    }


    /**
     * Removes entries from the end until at most maxResults remain. A list that is already that
     * short is left unchanged.
     */
    private static void truncate(@NonNull ArrayList<?> resultSet, final int maxResults)
    {
        while (resultSet.size() > maxResults)
            resultSet.remove(resultSet.size() - 1);
    }
}
