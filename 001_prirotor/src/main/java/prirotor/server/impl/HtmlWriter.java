/*
 * Writes fixed XHTML fragments to a PrintWriter for the admin pages. Callers emit them in document
 * order themselves: doctype, head, body, tables, then the closing tags. Text arguments are
 * inserted exactly as given, so any escaping is the caller's job.
 */
package prirotor.server.impl;

import java.io.PrintWriter;

import org.apache.commons.lang.NullArgumentException;

public final class HtmlWriter {
	/**
	 * Package-visible so servlets can print raw markup through it and close it in their finally
	 * blocks.
	 */
	final PrintWriter out;
	
	public HtmlWriter(PrintWriter actualWriter) {
		// A null writer is rejected at construction rather than failing on the first write.
		if (actualWriter == null) throw new NullArgumentException("out");
		this.out = actualWriter;
	}
	
	public final void writeDoctype() {
		// Also opens the html element, which endHtml closes.
		out.println(
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n" +
				"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" +
				"<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n");
	}
	
	public final void endHtml() {
		out.println("</html>");
		out.println();
	}
	
	public final void writeHead(String title) {
		out.println("<head>");
		out.println("<title>"+title+"</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"mivalor.css\" />");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		out.println("</head>");
		out.println();
	}
	
	public final void beginBody() {
		out.println("<body>");
	}
	
	public final void endBody() {
		out.println("</body>");
	}
	
	public final void writeHeading(String heading) {
		out.println("<div class=\"t1\">" + heading + "</div>");
	}
	
	public final void writeParagraph(String text) {
		out.println("<p>"+text+"</p>");
	}
	
	public final void writeSpacer() {
		out.println("<p>&nbsp;</p>");
	}
	
	public final void writeLine(String text) {
		out.println(text);
	}
	
	public final void writeTableHeader(String text) {
		out.println("<tr class=\"tableheader\">");
		// The cell spans two columns to match the two cells that writeTableRow writes.
		out.println("<td style=\"width: 400px;\" colspan=\"2\" class=\"tableheader\">"+text+"</td>");
		out.println("</tr>");
	}
	
	public final void writeTableRow(String key, String value) {
		out.println("<tr class=\"tablerow\">");
		out.println("<td style=\"width: 140px;\">"+key+"</td>");
		out.println("<td style=\"width: 260px;\">"+value+"</td>");
		out.println("</tr>");
	}
	
	public final void beginTable() {
		out.println("<table border=\"1\" style=\"width: 400px;\" cellspacing=\"0\">");
	}
	
	public final void endTable() {
		out.println("</table>");
	}
}
