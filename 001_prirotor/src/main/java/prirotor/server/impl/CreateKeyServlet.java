/*
 * Serves an HTML page for generating license keys. A GET without expyear renders a form from a
 * stored template, with one option per dataset whose value is that dataset's encoded key. A GET
 * with the form fields builds a key with LicenseKeyGenerator, parses it back and shows the key
 * with the customer, type and expiration read from it. Integer fields go through
 * parseIntParameter, which records a message in errorMessage before rethrowing, so the outer
 * handler in doGet can turn a bad number into an error page from sendError. Both pages are written
 * through HtmlWriter.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import prirotor.server.vectormodule.VectorModule2;

public final class CreateKeyServlet extends HttpServlet {
	
	private static final Logger LOG = Logger.getLogger("prirotor.server.vectormodule.admin.CreateKey");
	
	private final VectorModule2 module;
	private final TemplateStore template;
	/**
	 * Written by parseIntParameter just before it rethrows and read by the NumberFormatException
	 * handler in doGet; it belongs to the servlet instance, not to a single request.
	 */
	private String errorMessage;
	
	public CreateKeyServlet(VectorModule2 module) throws IOException {
		this.module = module;
		// The template is loaded once per servlet instance, and a load failure makes the
		// constructor throw IOException.
		this.template = TemplateStore.load(Url.parse("resource:///prirotor/server/vectormodule/admin/createClientKey.html"));
	}
  
	@Override
	public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ServerUtil.setNoCacheHeaders(resp);
		
		resp.setContentType("text/html; charset=UTF-8");

		try {
			final String expyear_str = req.getParameter("expyear");
			// A missing expyear is the only signal that the form should be shown rather than
			// processed.
			if (expyear_str == null) {
				//Fill out the form
				try (PrintWriter out = resp.getWriter()) {
					final StringWriter options = new StringWriter();
					for (DatabaseInfo database : module.service.getDatasets()) {
						options.write("<option value=\"");
						options.write(AuthEncoder.getInstance().encode(database.key));
						options.write("\">");
						options.write(database.name+"</option>");
					}
					out.println(applyTemplate(options));
				}
				return;
			}
			
			final int expyear = parseIntParameter("expyear", req);
			// GregorianCalendar numbers months from zero, so a submitted 3 becomes 2, which is
			// March.
			final int expmonth = parseIntParameter("expmonth", req)-1;
			final int expday = parseIntParameter("expday", req);
			final int customer = parseIntParameter("customer", req);
			final int type = parseIntParameter("type", req);
			// Only presence matters here: any value, even an empty one, turns SSL on.
			boolean useSsl = req.getParameter("useSSL") != null;
			
			String data = req.getParameter("databaseKeyBox");
			// The value "invalid" in databaseKeyBox means the key is taken from the databaseKey
			// parameter instead.
			if (data.equals("invalid"))
				data = req.getParameter("databaseKey");
			
			byte[] key_bytes = null;
			if (StringUtils.isNotEmpty(data)) {
				key_bytes = AuthEncoder.getInstance().decode(data);
			}
			
			// An empty key string, or a decode that yields null, falls back to the module's
			// service key.
			if (key_bytes == null)
				key_bytes = module.service.key;
			
			LOG.info("Request: customer="+customer+" expyear="+expyear+" expmonth="+expmonth+" expday="+expday+" type="+type);
			
			// Zero means no expiration; a year of 0 or below takes that path and ignores month and
			// day.
			long expiration = 0;
			if (expyear > 0) {
				// The calendar is lenient by default, so an out-of-range day such as 32 rolls over
				// into the next month instead of failing.
				final GregorianCalendar cal = new GregorianCalendar(expyear, expmonth, expday);
				final Date expirationDate = cal.getTime();
				expiration = expirationDate.getTime();
				LOG.info("expirationDate="+expirationDate.toString());
			} else {
				LOG.info("no expiration date");
			}
			
			final String key;
			try {
				final LicenseKeyGenerator generator = LicenseKeyGenerator.create(customer, type, expiration);
				key = generator.encode(key_bytes, useSsl);
			} catch (Exception e) {
				// Only the generator's exception message reaches the user, HTML-escaped by
				// sendError; nothing else is written for this request.
				sendError(resp, e.getMessage());
				return;
			}
			
			final HtmlWriter writer = new HtmlWriter(resp.getWriter());
			try {
				writer.writeDoctype();
				writer.writeHead("Client Key");
				
				writer.beginBody();
				writer.writeHeading("Client key created");
				writer.beginTable();
				writer.writeTableHeader("New key");
				writer.writeLine("<tr><td class=\"tablerow\">");
				writer.writeLine("<p><span style=\"color: #FF0000; font-size: 140%;\">");
				writer.writeLine(key);
				writer.writeLine("</span></p>");
				
				writer.writeSpacer();
				// The key is parsed back so the page reports what a reader of the key would get,
				// not merely the submitted values.
				final LicenseKey decodedKey = decodeKey(key_bytes, key);
				final long expirationInDays = decodedKey.getExpiration();
				final int customerNumber = decodedKey.getCustomerNumber();
				final String validUntil;
				if (expirationInDays == 0) {
					validUntil = "does not expire";
				} else {
					// The decoded value is multiplied by 65535 and one more 65535 is added to get
					// milliseconds for Date; for example, a decoded 2 gives 3 × 65535 = 196605 ms.
					Date date = new Date(expirationInDays*65535L + 65535L);
					validUntil = date.toString();
				}
				writer.writeLine("Key for customer: "+String.valueOf(customerNumber)+"<br />");
				writer.writeLine("Type: "+type+"<br />");
				writer.writeLine("Expiration: "+validUntil+"<br />");
				
				writer.writeLine("</td></tr>");
				writer.endTable();
				
				// isValid false means the freshly generated key did not parse as valid, so a
				// warning paragraph is appended after the table.
				if (!decodedKey.isValid()) writer.writeParagraph("<span style=\"color: #FF0000; font-size: 200%;\">Key is invalid!!! This is a program error. Please contact <a href=\"mailto:support@mapvendor.example\">support@mapvendor.example</a>.</span>");
				writer.endBody();
				writer.endHtml();
			} finally {
				writer.out.close();
			}
		} catch (NumberFormatException e) {
			// A NumberFormatException with no recorded message is rethrown to the container
			// instead of producing an error page.
			if (errorMessage != null) {
				sendError(resp, errorMessage);
			} else
				throw e;
		}
	}
	
	/**
	 * Writes a complete HTML error page with the message HTML-escaped and closes the response
	 * writer, so callers must return straight after calling it.
	 */
	private static void sendError(HttpServletResponse resp, String msg) throws IOException {
		final HtmlWriter writer = new HtmlWriter(resp.getWriter());
		try {
			writer.writeDoctype();
			writer.writeHead("Client Key");
			
			writer.beginBody();
			writer.out.println("<h1>"+"Error"+"</h1>");
			writer.writeParagraph(StringEscapeUtils.escapeHtml4(msg));
			writer.endBody();
			writer.endHtml();
		} finally {
			writer.out.close();
		}
	}
	
	private static LicenseKey decodeKey(byte[] key, String data) throws ServletException {
		try {
			// The first character of the generated key is dropped before parsing, and any parse
			// failure becomes a ServletException with a fixed message.
			return LicenseKey.parse(data.substring(1), key);
		} catch (Exception e) {
			throw new ServletException("Error decoding key");
		}
	}
	
	// Replaces every ${name} placeholder of the template with its value
	private String applyTemplate(StringWriter options) {
		// Locking the shared template stops another request from replacing the options value while
		// this request's substitution runs.
		synchronized (template) {
			template.values.put("options", options.toString());
			String text = template.content;
			for (String key : template.values.keySet()) {
				final String value = template.values.get(key);
				text = text.replaceAll("\\$\\{"+key+"\\}", value);
			}
			return text;
		}
	}

	private int parseIntParameter(String name, HttpServletRequest req) {
		try {
			return Integer.parseInt(req.getParameter(name));
		} catch (NumberFormatException e) {
			// A missing parameter also lands here, because Integer.parseInt(null) throws
			// NumberFormatException; the message names the field so the error page can say which
			// one was wrong.
			errorMessage = "Invalid parameter "+name+", expected an integer.";
			throw e;
		}
	}
}
