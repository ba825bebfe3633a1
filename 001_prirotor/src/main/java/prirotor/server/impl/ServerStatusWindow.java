/*
 * Shows a one-time snapshot of server facts as an XHTML list: release, version, host name, a
 * server id built from the version, JVM free, total and max memory, and the canonical server home
 * folder. The HTML is built once in the constructor, so the window does not update on its own. A
 * low-memory warning paragraph is added when ServerUtils reports low memory.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Shows the status of the server.
 */
public final class ServerStatusWindow
          extends Window {

    private final PriroTorServer serverInfo;

    private static final Logger logger = Logger.getLogger("prirotor.server.admin.ServerStatusWindow");

    public ServerStatusWindow(PriroTorServer serverInfo) {
        super("Server Status");
        this.setName("server_status");

        this.serverInfo = serverInfo;

        addComponent(ServiceSelectWindow.createHeading1("Server Status"));

        {
            final Label panel = new Label(buildStatusHtml(), Label.CONTENT_XHTML);
            addComponent(panel);
        }
    }

    private String buildStatusHtml() {

        // This default is kept when the local host name cannot be resolved; the error is logged
        // and the page still renders.
        String hostName = "UnknownHost";

        try {

            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {

            logger.error("Failed to retrieve hostname", e);
        }

        final Version version = PriroTorServer.getVersion();
        final String serverId = ServerUtil.buildServerId(version);

        // freeMemory and totalMemory describe the heap currently reserved, while maxMemory is the
        // ceiling the JVM may grow to, so free memory can be small even when max still leaves
        // room.
        final long free, total, max;
        free = Runtime.getRuntime().freeMemory();
        total = Runtime.getRuntime().totalMemory();
        max = Runtime.getRuntime().maxMemory();

        final StringBuilder html = new StringBuilder();
        html.append("<ul>");

        {
            html.append("<li>Release: April 2019" + "</li>");
        }

        { // version
            html.append("<li>Version: " + version + "</li>");
        }
        { // server name
            html.append("<li>Server Name: " + hostName + "</li>");
        }
        { // server id
            html.append("<li>Server ID: " + serverId + "</li>");
        }
        { // free
            html.append("<li>Free Memory for the Java VM: " + StringUtil.formatBytes(free) + "</li>");
        }
        { // total
            html.append("<li>Total Memory for the Java VM: " + StringUtil.formatBytes(total) + "</li>");
        }
        { // max
            html.append("<li>Max Memory for the Java VM: " + StringUtil.formatBytes(max) + "</li>");
        }

        // Server home
        html.append("<li>Server Home Folder: " + getHomeFolder() + "</li>");

        html.append("</ul>");

        // The warning is appended after the closing list tag, so it shows as a separate paragraph.
        if (ServerUtils.isLowMemory()) {

            html.append("<p class=\"warning\">"
                      + "    The maximum amount of memory available for the Java VM seems low. "
                      + "    Please consider increasing it."
                      + "</p>");
        }

        return html.toString();
    }

    private String getHomeFolder() {
        try {
            // Getting the canonical path resolves relative parts and symbolic links and can fail
            // with IOException. In that case the user sees an error notification and the list
            // shows a placeholder.
            return this.serverInfo.rootDir.getCanonicalPath();
        } catch (IOException e) {
            showNotification("Failed to get server home folder<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
            return "<unknown>";
        }
    }
}
