package prirotor.server.impl;

import java.awt.Color;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/**
 * Handles a GetMap request job.
 */
public final class WmsGetMapJob extends MapRequestHandler {
    /** Logging facility */
    @NonNull private final Logger logger = Logger.getLogger("prirotor.server.mapmodule.wms.WmsGetMapJob");
    /** Maximum allowed image side length in pixels. */
    private final int maxSize;
    /** Image dimensions in pixels */
    private ImageSize size;
    /** Bounding box in geographical coordinates corresponding to the dimensions */
    private Bounds2D bounds;
    /** Requested coordinate reference system. */
    private String crs;
    /** Requested layers by names */
    private String[] layers;
    /** Whether the special all-layers name was requested. */
    private boolean allLayersRequested;
    /** Helper object for adjustment of layer visibility. */
    private final LayerVisibilityState layerSelector = new LayerVisibilityState();
    /** Helper object for CRS-related request parsing. */
    private final CrsHandler crsHandler;
    
    /**
     * Creates a GetMap request handler.
     * @param format image format, kept as the handler's name
     * @param req servlet request
     * @param version specification version requested by client
     * @param maxSize image side maximum dimension in pixels
     */
    public WmsGetMapJob(@NonNull final String format, @NonNull final HttpServletRequest req, @NonNull final String version, final int maxSize) {
        // The handler is chosen once per job from the requested version. An invalid version throws
        // IllegalArgumentException here.
        super(format, req);
        
        this.crsHandler = CrsHandler.forVersion(version);
        this.maxSize = maxSize;
    }

    @Override
    protected final void prepareMap(@NonNull final GeoMap map) throws RaveException {
        map.setWidth(size.width);
        map.setHeight(size.height);
        map.setCrs(crs);
        // The center is the midpoint of the bbox. Bounds (10,20)-(30,60) give a center of (20,40)
        // and a size of 20x40.
        final double centerX = (bounds.max.x + bounds.min.x) / 2.0;
        final double centerY = (bounds.max.y + bounds.min.y) / 2.0;
        final Coordinate2D geoCenter = new Coordinate2D(centerX, centerY);
        final GeoSize geoSize = new GeoSize(bounds.max.x - bounds.min.x, bounds.max.y - bounds.min.y);
        // Adaptive projection is turned off, so the map shows exactly the requested bounds rather
        // than adjusting them.
        map.setAdaptiveProjection(false);
        map.setGeoCenter(geoCenter.x, geoCenter.y);
        map.setGeoSize(geoSize.width, geoSize.height);
        map.setUp(0);
        
        // Selecting "_All_" anywhere in the list leaves the layer visibility untouched.
        if(!allLayersRequested) {
            try {
                layerSelector.showOnlyLayers(map, layers);
            } catch(final RaveException e) {
                // A failure to select layers is turned into a bad-request style exception, as in
                // parseRequest.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        
        // The bounds array is filled only when tracing is enabled, to avoid extra work otherwise.
        if(logger.isTraceEnabled()) {
            logger.trace("Map parameters: geoCenter = " + geoCenter + ", geoSize = " + geoSize + ", crs = " + crs);
            final double mapBounds[] = new double[4];
            map.getGeoBounds(mapBounds);
            logger.trace("Map geo bounds: " + mapBounds[0] + "," + mapBounds[1] + "," + mapBounds[2] + "," + mapBounds[3]);
        }
    }

    @Override
    protected final void parseRequest(@NonNull final HttpServletRequest req) throws IllegalArgumentException {
        final String layersParameter;
        
        if((layersParameter = req.getParameter("LAYERS")) == null) {
            throw new IllegalArgumentException("Missing parameter: LAYERS");
        }
        
        // "a,,b" yields an empty name, and trailing commas are dropped by split.
        this.layers = layersParameter.split(",");
        this.allLayersRequested = containsAllLayers();

        final String widthParameter, heightParameter;

        if((widthParameter = req.getParameter("WIDTH")) == null) {
            throw new IllegalArgumentException("Missing parameter: WIDTH");
        } else if((heightParameter = req.getParameter("HEIGHT")) == null) {
            throw new IllegalArgumentException("Missing parameter: HEIGHT");
        }

        // Parsing fails on non-numeric input, including values with spaces or decimals.
        try {
            size = new ImageSize(Integer.parseInt(widthParameter), Integer.parseInt(heightParameter));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        
        final String crsParameter;

        if((crsParameter = req.getParameter(crsHandler.crsName)) == null) {
            throw new IllegalArgumentException("Missing parameter: " + crsHandler.crsName);
        } else {
            this.crs = crsParameter;
            // The bbox is parsed only after the CRS parameter is confirmed, because the axis order
            // depends on the CRS.
            this.bounds = crsHandler.computeBounds(req);
            logger.trace("Bounds from parameters " + bounds);
        }

        // The limit is inclusive. With maxSize 2048, a value of 2048 passes, 2049 is rejected, and
        // 0 is rejected.
        if(size.width > maxSize || size.height > maxSize || size.width <= 0 || size.height <= 0) {
            throw new IllegalArgumentException("Too large or negative size map requested");
        }
        
        String transparentParameter;
        
        // Transparency wins: BGCOLOR is ignored once TRANSPARENT is accepted.
        if((transparentParameter = req.getParameter("TRANSPARENT")) != null) {
            if("TRUE".equalsIgnoreCase(transparentParameter) || "1".equals(transparentParameter)) {
                color = PlatformSpecifics.createColor(0, 0, 0, 0);
                return;
            }
        }
        
        String backgroundColorParameter;
        
        if((backgroundColorParameter = req.getParameter("BGCOLOR")) != null) {
            // Color.decode takes "0xRRGGBB" or "#RRGGBB". Bad input throws NumberFormatException,
            // which is not wrapped here.
            this.color = Color.decode(backgroundColorParameter);
        }
    }
    
    private boolean containsAllLayers() {
        for(int i = 0; i < layers.length; i++) {
            if(layers[i].equals("_All_")) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    protected final void unprepareMap(@NonNull final GeoMap map) {
        // This undoes the layer changes made in prepareMap, so the pooled map starts clean for
        // the next job.
        layerSelector.restore(map);
    }
}
