package prirotor.server.impl;

/**
 * The image requests of one raster layer: the newest request made, and the image last loaded
 * together with the request it answers.
 */
public final class RequestQueue {
    private RasterRequest newest;
    private RasterRequest request;
    private Tile tile;

    /**
     * Takes a request unless it asks for the same address as the newest one taken.
     *
     * @return true when the request was taken and must be loaded
     */
    public final synchronized boolean offer(RasterRequest req) {
        // Only the newest request is compared, so an address asked for again after a different one
        // is taken again.
        if (newest != null && newest.url.equals(req.url)) {
            return false;
        }
        newest = req;
        return true;
    }

    /**
     * Compares identity, so another request object for the same address is not the newest.
     */
    public final synchronized boolean isNewest(RasterRequest req) {
        return req == newest;
    }

    /** The image of a request has been loaded. */
    public final synchronized void loaded(RasterRequest req, Tile loaded) {
        request = req;
        tile = loaded;
    }

    /** The last loaded image, or null before the first one. */
    public final synchronized Tile getTile() {
        return tile;
    }

    /** The request of the last loaded image. */
    public final synchronized RasterRequest getRequest() {
        return request;
    }
}
