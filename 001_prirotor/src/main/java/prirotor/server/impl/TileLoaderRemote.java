/*
 * Sends tile and dynamic-data requests through a RemoteSession and runs them on a TaskRunner.
 * Every request task goes through enqueue, which holds tasks until the session has a handle; the
 * connect listener then flushes them to the executor. Both response kinds begin with a code read
 * by ResponseParser, and codes from 999990 to 999999 are errors. A handle error marks the session
 * disconnected and re-enqueues a task that repeats the request. Any other response carries its
 * data after a 10-byte header.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.RaveException;
import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;

/** 
 * Loads tiles and dynamic data from a remote server.
 */
public final class TileLoaderRemote {
    private static final Logger logger =
        Logger.get("prirotor.internal.TileLoaderRemoteHelper");

    /**
     * Event reported to the EventReceiver when geographic data has been
     * loaded. On success it is passed to receiver.event(), on failure
     * to receiver.error().
     */
    public static final Object geodataEvent =
        new String("TileLoader.GEODATA_EVENT");

    /** Tasks waiting for the remote server connection to be initialized. */
    private final ObjectArray queued = new ObjectArray();

    public final Cache cache;
    public final TaskRunner executor;
    public RemoteSession session;

    public TileLoaderRemote(String url, String accessKey, int timeout,
        EventReceiver receiver, Cache cache, boolean immediate,
        TaskRunner executor)
        throws RaveException
    {
        // The listener calls flushQueue whenever the session reports a connection, which drains
        // tasks queued while no handle was available.
        session = RemoteSession.create(url, accessKey, receiver, timeout,
            executor, immediate, new RemoteSession.ConnectListener() {
                @Override
                public final void connected() {
                    flushQueue();
                }
            });
        this.cache = cache;
        this.executor = executor;
    }

    /**
     * Holds the queue lock while it hands tasks to the executor. The clear in finally drops every
     * queued task even if execute throws partway through.
     */
    private void flushQueue()
    {
        synchronized (queued)
        {
            try
            {
                for (int i = 0; i < queued.size(); i++)
                {
                    Runnable task = (Runnable) queued.get(i);
                    executor.execute(task);
                }
            }
            finally
            {
                queued.clear();
            }
        }
    }

    /**
     * The task is added before the handle check so that an immediate flush includes it. The lock
     * is reentrant, so calling flushQueue while holding it is allowed.
     */
    void enqueue(Runnable task)
    {
        synchronized (queued)
        {
            queued.add(task);

            if (session.getHandle() != null)
            {
                flushQueue();
            }
        }
    }

    private void onTileResponse(byte[] buf, String datasetId, DataReceiver cb)
    {
        byte[] result = null;
        int responseCode = ResponseParser.readCode(buf);

        // Any error code also deletes the cached dataset root, so stale data is not reused.
        if (isErrorCode(responseCode))
        {
            // The reopen task is queued under the level 1, number 0 key. It runs at once if the
            // session still reports a handle; otherwise it waits for the next connect.
            if (responseCode == HANDLE_ERROR)
            {
                session.setConnected(false);

                // Recreate the dataset
                String cacheKey = tileCacheId(datasetId, 1, 0);
                enqueue(new DatasetRootTask(this, datasetId, cb, cacheKey));
            }
            else
            {
                // Code 999997 becomes "Not found", and any other error becomes, for example,
                // "code=999998".
                cb.onError((responseCode == TILE_NOT_FOUND_ERROR)
                    ? "Not found"
                    : "code=" + responseCode);
            }

            // Delete invalid data from cache
            cache.delete(tileCacheId(datasetId, 1, 0));
        }
        else
        {
            // A non-error code is the payload length, and it must be 0..200000 and fit after the
            // header. For example, a 110-byte buffer allows at most 100 bytes.
            if ((responseCode < 0) || (responseCode > 200000)
                || (responseCode > buf.length - 10))
            {
                cb.onError("Illegal tile size");
                return;
            }

            // Tile data follows the 10-byte response header.
            result = new byte[responseCode];
            System.arraycopy(buf, 10, result, 0, responseCode);

            cb.onData(new ByteCursor(result, result.length));
        }
    }


