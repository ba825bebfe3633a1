/*
 * Reads a resource-folder package configuration: its name plus each ResourceFolder child's name
 * and directory, stored as a directory URI.
 */
package prirotor.server.impl;

import java.net.URI;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Configuration of resource folders for a web map package.
 */
public final class WebMapService
{
    private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.WebMapService");
    @NonNull
    public final String name;
    public final HashMap<String, URI> resourceFolders = new HashMap<>();


    /**
     * @param name The package name. If null, the name is fetched from the configuration.
     */
    public WebMapService(@NonNull ConfigNode node, @Nullable String name) throws ConfigException
    {
        this.name = name == null ? node.getValue("name") : name;
        if (logger.isTraceEnabled())
        {
            // Only XmlConfig nodes carry a document name for the trace message.
            if (node instanceof XmlConfig)
            {
                logger.trace("Loaded config '" + this.name + "' from " + ((XmlConfig)node).getDocumentName());
            }
            else
            {
                logger.trace("Loaded config '" + this.name + "'");
            }
        }
        for (ConfigNode resNode : node.getSubNodes("ResourceFolder"))
        {
            String resPath = resNode.getAbsolutePathValue("dir");
            // The trailing slash marks the URI as a directory, so a relative file resolved against
            // it is appended instead of replacing the last segment.
            if (!resPath.endsWith("/"))
            {
                resPath += "/";
            }
            // '%' is escaped before spaces, since the reverse order would turn %20 into %2520; "a
            // b/" becomes "a%20b/". normalize() collapses . and .. segments, and a repeated name
            // replaces the earlier folder.
            this.resourceFolders.put(resNode.getValue("name"), URI.create(
                    resPath.replaceAll("%", "%25").replace(" ", "%20")).normalize());
        }
    }
}
