package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

/**
 * Displays an image fetched from a WMS (Web Map Service) server.
 * <p />
 * Configuration options:
 * <dl>
 * <dt>url (string)<dd>The URL of the Web Map Service from which to fetch the map.
 * <dt>parameterCharacterSet (string)<dd>The character encoding to use for the URL query
 * parameter values. Defaults to UTF-8.
 * <dt>version (string)<dd>The version of the WMS protocol. Defaults to 1.1.1.
 * <dt>layers (string)<dd>The names of the requested layers.
 * <dt>styles (string)<dd>Comma separated list of styles.
 * <dt>format (string)<dd>The format of the requested map. Defaults to image/png.
 * <dt>transparent (string)<dd>If [true], request transparent background image.
 * <dt>bgColor (string)<dd>Background color for the map.
 * </dl>
 *
 */
public final class WmsLayer extends RasterLayer {
    private static final Logger logger = Logger.get("prirotor.map.WmsLayer");
    private final RequestQueue requestQueue = new RequestQueue();
    private final TileLoader imageLoader;
    /**
     * The last URL that were requested by the WmsLayer.
     */
    private String lastRequestUrl;
    private String baseUrl;
    private String parameterCharset;
    private String wmsVersion;
    private String layers;
    private String styles;
    private String format;
    private String transparent;
    private String backgroundColor;

    public WmsLayer(ConfigNode config, MapResources resources) throws ConfigException {
        super(config, resources);
        if (getName().equals("")) {
            setName("WMSLayer");
        }
        // The loader shares requestQueue with this layer, so draw and needsRefresh read the tiles
        // it fills.
        imageLoader = new TileLoader(requestQueue, dirtyListener, true);
        readWmsParameters(config);
    }

   /**
    * Reads the WMS request parameters from a ConfigNode.
    *
    * @param config ConfigNode describing the layer.
    * @throws ConfigException Problems with the WMS layer configuration.
    */
    private void readWmsParameters(ConfigNode config) throws ConfigException {
        // Also runs on setProperties; every parameter is read again, so omitted optional values
        // fall back on their defaults rather than keeping earlier ones.
        baseUrl = config.getValue("url");
        parameterCharset = config.getValue("parameterCharacterSet", "UTF-8");
        wmsVersion = config.getValue("version", "1.1.1");
        layers = config.getValue("layers");
        styles = config.getValue("styles", "");
        format = config.getValue("format", "image/png");
        transparent = config.getValue("transparent", (String) null);
        backgroundColor = config.getValue("bgColor", (String) null);
        // Test characterset from config, throw exception if invalid
        if (!parameterCharset.equals("")) {
            try {
                String test = "eyy&/%$kk#@\\\"'";
                test.getBytes(parameterCharset);
            } catch (UnsupportedEncodingException ex) {
              throw new ConfigException("wmsParameterCharacterSet_ = \""+parameterCharset+"\""+" is an unsupported charset.");
            }
        }
    }

    /**
     * This method must be called before the map is displayed.
     *
     * @param resolutionChanged passed on to the super class
     * @param firstPrepare passed on to the super class
     * @param view the MapComponent this layer is being drawn to
     * @throws Exception Problems with a layers prepare method
     */
    public final void prepare(boolean resolutionChanged, boolean firstPrepare,
    MapComponent view) throws Exception {
        // Fetch crs from GeoMap if not set in WmsLayer
        if (getCrs().length() == 0) {
            // The layer CRS is filled from the map only when the layer has none; if both are empty
            // the layer cannot build a request. On the server there is no view to ask.
            if (view != null) {
                setCrs(view.getMap().getCrs());
            }
            if (getCrs().length() == 0) {
                throw new ConfigException("Crs/srs must be set in Layer or GeoMap.");
            }
        }
        super.prepare(resolutionChanged, firstPrepare, view);
    }

