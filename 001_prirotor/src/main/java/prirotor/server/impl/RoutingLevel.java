package prirotor.server.impl;

import java.util.HashMap;

import org.apache.log4j.Logger;

import prirotor.ClassObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * A level of a routing scheme: the road objects of the scheme's class in the scheme's dataset
 * (<code>database</code>, <code>dataset</code> and optional <code>key</code> of the RoutingScheme
 * element), read at the dataset's level raveLevelA, and the road graph joined from them, built
 * when a route is first asked for. Level 0 holds the full network; <code>coordType</code> of the
 * scheme tells whether the coordinates are degrees (1, the default) or metres (0).
 */
public final class RoutingLevel
{
  private static final Logger LOG = Logger.getLogger("prirotor.server.routemodule.RoutingLevel");

  /** Metres per degree of latitude. */
  private static final double METRES_PER_DEGREE = 111000;

  final GeoDataset dataSet;
  private final GeoDatabase database;
  private final RoutingScheme scheme;
  private final SharedResources resources;
  private final String className;
  final int level;
  final int raveLevelA;
  final int raveLevelB;

  /** Factors from route units to the dataset's coordinates. */
  final double xScale;
  final double yScale;
  /** 1 when the coordinates are degrees, 0 when metres. */
  final int coordType;

  private Lookup lookup = null;

  public RoutingLevel(final ConfigNode cfg, final int level, final int raveLevelA, final int raveLevelB,
      final RoutingScheme scheme, final SharedResources res) throws Exception
  {
    this.level = level;
    this.raveLevelA = raveLevelA;
    this.raveLevelB = raveLevelB;
    this.scheme = scheme;
    this.resources = res;
    className = cfg.getValue("class");
    coordType = cfg.getValue("coordType", 1);

    database = GeoDatabase.create(cfg.getAbsolutePathValue("database"),
        cfg.getValue("key", (String) null),
        null, res);
    final GeoDataset ds = database.getDataset(cfg.getValue("dataset"));
    // The constructor fails here, so shutdown is never called on this level. The database has to
    // be closed before throwing.
    if (ds == null)
    {
      database.close();
      throw new RaveException("Could not open dataset " + cfg.getValue("dataset"));
    }
    dataSet = ds;
    // Only a positive size overrides the dataset's own cache size.
    if (scheme.dbCacheSizes[level] > 0)
      dataSet.setMaxCacheSize(scheme.dbCacheSizes[level]);
    xScale = dataSet.getFactor(0);
    yScale = dataSet.getFactor(1);
  }

  /** Metres per route unit along x at the given y. */
  final double metresX(final int y)
  {
    // In degrees, an x unit shrinks with the cosine of the latitude. With xScale 1e-7 at latitude
    // 60, one unit is 1e-7 × 111000 × 0.5 ≈ 0.0056 m.
    return coordType == 1
        ? xScale * METRES_PER_DEGREE * Math.cos(y * yScale * Math.PI / 180)
        : xScale;
  }

  /** Metres per route unit along y. */
  final double metresY()
  {
    return coordType == 1 ? yScale * METRES_PER_DEGREE : yScale;
  }

  /** The length of a line in metres. */
  final int measure(final PointArray points)
  {
    double length = 0;
    for (int i = 1; i < points.size(); i++)
    {
      // The latitude of the segment's end point sets the x scale for the whole segment.
      final double dx = (points.getX(i) - points.getX(i - 1)) * metresX(points.getY(i));
      final double dy = (points.getY(i) - points.getY(i - 1)) * metresY();
      length += Math.sqrt(dx * dx + dy * dy);
    }
    // Rounded to the nearest metre, so a line of 0.4 m measures 0.
    return (int) (length + 0.5);
  }

  /** The road graph of the level, read from the dataset when first asked for. */
  final synchronized Lookup getLookup() throws RaveException
  {
    // Synchronized, so the graph is built at most once even when several routes ask for it
    // together. Other callers wait while it loads.
    if (lookup == null)
    {
      lookup = load();
      LOG.info("Loaded routing level " + level + " of scheme " + scheme.name + ", "
          + lookup.ids.length + " roads");
    }
    return lookup;
  }

