/*
 * Turns a WMS request's BBOX and coordinate-system parameter into a Bounds2D, with the behavior
 * chosen by protocol version. forVersion compares the version against 1.3.0 and lazily creates one
 * shared handler per branch. The SRS handler reads BBOX as given. The CRS handler asks CrsManager
 * whether the named system lists its axes reversed and swaps each coordinate pair if so. Both go
 * through parseBbox, which rejects a missing or malformed box with IllegalArgumentException.
 */
package prirotor.server.impl;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.crs.CrsManager;

/**
 * Utility functions for CRS-aware parsing of requests.
 */
public abstract class CrsHandler {
    private final static VersionComparator versionComparator = new VersionComparator();
    
    /**
     * Created on first use inside the synchronized forVersion, so at most one instance of each
     * handler exists and all requests share it.
     */
    @Nullable private static CrsHandler crsHandler;
    @Nullable private static CrsHandler srsHandler;
    
    /**
     * Name of the request parameter that carries the coordinate system: "SRS" below version 1.3.0
     * and "CRS" otherwise.
     */
    @NonNull final String crsName;
    
    private CrsHandler(@NonNull String crsName) {
        this.crsName = crsName;
    }
    
    /**
     * Provides helper object based on the WMS specification version.
     * @param version WMS specification version
     * @return CRS (or SRS, depending on version) handler
     */
    @NonNull
    public static synchronized CrsHandler forVersion(@NonNull String version) {
        // For example, "1.1.1" compares below "1.3.0" and gets the SRS handler, while "1.3.0"
        // itself gets the CRS handler. A version that is not three dot-separated integers makes
        // compareVersions throw IllegalArgumentException.
        if(VersionComparator.compareVersions(version, "1.3.0") < 0) {
            if(srsHandler == null) {
                srsHandler = new SrsBoundsHandler("SRS");
            }
            
            return srsHandler;
        } else {
            if(crsHandler == null) {
                crsHandler = new CrsBoundsHandler("CRS");
            }
            
            return crsHandler;
        }
    }
    
    /**
     * Computes bounds using CRS parameter in respect of axes order prescribed by the coordinate reference system.
     * @param req HTTP servlet request to inspect
     * @return bounds of the request accounting for expected axis order
     */
    public abstract Bounds2D computeBounds(HttpServletRequest req);
    
    @NonNull
    static double[] parseBbox(@NonNull final HttpServletRequest req) throws IllegalArgumentException {
        String bboxParameter;
        
        if((bboxParameter = req.getParameter("BBOX")) == null) {
            throw new IllegalArgumentException("Missing parameter: BBOX");
        }
        
        final String[] values;
        
        // Only the first four comma-separated values are read, and any extra values are ignored.
        // "1,2,3" fails here, while "1,2,3,4,5" passes.
        if((values = bboxParameter.split(",")).length < 4) {
            throw new IllegalArgumentException("BBOX parameter has wrong format.");
        }
        
        final double[] parsed = new double[4];
        
        try {
            for(int i = 0; i < 4; i++) {
                parsed[i] = Double.parseDouble(values[i]);
            }
        } catch (final NumberFormatException e) {
            // A non-numeric entry is rethrown as the same format error, so callers see one
            // exception type for every bad BBOX.
            throw new IllegalArgumentException("BBOX parameter has wrong format.");
        }
        
        return parsed;
    }
    
    @NonNull
    static CrsManager getCrsManager() {
        CrsManager crsManager;
        
        try {
            crsManager = CrsManager.getInstance();
        } catch (RaveException e) {
            // The checked RaveException is turned into an unchecked exception, so computeBounds
            // can keep its signature free of checked exceptions.
            throw new IllegalStateException("CRS support is not available in the server.");
        }
        
        return crsManager;
    }
    
    /** Implementation for CRS */
    static final class CrsBoundsHandler extends CrsHandler {
        private CrsBoundsHandler(@NonNull String crsName) {
            super(crsName);
        }
        
        @Override
        @NonNull
        public final Bounds2D computeBounds(@NonNull final HttpServletRequest req) {
            final double[] bbox = parseBbox(req);
            final String crsParameter = req.getParameter("CRS");
            CrsManager crsManager;
            
            // The manager is fetched again on each call rather than cached, and an unsupported CRS
            // value rejects the request before any bounds are built.
            if(!(crsManager = getCrsManager()).isSupported(crsParameter)) {
               throw new IllegalArgumentException("Provided CRS is not supported.");
            }
            
            if(crsManager.isAxesOrderReversed(crsParameter)) {
                // With reversed axes the BBOX is read as (y, x) pairs: "10,20,30,40" becomes
                // Bounds2D(20, 10, 40, 30), so the bounds come out in x, y order.
                return new Bounds2D(bbox[1], bbox[0], bbox[3], bbox[2]);
            } else {
                return new Bounds2D(bbox[0], bbox[1], bbox[2], bbox[3]);
            }
        }
    }
    
    /** Implementation for SRS */
    static final class SrsBoundsHandler extends CrsHandler {
        private SrsBoundsHandler(@NonNull String crsName) {
            super(crsName);
        }
        
        @Override
        @NonNull
        public final Bounds2D computeBounds(@NonNull final HttpServletRequest req) {
            final double[] bbox = parseBbox(req);
            // Requests below 1.3.0 take BBOX in the order given, so no CrsManager lookup happens
            // and the SRS value is not checked here.
            return new Bounds2D(bbox[0], bbox[1], bbox[2], bbox[3]);
        }
    }
}
