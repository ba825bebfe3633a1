package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * Opens a dataset of the database of a handle (DatasetOpen?handle=H&amp;ds=NAME). The reply is a
 * 10-byte header tagged with the root's place (1, 0) and the dataset's 12-byte header and root
 * cluster record, or a header with an error code: 999999 bad parameters, 999998 a bad handle or a
 * refusal, 999997 no such dataset, 999996 an expired handle or one of another address.
 */
public final class DatasetOpenServlet extends AbstractVectorServlet {
	public DatasetOpenServlet(@NonNull VectorService serverContext) {
		super(serverContext, "DatasetOpen");
		// TypeTable is set up here because readRecord takes the class index object from it.
		TypeTable.initialize();
	}

	@Override
	void answer(HttpServletRequest request, HttpServletResponse response, ServletOutputStream outputStream) throws IOException {
		String handle = request.getParameter("handle");
		String dataset = request.getParameter("ds");
		String address = RequestUtil.getClientAddress(request);
		// Only ds is checked here; the handle is left to parseHandle, and a null result ends the
		// request with nothing more written here.
		if (dataset == null) {
			ServerUtil.sendHeaderBlock(outputStream, 999999);
			return;
		}

		HandleInfo info = parseHandle(outputStream, handle, address);
		if (info == null)
			return;

		DatabaseInfo db = serverContext.findDataset(info.publicCode);
		File file = datasetFile(outputStream, info, db, dataset, controller -> controller.openDataset(info.handleNumber, dataset, db.name));
		if (file == null)
			return;

		byte[] data;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// The file starts with the dataset's 12-byte header and the root cluster record right
			// after it, so both are read as one record from offset 0.
			data = readRecord(in, 0, 12);
		} catch (IOException | RaveException | RuntimeException e) {
			logger.warn("DatasetOpen failed to read " + db.name + "." + dataset + " (" + e + ")");
			ServerUtil.sendHeaderBlock(outputStream, 999998);
			return;
		}

		response.setContentLength(data.length + 10);
		byte[] header = new byte[10];
		// Tagged as library 1, position 0, the place of the root.
		ServerUtil.encodeHeader(data.length, 1, 0, header);
		outputStream.write(header, 0, 10);
		outputStream.write(data, 0, data.length);
		outputStream.flush();

		// Logged only for a full reply; every error path returns before this.
		serverContext.tracker.log(handle, false, info.handleNumber, address);
	}

	/**
	 * Reads a cluster record of a dataset file, with the given number of bytes before it: its
	 * 6-byte prefix holds the length of its class index, whose rows give the lengths of the tables
	 * that follow.
	 */
	static byte[] readRecord(RandomAccessFile in, long position, int headerSize) throws IOException, RaveException {
		in.seek(position);
		byte[] prefix = new byte[headerSize + 6];
		in.readFully(prefix);
		BitReader r = new BitReader();
		r.setData(prefix, headerSize, 6);
		// The first 16 bits of the prefix are skipped; only the second 16 give the length of the
		// class index.
		r.readBits(16);
		int indexSize = r.readBits(16);

		byte[] index = new byte[indexSize];
		in.readFully(index);
		r.setData(index, 0, indexSize);
		DataTable classIndex = new DataTable();
		classIndex.classObject = TypeTable.getClassIndexObject();
		classIndex.allocate();
		classIndex.read(r);
		long size = 0;
		// Row sizes are read as unsigned 32-bit values and summed in a long. With headerSize 12,
		// an index of 40 bytes and rows of 100 and 250, the record is 18 + 40 + 350 = 408 bytes.
		for (int row = 1; row <= classIndex.sizes[0]; row++)
			size += classIndex.getInt(row, (short) 1) & 0xffffffffL;

		byte[] record = new byte[prefix.length + indexSize + (int) size];
		System.arraycopy(prefix, 0, record, 0, prefix.length);
		System.arraycopy(index, 0, record, prefix.length, indexSize);
		in.readFully(record, prefix.length + indexSize, (int) size);
		return record;
	}
}
