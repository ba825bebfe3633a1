/*
 * Holds the resolved tile and cacher of a tile request, and parses tile coordinates either from
 * tx, ty and zoomStep query parameters or from a slippy-map path of name, zoom, x and y. Both
 * parsers send a 400 error on bad input and return null, so callers must stop on a null result.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class TileRequest {

	@NonNull
	public final TileCoordinate tile;

	@NonNull
	public final LocalTileCacher cacher;

  public TileRequest(@NonNull String alias, @NonNull TileCoordinate tile, @NonNull LocalTileCacher cacher) {
    this.tile = tile;
    this.cacher = cacher;
  }

  @Nullable
  static TileCoordinate parseTile(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp) throws IOException {
    //  Extract tile coordinate
    final TileCoordinate tile;
    int tx, ty, zoomStep;
    // A missing parameter or a non-numeric value is caught by the broad catch and turned into a
    // 400 carrying the exception message.
    try {
      tx = Integer.parseInt(ServerUtil.requireParameter(req, "tx"));
      ty = Integer.parseInt(ServerUtil.requireParameter(req, "ty"));
      zoomStep = Integer.parseInt(ServerUtil.requireParameter(req, "zoomStep"));
      tile = new TileCoordinate(tx, ty, zoomStep);
    } catch (Exception e) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return null;
    }
    return tile;
  }

  /// <summary>
  ///     Extracts the tile arguments from a slippy-map path.
  /// </summary>
  /// <param name="path">Path parts: map name, zoom, x and y.</param>
  /// <param name="cacher">Cacher of the map.</param>
  /// <param name="resp">Response to send errors to.</param>
  /// <returns>The tile; or <c>null</c> if the path is invalid.</returns>
  static TileCoordinate parseSlippyTile(@NonNull String[] path, @NonNull LocalTileCacher cacher, @NonNull HttpServletResponse resp) throws IOException {
    // Every exception becomes a 400 with the exception message, including a NumberFormatException
    // from a non-numeric path part or an index error past the zoom-step arrays.
    try {
      final LocalTileCacher.XyzApiConfig api;
      if ((api = cacher.xyzApi) == null) {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No XYZApi configured for map '%s'.", path[0]));
        return null;
      }
      final TileGrid grid = cacher.producer.grid;
      final int zoomBase = Integer.parseInt(path[1]);
      final int tx = Integer.parseInt(path[2]);
      final int ty = Integer.parseInt(path[3]);
      //  Adjust Z to match the internal naming scheme.
      final int tz;
      // Either flag counts zoom downward from offsetZ. Example: offsetZ 18 with path zoom 3 gives
      // tz 15 when reversed and 21 when not.
      if (api.reverseZ || api.reverseZaxis)
      {
        tz = api.offsetZ - zoomBase;
      }
      else
      {
        tz = api.offsetZ + zoomBase;
      }
      // A negative tz passes here only if minZoomStep is also negative; the tile servlet's later
      // check rejects any negative zoom step.
      if ((tz < 0 && tz < cacher.minZoomStep) || tz > cacher.maxZoomStep) {
        throw new Exception("Invalid zoom step requested.");
      }
      //  Adjust tile origin to match our grid system
      final int tx2, ty2;
      if (api.originX != null) {
        // The offset is the distance from the grid origin to the API origin, counted in tiles of
        // this zoom step and rounded. Example: API origin 1000, grid origin 0, tile width 250 give
        // offset 4, so path x 3 becomes 7.
        int off = (int) Math.round((api.originX - grid.originX) / grid.tileWidthGeo[tz]);
        tx2 = off + tx;
      } else {
        tx2 = tx;
      }
      if (api.originY != null) {
        final double yorigin;
        // reverseY negates the origin as well as flipping the row, while reverseYaxis only flips
        // the row.
        if (api.reverseY) {
          yorigin = -api.originY;
        } else {
          yorigin = api.originY;
        }
        final int flippedTy;
        // -(ty + 1) maps row 0 to -1 and row 5 to -6, mirroring rows about the origin line so no
        // two rows share an index.
        if (api.reverseY || api.reverseYaxis) {
          flippedTy = -(ty + 1);
        } else {
          flippedTy = ty;
        }
        final int off = (int) Math.round((yorigin - grid.originY) / grid.tileHeightGeo[tz]);
        ty2 = off + flippedTy;
      } else {
        ty2 = ty;
      }
      return new TileCoordinate(tx2, ty2, tz);
    } catch (Exception e) {
    	resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    	return null;
    }
  }
}
