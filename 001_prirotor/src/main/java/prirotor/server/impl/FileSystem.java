/*
 * Abstract base for path-based storage under a fixed root string. Subclasses supply the listing,
 * existence, length, stream and delete primitives. The final helpers here build tree size,
 * whole-file string reads and batch deletes on top of those primitives. They join a directory path
 * directly with the entry names that listEntries returns.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FileSystem {
	private String root;

	protected FileSystem(String root) {
		this.root = root;
	}

	public String getRoot() {
		return root;
	}

	public abstract void listEntries(String path, String fileExtension,
	        boolean showHidden, Vector directories,
	        Vector files) throws IOException;

	public abstract boolean exists(String path);

	/**
	 * A missing path counts as 0. A directory sums its files and then recurses into its
	 * subdirectories, hidden ones included; path must end with a separator for path+name to form
	 * child paths, and PlainFileSystem lists directories with a trailing slash for the next level.
	 */
	public final long getTreeSize(String path) throws IOException {
		if (!exists(path))
			return 0;
		else if (isDirectory(path)) {
			Vector files = new Vector();
			Vector directories = new Vector();
			listEntries(path, null, true, directories, files);
			long total = 0;
			for (int i = 0; i < files.size(); i++)
				total += lengthOf(path + files.elementAt(i));

			files.removeAllElements();
			for (int i = 0; i < directories.size(); i++)
				total += getTreeSize(path + directories.elementAt(i));

			return total;
		}
		return lengthOf(path);
	}

	protected abstract long lengthOf(String path) throws IOException;

	public abstract OutputStream openForWrite(String path) throws IOException;

	public abstract OutputStream openForAppend(String path) throws IOException;

	public abstract InputStream openForRead(String path) throws IOException;

	public abstract boolean isDirectory(String path) throws IOException;

	/**
	 * Reads in 1 KB chunks until read returns -1, closes the stream even if reading throws, and
	 * then decodes the bytes as UTF-8.
	 */
	public final String readString(String path) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = openForRead(path);
		try {
			byte data[] = new byte[1024];
			int dataRead;
			while ((dataRead = is.read(data, 0, data.length)) >= 0)
				bos.write(data, 0, dataRead);
		} finally {
			is.close();
		}
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * Each entry is appended to path as is, so path must end with a separator; directory entries
	 * from PlainFileSystem.listEntries already end with one.
	 */
	public final void deleteEntries(String path, Vector directories)
	        throws IOException {
		for (int i = 0; i < directories.size(); i++) {
			String directory = directories.elementAt(i).toString();
			deleteRecursively(path + directory);
		}
	}

	public abstract void deleteRecursively(String path) throws IOException;

	public abstract long deleteFile(String path) throws IOException;

	public final void deleteFiles(String path, Vector files) throws IOException {
		for (int i = 0; i < files.size(); i++) {
			String file = files.elementAt(i).toString();
			deleteFile(path + file);
		}
	}
}
