/*
 * Immutable pair of integer x and y values; add returns a new vector holding the component sums.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class IntVector {

	public final int x;
	public final int y;

	public IntVector(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@NonNull
	public IntVector add(@NonNull IntVector v2) {
		return new IntVector(this.x + v2.x, this.y + v2.y);
	}

}
