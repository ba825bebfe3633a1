/*
 * Holds floats in one flat array, row after row.
 */
package prirotor.server.impl;

/** A grid of float values stored row by row.
 */
public final class FloatGrid {
	final int width ;
	final int height ;
	private final float[] data ;
	
	
	
	public FloatGrid(int width, int height) {
		this.width = width ;
		this.height = height ;
		this.data = new float[width * height] ;
	}
	
	
	
	public final float getValue(int x, int y) {
		// The index is width*y + x; with width 4, (1, 2) maps to 9. x must stay below width, since
		// only the whole array's bounds are checked.
		return this.data[this.width * y + x] ;
	}
	
	
	
	public final void setValue(int x, int y, float value) {
		this.data[this.width * y + x] = value ;
	}
}
