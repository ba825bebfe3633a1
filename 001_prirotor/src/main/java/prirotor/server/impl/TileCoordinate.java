package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Contains tile's coordinates at a specific zoom step.
 */
public final class TileCoordinate {
	public final int tx;

	public final int ty;
	public final int zoomStep;

	/**
	 * Creates new coordinates instance.
	 *
	 * @param tileX tile's x coordinate.
	 * @param tileY tile's y coordinate.
	 * @param zoomStep zoom step.
	 */
	public TileCoordinate(final int tileX, final int tileY, final int zoomStep) {
		this.tx = tileX;
		this.ty = tileY;
		this.zoomStep = zoomStep;
	}

	/**
	 * @return a human-readable representation.
	 */
	@Override
	@NonNull
	public final String toString() {
		return "zoomStep: " + this.zoomStep + ", tx: " + this.tx + ", ty: " + this.ty;
	}

	@Override
	public final int hashCode() {
		// XOR of the three fields collides easily, for example (1, 2, 0) and (2, 1, 0) both hash
		// to 3; equality still compares every field.
		return this.tx ^ this.ty ^ this.zoomStep;
	}

	@Override
	public final boolean equals(final @Nullable Object obj) {
		if (!(obj instanceof TileCoordinate)) {
			return false;
		}
		final TileCoordinate other = (TileCoordinate) obj;
		return (this.tx == other.tx) && (this.ty == other.ty) && (this.zoomStep == other.zoomStep);
	}

}
