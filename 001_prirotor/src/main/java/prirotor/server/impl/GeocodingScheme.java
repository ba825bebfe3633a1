package prirotor.server.impl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.crs.CrsManager;
import prirotor.crs.CrsTransformer;
import prirotor.misc.ConfigNode;
import prirotor.server.common.RequestAccessController;

/** A geocoding scheme. May extend another scheme (its parent), whose data it then shares.
 * <p/>
 * <h2>Geocoding scheme configuration XML element</h2>
 * 
 * <ul>
 * <li><code>name</code>:
 * Name of the scheme.</li>
 * <li><code>parent</code>:
 * If the scheme is defined as an extension of another scheme, set this to the name of the parent.</li>
 * <li><code>crs</code>:
 * CRS to reproject the source data to.</li>
 * <li><code>rootPartition</code>:
 * The name of the base partition. Defaults to <code>root</code>.</li>
 * <li><code>charset</code>:
 * The character set used for data in the database. If not specified, the parent's charset is used, else UTF-8.
 *  Example values are IBM287, Latin1</li>
 * <li><code>numberFormat</code>:
 * Defines how the address number matcher works. One of NUMBER (only match addresses consisting only of a number),
 * NUMBERFIRST (number first, anything after), NUMBERLAST (anything before, number last) and NUMBERSOMEWHERE (anything
 * before, number and then anything after). Defaults to NUMBER.</li>
 * <li><code>PartitionStyle / partition</code>:
 * Name of a partition.</li>
 * <li><code>PartitionStyle / formatter</code>:
 * Name of an AddressFormatter to use for the partition.</li>
 * <li><code>loadOnDemand</code>: 
 * Set to true to do lazy loading of partition data.</li>
 * <li><code>AccessController / Argument / name,value</code>:
 * Name and value of an optional argument.</li>
 * </ul>
 */
public final class GeocodingScheme {
  private static String[] EMPTY = new String[0];

  /** Charset used for data in the database. */
  @NonNull
  String charset = "UTF-8";

  /** Name of the scheme. */
  @NonNull
  public final String name;

  /** Unit used in the scheme. */
  @NonNull
  DistanceUnit units;

  /** Transformer from source data. May be null, meaning that no reprojection is needed. */
  @Nullable
  CrsTransformer transformer;

  /** CRS of the source data. */
  @NonNull
  final String crs;

  @NonNull
  final SearchSettings query;

  /** All partitions in the geocoding scheme, including those whose data is defined in the parent scheme. */
  @NonNull
  List<GeocodePartition> partitions = new ArrayList<>();

  /** Style for each partition that can have a style. Both data and style may be defined in the parent scheme. */
  private Map<String,AddressStringFormatter> partitionStyles = new HashMap<>();

  /** Formatters by name, including those inherited from the parent scheme. */
  Map<String,AddressStringFormatter> formatters = new HashMap<>();

  private static final Logger logger = Logger.getLogger("prirotor.server.geocodemodule.GeocodingScheme");
  
  LanguageCodes dataStore;

  /** Normalizers by name and alias. */
  @NonNull
  private Map<String, GeocodeConfig> normalizers = new HashMap<>();

  /** Parent scheme, if the scheme is configured as an extension of another scheme. */
  @Nullable
  public final GeocodingScheme parent;

  /** The base partition in the scheme. */
  @NonNull
  final GeocodePartition rootPartition;

  /** Range address matcher from the road network. */
  @Nullable
  HouseNumberMatcher roadNetwork;

  /** Point address matcher. */
  @Nullable
  PointFinder pointAddresses;

  /** Names of the parent's partitions to keep, if configured. */
  @Nullable
  HashSet<String> partitionFilter;

  /** See <code>&lt;numberFormat&gt;</code>. */
  @NonNull
  String numberFormat = "[0-9]+";

  /** Access controller for requests, or null if none is configured. */
  final RequestAccessController accessController;

  /** Class loader used to load plugins. */
  private final @NonNull ClassLoader classLoader;

  /** Geocoding database, if at the top level of the scheme structure. */
  @Nullable
  private final GeocoderDatabase database;

