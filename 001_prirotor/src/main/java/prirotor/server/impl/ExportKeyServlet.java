/*
 * Builds a license key from request parameters and returns it as an XML document, treating GET and
 * POST alike. The database key comes from dbkey if given, otherwise from the named dataset,
 * otherwise from the module's service key. The generated key is decoded again, checked for
 * validity and echoed back with its customer, expiration and type. Any failure, including a bad
 * parameter, is reported as an XML error element with status 400.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import prirotor.server.vectormodule.VectorModule2;

public final class ExportKeyServlet extends HttpServlet {
	
	private static final Logger LOG = Logger.getLogger("prirotor.server.vectormodule.admin.CreateClientKey");
	
	private final VectorModule2 module;
	
	public ExportKeyServlet(VectorModule2 module) {
		this.module = module;
	}
	
	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req,resp);
	}
  
	@Override
	public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ServerUtil.setNoCacheHeaders(resp);
		
		byte[] key_bytes;
		String key;
		
		try {
			final int customer = parseIntParameter("customer", req);
			final String expiration;
			// The expiration parameter is required; its text is interpreted further down.
			if ((expiration = req.getParameter("expiration")) == null) throw new IllegalArgumentException("Parameter expiration missing!");
			final int type = parseIntParameter("type", req);
			final String database = req.getParameter("database");
			final String dbkey = req.getParameter("dbkey");
			final String useSsl = req.getParameter("useSSL");
			// Only the value true, in any letter case, enables SSL; an absent or different value
			// disables it.
			final boolean useSsl2 = useSsl != null && "true".equalsIgnoreCase(useSsl);
			
			// An explicit dbkey takes precedence over the database name, and an unknown name fails
			// the request with that name in the message.
			if (dbkey == null) {
				if (database == null) {
					key_bytes = null;
				} else {
					final DatabaseInfo info;
					if ((info = this.module.service.datasets.get(database)) == null) throw new Exception("Unknown database: " + database);
					key_bytes = info.key;
				}
			} else {
				key_bytes = AuthEncoder.getInstance().decode(dbkey);
			}
			
			if (key_bytes == null)
				key_bytes = this.module.service.key;
			
			LOG.info("Request: customer="+customer+" expiration="+expiration+" type="+type+" database="+database+" useSSL="+useSsl2);
			
			final long expiration_coded;
			// A string of zeros only, such as 0 or 0000, means no expiration; anything else must
			// parse as an ISO 8601 date.
			if (expiration.matches("0+")) {
				expiration_coded = 0;
			} else {
				final Date expiration_parsed = Iso8601Dates.parseDate(expiration);
				expiration_coded = expiration_parsed.getTime();
			}
			
			final LicenseKeyGenerator generator = LicenseKeyGenerator.create(customer, type, expiration_coded);
			key = generator.encode(key_bytes, useSsl2);
			
			final LicenseKey decodedKey = decodeKey(key_bytes, key);
			final long expirationInDays = decodedKey.getExpiration();
			final int customerNumber = decodedKey.getCustomerNumber();
			
			// A generated key that fails its own validity check is reported as an error rather
			// than returned.
			if (!decodedKey.isValid()) throw new Exception("Program error, invalid key.");
			
			final XmlResponseWriter writer = new XmlResponseWriter(resp, "iso-8859-1", false);
			writer.startElement("result");
			writer.writeElement("key", key);
			writer.writeElement("customer", String.valueOf(customerNumber));
			// Zero from the decoded key means unlimited; otherwise the value is multiplied by
			// 65535 and 32767 is added to get milliseconds (a decoded 2 gives 163837), which is
			// then formatted as year-month-day.
			writer.writeElement("expiration", expirationInDays == 0 ? "<unlimited>" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(expirationInDays*65535L+32767L)));
			writer.writeElement("type", String.valueOf(type));
			if (database != null) {
				writer.writeElement("database", database);
			}
			// useSSL is echoed only when the parameter was sent, and shows the boolean it was read
			// as.
			if (useSsl != null) {
				writer.writeElement("useSSL", String.valueOf(useSsl2));
			}
			
			writer.endElement();
			writer.close();
		} catch (Exception e) {
			final String msg = e.getMessage();
			LOG.info("Failed: "+msg);
			resp.setContentType("text/xml;charset=iso-8859-1");
			// The status is set before the body is written; if no writer can be obtained, only a
			// warning is logged.
			resp.setStatus(400);
			
			try (PrintWriter out = resp.getWriter()) {
				out.println("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
				out.println("<"+"error"+">"+StringEscapeUtils.escapeXml10(msg)+"</"+"error"+">");
			} catch (IOException e1) {
				LOG.warn("Could not get output writer!", e1);
			}
		}  
	}
	
	private static LicenseKey decodeKey(byte[] key, String data) throws Exception {
		try {
			// The first character of the key is dropped before parsing, and any failure is
			// replaced by a fixed message.
			return LicenseKey.parse(data.substring(1), key);
		} catch (Exception e) {
			throw new Exception("Error decoding key");
		}
	}
	
	private static int parseIntParameter(String name, HttpServletRequest req) {
		try {
			return Integer.parseInt(req.getParameter(name));
		} catch (Exception e) {
			// Any exception, including parseInt failing on a missing parameter, becomes an
			// IllegalArgumentException naming the field, which doGet reports as an XML error.
			throw new IllegalArgumentException("Invalid parameter "+name+", expected an integer.");
		}
	}
}
