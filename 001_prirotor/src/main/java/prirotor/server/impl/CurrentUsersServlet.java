/*
 * Serves an uncached HTML page with a user listing from the vector module's store. It shows either
 * the current users, rendered by renderNotTracked, or the logged-out users, rendered by
 * renderNotTrackedSecondary, and passes the module's whoisUrl to both.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.server.vectormodule.VectorModule2;

public final class CurrentUsersServlet extends HttpServlet {
	private final VectorModule2 vectorModule;

	public CurrentUsersServlet(VectorModule2 vectorModule) {
		this.vectorModule = vectorModule;
	}

	@Override
	public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ServerUtil.setNoCacheHeaders(resp);

		// Only the exact string "true" selects the logged-out view. A missing parameter, "TRUE" or
		// any other value shows current users.
		boolean old = "true".equals(req.getParameter("old"));

		resp.setContentType("text/html; charset=UTF-8");
		HtmlWriter hw = new HtmlWriter(resp.getWriter());

		try {
			hw.writeDoctype();
			hw.writeHead(old ? "PriroTor Logged Out Server Users" : "PriroTor Current Server Users");
			hw.beginBody();

			if (old) {
				hw.writeHeading("Logged out users");
				hw.writeLine(vectorModule.getStore().renderNotTrackedSecondary(vectorModule.whoisUrl));
			}
			else {
				hw.writeHeading("Current users");
				hw.writeLine(vectorModule.getStore().renderNotTracked(vectorModule.whoisUrl));
			}

			hw.endBody();
			hw.endHtml();
		}
		finally {
			// The writer is closed in finally, so it is released even when rendering throws
			// partway through the page.
			hw.out.close();
		}
	}
}
