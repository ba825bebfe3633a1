package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.GeoDatabase;
import prirotor.server.common.AccessController;
import prirotor.server.vectormodule.VectorServiceAccessController;

/**
 * Opens a session on a vector database (DatabaseOpen?key=K[&amp;db=NAME]). The client
 * key (a licence key made for the database, "S" or "U" and the key encrypted with the database
 * key) names the database its key opens, unless db names it. A plug-in AccessController may
 * decide in place of the key. The reply is a 10-byte header (payload length, or an error code
 * followed by the refusal message) and UTF-8 lines: the handle as it goes into a query, the
 * version of the database and the datasets that may be opened.
 */
public final class DatabaseOpenServlet extends AbstractVectorServlet {
	/**
	 * Used both for the session start and for the first byte of every handle.
	 */
	private final SecureRandom random = new SecureRandom();
	/** Session numbers, counted from a random start. */
	private final AtomicInteger sessions = new AtomicInteger(random.nextInt() & 0x3fffffff);

	public DatabaseOpenServlet(@NonNull VectorService serverContext) {
		super(serverContext, "DatabaseOpen");
	}

	@Override
	void answer(HttpServletRequest request, HttpServletResponse response, ServletOutputStream outputStream) throws IOException {
		String key = request.getParameter("key");
		String name = request.getParameter("db");
		String address = RequestUtil.getClientAddress(request);
		// A key needs at least the leading letter and one character after it, since parseKey drops
		// the first character.
		if (key == null || key.length() < 2) {
			ServerUtil.sendHeaderBlock(outputStream, 999999);
			return;
		}

		DatabaseInfo db = null;
		if (name != null && (db = serverContext.findDataset(name)) == null) {
			logger.info("DatabaseOpen of unknown database " + name + " from " + address);
			ServerUtil.sendHeaderBlock(outputStream, 999997);
			return;
		}

		// A plug-in AccessController decides first; 0 leaves the decision to the client key.
		int decision = 0;
		if (db != null && serverContext.accessController instanceof AccessController)
			decision = ((AccessController) serverContext.accessController).openSession(db.name, key, request.getHeader("Referer"), new int[1]);
		// Only a plug-in decision can be 2 or 3; 1 skips the client key checks below.
		if (decision == 2 || decision == 3) {
			refuse(outputStream, db, address, decision == 2 ? serverContext.invalidKeyMessage : serverContext.expiredMessage);
			return;
		}

		LicenseKey licence = null;
		if (decision != 1) {
			if (db != null) {
				licence = parseKey(key, db.key);
			} else {
				// The key opens the database whose key it was made with.
				for (DatabaseInfo candidate : serverContext.getDatasets()) {
					if ((licence = parseKey(key, candidate.key)) != null) {
						db = candidate;
						break;
					}
				}
			}
			// An "S" key is only accepted over a secure request.
			if (licence == null || !licence.isValid() || (key.charAt(0) == 'S' && !request.isSecure())) {
				refuse(outputStream, db, address, serverContext.invalidKeyMessage);
				return;
			}
			// An expiration of 0 never expires; otherwise the stored value times 65535 is taken as
			// milliseconds since the epoch.
			if (licence.getExpiration() != 0 && new Date(licence.getExpiration() * 65535L).before(new Date())) {
				refuse(outputStream, db, address, serverContext.expiredMessage);
				return;
			}
		}
		// db is set here: a plug-in decision needs a named database, and without one a key is only
		// accepted after a database was found for it.
		if (db.requireSsl && !request.isSecure()) {
			refuse(outputStream, db, address, serverContext.invalidKeyMessage);
			return;
		}

		// The mask keeps the session number non-negative after the counter wraps.
		int session = sessions.incrementAndGet() & 0x7fffffff;
		if (serverContext.accessController instanceof VectorServiceAccessController) {
			CRC32 checksum = new CRC32();
			checksum.update(key.getBytes(StandardCharsets.UTF_8));
			// The controller sees the key only as its CRC32 checksum.
			if (((VectorServiceAccessController) serverContext.accessController).openDatabase(session, checksum.getValue(), db.name) != 1) {
				refuse(outputStream, db, address, serverContext.invalidKeyMessage);
				return;
			}
		}

		// The handle, in the layout VectorModuleUtils.parseHandle reads: expiry, session, 11, the
		// address code, then the public name of the database.
		short addressCode = ServerUtil.parseDottedCode(address);
		MessageEncryptor handleData = new MessageEncryptor(12 + db.name.length());
		handleData.buffer[0] = (byte) random.nextInt();
		handleData.writeInt(1, licence == null ? 0 : (int) licence.getExpiration());
		handleData.writeInt(5, session);
		handleData.buffer[9] = 11;
		handleData.buffer[10] = (byte) addressCode;
		handleData.buffer[11] = (byte) (addressCode >> 8);
		handleData.writeString(12, db.name);
		String handle;
		try {
			handle = handleData.encrypt(VectorModuleUtils.getHandleKey());
		} catch (Exception e) {
			logger.error("Failed to create a handle for " + db.name, e);
			ServerUtil.sendHeaderBlock(outputStream, 999998);
			return;
		}

		// The session number serves as both identifiers; a null result refuses the open.
		if (serverContext.tracker.trackUser(session, session, licence == null ? 0 : licence.getCustomerType(), address, handle, false) == null) {
			logger.warn("DatabaseOpen of " + db.name + " from " + address + " refused, too many users");
			ServerUtil.sendHeaderBlock(outputStream, 999998);
			return;
		}

		StringBuilder reply = new StringBuilder();
		StringBuilder names = new StringBuilder();
		// Stays 0 when no dataset is allowed or listing fails; listing failures are logged and the
		// handle is still sent.
		long version = 0;
		try {
			GeoDatabase database = db.getDatabase();
			for (int i = 0; i < database.nDatasets(); i++) {
				String dataset = database.getDatasetName(i);
				if (VectorModuleUtils.isAllowed(db, dataset)) {
					names.append(dataset).append('\n');
					version = Math.max(version, new File(db.file, dataset).lastModified());
				}
			}
		} catch (Exception e) {
			logger.warn("Failed to list the datasets of " + db.name + " (" + e.getMessage() + ")");
		}
		reply.append(ServerUtil.urlEncode(handle)).append('\n').append(version).append('\n').append(names);

		byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
		// The content length includes the 10-byte header.
		response.setContentLength(data.length + 10);
		byte[] header = new byte[10];
		ServerUtil.encodeHeader(data.length, 0, 0, header);
		outputStream.write(header, 0, 10);
		outputStream.write(data, 0, data.length);
		outputStream.flush();

		if (logger.isDebugEnabled())
			logger.debug("Opened " + db.name + " session " + session + " for " + address);
	}

	/** Answers a refusal: an error header followed by the message. */
	private void refuse(ServletOutputStream outputStream, DatabaseInfo db, String address, String message) throws IOException {
		logger.info("DatabaseOpen" + (db == null ? "" : " of " + db.name) + " from " + address + " refused: " + message);
		byte[] header = new byte[10];
		ServerUtil.encodeHeader(999998, 0, 0, header);
		outputStream.write(header, 0, 10);
		outputStream.write(message.getBytes(StandardCharsets.UTF_8));
		outputStream.flush();
	}

	/** The licence key if the client key was made with this database key, otherwise null. */
	private static LicenseKey parseKey(String key, byte[] databaseKey) {
		try {
			return LicenseKey.parse(key.substring(1), databaseKey);
		} catch (Exception e) {
			return null;
		}
	}
}
