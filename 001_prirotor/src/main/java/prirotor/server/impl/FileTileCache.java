package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Stores each tile as one file under cacheDir. The path is built from the zoom step, coarse x/y
 * bucket folders and the tile's x folder. An existing file is never overwritten, so clear() leaves
 * every file on disk.
 */
public final class FileTileCache implements TileRepository {
	@NonNull
	private final File cacheDir;
	@NonNull
	private final String extension;

	@Override
	public void close() {}

	/// <param name="basePath">Base path where the cache files live.</param>
	/// <param name="subDir">Sub path where the cache files for this cacher live.</param>
	/// <param name="extension">Tile file extension.</param>
	public FileTileCache(@NonNull File basePath, @NonNull String subDir, @NonNull String extension) throws HttpStatusException {
		// The directory check happens once, here. Later writes only create subdirectories beneath
		// cacheDir.
		this.extension = extension;
		this.cacheDir = new File(basePath, subDir);
		// An existing path must be a writable directory. A missing one is created with all its
		// parents, and a failure to do so aborts construction.
		if (cacheDir.exists()) {
			if (!cacheDir.isDirectory() || !cacheDir.canWrite()) {
				throw new HttpStatusException("Cache path exists but is not a writable directory.");
			}
		} else {
			if (!cacheDir.mkdirs()) {
				throw new HttpStatusException("Failed to create cache directory.");
			}
		}
	}

	// QUERYING --------------------------------------------------------------------------------------------- //

	/// <summary>
	///     Returns a value indicating whether a tile exists or not.
	/// </summary>
	/// <param name="tile">The tile to check.</param>
	/// <returns>Whether a tile exists.</returns>
	@Override
	public boolean exists(@NonNull TileCoordinate tile) {
		//  Is the tile already cached?
		final File tileFile = tileFile(tile);
		// Only the presence of the file counts. Its content and age are not checked.
		return tileFile.exists();
	}

	/// <summary>
	///     Returns a value indicating whether a tile is missing or was modified after the given timestamp.
	/// </summary>
	/// <param name="tile">Requested tile.</param>
	/// <param name="notBefore">Timestamp that indicates the earliest usable tile.</param>
	/// <returns>Whether the tile is missing or newer than the timestamp.</returns>
	@Override
	public boolean existsSince(@NonNull TileCoordinate tile, long notBefore ) {
		  final File tileFile = tileFile(tile);
		  // File.lastModified() returns 0 both for a missing file and when the time cannot be
		  // read.
		  final long lastModified = tileFile.lastModified();
		  //  A missing tile file has no timestamp and counts as modified.
		  if (lastModified == 0L) {
		    return true;
		  }
		  //  Valid tile?
		  if (notBefore < lastModified) {
		    return true;
		  }
		  return false;
	}

	/// <summary>
	///     Gets a map tile image.
	/// </summary>
	/// <param name="tile">Requested tile.</param>
	/// <returns>The request tile; or <c>null</c> if the tile does not exist.</returns>
	@Override
	@Nullable
	public TileData read(@NonNull TileCoordinate tile) throws HttpStatusException {
		  final File tileFile = tileFile(tile);
		  if (!tileFile.exists()) {
		    return null;
		  }
		  // The timestamp is read before the bytes, so it can be older than the content if another
		  // thread replaces the file in between.
		  final long timestamp = tileFile.lastModified();
		  final byte[] bytes;
		  try {
			  bytes = ServerUtil.readAllBytes(tileFile);
		  } catch (IOException e) {
			  throw new HttpStatusException("Failed to get tile.", e);
		  }
		  return new TileData(bytes, timestamp);
	}

	// WRITING ---------------------------------------------------------------------------------------------- //

