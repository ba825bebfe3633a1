package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Serves tile images, addressed either by query parameters or by a slippy path name/z/x/y. Tiles
 * are generated on demand when the store does not yet hold them.
 */
public final class GetTileServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.GetTile");
    @NonNull
    private final TileCacherRegistry registry;
    @NonNull
    private final ServiceAccessManager accessChecker;
	@NonNull
	private final BaseAccessController aliasRegistry;

    public GetTileServlet(@NonNull TileCacherRegistry registry, @NonNull BaseAccessController aliasRegistry, @NonNull ServiceAccessManager accessChecker) {
        this.registry = registry;
    	this.aliasRegistry = aliasRegistry;
    	this.accessChecker = accessChecker;
    }


    @Override
    protected final void doGet(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp) throws ServletException, IOException {
    	doPost(req, resp);
    }

    @Override
    protected final void doPost(@NonNull HttpServletRequest req, @NonNull HttpServletResponse resp) throws ServletException, IOException {
    	RequestUtil.setCorsHeaders(resp, "*", "GET,POST");

        // Make sure we have a TileCacher
    	final TileRequest tr = createAndVerifyGetTileCmd(registry, aliasRegistry, accessChecker, req, resp);
        // A null request means an error response was already sent.
        if (tr == null) {
          return;
        }
        if(logger.isTraceEnabled()) {
        	 logger.trace("Processing request: "+req.getQueryString());
        }

        //  Check if out of includeAreas
        if (tr.cacher.includeAreas != null) {
        	final TileCoordinate tile = tr.tile;
        	final LocalTileCacher cacher = tr.cacher;
        	// Geographic bounds of the tile: origin plus tile index times the tile size at that
        	// zoom step.
        	final double minX = cacher.producer.grid.originX + tile.tx * cacher.producer.grid.tileWidthGeo[tile.zoomStep];
        	final double maxX = minX + cacher.producer.grid.tileWidthGeo[tile.zoomStep];
        	final double minY = cacher.producer.grid.originY + tile.ty * cacher.producer.grid.tileHeightGeo[tile.zoomStep];
        	final double maxY = minY + cacher.producer.grid.tileHeightGeo[tile.zoomStep];
        	if (!cacher.isInArea(minX, minY, maxX, maxY)) {
	        	// Tiles outside every include area get the default image and are never generated.
	        	tr.cacher.defaultImage.handle(req, resp);
	          	return;
          	}
        }

        //  Get tile
        final TileCoordinate tile = tr.tile;
        final LocalTileCacher cacher = tr.cacher;
        // getDateHeader returns -1 when the header is absent.
        final long ifModifiedSince = req.getDateHeader("If-Modified-Since");
        final TileCreator creator = cacher.tileStore;
      	//  Check if we have a cached version of the tile.
        final TileData tileData;
        try {
    		if (ifModifiedSince != -1) {
    			//  Header dates have second precision.
    			final long truncatedIms = ifModifiedSince + 1000;
    			if (!creator.repository.existsSince(tile, truncatedIms)) {
    				resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    				return;
    			}
    	      }
    		// Check if we are overloaded.
            if ((PoolLoadRegistry.isOverloaded())) {
                if (logger.isTraceEnabled()) {
                    logger.trace(cacher.name + ": preventing GenTile");
                }
                resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }
            tileData = loadTile(cacher, tile);
		} catch (HttpStatusException e) {
            logger.error("Exception when getting tile.", e);
            // Repository and creator failures turn into 500. The details go to the log only.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
		}

        //  We weren't able to create a tile.
        if (tileData == null) {
            logger.error("Not able to create tile (" + tile.toString() + ") for " + cacher.name);

            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        writeTileResponse(resp, tileData, cacher.producer.imageFormat, cacher.preventLocalCaching);
        return;
    }

    /// <summary>
    ///     Resolves the cacher and the tile of a request and checks access to the cacher.
    ///     Sends an error response when the request is invalid.
    /// </summary>
    /// <returns>The tile request; or <c>null</c> if the request cannot be served.</returns>
    @Nullable
    private static TileRequest createAndVerifyGetTileCmd(@NonNull TileCacherRegistry registry, @NonNull BaseAccessController aliasRegistry, @NonNull ServiceAccessManager accessChecker, @NonNull HttpServletRequest req, @NonNull HttpServletResponse resp) throws IOException {
        final String pathInfo = req.getPathInfo();
        String[] path = null;
        // Any non-empty path info selects slippy mode. Query parameters are then ignored.
        final boolean slippy = pathInfo != null && !pathInfo.isEmpty();
        final String name;
        if (slippy) {
            // A trailing file extension such as .png is removed first. Path info begins with "/",
            // so splitting "/name/z/x/y" gives 5 parts. The 4-part check therefore only accepts
            // paths without the leading-slash segment.
            path = pathInfo.replaceAll("\\.[a-zA-Z]+$", "").split("/");
            if (path.length != 4) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid slippy path: " + pathInfo);
                return null;
            }
            name = path[0];
        } else if ((name = ServerUtil.requireParameterOrError(req, "name", resp)) == null) {
            return null;
        }
        final LocalTileCacher cacher;
        // Aliases are checked by expiry and looked up by the raw name. Other names need a service
        // access check and are looked up by their service URL.
        if (registry.accessControl.aliasStore.hasAlias(name)) {
            //  Status 3 marks an expired alias.
            if (aliasRegistry.checkAccess(name, req.getRequestURL().toString()) == 3) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Alias '%s' has expired.", name));
                return null;
            }
            if ((cacher = registry.getCacher(name)) != null) {
                accessChecker.logUsage(req, "map2", "tilecacher", name, 1);
            }
        } else {
            final ServiceAccessManager.AccessResult accessResult;
            if (!(accessResult = accessChecker.checkAccess(req, "map2", "tilecacher", name, true)).isGranted()) {
                accessResult.writeResponse(resp);
                return null;
            }
            cacher = registry.getCacher(accessChecker.getServiceUrlFor("map2", "tilecacher", name));
        }
        if (cacher == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile cacher with name '%s'.", name));
            return null;
        }
        final TileCoordinate tile;
        if (slippy) {
            tile = TileRequest.parseSlippyTile(path, cacher, resp);
        } else {
            tile = TileRequest.parseTile(req, resp);
        }
        if (tile == null) {
            return null;
        }
        // Rejects negative zoom steps and steps outside the cacher's range before the tile reaches
        // tileWidthGeo indexing.
        if (tile.zoomStep < 0 || tile.zoomStep < cacher.minZoomStep || tile.zoomStep > cacher.maxZoomStep) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Invalid zoom step '%d'.", Integer.valueOf(tile.zoomStep)));
            return null;
        }
        return new TileRequest(name, tile, cacher);
    }

    /// <summary>
    ///     Gets the tile from the tile store. If the tile does not exist yet it is created.
    ///     The return data may be <c>null</c> if the tile could not be created.
    /// </summary>
    /// <param name="cacher">Parent tile cacher.</param>
    /// <param name="tile">Tile to get.</param>
    /// <exception cref="HttpStatusException">Exception while creating the tile.</exception>
    /// <returns>Tile data; or <c>null</c> if the tile does not exist and could not be created.</returns>
    @Nullable
	private static TileData loadTile(@NonNull LocalTileCacher cacher, @NonNull TileCoordinate tile) throws HttpStatusException {
	  final TileData tileData;
	  final TileCreator creator = cacher.tileStore;
	  // A null result from getTile means the tile is not stored. After creation the tile is read
	  // again and can still be null.
	  if ((tileData = creator.getTile(tile)) == null) {
	    //  Tile store does not contain the tile -> try to create it.
	    if (cacher.workerPool != null) {
	      // Touched before generation starts, because producing a tile uses the cacher.
	      cacher.workerPool.touch();
	    }
	    try {
	      creator.createTile(tile);
	    } catch (IOException e) {
	    	throw new HttpStatusException(e);
		}
	    return creator.getTile(tile);
	  }
	  return tileData;
	}

    private static void writeTileResponse(@NonNull HttpServletResponse resp, @NonNull TileData tiledata, @NonNull String imageFormat, boolean preventCaching) throws IOException {
        resp.setContentType(ImageEncoderFactory.forFormat(imageFormat).getContentType());
        resp.setContentLength(tiledata.data.length);
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Methods", "GET");
        if(!preventCaching){
	        //  Response headers
	        resp.setDateHeader("Last-Modified", tiledata.timestamp);
	        // Ten days, in milliseconds (864000000 ms), matching max-age=864000 seconds.
	        resp.setDateHeader("Expires", System.currentTimeMillis() + 864000000L);
	        resp.setHeader("Cache-Control", "max-age=864000");
        }
        // Write the tile data
        try (OutputStream fout = resp.getOutputStream()) {
            //  write the response data
        	fout.write(tiledata.data);
        }
    }

}
