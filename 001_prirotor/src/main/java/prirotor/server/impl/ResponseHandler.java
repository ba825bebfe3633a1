package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes a request in a handler-specific way.
 * 
 */
public abstract class ResponseHandler {

	/**
	 * Package-private, so subclasses can only be declared inside this package.
	 */
	ResponseHandler() {
	}

	/**
	 * Generates the response.
	 * 
	 * @param request The client request.
	 * @param response The response that will be returned.
	 */
	public abstract void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * Handles requests that return a redirect response.
	 * 
	 */
	public final static class RedirectHandler extends ResponseHandler {

		private final String	location;

		/**
		 * @param location The redirect location.
		 */
		public RedirectHandler(final String location) {
			this.location = location;
		}

		@Override
		public final void handle(final HttpServletRequest request, final HttpServletResponse response)
				throws IOException {
			// The servlet container resolves a relative location against the request and commits
			// the response.
			response.sendRedirect(location);
		}

	}

	/**
	 * Handles requests that return an image file.
	 * 
	 */
	public final static class ImageFileHandler extends ResponseHandler {

		private final File	file;

		/**
		 * @param file The image file to be returned.
		 */
		public ImageFileHandler(final File file) {
			this.file = file;
		}

		@Override
		public final void handle(final HttpServletRequest request, final HttpServletResponse response)
				throws IOException {
			final String path = file.getAbsolutePath();
			// The content type comes from the text after the last dot, lowercased; for example,
			// "logo.PNG" gives image/png.
			final String fileType = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			response.setContentType("image/" + fileType);
			// Ten days in seconds: 10 * 24 * 3600 = 864000.
			ServerUtil.serveFileCached(file, request, response, 10 * 24 * 3600);
		}
	}

	/**
	 * Answers every request with 404.
	 */
	public final static class NotFoundHandler extends ResponseHandler {

		@Override
		public final void handle(final HttpServletRequest request, final HttpServletResponse response)
				throws IOException {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

}
