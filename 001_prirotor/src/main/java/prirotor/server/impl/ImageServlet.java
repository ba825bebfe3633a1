package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A plain image for the web map client: GetImage?width=W&amp;height=H[&amp;color=#RRGGBB][&amp;format=F],
 * filled with the colour, or transparent without one (black in JPEG and GIF), 1 x 1 pixels and PNG unless asked otherwise
 * (the formats of ImageEncoderFactory). Sides are 1 to 2048 pixels.
 */
public final class ImageServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.GetImage");
	/**
	 * Caps the allocation: a 2048 x 2048 image of int pixels is 16,777,216 bytes.
	 */
	private static final int MAX_SIDE = 2048;

	/** All GET requests are handled in the same way as POST requests. */
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int width, height;
		Color color;
		String format = request.getParameter("format") == null ? "png" : request.getParameter("format");
		try {
			// A missing width or height counts as 1.
			width = Integer.parseInt(request.getParameter("width") == null ? "1" : request.getParameter("width"));
			height = Integer.parseInt(request.getParameter("height") == null ? "1" : request.getParameter("height"));
			// Color.decode throws NumberFormatException for a bad colour, so that error lands in
			// the same 400 reply.
			color = request.getParameter("color") == null ? null : Color.decode(request.getParameter("color"));
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad number: " + e.getMessage());
			return;
		}
		if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Sides must be 1 to " + MAX_SIDE + " pixels.");
			return;
		}
		// The format is checked before any image is allocated.
		if (!ImageEncoderFactory.isSupportedFormat(format)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported format: " + format);
			return;
		}

		// JPEG stores no alpha, so its image is opaque.
		BufferedImage image = format.toLowerCase().startsWith("jpg") ? new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
				: ImageUtil.createBufferedImage(width, height);
		// Without a colour, the ARGB image stays transparent and the RGB image stays black.
		if (color != null) {
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, width, height);
			g.dispose();
		}
		ImageEncoder encoder = ImageEncoderFactory.forFormat(format);
		byte[] data;
		try {
			// Encoding to bytes first means a failure can still send 500 before any output goes
			// out, and the length is known up front.
			data = encoder.encodeToBytes(image);
		} catch (Exception e) {
			logger.error("Failed to encode a " + format + " image.", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		response.setContentType(encoder.getContentType());
		response.setContentLength(data.length);
		try (ServletOutputStream out = response.getOutputStream()) {
			out.write(data);
		}
	}

}
