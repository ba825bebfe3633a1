/*
 * Loads the data of route parts. RoutePartLoader only holds a name, a task runner and a dataset
 * source. LoadTask is the Runnable that handles one part: it opens the part's dataset by route
 * name and part number, reads it fully, and decodes it into the part with a BitReader. Decoding is
 * skipped for a closed route, a decoding failure closes the route, and I/O failures are only
 * logged.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.RaveException;
import prirotor.Route;
import prirotor.RoutePart;

public final class RoutePartLoader {
    public final String name;
    public final DatasetSource loader;
    public final TaskRunner taskRunner;

    public RoutePartLoader(String name, TaskRunner taskRunner, DatasetSource loader) {
        super();
        
        this.name = name;
        this.taskRunner = taskRunner;
        this.loader = loader;
    }
    
    public static final class LoadTask implements Runnable {
        
        private final String routeName;
        private final DatasetSource partLoader;
        private final RoutePart part;

        private LoadTask(String routeName, RoutePart part, DatasetSource partLoader) {
            this.routeName = routeName;
            this.part = part;
            this.partLoader = partLoader;
        }

        // the last argument is ignored
        public LoadTask(String routeName, RoutePart part, DatasetSource partLoader, byte unused) {
            this(routeName, part, partLoader);
        }

        @Override
        public final void run() {
            try {
                
                final Url url = partLoader.openDataset(routeName, part.number());
                final byte[] bytes = UrlReader.open(url).readAll();

                final prirotor.Route routeValue = part.route;

                // The bytes are read even when the route is closed, but then nothing is decoded
                // and onPartLoaded is not called.
                if (!routeValue.isClosed()) {
                    final BitReader reader = new BitReader();
                    reader.setData(bytes, 0, bytes.length);

                    try {
                        part.data.load(reader);
                        // Set only after load returns normally.
                        part.loaded = true;
                    } catch (RaveException e) {
                        Route.logger.error(e.getMessage() + " Route closed.");
                        routeValue.close();
                    }

                    // Runs after both a successful load and a decode failure, so the route is told
                    // in either case; on failure, close has already run.
                    routeValue.onPartLoaded();
                }
            } catch (final IOException e) {
                logger.error("Problem loading route part "+part.number(), e);
            }
        }
        
    }
    
    
    /**
     * Logs I/O failures only; decode failures go to Route.logger instead.
     */
    private static final Logger logger = Logger.get("prirotor.RoutePartLoader");
}
