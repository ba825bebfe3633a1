/*
 * Serves a stored route file as raw bytes over HTTP. GET is handed to POST, which checks the id
 * parameter and maps it to a subdirectory of the module's route directory. The file name comes
 * from the id plus an optional sequence number, and the file is streamed to the response
 * unchanged.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.server.routemodule.RouteModule1;

public final class GetRouteServlet extends HttpServlet {
	private final RouteModule1 module;

	public GetRouteServlet(RouteModule1 runtime) {
		module = runtime;
	}

	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		RequestUtil.setCorsHeaders(resp, "*", "GET,POST");
		String routeId = req.getParameter("id");
		if (routeId == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: id");
			return;
		}

		String seqno = req.getParameter("seqno");
		// A missing seqno means sequence number 0.
		int seqnoInt = seqno == null ? 0 : Integer.parseInt(seqno);

		String dir;
		try {
			// Any exception while extracting the directory from the id becomes a 400 that carries
			// that exception's message.
			dir = ServerUtil.extractRouteId(routeId);
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid id: " + e.getMessage());
			return;
		}

		try {
			var sendTo = new File(module.routeDirectory, dir);
			var file = new File(sendTo, ServerUtil.formatRouteId(routeId, seqnoInt));

			try (var is = new FileInputStream(file)) {
				// The content type is set only after the file has opened, so a missing file can
				// still be answered with an error before any body is started.
				resp.setContentType("application/octet-stream");
				try (var os = resp.getOutputStream()) {
					try {
						Streams.copy(is, os);
					} finally {
						// Flushing in finally pushes out the bytes already copied even when the
						// copy throws.
						os.flush();
					}
				}
			}
		} catch (FileNotFoundException e2) {
			// A missing or unopenable route file is reported as 400, not 404.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No route found with id '%s'.", routeId));
		}
	}
}
