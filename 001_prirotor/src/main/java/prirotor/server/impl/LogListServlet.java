/*
 * Returns a JSON list of the names in the server's logs directory, sorted by LogFileComparator,
 * together with main.log as the default file to show; GET and POST behave the same.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LogListServlet extends HttpServlet {
	private final PriroTorServer context;

	public LogListServlet(PriroTorServer context) {
		this.context = context;
	}

	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServerUtil.setNoCacheHeaders(response);
		ResponseWriter out = ServerUtil.createOutput(request, response, "json", "UTF-8", true);
		writeLogFiles(listLogFiles(new File(context.rootDir, "logs")), out);
	}

	private static void writeLogFiles(List<String> logFiles, ResponseWriter out) throws IOException {
		out.beginObject("logFilesInfo");
		// Matches the file LogFileServlet shows when no file is requested.
		out.writeString("defaultLogFile", "main.log");
		out.beginArray("logFiles");
		for (String logFile : logFiles) {
			out.writeString("logFile", logFile);
		}
		out.endArray();
		out.endObject();
		out.finish();
	}

	/**
	 * Every entry name is taken, directories included; when the directory is missing or
	 * unreadable, listFiles gives null and an empty list is returned.
	 */
	static List<String> listLogFiles(File path) {
		File[] files = path.listFiles();
		List<String> entries = new ArrayList<String>();
		if (files != null) {
			for (File file : files) {
				entries.add(file.getName());
			}
		}
		Collections.sort(entries, new LogFileComparator());
		return entries;
	}
}
