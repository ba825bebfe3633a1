package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import prirotor.RaveException;

/**
 * A record source over an index file, read from wherever {@link #file} was last positioned. The
 * file is number {@link #storeNumber} in the folder {@link #baseUrl}. Closed stores keep their
 * file open in {@link #openFiles}, by file URL, for the next lookup.
 */
final class FileStore implements RecordSource {
    /** The stores not in use whose files are open, by file URL. */
    static final Hashtable<Url, FileStore> openFiles = new Hashtable<Url, FileStore>();

    /** Number of files kept open by {@link #openFiles}. */
    private static final int MAX_OPEN = 8;

    final Url baseUrl;
    final int storeNumber;
    private final File path;

    /** The open file, null when closed. */
    RandomAccessFile file;

    private FileStore(Url baseUrl, int storeNumber, File path) {
        this.baseUrl = baseUrl;
        this.storeNumber = storeNumber;
        this.path = path;
    }

    /** A store for file number storeNumber of the folder: one kept open if there is one. */
    static FileStore obtain(File folder, int storeNumber) {
        Url base = Url.fromDirectory(folder.getAbsolutePath());
        Url key = base.resolve(Integer.toString(storeNumber));
        // Taking the store out of the table gives it to one caller alone until it is kept again.
        FileStore store = openFiles.remove(key);
        // A new store is not open yet; open() must come before fill.
        return store != null ? store : new FileStore(base, storeNumber, new File(folder, Integer.toString(storeNumber)));
    }

    final void open() throws IOException {
        // The file is opened read only.
        file = new RandomAccessFile(path, "r");
    }

    final void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // the file was only read
            }
            file = null;
        }
    }

    /** Closes the kept files beyond the number kept open. */
    static void release() {
        // Stores are closed in the table's iteration order, not by how recently they were used.
        synchronized (openFiles) {
            Iterator<Map.Entry<Url, FileStore>> it = openFiles.entrySet().iterator();
            while (openFiles.size() > MAX_OPEN && it.hasNext()) {
                it.next().getValue().close();
                it.remove();
            }
        }
    }

    @Override
    public final void fill(BitReader reader, int nBytes) throws RaveException {
        // This reads nBytes from the file's current position and moves it on. The caller positions
        // the file first, and fewer remaining bytes throw.
        byte[] data = new byte[nBytes];
        try {
            file.readFully(data);
        } catch (IOException e) {
            throw new RaveException("Index file " + path + " ends early: " + e.getMessage());
        }
        reader.setData(data, 0, nBytes);
    }
}
