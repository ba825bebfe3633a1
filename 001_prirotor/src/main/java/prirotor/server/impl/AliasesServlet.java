/*
 * Handles HTTP requests that change the allowed sites of an alias, with GET treated exactly like
 * POST. Every request must carry an "alias" parameter. With command "add", the prefix, comment and
 * optional expiry are parsed into an AllowedSite, which is appended to that alias's AccessInfo;
 * the store is then saved and an empty JSON response is written. Parameter and save failures go
 * through sendError, which logs them and writes a JSON error with an HTTP status.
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

public final class AliasesServlet extends HttpServlet {
	private final static Logger logger = Logger.getLogger("prirotor.server.admin.Aliases");
	private final ConfigStore<AccessInfoMap> aliasStore;
	/**
	 * SimpleDateFormat keeps internal state and is not thread-safe, so the single shared instance
	 * is only used inside a synchronized block.
	 */
	private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public AliasesServlet(final ConfigStore<AccessInfoMap> aliasStore) {
		this.aliasStore = aliasStore;
	}

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Delegating lets clients pass the same parameters in a query string or a form body.
		doPost(req, resp);
	}

	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final String command = req.getParameter("command");

		final String alias = req.getParameter("alias");
		// The alias is checked before the command is looked at, so a missing alias is a 400 error
		// for every command.
		if (alias == null) {
			sendError(req, resp, "PARAM_ERROR", "Missing parameter: alias", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		final AccessInfoMap map = this.aliasStore.get();
		final AccessInfo accessInfo = map.getAccessInfo(alias);
		if ("add".equals(command)) {
			// A null result means parseSite has already written the error response, so nothing
			// more may be written here.
			final AllowedSite site = parseSite(req, resp);
			if (site == null) {
				return;
			}

			// The guard avoids building the log string when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("Adding allowed site " + site.prefix + " for " + alias + " via http.");
			}
			accessInfo.allowedSites.add(site);

			try {
				this.aliasStore.save();
				// An empty JSON body is the success response.
				final ResponseWriter writer = ServerUtil.createOutput(req, resp, "json", "UTF-8", true);
				writer.finish();
			} catch (final SaveException e) {
				sendError(req, resp, "INTERNAL_ERROR", "Could not save new alias!", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		}
	}

	/**
	 * Only "prefix" is required; "comment" may be absent and is passed on as null. With no
	 * "expire", the site never expires in practice, because Iso8601Dates.maxDate() is used.
	 * SimpleDateFormat is lenient by default, so "2030-02-30" parses as 2 March 2030 instead of
	 * failing.
	 */
	private static AllowedSite parseSite(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final String prefix = req.getParameter("prefix");
		final String comment = req.getParameter("comment");

		if (prefix == null) {
			final String message = "Missing parameter: prefix";
			sendError(req, resp, "PARAM_ERROR", message, HttpServletResponse.SC_BAD_REQUEST);

			return null;
		}

		final String expire = req.getParameter("expire");
		final Date date;
		if (expire == null) {
			date = Iso8601Dates.maxDate();
		} else {
			try {
				synchronized (dateFormat) {
					date = dateFormat.parse(expire);
				}
			} catch (final ParseException e) {
				final String message = "Wrong date format, should be \"yyyy-MM-dd\"";
				sendError(req, resp, "PARAM_ERROR", message, HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
		}

		final AllowedSite site = new AllowedSite(prefix, date, comment);
		return site;
	}

	/**
	 * Every error, including client parameter mistakes, is logged at error level before the JSON
	 * error with its id and HTTP code is written.
	 */
	private static void sendError(final HttpServletRequest req, final HttpServletResponse resp, final String id, final String errorMessage, final int code) throws IOException {
		final ResponseWriter output = ServerUtil.createOutput(req, resp, "json", "UTF-8", true);
		logger.error(errorMessage);
		output.writeError(id, errorMessage, code);
	}
}
