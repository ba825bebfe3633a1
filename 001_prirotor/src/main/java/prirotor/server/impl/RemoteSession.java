package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import prirotor.RaveException;
import prirotor.misc.EventReceiver;

/**
 * A session with a database on a vector server. Opening it asks
 * <code>&lt;url&gt;/DatabaseOpen?key=..&amp;id=..</code> for a handle; the reply is a 10-byte record
 * header (payload length, or an error code 999990 to 999999) and UTF-8 text lines: the handle,
 * the version of the database, then the names of its datasets. Later requests carry the handle.
 */
public final class RemoteSession extends SessionStatus {
    private static final Logger LOG = Logger.get("prirotor.RemoteSession");

    /** Called when the session has a handle. */
    public interface ConnectListener {
        /**
         * Runs on the thread that fetched the handle: the caller's with immediate set, otherwise
         * the executor's.
         */
        void connected();
    }

    /** False in offline mode: nothing is fetched from the server. */
    public boolean online = true;

    /** Non-null when the records received are reported: then it is the sink. */
    public EventReceiver metadata;

    /** Receives an event for each record received. */
    public EventReceiver metadataSink;

    private final String url;
    private final String key;
    private final int clientId;
    private final TaskRunner executor;
    private final ConnectListener listener;

    private String handle;
    private String version = "";
    private String[] datasets = new String[0];
    private String message = "";
    private boolean connecting = false;

    private RemoteSession(String url, String key, EventReceiver receiver, int clientId, TaskRunner executor,
            ConnectListener listener) {
        super(url);
        // One trailing slash is removed so that "/" + command does not make a double slash; "a/b/"
        // becomes "a/b".
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.key = key;
        this.clientId = clientId;
        this.executor = executor;
        this.listener = listener;
        // Both receivers start as the same object.
        this.metadata = receiver;
        this.metadataSink = receiver;
    }

    /**
     * Opens a session. With immediate set the handle is fetched before this returns; otherwise
     * it is fetched in the background.
     *
     * @param clientId a number of the client, sent along
     */
    public static RemoteSession create(String url, String key, EventReceiver receiver, int clientId,
            TaskRunner executor, boolean immediate, ConnectListener listener) throws RaveException {
        RemoteSession session = new RemoteSession(url, key, receiver, clientId, executor, listener);
        if (immediate) {
            // connecting is set before the fetch so awaitConnection waits for it, and flush does
            // not start a second one.
            synchronized (session) {
                session.connecting = true;
            }
            if (!session.connect())
                throw new RaveException("Can not open database " + url + ": " + session.message);
        } else {
            // In offline mode flush fetches nothing, and the handle stays null.
            session.flush();
        }
        return session;
    }

    /** Fetches a handle; returns false on failure. */
    private boolean connect() {
        // The key is URL-encoded; without a key only the id is sent.
        String query = "id=" + clientId + (key != null ? "&key=" + ServerUtil.urlEncode(key) : "");
        String failure;
        try {
            UrlResource resource = request("DatabaseOpen", query).open();
            try {
                byte[] reply = Streams.readAll(resource.getInputStream());
                // A reply shorter than the 10-byte header gets -1. Error codes are rejected before
                // the code is used as a length, and a length longer than the bytes received is
                // rejected too.
                int code = reply.length < 10 ? -1 : ResponseParser.readCode(reply);
                if (code < 0 || TileLoaderRemote.isErrorCode(code) || code > reply.length - 10) {
                    failure = "code=" + code;
                } else {
                    String[] lines = new String(reply, 10, code, StandardCharsets.UTF_8).split("\n");
                    ArrayList<String> names = new ArrayList<>();
                    // Dataset names start at the third line; blank lines are skipped.
                    for (int i = 2; i < lines.length; i++)
                        if (lines[i].length() > 0)
                            names.add(lines[i]);
                    // State is changed and waiters are woken under the lock. The listener is
                    // called after the lock is released, so its callback runs without this monitor
                    // held.
                    synchronized (this) {
                        handle = lines[0];
                        version = lines.length > 1 ? lines[1] : "";
                        datasets = names.toArray(new String[names.size()]);
                        message = "";
                        connecting = false;
                        notifyAll();
                    }
                    listener.connected();
                    return true;
                }
            } finally {
                // The stream is released on success and on failure alike.
                release(resource);
            }
        } catch (IOException | RuntimeException e) {
            failure = e.toString();
        }
        LOG.error("Can not open database " + url + ": " + failure);
        // connecting is cleared without a handle, so a later flush can try again.
        synchronized (this) {
            message = failure;
            connecting = false;
            notifyAll();
        }
        return false;
    }

    /** The handle, or null while there is none. */
    public final synchronized String getHandle() {
        return handle;
    }

    /**
     * Going online does not start a fetch by itself; the next flush does.
     */
    public final synchronized void setOnline(boolean online) {
        this.online = online;
    }

    /** Marks the handle as no longer valid; a new one is fetched. */
    public final void setConnected(boolean connected) {
        // true is ignored; only false drops the handle and fetches a new one.
        if (!connected) {
            synchronized (this) {
                handle = null;
            }
            flush();
        }
    }

    /** Starts fetching a handle when there is none and none is being fetched. */
    public final void flush() {
        synchronized (this) {
            // The check and the setting of connecting happen in one lock, so concurrent calls
            // start only one fetch.
            if (handle != null || connecting || !online)
                return;
            connecting = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /** The prefix of the cache ids of a dataset. */
    public final String datasetPrefix(String datasetName) {
        return url + "/" + datasetName;
    }

    /** A request of a command of the server, such as "DatasetRead", with its query string. */
    public final UrlResource.Builder request(String command, String query) {
        // The query is appended as given, so its values must already be URL-encoded.
        return UrlResource.builder(Url.parse(url + "/" + command + "?" + query));
    }

    /** Closes the stream of a resource. */
    public static void release(UrlResource resource) {
        try {
            resource.stream.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** Waits up to 20 s for a running handle fetch to end. */
    private synchronized void awaitConnection() {
        // The deadline is fixed once, so wakeups that return early do not extend the 20 s.
        long end = System.currentTimeMillis() + 20000;
        // Returns at once when no fetch is running, even without a handle. Callers then see the
        // last known state, which is empty before the first success.
        while (connecting && handle == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public final boolean isClosed() {
        return false;
    }

    @Override
    public final synchronized String getMessage() {
        return message;
    }

    @Override
    public final int getDatasetCount() {
        awaitConnection();
        synchronized (this) {
            return datasets.length;
        }
    }

    @Override
    public final String getDatasetName(int index) {
        awaitConnection();
        synchronized (this) {
            // The list can be replaced by a reconnect between getDatasetCount and this call; an
            // index out of range throws.
            return datasets[index];
        }
    }

    @Override
    public final String getDatasetPath(String datasetName) {
        return datasetPrefix(datasetName);
    }

    /** The cached records may be older than the server's. */
    @Override
    public final boolean needsUpdate() {
        // Always true, so cached records are always checked against the server.
        return true;
    }

    @Override
    public final String getVersion() {
        awaitConnection();
        synchronized (this) {
            return version;
        }
    }
}