  /** Creates a new scheme and runs initializers.
   * @param override name of the scheme, or null to take it from the configuration */
  public GeocodingScheme(
      @NonNull final ConfigNode config, @Nullable String override, @Nullable SchemeResolver resolver,
      @NonNull String basePath, final boolean loadOnDemand, @Nullable ClassLoader loader, @NonNull SharedResources res)
      throws Exception {
    // An explicit override name takes precedence over the configured name, so one configuration
    // node can be loaded under several names.
    this.name = override == null ? config.getValue("name") : override;
    this.classLoader = loader == null ? getClass().getClassLoader() : loader;
    String parentName = config.getValue("parent", (String)null);
    // Without a resolver the parent cannot be looked up, so a configured parent name then also
    // ends in the exception below.
    this.parent = parentName == null || resolver == null ? null : resolver.resolve(parentName);
    if (this.parent == null && parentName != null)
      throw new RaveException("Unknown parent, " + parentName + ", in scheme " + name);
    this.accessController = createAccessController(config.getSubNode("AccessController"));
    {
      // A missing DefaultQuery element is replaced by an empty map node, so the query settings
      // always exist and can still take defaults from the parent.
      ConfigNode node = config.getSubNode("DefaultQuery");
      if (node == null)
        node = new MapConfigNode(new HashMap<String,Object>(), "dummyQuery", false);
      this.query = new SearchSettings(node, parent, false);
    }
    // The charset falls back to the parent's charset before UTF-8, so an extension keeps reading
    // the parent's data with the same encoding.
    charset = config.getValue("charset", parent == null ? charset : parent.charset);

    String format = config.getValue("numberFormat", (String)null);
    {
      // Each format name maps to a regular expression, and matching is case-insensitive. For
      // example, NUMBERLAST gives ".*[0-9]+", which accepts "Main Street 12" but not "12A". An
      // unknown name fails the whole scheme rather than silently using the default.
      if (format != null) {
        if (format.equalsIgnoreCase("NUMBER"))
          numberFormat = "[0-9]+";
        else if (format.equalsIgnoreCase("NUMBERFIRST"))
          numberFormat = "[0-9]+.*";
        else if (format.equalsIgnoreCase("NUMBERLAST"))
          numberFormat = ".*[0-9]+";
        else if (format.equalsIgnoreCase("NUMBERSOMEWHERE"))
          numberFormat = ".*[0-9]+.*";
        else
          throw new RaveException("Invalid value for numberFormat in Scheme configuration: " + format);
      }
    }

    // Used when the metadata table gives no crs. An extension overwrites it with the parent's crs.
    String crsFromMetadata = "EPSG:4326";
    // An extension shares the parent's matchers, data store, root partition, units and
    // transformer. It owns no database, so close() leaves the shared data to the parent.
    if (parent != null) {
      database = null;
      dataStore = parent.dataStore;

      roadNetwork = parent.roadNetwork;
      pointAddresses = parent.pointAddresses;
      // These are copies, so filtering partitions or adding normalizers, formatters and styles
      // never changes the parent's collections.
      partitions = new ArrayList<>(parent.partitions);
      rootPartition = parent.rootPartition;
      units = parent.units;
      transformer = parent.transformer;

      normalizers = new HashMap<>(parent.normalizers);
      formatters = new HashMap<>(parent.formatters);
      partitionStyles = new HashMap<>(parent.partitionStyles);
      if (format == null)
        numberFormat = parent.numberFormat;
      crsFromMetadata = parent.crs;

      // Only keep the configured partitions
      String[] includePartitions = config.getValue("partitions", (String[])null);
      // Partitions are filtered by exact name. A name that is listed but absent from the parent is
      // ignored. The root partition is kept even when it is filtered out of the list.
      if (includePartitions != null) {
        partitionFilter = new HashSet<>();
        partitionFilter.addAll(Arrays.asList(includePartitions));
        for (int i = partitions.size() - 1; i >= 0; i--) { // Iterate backward to safely remove elements
          GeocodePartition p = partitions.get(i);
          if (!partitionFilter.contains(p.name))
            partitions.remove(i);
        }
      }

      // Runs after the parent's maps are copied, so local entries with the same name replace
      // inherited ones.
      loadSubNodes(config);
    } else {
      ConfigNode dbConfig = config.getSubNode("Database");
      if (dbConfig == null)
        throw new RaveException("Missing element database in geocoding scheme configuration " + config.getName());
      database = GeocoderDatabase.fromConfig(dbConfig, classLoader);
      dataStore = new LanguageCodes(database);

      // The data counts as old format unless the metadata reports a version other than 21. This is
      // also the result when the metadata query fails.
      boolean oldFormat = true;
      {
        Connection conn = database.getConnection();
        QueryRunner runner = new QueryRunner(conn);
        try {
          runner.defineQuery("Metadata", "GeocodingScheme", "select * from metadata", EMPTY, EMPTY);
          ConfigNode[] nodes = runner.queryNodes(config, "Metadata");
          // Only the first metadata row is read. Missing values keep the defaults set above.
          crsFromMetadata = nodes[0].getValue("crs", crsFromMetadata);
          oldFormat = nodes[0].getValue("version", 21) == 21;
        } catch (Exception e) {}
        database.release(conn);
      }
      
      // This fails for a CRS whose length unit is not meter, degree or foot, before any data is
      // loaded.
      int unitType = resolve(crsFromMetadata);

      ConfigNode roadNetworkNode = config.getSubNode("RoadNetwork");
      if (roadNetworkNode == null)
        logger.info("No road network configured, not using range addresses.");
      else {
        // The road network data must use the same CRS as the metadata, otherwise the scheme is
        // rejected.
        roadNetwork = new HouseNumberMatcher(roadNetworkNode, database, res);
        if (!crsFromMetadata.equals(roadNetwork.getSource()))
          throw new RaveException("Data in geocoding scheme +" + name + " uses different coordinate systems: " + roadNetwork.getSource());
        crsFromMetadata = roadNetwork.getSource();
      }
      ConfigNode pnConfig = config.getSubNode("PointAddresses");
      if (pnConfig == null)
        logger.info("No point addresses configured.");
      else
        pointAddresses = new PointFinder(pnConfig, database, unitType, oldFormat);

      // Normalizers must be loaded before the partitions are built, because each partition is
      // given the normalizer map.
      loadSubNodes(config);

      boolean onDemand = config.getValue("loadOnDemand", loadOnDemand); // Lazy: load only when needed
      
      String theRepository;
      HashMap<String,Set<String>> pMap;
      {
        Connection conn = database.getConnection();
        QueryRunner runner = new QueryRunner(conn);
        // Partitions are read in minLevel order. Each partition receives the list built so far, so
        // it can refer to those created before it, and pMap, the prefix lists shared by prefixid.
        runner.defineQuery("Partition", "GeocodingScheme", "select * from partitions order by minLevel",
            EMPTY, new String[] {"prefixes"});
        runner.defineQuery("prefixes", "Partition", "select prefix from prefixes where id=?", new String[] {"prefixid"}, EMPTY);
        ConfigNode[] nodes = runner.queryNodes(config, "Partition");
        database.release(conn);

        // Load the partitions defined in the database
        theRepository = basePath + File.separatorChar + getRootName();
        pMap = new HashMap<>();
        for (ConfigNode n : nodes)
          partitions.add(new GeocodePartition(n, partitions, database, theRepository, normalizers, pMap, onDemand, oldFormat));
      }

      // Then the partitions defined in the configuration
      {
        // Configured partitions are added after the database ones, so they can refer to them. The
        // root partition is looked up only once both sets exist.
        ConfigNode[] nodes = config.getSubNodes("Partition");
        for (ConfigNode n : nodes)
          partitions.add(new GeocodePartition(n, partitions, database, theRepository, normalizers, pMap, onDemand, oldFormat));
        
        // This throws if no partition has the configured root name. The default name is "root".
        this.rootPartition = getPartition(config.getValue("rootPartition", "root"));
      }
      units = new DistanceUnit(unitType);
    }
    
    String crsFromConfig = config.getValue("crs", (String)null);
    // Reprojection is configured only when the target CRS differs from the source CRS. Otherwise
    // the transformer stays null, or stays the parent's transformer in an extension.
    if (crsFromMetadata == null && crsFromConfig != null)
      throw new RaveException("Crs not specified for source data, can not reproject in scheme +" + name);
    if (crsFromMetadata != null && crsFromConfig != null)
      if (!crsFromMetadata.equals(crsFromConfig))
        transformer = CrsManager.getInstance().getTransformer(null, crsFromMetadata, crsFromConfig);
    // crs always holds the source CRS, not the reprojection target.
    this.crs = crsFromMetadata;

    logger.info("Geocoding scheme " + name + " initialized.");
  }

