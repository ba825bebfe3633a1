/*
 * A spatial index. add files a shape under every grid cell its bounding box touches. query walks
 * the cells that cover a rectangle and keeps each shape whose box really overlaps it. A cell's key
 * packs the low 16 bits of its row and column into one int.
 */
package prirotor.server.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid index that maps cells of a fixed size to the shapes overlapping them.
 */
public final class SpatialGrid {
	final Multimap<Integer, BoundedShape> cells = ArrayListMultimap.create();
	int cellSize;

	public SpatialGrid(int cellSize) {
		this.cellSize = cellSize;
		cells.clear();
	}

	public final void add(final BoundedShape shape) {
		// Integer division truncates toward zero, so with cell size 10 the coordinates -5 and 5
		// both land in cell 0.
		int startX = shape.getMin()[0] / cellSize;
		int endX = shape.getMax()[0] / cellSize;
		int startY = shape.getMin()[1] / cellSize;
		int endY = shape.getMax()[1] / cellSize;

		for (int y = startY; y <= endY; y++) {
			// Cell indexes wrap every 65536, so such distant cells share a key. The exact overlap
			// test in query drops the shapes this brings in.
			int yHash = (y & 65535) << 16;

			for (int x = startX; x <= endX; x++) {
				int hash = yHash | (x & 65535);
				cells.put(hash, shape);
			}
		}
	}

	public final List<BoundedShape> query(int minX, int minY, int maxX, int maxY) {
		int startX = minX / cellSize;
		int endX = maxX / cellSize;
		int startY = minY / cellSize;
		int endY = maxY / cellSize;

		List<BoundedShape> boundedShapes = null;

		for (int y = startY; y <= endY; y++) {
			int yHash = (y & 65535) << 16;

			for (int x = startX; x <= endX; x++) {
				int hash = yHash | (x & 65535);
				// Guava's Multimap.get returns an empty collection, not null, for a key with no
				// entries.
				var foundShapes = cells.get(hash);

				if (foundShapes != null) {
					for (var shape : foundShapes) {
						int[] shapeMin = shape.getMin();
						int[] shapeMax = shape.getMax();
						// A cell holds every shape touching it, not only those inside the
						// rectangle, so each box is tested again; boxes that only touch at an edge
						// still count as overlapping.
						boolean overlapsRect = shapeMin[0] <= maxX && shapeMax[0] >= minX && shapeMin[1] <= maxY && shapeMax[1] >= minY;

						if (overlapsRect) {
							if (boundedShapes == null) {
								boundedShapes = new ArrayList<BoundedShape>();
							}

							// A shape spanning several queried cells is met once per cell, so the
							// contains check keeps it in the result only once.
							if (!boundedShapes.contains(shape)) {
								boundedShapes.add(shape);
							}
						}
					}
				}
			}
		}

		// Returns null, not an empty list, when no shape overlaps.
		return boundedShapes;
	}
}
