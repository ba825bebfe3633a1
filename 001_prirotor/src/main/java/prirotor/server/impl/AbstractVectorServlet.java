package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.function.ToIntFunction;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.server.vectormodule.VectorServiceAccessController;

/**
 * Base of the vector module's protocol servlets (DatabaseOpen, DatabaseClose, DatasetOpen,
 * DatasetRead): GET and POST are answered alike, uncached, as octet-stream, and a request's handle
 * and dataset are checked the same way, refusals answered with an error code in a header block.
 */
abstract class AbstractVectorServlet extends HttpServlet {
	final Logger logger;
	final VectorService serverContext;
	/** The name of the request, as log messages give it. */
	private final String name;

	AbstractVectorServlet(VectorService serverContext, String name) {
		this.serverContext = serverContext;
		this.name = name;
		this.logger = Logger.getLogger("prirotor.server.vectormodule." + name);
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// GET is served exactly like POST. Both are final, so subclasses only implement answer.
		doPost(request, response);
	}

	@Override
	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Headers and content type are set before the output stream is opened and written to.
		ServerUtil.setNoCacheHeaders(response);
		response.setContentType("application/octet-stream");

		// The stream is closed even when answer throws.
		try (ServletOutputStream outputStream = response.getOutputStream()) {
			answer(request, response, outputStream);
		}
	}

	/** Answers a request into the response's output stream, which is closed afterwards. */
	abstract void answer(HttpServletRequest request, HttpServletResponse response, ServletOutputStream outputStream) throws IOException;

	/**
	 * The information of a handle, or null once a bad handle is answered: 999998, or 999996 for an
	 * expired handle or one of another address.
	 */
	final HandleInfo parseHandle(ServletOutputStream outputStream, String handle, String address) throws IOException {
		try {
			// The handle is checked against the client's address, so a handle used from another
			// address is refused.
			return VectorModuleUtils.parseHandle(handle, ServerUtil.parseDottedCode(address));
		} catch (AccessException e) {
			logger.debug("Invalid handle: " + e.getMessage());
			ServerUtil.sendHeaderBlock(outputStream, 999998);
		} catch (InvalidHandleException e) {
			logger.debug("Invalid handle: " + e.getMessage());
			ServerUtil.sendHeaderBlock(outputStream, 999996);
		}
		return null;
	}

	/**
	 * The file of a dataset of the handle's database db, or null once a refusal is answered: 999997
	 * if there is no such dataset or it is not allowed, 999998 if a plug-in
	 * VectorServiceAccessController refuses it (decide asks it; 1 allows).
	 */
	final File datasetFile(ServletOutputStream outputStream, HandleInfo info, DatabaseInfo db, String dataset,
			ToIntFunction<VectorServiceAccessController> decide) throws IOException {
		File file = db == null ? null : new File(db.file, dataset);
		// Every check must pass. A missing db, a disallowed name, a file outside db.file (as
		// isSubPath judges it) or a missing regular file all give 999997.
		if (db == null || !VectorModuleUtils.isAllowed(db, dataset) || !ServerUtil.isSubPath(db.file, file) || !file.isFile()) {
			logger.info(name + " of " + info.publicCode + "." + dataset + " refused, no such dataset");
			ServerUtil.sendHeaderBlock(outputStream, 999997);
			return null;
		}
		// Without a VectorServiceAccessController plug-in, decide is never called and the dataset
		// is allowed. Any answer other than 1 refuses it.
		if (serverContext.accessController instanceof VectorServiceAccessController
				&& decide.applyAsInt((VectorServiceAccessController) serverContext.accessController) != 1) {
			logger.info(name + " of " + db.name + "." + dataset + " refused by the access controller");
			ServerUtil.sendHeaderBlock(outputStream, 999998);
			return null;
		}
		return file;
	}
}
