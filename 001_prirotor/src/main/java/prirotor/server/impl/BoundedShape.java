/*
 * Exposes a shape's bounding box as min and max corner arrays, read at index 0 for x and 1 for y.
 */
package prirotor.server.impl;

public interface BoundedShape {
	int[] getMin();

	int[] getMax();
}