    /**
     * Get the current value of a property.
     *
     * @param p Property name e.g. "transparent" or "styles".
     * @return Current value of the property.
     * @throws IllegalArgumentException Trying to get "transparent" or "bgColor"
     *     when it isn't set.
     */
    public final String getProperty(String p) {
        if ("url".equals(p)) {
            return baseUrl;
        }
        if ("parameterCharacterSet".equals(p)) {
            return parameterCharset;
        }
        if ("version".equals(p)) {
            return wmsVersion;
        }
        if ("layers".equals(p)) {
            return layers;
        }
        if ("styles".equals(p)) {
            return styles;
        }
        if ("format".equals(p)) {
            return format;
        }

        // transparent and bgColor have no defaults; reading one that was never configured throws
        // instead of returning null or falling through to the superclass.
        boolean illegal = false;
        if ("transparent".equals(p)) {
            if (transparent != null) {
                return transparent;
            }
            illegal = true;
        }
        if ("bgColor".equals(p)) {
            if (backgroundColor != null) {
                return backgroundColor;
            }
            illegal = true;
        }
        if (illegal) {
            throw new IllegalArgumentException("Tried to retrieve the WMS layer property \"" + p + "\" but it was never set.");
        }

        return super.getProperty(p);
    }

    /**
     * Set the new configuration properties.
     *
     * @param config ConfigNode containing the new values of the properties.
     * @throws ConfigException Invalid property value supplied.
     */
    protected final void setProperties(ConfigNode config) throws ConfigException {
        readWmsParameters(config);
        super.setProperties(config);
    }

    /**
     * Draws the most recently loaded WMS image on a Java 2D graphics object.
     *
     * @param g Java 2D graphics object to draw raster image on.
     */
    public final void draw(Graphics g) {
        if (!isActive()) {
            return;
        }

        // Wait for the images to load
        if (loading) {
        	try { imageLoader.waitForImages(); }
        	catch (InterruptedException e) {
        	  logger.warning("Interrupted when waiting for raster images to load.");
        	}
        }

        // On the server the map has no component.
        Component cm = getMapComponent() == null ? null : getMapComponent().getComponent();

        Tile tile = requestQueue.getTile();
        RasterRequest req = requestQueue.getRequest();

        // No tile exists until the first request completes, in which case nothing is drawn.
        if (tile != null) {
            tile.draw(g, getTransformer(), req.bounds, 
            		interpolationMode, cm);
        }
  }

    /**
     * Builds a GetMap request for the current view and hands it to the loader.
     *
     * @param whenVisible If true, no request is made.
     * @return true if a new request was queued and accepted by the loader.
     */
    @Override
    protected final boolean needsRefresh(boolean whenVisible) {
        // A refresh is only requested while active and when whenVisible is false.
        if (isActive() && !whenVisible) {
            Bounds2D cache = getCache();
            CoordinateTransformer ct = getTransformer();
            int imageWidth = ct.getWidth();
            int imageHeight = ct.getHeight();
            String srs = getCrs();

            // Getting bounding box of the map
            Coordinate2D ll = cache.lowerLeft;
            Coordinate2D ur = cache.upperRight;
            double[] bbox = 
                { ll.x, ll.y, ur.x, ur.y };
            String srsStr;

            // String comparison of the version; it is correct for versions such as "1.1.1" and
            // "1.3.0" but would misorder a version with a two-digit part like "1.10.0".
            if (wmsVersion.compareTo("1.3.0") >= 0) {
                srsStr = "crs";
                CrsManager crsM = getCrsManager();
                if (!crsM.isSupported(srs))
                    throw new IllegalArgumentException("Provided CRS is not supported, try with a lower WMS version than 1.3.0.");
                // From WMS 1.3.0 the bounding box follows the CRS axis order, so for CRSs with
                // reversed axes x and y of both corners are swapped: (ll.x, ll.y, ur.x, ur.y)
                // becomes (ll.y, ll.x, ur.y, ur.x).
                if (crsM.isAxesOrderReversed(srs)) {
                    double temp = bbox[0];
                    bbox[0] = bbox[1];
                    bbox[1] = temp;
                    temp = bbox[2];
                    bbox[2] = bbox[3];
                    bbox[3] = temp;
                }
            } else {
                srsStr = "srs";
            }
            
            // Building URL
            StringBuffer buf;
            buf = new StringBuffer(baseUrl);
            // A "?" is added when the base URL has no query part; otherwise a separating "&" is
            // added.
            if (baseUrl.indexOf('?') < 0)
                buf.append('?');
            else if (!baseUrl.endsWith("&"))
                buf.append('&');
            buf.append("request=GetMap");
            appendParam(buf, "version", wmsVersion);
            if (srs.length() > 0)
                appendParam(buf, srsStr, srs);
            // bbox values are appended as plain doubles without encoding; commas separate them.
            appendDoubleParam(buf, "bbox", bbox);
            buf.append("&width=").append(imageWidth);
            buf.append("&height=").append(imageHeight);
            appendParam(buf, "layers", layers);
            appendParam(buf, "format", format);
            appendParam(buf, "styles", styles);
            if (transparent != null)
                appendParam(buf, "transparent", transparent);
            if (backgroundColor != null)
                appendParam(buf, "bgColor", backgroundColor);
            lastRequestUrl = buf.toString();

            RasterRequest req = new RasterRequest(lastRequestUrl, cache);
            // Try to enqueue request
            if (requestQueue.offer(req)) {
                imageLoader.flush();
                return imageLoader.request(req);
            } else
                return false;
    }
    return false;
  }

