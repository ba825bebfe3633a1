/*
 * Pairs a map's XML configuration with its generated script, which WebMapScriptServlet appends
 * unchanged to its map-loading code on every matching request.
 */
package prirotor.server.impl;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlConfig;
import prirotor.server.webmap5module.WebMap5Module;

/**
 * Configuration of a single WebMap5-enabled map.
 * <p>
 * Stores the JavaScript code to load the map, generated once from the XML configuration.
 */
public final class WebMapConfig
{
    private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.WebMapConfigService");
    @NonNull
    public final String name;
    @NonNull
    public final XmlConfig config;
    @NonNull
    final String script;


    public WebMapConfig(@NonNull WebMap5Module module, @NonNull XmlConfig config, @Nullable String name)
            throws ConfigException
    {
        this.config = config;
        // An explicit name wins; otherwise the config's "name" is used, defaulting to "noname".
        this.name = name == null ? this.config.getValue("name", "noname") : name;
        // The isTraceEnabled guards keep the string building, including the full script dump, off
        // the normal path.
        if (logger.isTraceEnabled()) logger.trace("Loaded map config '" + this.name + "' from " + this.config.getDocumentName());
        // Runs after name is set, since the name is passed into the generator.
        this.script = ScriptGenerator.generateScript(this.name, this.config, module, true);
        if (logger.isTraceEnabled()) logger.trace("Done generating JS code for map '" + this.name + "':\n" + this.script);
    }
}
