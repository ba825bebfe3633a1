package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/**
 * Creates a tile using map request handling functions.
 * 
 */
public final class TileRenderTask extends MapRequestHandler
{
	/** Tile coordinate. */
	private final TileCoordinate snappedCoords;

	/** Tile producer configuration. */
	private ProducerConfig producer;

	/**
	 * Constructs a tile building task.
	 * 
	 * @param producer Tile producer configuration.
	 * @param coords Coordinates of the desired tile. E.g. tx=6, ty=5.
	 */
	public TileRenderTask(@NonNull final ProducerConfig producer, @NonNull final TileCoordinate coords)
	{
		super(producer.imageFormat, null);
		this.producer = producer;
		// Snaps the requested tile to the first tile of its columnCount by rowCount block, so
		// every tile in one block gets the same render area.
		this.snappedCoords = new TileCoordinate(alignDown(coords.tx, this.producer.columnCount), 
				alignDown(coords.ty, this.producer.rowCount),
				coords.zoomStep);
	}

	/**
	 * Aligns a coordinate down to the start coordinate of the set which contains the coordinate.
	 * 
	 * @param coordinate Coordinate value.
	 * @param align Set size.
	 * @return Start point of the set containing the coordinate.
	 */
	public static int alignDown(final int coordinate, final int align)
	{
		if (coordinate < 0){
			// for negative row indexes, an additional offset of size (align-1) has to be added to the row number
			// to get the starting row index
			return ((coordinate - align + 1) / align) * align;
		} else {
			// Non-negative coordinates round down with the remainder, e.g. alignDown(13, 4) = 12
			// and alignDown(4, 4) = 4.
			return coordinate - coordinate % align;
		}
	}

	@Override
	protected final void prepareMap(@NonNull final GeoMap map) throws RaveException
	{
		// The rendered image spans the whole tile block plus a border on each side, e.g. 256 * 2 +
		// (16 << 1) = 544 pixels.
		final int w = producer.grid.tileWidthPix * producer.columnCount + (producer.borderWidth << 1);
		final int h = producer.grid.tileHeightPix * producer.rowCount + (producer.borderHeight << 1);
		map.setWidth(w);
		map.setHeight(h);
		// The size of one pixel in geo units at this zoom step. The zoom step must already be a
		// valid index, which TileServlet checks.
		final double cellWidth = producer.grid.tileWidthGeo[snappedCoords.zoomStep] / producer.grid.tileWidthPix;
		final double cellHeight = producer.grid.tileHeightGeo[snappedCoords.zoomStep] / producer.grid.tileHeightPix;
		// The centre is the middle of the block, tx + columnCount / 2.0 tiles from the origin,
		// snapped to a whole pixel cell so neighbouring renders line up.
		final double centerX = snapToStep(producer.grid.originX + producer.grid.tileWidthGeo[snappedCoords.zoomStep]
				* (snappedCoords.tx + producer.columnCount / 2.0), cellWidth);
		final double centerY = snapToStep(producer.grid.originY + producer.grid.tileHeightGeo[snappedCoords.zoomStep]
				* (snappedCoords.ty + producer.rowCount / 2.0), cellHeight);
		map.setGeoCenterX(centerX);
		map.setGeoCenterY(centerY);
		map.setGeoSize(w * cellWidth, h * cellHeight);
	}

	private static double snapToStep(final double x, final double gridSize)
	{
		if (x > 0) {
			// Rounds half away from zero. The (int) cast truncates toward zero, so negative values
			// subtract 0.5 before the cast, e.g. x/gridSize = -2.6 gives -3.
			return (int) (x / gridSize + 0.5) * gridSize;
		} else {
			return (int) (x / gridSize - 0.5) * gridSize;
		}
	}

	@Override
	protected final void parseRequest(final HttpServletRequest request) throws IllegalArgumentException
	{
	}

	@Override
	protected final void unprepareMap(final GeoMap map)
	{
	}

	/**
	 * Constructs a tile in memory and returns a tile stream batch that is capable of writing the generated tile 
	 * to a stream.
	 * @return Tile stream containing the tile. 
	 */
	@NonNull
	public final TileBatch createTileStream() throws IOException
	{
		return new TileBatch(producer, snappedCoords, image, name);
	}
}
