package prirotor.server.impl;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.RaveException;
import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;

/**
 * WMS capabilities inspector.
 */
public final class CapabilitiesBuilder {
    final List<String> layerNames;
    /** Projections supported. */
    List<Map<String, Object>> crsEntries;
    Map<String, Object> defaultCrs;
    final int maxSize;
    final Configuration templateConfig;
    /**
     * The logger name differs from this class name, so log configuration must target the name
     * given here.
     */
    private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.wms.WmsCapabilitiesBuilder");

    /**
     * Constructor.
     * @param map a map context for inspection
     * @param projectionNodes configuration nodes with projection info
     * @param maxSize maximum image side length in pixels
     */
    public CapabilitiesBuilder(GeoMap map, ConfigNode[] projectionNodes, int maxSize) throws ConfigException, RaveException {
        // Layer names are taken once at construction, so layers added to the map later never
        // appear in the capabilities.
        this.layerNames = layerNames(map);
        
        this.templateConfig = new Configuration();
        
        // Templates are loaded from the classpath under this package path, not from the file
        // system.
        templateConfig.setClassForTemplateLoading(CapabilitiesBuilder.class, "/prirotor/server/mapmodule/wms/");
        templateConfig.setObjectWrapper(new DefaultObjectWrapper());
        this.maxSize = maxSize;
        loadProjections(projectionNodes);
    }

    /**
     * Load the set of supported projections.
     * @param projectionNodes configuration nodes with projection info
     */
    private void loadProjections(ConfigNode[] projectionNodes) throws ConfigException, RaveException {
        // Entries keep configuration order, and a repeated crs gives a repeated entry.
        this.crsEntries = new ArrayList<Map<String, Object>>();
        ProjectionConfig mainConfig = null;
        for (ConfigNode configNode : projectionNodes) {
            ProjectionConfig projectionConfig = new ProjectionConfig(configNode);
            crsEntries.add(projectionConfig.toMap());
            // The comparison ignores case, so "EPSG:4326" and "epsg:4326" both become the default.
            // If several nodes match, the last one wins.
            if(projectionConfig.crs.equalsIgnoreCase("epsg:4326")) {
                mainConfig = projectionConfig;
            }
        }
        
        // With no EPSG:4326 node, the built-in world extent becomes the default. It is added to
        // the list only when the list is empty, so configured projections are never mixed with it.
        if(mainConfig == null) {
            mainConfig = new ProjectionConfig();
            
            if(crsEntries.size() == 0) {
                crsEntries.add(mainConfig.toMap());
            }
        }
        
        defaultCrs = mainConfig.toMap();
    }
    
    /**
     * Duplicate names keep only their first position. The contains check makes this quadratic in
     * the layer count.
     */
    private static List<String> layerNames(final GeoMap map) {
        final List<String> names = new ArrayList<String>();

        for(int i = 0; i < map.getLayerCount(); i++) {
            final String name = map.getLayer(i).getName();

            if(!names.contains(name)) {
                names.add(name);
            }
        }
        
        return Collections.unmodifiableList(names);
    }
    
    /**
     * Provides a URL string for a layer.
     * @param baseUrl prefix to be added to the URL
     * @param layerName name of the layer
     * @return full URL
     */
    static String buildLayerUrl(final String baseUrl, final String layerName) {
        // The separator is written already escaped as "&amp;", so the result is meant for XML
        // output, and callers append the next parameter directly.
        return baseUrl + "?name=" + layerName + "&amp;";
    }
    
    static void renderTemplate(HttpServletResponse response, Template template, Map<String, Object> model) throws IOException {
        try {
            // The content type is set after the stream is obtained, so it only takes effect if the
            // response is not yet committed.
            try (final Writer out = new OutputStreamWriter(response.getOutputStream())) {
                response.setContentType("text/xml");
                template.process(model, out);
            }
        } catch (TemplateException e) {
            logger.error("Failure processing template.", e);
            // If template output has already been written, sendError may fail on a committed
            // response.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