  /**
   * Loads normalizers, formatters and partition styles into the maps, replacing entries with the
   * same name.
   */
  private void loadSubNodes(@NonNull ConfigNode config) throws Exception {
    {
      ConfigNode[] nodes = config.getSubNodes("Normalizer");
      for (ConfigNode n : nodes) {
        GeocodeConfig norm = new GeocodeConfig(n);
        normalizers.put(norm.name, norm);
        // Each alias maps to the same normalizer instance as its main name.
        for (ConfigNode alias : n.getSubNodes("normalizerAlias"))
          normalizers.put(alias.getValue("name"), norm);
      }
    }

    {
      ConfigNode[] nodes = config.getSubNodes("AddressFormatter");
      for (ConfigNode n : nodes) {
        AddressStringFormatter f = new AddressStringFormatter(n);
        formatters.put(f.name, f);
      }
    }

    {
      ConfigNode[] nodes = config.getSubNodes("PartitionStyle");
      for (ConfigNode n : nodes) {
        String pname = n.getValue("partition");
        String fname = n.getValue("formatter");
        // Formatters must be defined before they are referenced. A style can use a formatter
        // inherited from the parent or one defined above in the same configuration.
        AddressStringFormatter st = formatters.get(fname);
        if (st == null)
          throw new RaveException("Unknown formatter " + fname + " in partitionStyle.");
        partitionStyles.put(pname, st);
      }
    }
  }

