package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import prirotor.RaveException;

/**
 * Loads datasets from files. The path is a database folder with one file per dataset, named
 * like the dataset; with the dataset name "" the path is the dataset file itself.
 * <p>
 * A dataset file starts with the 12-byte dataset header, directly followed by the root cluster
 * record. Every other cluster record lies in the same file; the position of a child in its
 * parent's subcluster table is the byte offset of its record in the file.
 */
public final class LocalTileLoader extends LoadSync {

    /** The folder the files are in. */
    private final String root;

    /** The file of the dataset "", when the path is a file. */
    private final String singleFile;

    private final FileSystem files;

    private final LocalState state;

    /**
     * @param path the database folder, or a dataset file
     * @param key the database key; the files are read as they are
     */
    public LocalTileLoader(String path, String key) {
        this(path, key, 0);
    }

    /**
     * @param chunkBytes read the files in chunks of this many bytes; 0 keeps small files in memory
     */
    public LocalTileLoader(String path, String key, long chunkBytes) {
        File f = new File(path);
        // An empty path is the current working directory, taken as the folder.
        if (f.isDirectory() || path.length() == 0) {
            root = f.getAbsolutePath();
            singleFile = null;
        } else {
            // For a file path, the folder is its parent and the file itself is the dataset "".
            root = f.getAbsoluteFile().getParent();
            singleFile = f.getName();
        }
        files = FileSystems.getBlockFileSystem(root, chunkBytes);
        state = new LocalState(path);
    }

    @Override
    public final SessionStatus getState() {
        return state;
    }

    private String fileOf(String datasetName) {
        // "" maps to the file only when the path was a file. Otherwise "" stays empty and openAt
        // rejects it.
        return datasetName.length() == 0 && singleFile != null ? singleFile : datasetName;
    }

    /** Opens the file of a dataset at a byte position. */
    private InputStream openAt(String datasetName, long position) throws IOException {
        String file = fileOf(datasetName);
        // Only files directly in the root folder are opened: names with a separator or a leading
        // ".." are refused.
        if (file.length() == 0 || file.indexOf('/') >= 0 || file.indexOf('\\') >= 0 || file.startsWith(".."))
            throw new IOException("No dataset " + datasetName + " in " + state.name);
        InputStream in = files.openForRead(file);
        long left = position;
        // skip may skip fewer bytes than asked, so it loops. A skip of 0 or less is taken as the
        // end of the file.
        while (left > 0) {
            long n = in.skip(left);
            if (n <= 0) {
                in.close();
                throw new IOException("Record position " + position + " lies beyond the end of " + file);
            }
            left -= n;
        }
        return in;
    }

    /** Reads the root synchronously, on the caller's thread. */
    @Override
    public final void requestRoot(String datasetName, DataReceiver receiver) {
        InputStream in;
        try {
            in = openAt(datasetName, 0);
        } catch (IOException | RuntimeException e) {
            receiver.onError(e.getMessage());
            return;
        }
        try {
            // The stream is closed once onData returns, so the receiver must read everything
            // during that call.
            receiver.onData(new StreamSource(in));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing was written
            }
        }
    }

    @Override
    protected final void processJob(ClusterLoadRequest job) throws IOException {
        if (job.state != 2)
            return;
        // job.y holds the record's byte offset in an int and is read unsigned. For example, y = -1
        // means offset 4294967295.
        InputStream in = openAt(job.cluster.dataset.getName(), job.y & 0xffffffffL);
        try {
            // The stream is closed right after, so completeLoad must read the whole record before
            // returning.
            completeLoad(job, new StreamSource(in));
        } finally {
            in.close();
        }
    }

    /** Hands out the bytes of a stream in order. */
    private static final class StreamSource implements RecordSource {
        private final InputStream in;

        StreamSource(InputStream in) {
            this.in = in;
        }

        @Override
        public final void fill(BitReader reader, int nBytes) throws RaveException {
            // Exactly nBytes are read. A file that ends earlier is reported as a format error.
            byte[] data = new byte[nBytes];
            try {
                Streams.readFully(in, data);
            } catch (IOException e) {
                throw new RaveException("Data format error, record ends early: " + e.getMessage());
            }
            reader.setData(data, 0, nBytes);
        }
    }

    /** The folder as a database: its datasets are the files that start with the header magic. */
    private final class LocalState extends SessionStatus {
        private String[] datasets;

        LocalState(String path) {
            super(path);
        }

        @Override
        public final boolean isClosed() {
            return LocalTileLoader.this.isClosed();
        }

        @Override
        public final String getMessage() {
            return "";
        }

        /**
         * The list is built once and cached, so files added to the folder later are not seen. It
         * is synchronized so concurrent callers build it only once.
         */
        private synchronized String[] list() {
            if (datasets == null) {
                Vector names = new Vector();
                if (singleFile != null) {
                    // In single-file mode the one dataset is listed without checking its header.
                    names.addElement("");
                } else {
                    Vector found = new Vector();
                    try {
                        files.listEntries("", null, false, null, found);
                    } catch (IOException e) {
                        // an unreadable folder holds no datasets
                    }
                    // Sorted by name, so a dataset index always gives the same dataset while the
                    // list is cached.
                    java.util.Collections.sort(found);
                    for (int i = 0; i < found.size(); i++) {
                        String name = (String) found.elementAt(i);
                        if (isDataset(name))
                            names.addElement(name);
                    }
                }
                datasets = new String[names.size()];
                names.copyInto(datasets);
            }
            return datasets;
        }

        /**
         * A dataset starts with the bytes "rave". Any failure to read four bytes counts as no
         * dataset.
         */
        private boolean isDataset(String name) {
            byte[] magic = new byte[4];
            try (InputStream in = files.openForRead(name)) {
                Streams.readFully(in, magic);
            } catch (IOException e) {
                return false;
            }
            return magic[0] == 'r' && magic[1] == 'a' && magic[2] == 'v' && magic[3] == 'e';
        }

        @Override
        public final int getDatasetCount() {
            return list().length;
        }

        @Override
        public final String getDatasetName(int index) {
            return list()[index];
        }

        @Override
        public final String getDatasetPath(String datasetName) {
            return name + "/" + datasetName;
        }

        @Override
        public final boolean needsUpdate() {
            return false;
        }

        @Override
        public final String getVersion() {
            return "";
        }
    }
}