	/// <summary>
	///     Writes a map tile image.
	/// </summary>
	/// <param name="tile">Tile to write.</param>
	/// <param name="data">Data of the tile to write.</param>
	@Override
	public void write(@NonNull TileCoordinate tile, @NonNull byte[] data) throws HttpStatusException {
	   // Tiles are written at most once. A concurrent writer that loses the race simply discards
	   // its data.
	   final File tileFile = tileFile(tile);
	   //  If the tile file does already exist the new data is dropped.
	   if (tileFile.exists()) {
	     return;
	   }
	   //  Ensure the directory is present
	   final File parentFile = tileFile.getParentFile();
	   // Parent folders are created on demand, because tileFile() nests four directory levels
	   // below cacheDir.
	   ensureDirectory(parentFile);
	   try {
		   //  Write the image to a temporary file then move the file.
		   final File tileFileTmp = File.createTempFile("tile", "tmp", parentFile);
		   try (FileOutputStream fout = new FileOutputStream(tileFileTmp)) {
			   fout.write(data);
			   fout.flush();
		   }
		   // The stream is closed by try-with-resources before the move, so all bytes are on disk
		   // when the file gets its final name.
		   moveFile(tileFileTmp, tileFile);
	   } catch (IOException e) {
		   throw new HttpStatusException("Failed to write tile file.", e );
	   }
	}

	/**
	 * Moves the temp file into place. A failed rename is tolerated when the target already exists,
	 * because another writer produced the tile first.
	 */
	private static void moveFile(@NonNull File fromFile, @NonNull File toFile) throws HttpStatusException {
		try {
			if (!fromFile.renameTo(toFile)) {
				//  A different thread may have written the file in the meantime.
				if (!toFile.exists()) {
					throw new HttpStatusException("Failed to rename tile from " + fromFile + " to " + toFile);
				}
			}
		} finally {
			//  Make sure to remove temporary files.
			fromFile.delete();
		}
	}

	/**
	 * Synchronized so concurrent writes to the same instance do not race on mkdirs. A failed
	 * mkdirs still aborts the write.
	 */
	private synchronized void ensureDirectory(@NonNull File path) throws HttpStatusException {
		if (path.exists()) {
			return;
		}
		if (path.mkdirs()) {
			return;
		}
		throw new HttpStatusException("Failed to create cache sub directory: " + path);
	}

	/// <summary>
	///     Gets the cache file path for a given tile.
	/// </summary>
	/// <param name="tile">Tile to locate.</param>
	/// <returns>Path to the cache file of this tile</returns>
	@NonNull
	private File tileFile(@NonNull TileCoordinate tile) {
	  // Example: tx=1500, ty=-3, zoomStep 5, extension png gives
	  // ZoomStep5/xp2000/ym1000/xp1500/Tile_xp1500_ym3.png.
	  final File zoomStepDir = new File(cacheDir, "ZoomStep" + tile.zoomStep);
	  final String xAxisPrefix = tile.tx >= 0 ? "xp" : "xm";
	  final String yAxisPrefix = tile.ty >= 0 ? "yp" : "ym";
	  // Bucket number = 1000 + 1000 * ((|tx|+1)/1000) with integer division. tx 0..998 maps to
	  // 1000 and tx 999 maps to 2000. Negative values use -tx instead.
	  final String xFolder = xAxisPrefix + (1000 + 1000 * (tile.tx >= 0 ? ((tile.tx + 1) / 1000) : ((-tile.tx + 1) / 1000)));
	  final String yFolder = yAxisPrefix + (1000 + 1000 * (tile.ty >= 0 ? ((tile.ty + 1) / 1000) : ((-tile.ty + 1) / 1000)));
	  final File xTilesDir = new File(zoomStepDir, xFolder);
	  final File yTilesDir = new File(xTilesDir, yFolder);
	  final File xTileDir = new File(yTilesDir, xAxisPrefix + Math.abs(tile.tx));
	  return new File(xTileDir, "Tile_" + xAxisPrefix + Math.abs(tile.tx) + "_" + yAxisPrefix + Math.abs(tile.ty) + "." + extension);
	}

}
