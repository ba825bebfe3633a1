/*
 * Streams one file from the server's logs directory back as HTML, escaping each line and ending it
 * with <br/>; main.log is used when no file parameter is given, and GET and POST behave the same.
 */
package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public final class LogFileServlet extends HttpServlet {
	private final PriroTorServer context;
	
	public LogFileServlet(PriroTorServer context) {
		this.context = context;
	}
	
	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	@Override
	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String file = request.getParameter("file");
		if (file == null) {
			file = "main.log";
		}
		// Only plain file names inside the log directory may be read.
		if (!new File(file).getName().equals(file)) {
			// Any path part makes getName differ from the parameter, so ../x.log (getName gives
			// x.log) is refused with 400 before a path is built.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		File path = new File(context.rootDir, "logs");
		// The file is opened before the response stream is taken, so a missing file fails with
		// FileNotFoundException before any output is written.
		try (BufferedReader reader = new BufferedReader(ServerUtil.utf8Reader(new FileInputStream(new File(path, file))))) {
			try (ServletOutputStream out = response.getOutputStream()) {
				response.setContentType("text/html; charset=UTF-8");
				copyLines(reader, out);
			}
		}
	}
	
	/**
	 * Each line is escaped so log text shows literally in the page, and the line terminators
	 * dropped by readLine are replaced by <br/>.
	 */
	private static void copyLines(BufferedReader reader, OutputStream out) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			out.write(ServerUtil.utf8Bytes(StringEscapeUtils.escapeHtml4(line) + "<br/>"));
		}
	}
}
