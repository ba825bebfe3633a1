package prirotor.server.impl;

import java.io.InputStream;

import prirotor.LoadJob;

/**
 * A request to load child <code>index</code> of a cluster, whose record lies at
 * (<code>x</code>, <code>y</code>) = (library, position).
 * <p>
 * States: 0 queued, 2 being fetched, 3 a response stream is ready to be read, 4 loaded, 5 failed.
 */
public final class ClusterLoadRequest {
    public final GeoCluster cluster;
    public final int x;
    public final int y;
    public final short index;

    public int state = 0;

    /** The job the request belongs to. */
    public LoadJob loadJob;

    /** The region and level of the fetch this request was sent with, once sent. */
    public LoadJob tileInfo;

    /** The child once loaded. */
    public GeoCluster loadedCluster;

    /** The response stream to read, in state 3. */
    public InputStream stream;

    /** Set while a loader thread works on the request. */
    boolean busy = false;

    public ClusterLoadRequest(GeoCluster cluster, int x, int y, short index) {
        this.cluster = cluster;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    /** True when both requests are for the same child. */
    public final boolean matches(ClusterLoadRequest other) {
        // The library position and state are not compared: two requests with the same cluster
        // object and child index match.
        return other.cluster == cluster && other.index == index;
    }
}
