/*
 * Generates a fresh 16-byte random key on each GET and shows it, encoded with AuthEncoder, on an
 * HTML page. The key is only displayed and is never stored.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RandomKeyServlet extends HttpServlet {

	@Override
	public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ServerUtil.setNoCacheHeaders(resp);
		
		final byte[] r = new byte[16];
		
		// A new SecureRandom is created per request, and each byte keeps the low 8 bits of one
		// random int.
		SecureRandom rand = new SecureRandom();
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) rand.nextInt();
		}
		
		final String key = AuthEncoder.getInstance().encode(r);
		
		resp.setContentType("text/html; charset=UTF-8");
		final HtmlWriter writer = new HtmlWriter(resp.getWriter());
		try {
			writer.writeDoctype();
			writer.writeHead("Database Key");
			
			writer.beginBody();
			writer.writeHeading("Random database key created");
			writer.beginTable();
			writer.writeTableHeader("New key");
			writer.writeLine("<tr><td class=\"tablerow\">");
			writer.writeLine("<p><span style=\"color: #FF0000; font-size: 140%;\">");
			writer.writeLine(key);
			writer.writeLine("</span></p>");
			// The page text tells the reader to enter the key in the server configuration file.
			writer.writeParagraph("This key can be used for protecting a database. Enter the key in the server configuration file, see documentation.");
			writer.writeLine("</td></tr>");
			writer.endTable();
			writer.endBody();
	
			writer.endHtml();
		} finally {
			// Closing in finally ends the response even if writing throws part way through.
			writer.out.close();
		}
	}
}
