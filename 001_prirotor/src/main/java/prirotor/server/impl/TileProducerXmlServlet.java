/*
 * Answers GET or POST requests with an XML description of one tile producer: its image format,
 * grid origin, unit length, tile pixel size, column and row counts, and one ZoomStep element per
 * zoom step. The producer is found by its 'name' parameter, or failing that by the name the
 * service access manager resolves it to. The XML body is built once and stored in the producer
 * config's label field, so later requests for the same producer send the stored text without
 * rebuilding it.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Responds to tile producer requests. Generates and returns the producer's configuration
 * XML.
 * 
 */
public final class TileProducerXmlServlet extends HttpServlet
{
	@NonNull
	private final TileProducerRegistry producers;
	
	@NonNull
	private final ServiceAccessManager fallbackLookup;

	/**
	 * @param producers Tile producer registry.
	 * @param fallbackLookup Resolves producer names not found in the registry.
	 */
	public TileProducerXmlServlet(@NonNull TileProducerRegistry producers, @NonNull ServiceAccessManager fallbackLookup)
	{
		this.producers = producers;
		this.fallbackLookup = fallbackLookup;
	}

	@Override
	protected final void doGet(@NonNull final HttpServletRequest request, @NonNull final HttpServletResponse response)
			throws ServletException,
			IOException
	{
		// GET is handled exactly like POST.
		doPost(request, response);
	}

	@Override
	protected final void doPost(@NonNull final HttpServletRequest request, @NonNull final HttpServletResponse response)
			throws ServletException,
			IOException
	{
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
		ServerUtil.setNoCacheHeaders(response);
		
		// A null result ends the request here; the helper is given the response so it can report
		// the missing parameter.
		String name = ServerUtil.requireParameterOrError(request, "name", response);
		if(name == null) {
			return;
		}
		LocalTileProducer producer = producers.getProducer(name);
		if (producer == null) {
			// Fall back to the producer name resolved by the service access manager.
			final String resolvedName = fallbackLookup.getServiceUrlFor("map2", "tileproducer", name);
			producer = producers.getProducer(resolvedName);
			if(producer == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile producer with name '%s'.", name));
				return;
			}
		}

		final ProducerConfig config = producer.config;
		// A null label means the XML has not been built yet; once set, later changes to the grid
		// fields do not show up in the response.
		if (config.label == null) {
			StringBuilder decl = new StringBuilder();
			decl.append("<TileProducer\n");
			decl.append("imageFormat=\"").append(config.imageFormat).append("\"\n");
			decl.append("originX=\"").append(config.grid.originX).append("\"\n");
			decl.append("originY=\"").append(config.grid.originY).append("\"\n");
			decl.append("nominalToMeter=\"").append(config.grid.nominalToMeter).append("\"\n");
			decl.append("tileWidthPix=\"").append(config.grid.tileWidthPix).append("\"\n");
			decl.append("tileHeightPix=\"").append(config.grid.tileHeightPix).append("\"\n");
			decl.append("nX=\"").append(config.columnCount).append("\"\n");
			decl.append("nY=\"").append(config.rowCount).append("\"\n");
			decl.append(">\n");
			// One ZoomStep per entry of tileWidthGeo, e.g. three widths give three ZoomStep
			// elements; tileHeightGeo must be at least as long or the read below throws.
			for (int i = 0; i < config.grid.tileWidthGeo.length; i++) {
				decl.append("<ZoomStep\n");
				decl.append("tileWidthGeo=\"").append(config.grid.tileWidthGeo[i]).append("\"\n");
				decl.append("tileHeightGeo=\"").append(config.grid.tileHeightGeo[i]).append("\"\n");
				decl.append("/>\n");
			}
			decl.append("</TileProducer>\n");
			config.label = decl.toString();
		}

		final String xml = config.label;
		response.setContentType("text/xml");
		try (OutputStream out = response.getOutputStream()) {
			// The declaration and body are both encoded as ISO-8859-1 to match the declared
			// encoding; String.getBytes writes a replacement byte for characters that charset
			// cannot map.
			out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n".getBytes("ISO-8859-1"));
			out.write(xml.getBytes("ISO-8859-1"));
		}
	}
}