  private Lookup load() throws RaveException
  {
    final TransportationType[] types = scheme.transportationTypes;
    final Lookup.Builder builder = new Lookup.Builder(types.length);
    final ClassObject cls = dataSet.classObjectByName(className);
    final short nameId = cls.getAttributeId(scheme.nameAttribute);
    final short numberId = scheme.numberAttribute.length() == 0 ? ClassObject.INVALID_ATTRIBUTE_ID
        : cls.getAttributeId(scheme.numberAttribute);
    final short idId = cls.getAttributeId(scheme.idAttribute);
    final short zStartId = cls.getAttributeId(scheme.zStartAttribute);
    final short zEndId = cls.getAttributeId(scheme.zEndAttribute);
    // Restrictions name roads by their id attribute.
    final HashMap<Integer, Long> roadIds = new HashMap<Integer, Long>();

    final GeoIterator it = dataSet.getIterator(className, dataSet.getMinPoint(), dataSet.getMaxPoint(), raveLevelA);
    final GeoObject road = it.createGeoObject();
    while (it.next(road))
    {
      final PointArray points = new PointArray(2, 0);
      road.lineGeometry(points);
      // A road with fewer than two points is left out of the graph and of roadIds, so restrictions
      // naming it are dropped too.
      if (points.size() < 2)
        continue;

      final int funcClass = scheme.funcClass.getValue(road, 0);
      final byte category;
      // Roundabout wins over ramp, and ramp over ferry. Other roads take their functional class
      // clamped to 0..9, so -1 becomes 0 and 12 becomes 9.
      if (scheme.roundabout.getValue(road, 0) != 0)
        category = 10;
      else if (scheme.ramp.getValue(road, 0) != 0)
        category = 11;
      else if (scheme.ferry.getValue(road, 0) != 0)
        category = 12;
      else
        category = (byte) Math.max(0, Math.min(funcClass, 9));

      // dirTravel: 1 only along the points, 2 only against them, anything else both ways.
      final int dirTravel = scheme.dirTravel.getValue(road, 0);
      final byte[] access = new byte[types.length];
      for (int t = 0; t < types.length; t++)
      {
        // Bit 1 allows travel along the points, bit 2 against them. A missing access value counts
        // as allowed unless the scheme configures a default.
        int bits = (types[t].access.getValue(road, 1) != 0 ? 1 : 0)
            | (types[t].accessReverse.getValue(road, 1) != 0 ? 2 : 0);
        // dirTravel narrows only the types that obey it, and only ever removes bits.
        if (types[t].obeyDirTravel && dirTravel == 1)
          bits &= 1;
        else if (types[t].obeyDirTravel && dirTravel == 2)
          bits &= 2;
        access[t] = (byte) bits;
      }

      // The speed attribute is in km/h, the graph keeps m/s.
      final int speed = (int) (scheme.speed.getValue(road, 50) / 3.6 + 0.5);
      final String number = numberId == ClassObject.INVALID_ATTRIBUTE_ID ? "" : road.getString(numberId);
      // The raw funcClass, not the clamped category, is compared with the level's maxFuncClasses.
      builder.addRoad(road.getId(), points, road.getInt(zStartId), road.getInt(zEndId), measure(points), speed,
          category, funcClass > scheme.maxFuncClasses[level], road.getString(nameId), number, access);
      // When two roads share an id attribute, the later one wins, and restrictions attach to it.
      roadIds.put(road.getInt(idId), road.getId());
    }

    if (scheme.restrictionDir != null)
      loadRestrictions(builder, roadIds);
    return builder.build(scheme.name + "/" + level, level);
  }

  /**
   * Reads the turn restrictions: the objects of class restrictionName in the dataset of that name
   * in restrictionDir, each forbidding the turn from the road fromId to the road toId (ids of the
   * roads' id attribute) for the transportation types whose bits are set in its type, for all
   * types when it is 0. A restriction of several steps (rows with one id) is left out.
   */
  private void loadRestrictions(final Lookup.Builder builder, final HashMap<Integer, Long> roadIds)
      throws RaveException
  {
    // Opened on each load and closed in the finally block, also when the dataset is missing or
    // reading fails.
    final GeoDatabase db = GeoDatabase.create(scheme.restrictionDir.getAbsolutePath(), null, null, resources);
    try
    {
      final GeoDataset ds = db.getDataset(scheme.restrictionName);
      if (ds == null)
        throw new RaveException("Could not open restrictions " + scheme.restrictionName);
      final ClassObject cls = ds.classObjectByName(scheme.restrictionName);
      final short id = cls.getAttributeId(scheme.restrictionIdAttribute);
      final short type = cls.getAttributeId(scheme.typeAttribute);
      final short fromId = cls.getAttributeId(scheme.fromIdAttribute);
      final short toId = cls.getAttributeId(scheme.toIdAttribute);
      // Per restriction id: from road, to road, type and the number of steps.
      final HashMap<Integer, int[]> rows = new HashMap<Integer, int[]>();
      final GeoIterator it = ds.getIterator(scheme.restrictionName, ds.getMinPoint(), ds.getMaxPoint(), 0);
      final GeoObject r = it.createGeoObject();
      while (it.next(r))
      {
        // Rows sharing a restriction id are only counted. The first row's from, to and type are
        // kept.
        final int[] row = rows.get(r.getInt(id));
        if (row == null)
          rows.put(r.getInt(id), new int[] { r.getInt(fromId), r.getInt(toId), r.getInt(type), 1 });
        else
          row[3]++;
      }
      for (final int[] row : rows.values())
      {
        final Long from = roadIds.get(row[0]);
        final Long to = roadIds.get(row[1]);
        // Restrictions of several steps, or naming a road absent from this level, are skipped
        // without error.
        if (row[3] == 1 && from != null && to != null)
          builder.addRestriction(from.longValue(), to.longValue(), row[2]);
      }
    }
    finally
    {
      db.close();
    }
  }

  /** Closes the level's database. */
  public final void shutdown()
  {
    database.close();
  }
}
