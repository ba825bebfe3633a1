package prirotor.server.impl;

/**
 * A request for one raster image: the address it is fetched from and the geo bounds it covers.
 */
public final class RasterRequest {
    /**
     * Both fields are final and set only by the constructor.
     */
    public final String url;
    public final Bounds2D bounds;

    public RasterRequest(String url, Bounds2D bounds) {
        this.url = url;
        this.bounds = bounds;
    }
}
