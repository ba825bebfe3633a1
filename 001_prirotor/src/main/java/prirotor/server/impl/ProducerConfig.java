/*
 * Holds the settings of one tile producer: grid geometry, tiles per batch, image format, border
 * sizes and worker count. One constructor fetches them from a server by POSTing the producer name
 * to "<baseUrl>/TilesInfo" and parsing the XML reply. The other reads them from a local config
 * node and fills gaps with defaults. Both build a TileGrid from per-zoom-step tile sizes in
 * geographic units, one entry per "ZoomStep" sub-node in document order.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public final class ProducerConfig {
    public final String name;
    /**
     * Pixel margin around a rendered image that is skipped when tiles are cut out of it; set to -1
     * in remote configs.
     */
    final int borderWidth;
    final int borderHeight;
    /**
     * Columns and rows of tiles in one batch; a batch covers columnCount × rowCount tiles.
     */
    public final int columnCount;
    public final int rowCount;
    @NonNull
    public final String imageFormat;
    /**
     * Number of render workers a local producer starts; -1 in remote configs, and at least 1
     * otherwise.
     */
    final int instanceCount;
    @NonNull
    public final TileGrid grid;
    String label;

    /**
     * Network errors and parse errors propagate to the caller. The numeric values are parsed with
     * Integer.parseInt and Double.parseDouble, so a non-numeric value throws
     * NumberFormatException.
     */
    public ProducerConfig(String name, String baseUrl) throws IOException, XmlParseException, ConfigException {
        this.name = name;
        String postData = "name=" + name;
        URL url = new URL(baseUrl + "/TilesInfo");
        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // The request body is written and the writer closed before getInputStream is called, which
        // is when the reply is read.
        try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream())) {
            wr.write(postData);
            wr.flush();
        }
        ConfigNode xmlConfig;
        try (InputStream is = connection.getInputStream()) {
            xmlConfig = new XmlConfig(is, "TileProducer");
        }
        this.imageFormat = xmlConfig.getValue("imageFormat");
        this.columnCount = Integer.parseInt(xmlConfig.getValue("nX"));
        this.rowCount = Integer.parseInt(xmlConfig.getValue("nY"));
        ConfigNode[] zoomSteps = xmlConfig.getSubNodes("ZoomStep");
        double[] tileWidthGeo = new double[zoomSteps.length];
        double[] tileHeightGeo = new double[zoomSteps.length];
        int i = 0;
        while (i < zoomSteps.length) {
            tileWidthGeo[i] = Double.parseDouble(zoomSteps[i].getValue("tileWidthGeo"));
            tileHeightGeo[i] = Double.parseDouble(zoomSteps[i].getValue("tileHeightGeo"));
            ++i;
        }
        this.grid = new TileGrid(xmlConfig, tileWidthGeo, tileHeightGeo);
        // Remote producers do not render locally, so these settings do not apply.
        this.instanceCount = -1;
        this.borderHeight = -1;
        this.borderWidth = -1;
    }

    /**
     * Defaults are origin (0, 0), 250×250-pixel tiles, a 3×3 batch, one instance and 0.01
     * geographic units per tile side. Borders default to one tile, so tileWidthPix 256 with no
     * borderWidth gives borderWidth 256.
     */
    public ProducerConfig(String name, ConfigNode config) throws ConfigException {
        this.name = name;
        double originX = config.getValue("originX", 0.0);
        double originY = config.getValue("originY", 0.0);
        int tileW = config.getValue("tileWidthPix", 250);
        int tileH = config.getValue("tileHeightPix", 250);
        this.columnCount = config.getValue("nX", 3);
        this.rowCount = config.getValue("nY", 3);
        this.borderWidth = config.getValue("borderWidth", tileW);
        this.borderHeight = config.getValue("borderHeight", tileH);
        this.imageFormat = config.getValue("imageFormat");
        ConfigNode[] zoomSteps = config.getSubNodes("ZoomStep");
        double[] tileWidthGeo = new double[zoomSteps.length];
        double[] tileHeightGeo = new double[zoomSteps.length];
        int i = 0;
        while (i < zoomSteps.length) {
            tileWidthGeo[i] = zoomSteps[i].getValue("tileWidthGeo", 0.01);
            tileHeightGeo[i] = zoomSteps[i].getValue("tileHeightGeo", 0.01);
            ++i;
        }
        ConfigNode geoMapConfig = config.getSubNode("GeoMap");
        String copyright = ServerUtil.getValueOrDefault(geoMapConfig, "copyright", "");
        String crs = ServerUtil.getValueOrDefault(geoMapConfig, "crs", "");
        GeoMapProperties properties = new GeoMapProperties();
        // When the GeoMap sub-node is missing, a default GeoMapProperties supplies the grid
        // parameter.
        if (geoMapConfig != null) {
            properties = new GeoMapProperties(geoMapConfig);
        }
        this.grid = new TileGrid(originX, originY, properties.gridParameter, tileW, tileH, tileWidthGeo, tileHeightGeo, copyright, crs);
        this.instanceCount = config.getValue("nInstances", 1);
        // This check runs after the grid is built but still ends construction, before any worker
        // could be started from this config.
        if (this.instanceCount <= 0) {
            throw new ConfigException("nInstances must be larger than 0");
        }
    }
}