  /** Resolves the length unit of a CRS: 0 for degree, 1 for meter, 2 for foot. */
  private static int resolve(@NonNull String crs) throws RaveException {
    try {
      String unit = CrsManager.getInstance().getLengthUnit(crs);
      if ("meter".equals(unit)) return 1;
      if ("degree".equals(unit)) return 0;
      if ("foot".equals(unit)) return 2;
      throw new RaveException("length unit in CRS in scheme unknown: " + crs);
    } catch (IllegalArgumentException e) {
      throw new RaveException("CRS in scheme unknown: " + crs);
    }
  }

  /**
   * Releases resources associated with the scheme.
   * For schemes with a parent, do nothing.
   */
  public final void close() {
    // Only a root scheme releases data. Extensions share their parent's objects, and clearing them
    // here would empty the parent's data.
    if (parent == null) {
      if (roadNetwork != null) {
        roadNetwork.close();
        roadNetwork = null;
      }
      if (pointAddresses != null) {
        pointAddresses = null; // No further action
      }
      if (database != null)
        database.closeIdle();
      partitions.clear();
      partitionStyles.clear();
      formatters.clear();
      normalizers.clear();
    }
  }

  /** Returns name of the root scheme. */
  private @NonNull String getRootName() {
    // Follows the parent chain to the top. For a chain c -> b -> a this returns the name of a.
    GeocodingScheme parent = this;
    while (parent.parent != null)
      parent = parent.parent;
    return parent.name;
  }

  /**
   * Searches upward from partition, returns first formatter encountered. */
  public final @Nullable AddressStringFormatter findStyle(GeocodePartition partition) {
    // Walks from the partition through its ancestors. The nearest style wins, and null means no
    // partition in the chain has a style.
    while (true) {
      AddressStringFormatter f = partitionStyles.get(partition.name);
      if (f != null)
        return f;
      if (partition.parent == null)
        return null;
      partition = partition.parent;
    }
  }

  /**
   * Return a partition in the current scheme, by name.
   * 
   * @throw exception if partition is unknown.
   */
  private @NonNull GeocodePartition getPartition(@NonNull String name) throws RaveException {
    for (GeocodePartition p : partitions)
      if (name.equals(p.name))
        return p;
    throw new RaveException("Unknown partition: " + name);
  }

  private static void readArguments(@NonNull ConfigNode config, @NonNull HashMap<String,String> args)
  throws ConfigException {
    ConfigNode[] nodes = config.getSubNodes("Argument");
    // Missing names or values become empty strings, and both are trimmed. A repeated name keeps
    // its last value.
    for (ConfigNode n : nodes)
      args.put(n.getValue("name", "").trim(), n.getValue("value", "").trim());
  }

  /** Creates configured access controller.
   * @param config node for configuration
   * @return the parent's controller or null if no plugin configured
   * @throws Exception if a plugin is configured but it fails to initialize. */
  private @Nullable RequestAccessController createAccessController(@Nullable ConfigNode config)
  throws Exception {
    // Without its own AccessController element, a scheme inherits the parent's controller.
    if (config == null) {
      logger.info("No plugin access controller in use in scheme " + name);
      if (parent != null)
        return parent.accessController;
      else
        return null;
    }
    String theClass = config.getValue("class", (String)null);
    Object cntrl;
    try { 
      // The plugin is loaded with the plugin class loader and needs a public no-argument
      // constructor. Any failure, including a missing class attribute, is wrapped and rethrown.
      Class<?> cntrlClass = classLoader.loadClass(theClass);
      cntrl = cntrlClass.newInstance();
    } catch (Exception e) {
      logger.error("Dataset configuration invalid, failed to create access controller "
          + e.getClass().getName() + " (" + e.getMessage() + ") for scheme " + name);
      throw new Exception("Failed to create access controller", e);
    }
    // Checked after instantiation, so a class of the wrong type fails with its own message.
    if (!(cntrl instanceof RequestAccessController)) {
      String mess = "Access controller is not a RequestAccessController in scheme " + name;
      logger.error(mess);
      throw new Exception(mess);
    }
    HashMap<String,String> args = new HashMap<String,String>();
    readArguments(config, args);
    ((RequestAccessController)cntrl).config(args);
    logger.info("Access controller " + theClass + " is in use in scheme " + name);
    return (RequestAccessController)cntrl;
  }

  /** Returns a scheme by name.
   */
  public interface SchemeResolver {
    GeocodingScheme resolve(String name);
  }
}