    public final void close() {
        imageLoader.worker.queue.shutdown();
    }

    @Override
    protected final boolean isDirty() {
        return imageLoader.worker.queue.hasPendingJobs();
    }

    private void appendParam(StringBuffer buf, String key, String value) {
        buf.append("&").append(key).append("=").append(encodeParameter(value));
    }

    private static void appendDoubleParam(StringBuffer buf, String key, double[] value) {
        buf.append("&").append(key).append("=");
        // Empty arrays produce a bare "key=".
        if (value.length > 0) {
            buf.append(value[0]);
            for (int i = 1; i < value.length; i++) {
                buf.append(',').append(value[i]);
            }
        }
    }

   /**
    * Encode URL query parameters according to the specified character set.
    *
    * @param param The query parameter to encode.
    * @return The encoded query parameter.
    */
    private String encodeParameter(String param) {
        // See if charset is valid
        try {
            // With an empty charset, values are sent as given, without percent encoding.
            String charset_ = parameterCharset;
            if (charset_.equals("")) {
                return param;
            }

            // Check if any characters needs to be replaced
            StringBuffer encoded = null;
            for (int i = 0; i < param.length(); ++i) {
                char c = param.charAt(i);

                // Characters that are passed on unencoded
                boolean unreservedChar = Character.isLetter(c) ||
                                       Character.isDigit(c) ||
                                       c == '_' || c == '-' ||
                                       c == '.' || c == ',';

                // Check character
                if (!unreservedChar) {
                    // Create a new buffer because at least one character
                    // needs encoding
                    if (encoded == null) {
                        // The buffer is only created on the first character that needs encoding
                        // and is seeded with the untouched prefix; until then no copy is made.
                        encoded = new StringBuffer(param.length() << 1);
                        encoded.append(param.substring(0, i));
                    }
                    // Byte-encode the character.
                    byte[] bytes = ("" + c).getBytes(charset_);
                    for (int j = 0; j < bytes.length; ++j) {
                        encoded.append("%");
                        // toHexString gives no leading zero, so bytes below 0x10 come out as a
                        // single hex digit, for example "%9" for 0x09.
                        encoded.append(Integer.toHexString(bytes[j] & 0xFF));
                    }
                }
                // If creating a new buffer(because the string contained at least one
                // character to encode) then add character to that buffer.
                else if (encoded != null) {
                    encoded.append(param.charAt(i));
                }
            }
            if (encoded == null) {
                return param;
            } else {
                return encoded.toString();
            }
        } 
        catch (UnsupportedEncodingException ex) {
          logger.error(parameterCharset + " is an unsupported charset.");
        }
        // Reached only after an unsupported charset has been logged; the parameter is then sent as
        // an empty value.
        return "";
    }

    private static CrsManager getCrsManager() {
      try {
        return CrsManager.getInstance();
      }
      catch (RaveException ex) {
        // CRS handling is needed only for WMS 1.3.0 and later; failure to obtain it is turned into
        // an unchecked error pointing at a lower version.
        throw new IllegalStateException("CRS support is not available in this version, try with a lower WMS version than 1.3.0.");
      }
    }

}
