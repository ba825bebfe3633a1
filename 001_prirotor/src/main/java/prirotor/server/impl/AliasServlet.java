/*
 * Handles HTTP requests that add or remove entries in a stored alias map and then persist the map.
 * GET is treated exactly like POST, and the "command" parameter picks the action. "add" builds an
 * entry from "alias", "aliasFor" and an optional "expire" date, while "remove" drops the entry
 * named by "alias". After either change the store is saved and a JSON success response is written.
 * Missing parameters, bad dates and failed saves produce a logged JSON error with a code and an
 * HTTP status.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class AliasServlet extends HttpServlet
{
    private static final Logger LOG = Logger.getLogger("prirotor.server.admin.Aliases");

    /**
     * get() yields the map that the commands change, and save() persists it.
     */
    private final ConfigStore<AliasMap> aliasStore;

    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public AliasServlet(final ConfigStore<AliasMap> aliasStore) {
        this.aliasStore = aliasStore;
    }

    /**
     * Delegating lets the same parameters work whether they arrive as a query string or a posted
     * form.
     */
    public final void doGet(
        final HttpServletRequest req, final HttpServletResponse resp
    ) throws ServletException, IOException {
        this.doPost(req, resp);

    }

    public final void doPost(
        final HttpServletRequest req, final HttpServletResponse resp
    ) throws ServletException, IOException {
        final String command = req.getParameter("command");
        if (command == null) {
            AliasServlet.sendError(req, resp, "PARAM_ERROR",
                "Missing parameter: command", 400);
            return;
        }

        if ("add".equals(command)) {
            final AliasEntry alias = AliasServlet.parseAlias(req, resp);
            // A null result means parseAlias has already written the error response, so returning
            // is all that is left to do.
            if (alias == null) { return; }

            if (AliasServlet.LOG.isDebugEnabled()) {
                AliasServlet.LOG.debug("Adding alias " + alias.alias + " for " + alias.aliasFor + " via http.");
            }
            this.aliasStore.get().addAlias(alias.alias, alias);
            this.saveAndRespond(req, resp);
        }
        else if ("remove".equals(command)) {
            final String alias = req.getParameter("alias");
            if (alias == null) {
                AliasServlet.sendError(req, resp, "PARAM_ERROR",
                    "Missing parameter: alias", 400);
                return;
            }

            this.aliasStore.get().removeAlias(alias);
            this.saveAndRespond(req, resp);
        }
    }

    /**
     * Returns the parsed entry, or null after sending a 400 error; callers must not write a second
     * response in that case.
     */
    private static AliasEntry parseAlias(
        final HttpServletRequest req, final HttpServletResponse resp
    ) throws IOException {
        AliasEntry alias;
        // Extract the parameters
        final String aliasName = req.getParameter("alias");
        final String aliasFor = req.getParameter("aliasFor");
        if (aliasName == null || aliasFor == null) {
            AliasServlet.sendError(req, resp, "PARAM_ERROR",
                "Missing parameter(s): alias, aliasFor", 400);
            return null;
        }

        final String expire = req.getParameter("expire");
        if (expire == null) {
            // AliasEntry takes the alias target first and the alias name second, the reverse of
            // the order in which they are read from the request.
            alias = new AliasEntry(aliasFor, aliasName);
        }
        else {
            // Create a new expiring alias
            try {
                // SimpleDateFormat is not thread-safe, so access to this shared static instance is
                // synchronized. It is lenient, so "2020-13-40" rolls over instead of failing.
                final Date expiryDate;
                synchronized (AliasServlet.dateFormat) {
                    expiryDate = AliasServlet.dateFormat.parse(expire);
                }
                // The parsed date is midnight of the given day in the server's default time zone,
                // and it becomes the entry's expiry.
                alias = new AliasEntry(aliasFor, aliasName, expiryDate);
            } catch (ParseException err) {
                AliasServlet.sendError(req, resp, "PARAM_ERROR",
                    "Wrong date format. Should be 'yyyy-MM-dd'.", 400);
                return null;
            }
        }
        return alias;
    }

    /**
     * Called only after the in-memory map has been changed; a SaveException becomes a 500
     * "INTERNAL_ERROR" reply instead of the success reply.
     */
    private void saveAndRespond(final HttpServletRequest req, final HttpServletResponse resp)
        throws IOException
    {
        // Save the alias and acknowledge success
        try {
            this.aliasStore.save();
            final ResponseWriter writer =
                ServerUtil.createOutput(req, resp, "json", "UTF-8", true);
            writer.write();
        } catch (SaveException err) {
            AliasServlet.sendError(req, resp, "INTERNAL_ERROR",
                "Could not save new alias!", 500);
            return;
        }
    }

    /**
     * Every error, including the 400s caused by bad client input, is logged at error level before
     * the JSON error with the given code and status is written.
     */
    private static void sendError(
        final HttpServletRequest req, final HttpServletResponse resp,
        final String code, final String message, final int status
    ) throws IOException {
        final ResponseWriter writer =
            ServerUtil.createOutput(req, resp, "json", "UTF-8", true);

        AliasServlet.LOG.error(message);
        writer.writeError(code, message, status);
    }
}
