/*
 * Mutable state of one route: link ids with their flags, the point sequence, totals, the headings
 * at both ends and a direction flag. reverse() rewrites all of these in place to describe the same
 * route travelled the other way.
 */
package prirotor.server.impl;

import prirotor.PointArray;

public final class RouteState {
	public byte maxLevel = 15;
	public byte defaultLevel = -1;
	public byte unset = 99;

	public String name;
	public LongArrayList links = new LongArrayList();
	public ByteArrayList flags = new ByteArrayList();

	public final PointArray points = new PointArray(2, 0);
	public int totalLength;
	public int totalTime;
	public int maxDistance = 10000;
	public boolean forward = true;
	public short startHeading;
	public short endHeading;

	/**
	 * Reverses links, flags and points in place, flips each flag between 0 and 1, and swaps the
	 * headings turned by 180.
	 */
	public final void reverse() {
		RouteCalculator.reverseLongRange(this.links, 0, this.links.size());
		RouteCalculator.reverseByteRange(this.flags, 0, this.flags.size());

		for (int i = 0; i < this.flags.size(); i++) {
			// Only a flag of exactly 1 becomes 0, and every other value becomes 1.
			this.flags.set(i, (byte) (this.flags.get(i) == 1 ? 0 : 1));
		}

		// Swaps each point with its mirror from the end; with an odd count the middle point stays
		// where it is.
		for (int i = 0; i < this.points.size() / 2; i++) {
			int j = this.points.size() - 1 - i;
			int xa = this.points.getX(i), ya = this.points.getY(i);
			this.points.setX(i, this.points.getX(j));
			this.points.setY(i, this.points.getY(j));
			this.points.setX(j, xa);
			this.points.setY(j, ya);
		}

		short startInt = this.startHeading;
		short endInt = this.endHeading;
		// The +180 is not reduced modulo 360, so a start heading of 270 becomes an end heading of
		// 450.
		this.startHeading = (short) (endInt + 180);
		this.endHeading = (short) (startInt + 180);
		this.forward = !this.forward;
	}
}