    /** Lowest code reserved for error codes. */
    private static final int MIN_ERROR_CODE                         = 999990;
    /** Highest code reserved for error codes. */
    private static final int MAX_ERROR_CODE                         = 999999;

    /** Server error code. */
    private static final int HANDLE_ERROR                           = 999996;
    /** Server error code. */
    private static final int TILE_NOT_FOUND_ERROR                   = 999997;
    /** Server error code. */
    private static final int UNABLE_TO_OPEN_DATASET_ERROR           = 999998;

    /**
     * The range is inclusive at both ends, so 999990 and 999999 both count as errors.
     */
    public static boolean isErrorCode(int response)
    {
        return
            ((response >= MIN_ERROR_CODE) && (response <= MAX_ERROR_CODE));
    }

    private void onDynamicResponse(byte[] responseData, String[] names,
        String[] values, Object eventId, EventReceiver receiver,
        String dataset, DynamicCallback callback)
    {
        int responseCode = ResponseParser.readCode(responseData);

        if (isErrorCode(responseCode))
        {
            // Unlike tile responses, dynamic responses also retry on 999998, resending the same
            // names and values.
            if ((responseCode == HANDLE_ERROR) ||
                (responseCode == UNABLE_TO_OPEN_DATASET_ERROR))
            {
                session.setConnected(false);

                // Recreate the dataset
                enqueue(new DynamicLoadTask(this, eventId, dataset, names,
                    values, receiver, callback));
            }
            else
            {
                logger.error("Failed to load dynamic data with ID " + eventId
                    + ", got error code " + responseCode + ".");

                reportFailure(eventId, receiver);
            }
        }
        else
        {
            // No length check is made here; the callback reads from offset 10 to the end of the
            // buffer.
            ByteCursor connector = new ByteCursor(responseData,
                responseData.length);
            // Skip the response header.
            connector.offset = 10;

            try
            {
                callback.load(connector);
            }
            catch (RaveException ex)
            {
                // Returns early, so a failed load never raises the success event.
                reportFailure(eventId, receiver);
                logger.error("Failed to load dynamic tile", ex);
                return;
            }

            if (receiver != null)
            {
                receiver.event(geodataEvent, eventId, null,
                    null);
            }
        }
    }

    /** Helper for errors in the above methods */
    private static void reportFailure(Object messageId,
        EventReceiver receiver)
    {
        // With a null receiver, failures are only logged by the callers.
        if (receiver != null)
        {
            receiver.error(geodataEvent, messageId, null,
                "Failed to load data");
        }
    }

    /**
     * Builds a query of the form handle=…&ds=…&key=value. Only the values are URL-encoded, and
     * keys and values must have matching lengths, since keys.length drives the loop.
     */
    public static final class DynamicLoadTask implements Runnable
    {
        private final TileLoaderRemote helper;
        private final Object messageId;
        private final String[] keys;
        private final String[] values;
        private final String datasetId;
        private final EventReceiver receiver;
        private final DynamicCallback callback;

        DynamicLoadTask(TileLoaderRemote helper, Object messageId,
            String datasetId, String[] keys, String[] values,
            EventReceiver receiver, DynamicCallback callback)
        {
            this.helper = helper;
            this.messageId = messageId;
            this.keys = keys;
            this.values = values;
            this.datasetId = datasetId;
            this.receiver = receiver;
            this.callback = callback;
        }

