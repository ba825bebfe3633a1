package prirotor.map;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.labeler.Labeler;
import prirotor.labeler.QuickLabeler;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.ColorSpec;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.DatasetOpener;
import prirotor.server.impl.FontSpec;
import prirotor.server.impl.GeoDatasetResolver;
import prirotor.server.impl.ImageSymbol;
import prirotor.server.impl.ViewUtils;

/**
 * What the layers of one map share: named styles, the datasets they draw, Hershey fonts and the
 * labeler that places the labels of all label layers together.
 * <p />
 * Read from the children of the map element:
 * <pre>
 * &lt;Resources&gt;
 *   &lt;Color name="water" value="150 180 255"/&gt;
 *   &lt;Font name="big" value="SansSerif-BOLD-14"/&gt;
 *   &lt;Symbol name="pin" file="pin.png"/&gt;
 *   &lt;Dataset database="data" name="roads" cacheSize="2000000"/&gt;
 * &lt;/Resources&gt;
 * &lt;Labeler class="prirotor.labeler.QuickLabeler" tryMode="5"/&gt;
 * </pre>
 * Styles are referred to from layers as "$name".
 */
public final class MapResources {

    /** Named styles. */
    public final ResourceTable resourceTable = new ResourceTable();

    /** The datasets of the map, opened once and shared by the layers. */
    public final Datasets datasets;

    /** Hershey fonts loaded by label layers, made on first use. */
    public Vector fonts;

    /**
     * One labeler per map, so the labels of all label layers are placed against each other.
     */
    private final Labeler labeler;

    /** Resources with no styles, the default labeler, and datasets opened by name. */
    public MapResources() {
        // No shared threads or caches are given in this case.
        this.datasets = new Datasets(new GeoDatasetResolver(), null);
        this.labeler = new QuickLabeler();
    }

    /**
     * Reads the resources of a map element.
     *
     * @param mapNode the map element
     * @param opener opens the datasets of a database
     * @param shared threads and caches shared with other maps
     */
    public MapResources(ConfigNode mapNode, DatasetOpener opener, SharedResources shared)
            throws ConfigException {
        this.datasets = new Datasets(opener, shared);
        // Several Resources elements are allowed, and a later entry with the same name replaces an
        // earlier one.
        ConfigNode[] resources = mapNode.getSubNodes("Resources");
        for (int r = 0; r < resources.length; r++) {
            ConfigNode[] nodes = resources[r].getSubNodes();
            for (int i = 0; i < nodes.length; i++) {
                ConfigNode n = nodes[i];
                String kind = n.getName();
                if (kind.equals("Color")) {
                    resourceTable.colors.put(n.getValue("name"), ViewUtils.getColorSpec(n, "value", null, null));
                } else if (kind.equals("Font")) {
                    resourceTable.fonts.put(n.getValue("name"), ViewUtils.getFontSpec(n, "value", null, null));
                } else if (kind.equals("Symbol")) {
                    resourceTable.symbols.put(n.getValue("name"), ViewUtils.getSymbolSpec(n, "file", null, null));
                } else if (kind.equals("Dataset")) {
                    String database = n.getValue("database", "");
                    // Relative database paths are resolved against the element, so the key matches
                    // the absolute path given to getDataset.
                    if (database.length() > 0) database = n.absolutePath(database);
                    // A cache size of 0 means none was given; only positive sizes are applied when
                    // the dataset opens.
                    datasets.cacheSizes.put(Datasets.key(database, n.getValue("name")),
                            Integer.valueOf(n.getValue("cacheSize", 0)));
                } else {
                    // An unknown child stops the whole map from loading.
                    throw new ConfigException("Unknown resource <" + kind + ">.");
                }
            }
        }
        ConfigNode labelerNode = mapNode.getSubNode("Labeler");
        if (labelerNode == null) {
            this.labeler = new QuickLabeler();
        } else {
            String className = labelerNode.getValue("class", QuickLabeler.class.getName());
            try {
                // The class needs a public constructor without arguments.
                this.labeler = (Labeler) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new ConfigException("Labeler " + className + " could not be made: " + e);
            }
            // Configured only when a Labeler element exists; the default labeler keeps its own
            // settings.
            this.labeler.configure(labelerNode);
        }
    }

    /** The labeler shared by the label layers of the map. */
    public final Labeler getLabeler() {
        return labeler;
    }

    /** Closes the datasets. */
    public final void close() {
        datasets.close();
    }

    /** Named colours, fonts and symbols. */
    public static final class ResourceTable {
        final Hashtable colors = new Hashtable();
        final Hashtable fonts = new Hashtable();
        final Hashtable symbols = new Hashtable();

        /** The colour of that name, or null. */
        public final ColorSpec getColor(String name) {
            return (ColorSpec) colors.get(name);
        }

        /** The font of that name, or null. */
        public final FontSpec getFont(String name) {
            return (FontSpec) fonts.get(name);
        }

        /** The symbol of that name, or null. */
        public final ImageSymbol getSymbol(String name) {
            return (ImageSymbol) symbols.get(name);
        }
    }

    /**
     * Opens datasets on first request and hands the same dataset to every layer that asks for
     * it again. A database is a local folder or an http address; the key, when given, is passed
     * on to it.
     */
    public static final class Datasets {
        private final DatasetOpener opener;
        private final SharedResources shared;
        private final Map<String, GeoDatabase> databases = new HashMap<>();
        private final Map<String, GeoDataset> opened = new HashMap<>();
        /** Cache sizes of the Dataset resources, by database and dataset name. */
        final Map<String, Integer> cacheSizes = new HashMap<>();

        Datasets(DatasetOpener opener, SharedResources shared) {
            this.opener = opener;
            this.shared = shared;
        }

        static String key(String database, String dataset) {
            // A newline separates the parts. The same form keys a database by its access key and a
            // dataset by its name.
            return database + '\n' + dataset;
        }

        /**
         * The dataset of the database, or null when the database has no such dataset.
         *
         * @param database absolute path or URL of the database
         * @param accessKey key for the database, or an empty string
         * @param dataset name of the dataset
         */
        public final synchronized GeoDataset getDataset(String database, String accessKey, String dataset)
                throws RaveException {
            String k = key(database, dataset);
            // Datasets are cached by database and name only. A later request with another access
            // key gets the dataset opened first.
            GeoDataset ds = opened.get(k);
            if (ds != null) return ds;
            String dbKey = key(database, accessKey);
            GeoDatabase db = databases.get(dbKey);
            if (db == null) {
                // An empty access key is passed on as null.
                db = GeoDatabase.create(database, accessKey.length() > 0 ? accessKey : null, null, shared);
                databases.put(dbKey, db);
            }
            ds = opener.openDataset(db, dataset);
            // A dataset that is not found is not cached, so the next request asks the database
            // again.
            if (ds == null) return null;
            Integer size = cacheSizes.get(k);
            // The cache size is applied once, when the dataset is first opened.
            if (size != null && size.intValue() > 0) ds.setMaxCacheSize(size.intValue());
            opened.put(k, ds);
            return ds;
        }

        /** Closes the databases and with them their datasets. */
        final synchronized void close() {
            for (Iterator<GeoDatabase> i = databases.values().iterator(); i.hasNext();) {
                i.next().close();
            }
            // With both maps cleared, a later getDataset opens everything again.
            databases.clear();
            opened.clear();
        }
    }
}
