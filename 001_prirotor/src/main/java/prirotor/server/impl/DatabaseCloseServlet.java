package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Ends the use of a handle (DatabaseClose?handle=H). The request is logged against the handle's
 * user; the reply is an empty record, or a header with the error code of a bad handle.
 */
public final class DatabaseCloseServlet extends AbstractVectorServlet {
	/**
	 * Registers this servlet under the request name "DatabaseClose".
	 */
	public DatabaseCloseServlet(@NonNull VectorService serverContext) {
		super(serverContext, "DatabaseClose");
	}

	@Override
	void answer(HttpServletRequest request, HttpServletResponse response, ServletOutputStream outputStream) throws IOException {
		String handle = request.getParameter("handle");
		String address = RequestUtil.getClientAddress(request);
		// On a bad handle parseHandle has already written the error reply, so nothing more is sent
		// here.
		HandleInfo info = parseHandle(outputStream, handle, address);
		if (info == null)
			return;
		serverContext.tracker.log(handle, false, info.handleNumber, address);
		if (logger.isDebugEnabled())
			logger.debug("Closed " + info.publicCode + " session " + info.handleNumber);
		// An empty record is a header with a payload length of 0.
		ServerUtil.sendHeaderBlock(outputStream, 0);
	}
}