        @Override
        public final void run()
        {
            StringBuffer paramBuffer = new StringBuffer();
            paramBuffer.append("handle=");
            // The handle is read when the task runs, so a re-enqueued task uses the session's
            // current handle.
            paramBuffer.append(helper.session.getHandle());
            paramBuffer.append("&ds=");
            paramBuffer.append(datasetId);

            for (int j = 0; j < keys.length; j++)
            {
                paramBuffer.append('&');
                paramBuffer.append(keys[j]);
                paramBuffer.append('=');
                paramBuffer.append(ServerUtil
                    .urlEncode(values[j]));
            }

            String dynReq = paramBuffer.toString();
            try
            {
                UrlResource resource = helper.session.request(
                    "DatasetDynamic", dynReq).open();

                try
                {
                    helper.onDynamicResponse(Streams
                        .readAll(resource.getInputStream()), keys,
                        values, messageId, receiver, datasetId,
                        callback);
                }
                finally
                {
                    // Releases the resource even when response handling throws.
                    RemoteSession.release(resource);
                }
            }
            catch (java.io.IOException ex)
            {
                logger.error("Failed to load dynamic data with ID "
                    + messageId + ".", ex);

                reportFailure(messageId, receiver);
            }
        }
    }

    /**
     * Opens a dataset with a non-keep-alive DatasetOpen request. It stores the raw response in the
     * cache with tag byte 1 before parsing it. A failed store is logged, but the response is still
     * parsed. When cacheId equals tileCacheId(datasetId, 1, 0), an error response is stored and
     * then deleted again by onTileResponse.
     */
    public static final class DatasetRootTask extends LoadTask
    {
        DatasetRootTask(TileLoaderRemote helper, String datasetId,
            DataReceiver callback, String cacheId)
        {
            super(helper, datasetId, callback, cacheId);
        }

        @Override
        public final void run()
        {
            try
            {
                String dsReq = "handle=" + helper.session.getHandle() 
                    + "&ds=" + datasetId;
                UrlResource.Builder request = helper.
                    session.request("DatasetOpen", dsReq);
                request.keepAlive = false;
                UrlResource resource = request.open();

                try
                {
                    byte[] result = Streams
                            .readAll(resource.getInputStream());

                    try {
                        helper.cache.store(cacheId, (byte) 1, result);
                    } catch (IOException ex) {
                        logger.error(
                            "Failed to store dataset root with cache ID "
                                + cacheId, ex);
                    }

                    helper.onTileResponse(result, datasetId, callback);
                }
                finally
                {
                    RemoteSession.release(resource);
                }
            }
            catch (IOException e)
            {
                // Only the exception message reaches the callback; nothing is logged here.
                callback.onError(e.getMessage());
                return;
            }
        }
    }

    /**
     * Reads only from the cache and sends no network request; the cached bytes are parsed exactly
     * like a server response.
     */
    public static final class TileFetchTask extends LoadTask
    {
        TileFetchTask(TileLoaderRemote helper, String datasetId,
            DataReceiver callback, String cacheId)
        {
            super(helper, datasetId, callback, cacheId);
        }

        @Override
        public final void run()
        {
            byte[] data = helper.cache.retrieve(cacheId);
            helper.onTileResponse(data, datasetId, callback);
        }
    }

    abstract static class LoadTask implements Runnable
    {
        protected final TileLoaderRemote helper;
        protected final String datasetId;
        protected final DataReceiver callback;
        protected final String cacheId;

        /**
         * The constructor is private but still reachable by the nested subclasses, because they
         * share this top-level class.
         */
        private LoadTask(TileLoaderRemote helper, String datasetId,
            DataReceiver callback, String cacheId)
        {
            this.helper = helper;
            this.datasetId = datasetId;
            this.cacheId = cacheId;
            this.callback = callback;
        }
    }

    /**
     * Returns the cache key associated with the specified parameters.
     */
    public final String tileCacheId(String datasetId, int level,
        int number)
    {
        // For example, level 1 and number 0 give the dataset prefix followed by "_1_0"; the char
        // joins as text because the left operand is a String.
        return session.datasetPrefix(datasetId)
            + '_' + level + '_' + number;
    }
}
