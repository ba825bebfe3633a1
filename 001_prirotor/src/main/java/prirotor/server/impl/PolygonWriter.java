package prirotor.server.impl;

import java.util.ArrayList;

/** Gives access to a tile cache for storing tiles. */
public abstract class PolygonWriter {
	
	/**
	 * Each call starts a separate session, which must be finished by calling finish.
	 */
	public abstract CacheSession openSession(String name);

	/** Deletes a tile; not supported by default. */
	public void cleanTile(String tileName) {
		// Subclasses that can delete tiles override this; the default always throws.
		throw new RuntimeException("Can not clean tile " + tileName);
	}

	/**
	 * Got from openSession. Call finish after the last store to end the session.
	 */
	public abstract static class CacheSession {
		
		/**
		 * Each corner array pairs with the bounds array at the same index.
		 */
		public abstract void store(ArrayList<double[]> cornerList, ArrayList<double[]> boundsList, String imageFormat, String imageUrl);

		public abstract void finish();
	}

}
