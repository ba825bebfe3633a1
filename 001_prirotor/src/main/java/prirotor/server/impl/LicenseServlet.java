/*
 * Handles license administration on a single servlet, where the command parameter picks the action
 * and GET behaves exactly like POST. The list command reads every license from the server's
 * license source and writes them as JSON, each with a computed status text and its XML rendered
 * and HTML-escaped. The add and delete commands reply with short HTML messages and only act when
 * the source is an XmlLicenseSource; for any other source they report an error and change nothing.
 * A missing or unrecognised command writes no body.
 */
package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Servlet that supports doing license management.
 *
 * Adding and deleting licenses only work with an XML license source.
 *
 * Supported commands:
 *
 *  * list: List the licenses installed on the server
 *  * add: Add a license to the server
 *  * delete: Delete a license from the server
 *
 */
public final class LicenseServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger("prirotor.server.admin.Licenses");

    /**
     * Server whose licenseManager supplies the license source; the source is looked up again on
     * every request, so nothing from it is cached here.
     */
    private final PriroTorServer store;

    public LicenseServlet(PriroTorServer store) {
        this.store = store;
    }

    @Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET carries the same parameters, so both methods share one code path.
        doPost(request, response);
    }

    @Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String command = request.getParameter("command");
        LicenseSource source = store.licenseManager.source;
        // xmlSource stays null unless the source supports editing, and add and delete test it
        // before touching anything.
        XmlLicenseSource xmlSource = null;
        if (source instanceof XmlLicenseSource) {
            xmlSource = (XmlLicenseSource) source;
        }
        if ("list".equals(command)) {
            // Caching is disabled so repeated list calls show the current state after adds and
            // deletes.
            ServerUtil.setNoCacheHeaders(response);
            Collection<License> licenses = source.getLicenses();
            ResponseWriter out = ServerUtil.createOutput(request, response, "json", "UTF-8", true);
            out.beginObject("licenses");
            out.writeString("identifier", "id");
            out.beginArray("items");
            for (License license : licenses) {
                out.beginObject("item");
                out.writeString("id", license.id);
                out.writeString("clazz", license.moduleClass);
                // Expiry is written as milliseconds since the epoch, so a license expiring one day
                // after the epoch is written as 86400000.
                out.writeNumber("expires", "" + license.expires.getTime());
                ArrayList<String> status = new ArrayList<String>();
                // Expired takes precedence over In Use, while the host check is added
                // independently: an expired license that is invalid for this host reads "Expired,
                // Not Valid for Host", and a current, unused, valid one gets an empty status.
                if (license.expires.before(new Date())) {
                    status.add("Expired");
                } else if (source.hasActiveLicense(license)) {
                    status.add("In Use");
                }
                if (!source.isValid(license)) {
                    status.add("Not Valid for Host");
                }
                out.writeString("status", StringUtils.join(status, ", "));
                out.writeString("host", license.hostname);
                // A serialization failure yields an empty string, so one bad node does not break
                // the whole list.
                out.writeString("specifics", serializeNode(license.licenseNode));
                out.endObject();
            }
            out.endArray();
            out.endObject();
            out.finish();
        } else if ("add".equals(command)) {
            response.setContentType("text/html; charset=UTF-8");
            // A missing license parameter makes getBytes throw inside the try below, and that is
            // reported through its catch.
            String licenseXml = request.getParameter("license");
            try (PrintWriter writer = response.getWriter()) {
                if (xmlSource == null) {
                    logger.error("Can not add licenses when using LEF.");
                    writer.println("Can not add licenses when using LEF.");
                } else {
                    try {
                        // The posted text is parsed as UTF-8 XML, and the root element name
                        // decides between a batch and a single license.
                        XmlConfig config = new XmlConfig(new ByteArrayInputStream(licenseXml.getBytes("UTF-8")), null);
                        if (config.getName().equals("MivalorLicenses")) {
                            int successes = 0;
                            int failures = 0;
                            // Each child is added on its own, so a failing license is logged and
                            // counted while the rest are still tried; three children where the
                            // second is rejected give 2 successes and 1 failure.
                            for (ConfigNode licenseNode : config.getSubNodes("MivalorLicense")) {
                                try {
                                    xmlSource.addLicense(licenseNode);
                                    ++successes;
                                } catch (Exception e) {
                                    logger.warn("Failure adding license.", e);
                                    ++failures;
                                }
                            }
                            writer.println("Successfully added " + successes + " license(s).<br />");
                            writer.println("Failed to add " + failures + " license(s).");
                        } else if (config.getName().equals("MivalorLicense")) {
                            xmlSource.addLicense(config);
                            writer.println("Successfully added the license.");
                        } else {
                            writer.println("Error when adding license.");
                            writer.println("Must be either a MivalorLicense or a MivalorLicenses node.");
                        }
                    } catch (Exception e) {
                        logger.error("Error when adding license.", e);
                        // The exception text is HTML-escaped because the reply is sent as
                        // text/html.
                        writer.println("Error when adding license:<br />" +
                            StringEscapeUtils.escapeHtml4(e.getMessage()));
                    }
                }
            }
        } else if ("delete".equals(command)) {
            response.setContentType("text/html; charset=UTF-8");
            String licenseId;
            try (PrintWriter writer = response.getWriter()) {
                if (xmlSource == null) {
                    logger.error("Can not delete licenses when using LEF.");
                    writer.println("Can not delete licenses when using LEF.");
                } else {
                    // The id is passed on as given; it is escaped only for the HTML reply, and the
                    // log line records it raw.
                    licenseId = request.getParameter("id");
                    try {
                        xmlSource.removeLicense(licenseId);
                        writer.println("License " + StringEscapeUtils.escapeHtml4(licenseId) + " successfully removed.");
                        logger.info("Removed license with ID " + licenseId + ".");
                    } catch (FileNotFoundException|ConfigException e) {
                        logger.error("Error when removing license.", e);
                        writer.println("Error when removing license:<br />" +
                            StringEscapeUtils.escapeHtml4(e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Writes the node as XML through XmlConfigWriter, decodes it as UTF-8 and HTML-escapes it for
     * the list output; any failure is logged and turns into an empty string.
     */
    private static String serializeNode(ConfigNode specifics) {
        try {
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                XmlConfigWriter writer = new XmlConfigWriter(specifics);
                writer.write(stream, false);
                return StringEscapeUtils.escapeHtml4(stream.toString("UTF-8"));
            }
        } catch (Exception e) {
            logger.error("Failure serializing configuration node.", e);
            return "";
        }
    }
}
