package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.GeoDataset;
import prirotor.RaveException;

/**
 * Reads cluster records of a dataset (DatasetRead?handle=H&amp;ds=NAME[&amp;v=N]&amp;bounds=x0+y0+x1+y1
 * &amp;level=L&amp;tileinfo=...). tileinfo holds seven numbers for each cluster asked for: its lower
 * x and y, its upper x and y, its level, and the library and position of its record. Each record
 * is sent behind a 10-byte header tagged with its library and position; below a cluster whose
 * level is above L, the children that overlap the bounds follow, as the client expects them in
 * the same reply. Errors are sent as in DatasetOpen.
 */
public final class DatasetReadServlet extends AbstractVectorServlet {
	public DatasetReadServlet(@NonNull VectorService serverContext) {
		super(serverContext, "DatasetRead");
		TypeTable.initialize();
	}

	@Override
	void answer(HttpServletRequest request, HttpServletResponse response, ServletOutputStream outputStream) throws IOException {
		String handle = request.getParameter("handle");
		String dataset = request.getParameter("ds");
		String address = RequestUtil.getClientAddress(request);
		int level;
		int[] bounds, tiles;
		try {
			// A missing parameter fails here too: parseInt of null and trim of null both throw
			// RuntimeExceptions, which the catch below turns into 999999.
			level = Integer.parseInt(request.getParameter("level"));
			bounds = parseNumbers(request.getParameter("bounds"));
			tiles = parseNumbers(request.getParameter("tileinfo"));
			// An empty tileinfo is accepted and sends no records; any other count must be a
			// multiple of seven.
			if (dataset == null || bounds.length != 4 || tiles.length % 7 != 0)
				throw new IllegalArgumentException();
		} catch (RuntimeException e) {
			logger.debug("Illegal parameters in request: " + request.getQueryString());
			ServerUtil.sendHeaderBlock(outputStream, 999999);
			return;
		}

		HandleInfo info = parseHandle(outputStream, handle, address);
		if (info == null)
			return;

		DatabaseInfo db = serverContext.findDataset(info.publicCode);
		File file = datasetFile(outputStream, info, db, dataset,
				controller -> controller.readTile(info.handleNumber, dataset, db.name, level, bounds[0], bounds[1], bounds[2], bounds[3]));
		if (file == null)
			return;

		Reader reader;
		try {
			reader = new Reader(db.openDataset(dataset), new RandomAccessFile(file, "r"), outputStream, level, bounds);
		} catch (IOException | RaveException | RuntimeException e) {
			logger.warn("DatasetRead failed to open " + db.name + "." + dataset + " (" + e + ")");
			ServerUtil.sendHeaderBlock(outputStream, 999998);
			return;
		}
		try {
			// In each group of seven, index 4 is the level, 5 the library and 6 the position.
			for (int i = 0; i < tiles.length; i += 7)
				reader.send(tiles[i + 5], tiles[i + 6], tiles[i + 4]);
		} catch (RaveException | RuntimeException e) {
			// The records sent so far stay; the error after them makes the client fail the
			// clusters still missing, which it asks for again.
			logger.warn("DatasetRead failed to read " + db.name + "." + dataset + " (" + e + ")");
			ServerUtil.sendHeaderBlock(outputStream, 999998);
		} finally {
			// The file is closed whether or not every record went out.
			reader.in.close();
		}
		outputStream.flush();

		if (serverContext.tracker.isExtended())
			serverContext.tracker.logWithValues(handle, reader.records,
					new double[] {bounds[0], bounds[1], bounds[2], bounds[3]}, reader.records, dataset, info.handleNumber, address);
		else
			serverContext.tracker.log(handle, false, info.handleNumber, address);
		// Throttled by the bytes actually sent, headers included, clamped to the int range.
		serverContext.throttle((int) Math.min(reader.bytes, Integer.MAX_VALUE));
	}

	/** The integers of a list separated by '+' (or the spaces they become in a query). */
	private static int[] parseNumbers(String list) {
		// A '+' in the query may arrive as a space, so both separate items. "10+20 30" gives [10,
		// 20, 30].
		String[] items = list.trim().split("[ +]+");
		// Splitting a blank string gives one empty item, which parseInt would reject; it means no
		// numbers.
		if (items.length == 1 && items[0].length() == 0)
			return new int[0];
		int[] numbers = new int[items.length];
		for (int i = 0; i < items.length; i++)
			numbers[i] = Integer.parseInt(items[i]);
		return numbers;
	}

	/** Sends the records of one request. */
	private final class Reader {
		final GeoDataset dataset;
		final RandomAccessFile in;
		final ServletOutputStream out;
		final int level;
		final int[] lower, upper;
		int records;
		long bytes;

		Reader(GeoDataset dataset, RandomAccessFile in, ServletOutputStream out, int level, int[] bounds) {
			this.dataset = dataset;
			this.in = in;
			this.out = out;
			this.level = level;
			// bounds is x0 y0 x1 y1: the lower and upper corners.
			this.lower = new int[] {bounds[0], bounds[1]};
			this.upper = new int[] {bounds[2], bounds[3]};
		}

		/**
		 * Sends the record at (library, position), then, while its level is above the level asked
		 * for, the children that overlap the bounds. Once maxBytesPerRequest bytes are sent, the
		 * next record fails the request instead.
		 */
		void send(int library, int position, int clusterLevel) throws IOException, RaveException {
			// The limit is checked before a record is read, so the record that crosses it is still
			// sent whole; only the next one fails.
			if (bytes >= serverContext.maxResults)
				throw new RaveException("More than maxBytesPerRequest bytes asked for");
			// The position is taken as unsigned so offsets of 2^31 and above still seek; cluster
			// records have no header before them.
			byte[] record = DatasetOpenServlet.readRecord(in, position & 0xffffffffL, 0);
			byte[] header = new byte[10];
			ServerUtil.encodeHeader(record.length, library, position, header);
			out.write(header, 0, 10);
			out.write(record, 0, record.length);
			records++;
			// Counts the 10-byte header of every record as well.
			bytes += 10 + record.length;

			if (level < clusterLevel) {
				// The record is parsed as the client parses it, to find its children.
				GeoCluster cluster = new GeoCluster(dataset, null, (short) 0);
				cluster.load(dataset, new ByteCursor(record, record.length));
				// The level is the one passed in, from tileinfo or from the parent.
				cluster.level = clusterLevel;
				for (short i = 0; i < cluster.children.length; i++) {
					GeoCluster child = (GeoCluster) cluster.newChild(i);
					if (ServerUtil.overlapsBox(lower, upper, child.getLowerBounds(), child.getUpperBounds()))
						send(cluster.getAddress(i), cluster.getSize(i), child.level);
				}
			}
		}
	}
}
