/*
 * Serves one rendered tile per request: finds the producer by 'name', parses 'tx', 'ty' and
 * 'zoomStep', checks the zoom step against the grid, renders a TileRenderTask through the producer
 * and returns the tile batch as application/octet-stream. The batch is first written to an
 * in-memory buffer so the content length can be set and the bytes go out in a single write.
 * Rendering and writing times are logged at debug level.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import javax.imageio.IIOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Serves tiles. Use parameters 'name', 'tx', 'ty' and 'zoomStep' to request a tile.
 * 
 */
public final class TileServlet extends HttpServlet
{
	private final TileProducerRegistry producers;

	private static final Logger log = Logger.getLogger("prirotor.server.mapmodule.tiling.producer.Tiles");

	/**
	 * @param producers Tile producer registry.
	 */
	public TileServlet(final TileProducerRegistry producers)
	{
		this.producers = producers;
	}

	@Override
	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

	@Override
	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
		ServerUtil.setNoCacheHeaders(response);

		// Start time; with t1Millis it gives the map production time logged at the end.
		final long t0Millis = System.currentTimeMillis();

		final String name = ServerUtil.requireParameterOrError(request, "name", response);
		if (name == null) {
			return;
		}
		final LocalTileProducer producer = producers.getProducer(name);
		if (producer == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile producer with name '%s'.", name));
			return;
		}

		final ProducerConfig config = producer.config;
		final TileCoordinate coords = parseTileCoords(request);
		// The zoom step must index tileWidthGeo, e.g. five widths accept steps 0 to 4; any other
		// value makes the request fail with an IllegalArgumentException.
		if (coords.zoomStep >= 0 && coords.zoomStep < config.grid.tileWidthGeo.length) {

			if (log.isDebugEnabled()) {
				log.debug("Request: " + request.getQueryString());
			}

			// Render the tile.
			final TileRenderTask task = new TileRenderTask(config, coords);
			producer.submit(task);
			// The image is checked as soon as submit returns; a null image counts as a failed
			// render and the task's label becomes the error text.
			if (task.image == null) {
				log.error(task.label);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, task.label);
				return;
			}

			final long t1Millis = System.currentTimeMillis();
			if(log.isDebugEnabled()) {
				log.debug("Writing tile stream "+name);
			}
			response.setContentType("application/octet-stream");

			try {
				final TileBatch batch = task.createTileStream();
				// The buffer starts at 20000 bytes and grows as needed.
				try (final ByteArrayOutputStream buf = new ByteArrayOutputStream(20000)) {   // Builds the tile stream in memory.
					batch.write(buf);
					final byte[] bytes = buf.toByteArray();
					response.setContentLength(bytes.length);
					try (final OutputStream out = response.getOutputStream()) {  // send single write to OS. 
						out.write(bytes);
					}
				}
			} catch (final SocketException | IIOException e1) {
				// Socket and image I/O errors while writing end the request silently, with no log
				// entry and no rethrow.
				return;
			} catch (final Exception e) {
				// Any other failure is logged and rethrown wrapped in a ServletException.
				log.error(e.getMessage());
				throw new ServletException(e);
			}
			if(log.isDebugEnabled()) {
				log.debug("Map production time=" + (t1Millis - t0Millis) + " tile stream writing time=" + (System.currentTimeMillis() - t1Millis));
			}
			
		} else {
			throw new IllegalArgumentException("Undefined zoom step requested");
		}
	}

	@NonNull
	private static TileCoordinate parseTileCoords(@NonNull HttpServletRequest request)
	{
		try {
			final int tx = Integer.parseInt(ServerUtil.requireParameter(request, "tx"));
			final int ty = Integer.parseInt(ServerUtil.requireParameter(request, "ty"));
			final int zoomStep = Integer.parseInt(ServerUtil.requireParameter(request, "zoomStep"));
			return new TileCoordinate(tx, ty, zoomStep);
		} catch (Exception e) {
			// A missing or non-integer tx, ty or zoomStep is turned into an
			// IllegalArgumentException carrying the original message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
