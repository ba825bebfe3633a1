package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Ends the use of a handle (DatabaseClose?handle=H). The request is logged against the handle's
 * user; the reply is an empty record, or a header with the error code of a bad handle.
 */
public final class DatabaseCloseServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger("prirotor.server.vectormodule.DatabaseClose");

	private final VectorService serverContext;

	public DatabaseCloseServlet(@NonNull VectorService serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServerUtil.setNoCacheHeaders(response);
		response.setContentType("application/octet-stream");

		try (ServletOutputStream outputStream = response.getOutputStream()) {
			String handle = request.getParameter("handle");
			String address = RequestUtil.getClientAddress(request);
			HandleInfo info;
			try {
				info = VectorModuleUtils.parseHandle(handle, ServerUtil.parseDottedCode(address));
			} catch (AccessException e) {
				logger.debug("Invalid handle: " + e.getMessage());
				ServerUtil.sendHeaderBlock(outputStream, 999998);
				return;
			} catch (InvalidHandleException e) {
				logger.debug("Invalid handle: " + e.getMessage());
				ServerUtil.sendHeaderBlock(outputStream, 999996);
				return;
			}
			serverContext.tracker.log(handle, false, info.handleNumber, address);
			if (logger.isDebugEnabled())
				logger.debug("Closed " + info.publicCode + " session " + info.handleNumber);
			ServerUtil.sendHeaderBlock(outputStream, 0);
		}
	}
}
