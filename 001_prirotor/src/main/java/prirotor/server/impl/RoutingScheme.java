/*
 * Builds one routing scheme's settings from a config node: attribute names, search limits,
 * per-level cache and level settings, routing levels, transportation types and optional turn
 * restriction sources. The constructor fills the per-level arrays before calling createLevels,
 * which reads raveLevels. It then resolves every RoutingAttribute and TransportationType against
 * the class found in level 0's data set. Range checks throw an Exception while the scheme is being
 * built.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.io.File;

import prirotor.ClassObject;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Stores the configuration of a routing scheme.
 */
public final class RoutingScheme
{
  final String name;

  final String nameAttribute;
  final String numberAttribute;
  final RoutingAttribute speed;
  final RoutingAttribute dirTravel;
  final RoutingAttribute funcClass;
  final RoutingAttribute ramp;
  final RoutingAttribute roundabout;
  final RoutingAttribute ferry;
  final RoutingAttribute libBorderStart;
  final RoutingAttribute libBorderEnd;

  final ImmutableList<RoutingLevel> levels;

  final TransportationType[] transportationTypes;

  final String idAttribute;

  final String zStartAttribute;
  final String zEndAttribute;

  /**
   * These initial values are the defaults; the constructor replaces each one with the config value
   * of the same name when that value is present.
   */
  int routeLifetime = 8;
  int maxSteps = 50000;
  int maxLowResError = 256;
  final int[] graphCacheSizes;
  final int[] dbCacheSizes;
  final int[] raveLevels;
  final int[] maxFuncClasses;
  int searchRadius = 200;
  int qualityVsSpeed = 4;
  int transportationMask;

  File restrictionDir;
  String restrictionName;
  String seqNoAttribute;
  String typeAttribute;
  String fromIdAttribute;
  String toIdAttribute;
  String restrictionIdAttribute;

  final int oldIdFormatCompatibility;

  /**
   * Passing a null servicePath makes the scheme take its name from the config's "name" value.
   */
  public RoutingScheme(final ConfigNode config, final SharedResources resources) throws Exception
  {
    this(config, resources, null);
  }

  public RoutingScheme(final ConfigNode config, final SharedResources resources, final String servicePath) throws Exception
  {
    name = (servicePath == null) ? config.getValue("name"): servicePath;
    config.getValue("routeDirectory", "");
    nameAttribute = config.getValue("nameAttribute");
    numberAttribute = config.getValue("numberAttribute", "");
    idAttribute = config.getValue("idAttribute");

    zStartAttribute = config.getValue("zStartAttribute");
    zEndAttribute = config.getValue("zEndAttribute");

    routeLifetime = config.getValue("routeLifetime", routeLifetime);
    maxSteps = config.getValue("maxSteps", maxSteps);
    maxLowResError = config.getValue("maxLowResError", maxLowResError);

    oldIdFormatCompatibility = config.getValue("oldIdFormatCompatibility", 0);

    searchRadius = config.getValue("searchRadius", searchRadius);

    qualityVsSpeed = config.getValue("qualityVsSpeed", qualityVsSpeed);

    // Only 1 to 10 is accepted; the -1 default of nLevels below likewise makes a missing nLevels
    // value fail the check.
    if (qualityVsSpeed <= 0 || qualityVsSpeed > 10)
      throw new Exception("qualityVsSpeed must be between 1 and 10 in scheme " + name);

    final int nLevels = config.getValue("nLevels", -1);

    if (nLevels < 0 || nLevels > 5)
      throw new Exception("Invalid parameter, nLevels");

    graphCacheSizes = new int[nLevels];
    dbCacheSizes = new int[nLevels];
    raveLevels = new int[nLevels];
    maxFuncClasses = new int[nLevels];

    // Each level starts with cache sizes -1, rave level equal to its index and max func class 99.
    // The first levelSpecification whose "level" equals i overrides these, so later duplicates are
    // ignored. E.g. a spec with level=1 and graphCacheSize=500 gives graphCacheSizes {-1, 500} for
    // two levels.
    for (int i = 0;i < nLevels;i++)
    {
      graphCacheSizes[i] = -1;
      dbCacheSizes[i] = -1;
      raveLevels[i] = i;
      maxFuncClasses[i] = 99;

      ConfigNode cfg = null;

      for (final ConfigNode tmp : config.getSubNodes("levelSpecification"))
        if (tmp.getValue("level", -1) == i)
        {
          cfg = tmp;

          break;
        }

      if (cfg != null)
      {
        graphCacheSizes[i] = cfg.getValue("graphCacheSize", graphCacheSizes[i]);
        dbCacheSizes[i] = cfg.getValue("dbCacheSize", dbCacheSizes[i]);
        raveLevels[i] = cfg.getValue("raveLevel", raveLevels[i]);
        maxFuncClasses[i] = cfg.getValue("maxFuncClass", maxFuncClasses[i]);
      }
    }

    // Must follow the loop above because createLevels reads raveLevels[i] and raveLevels[i + 1].
    levels = createLevels(config, nLevels, resources);

    // The class is looked up in level 0's data set, so at least one level is required here.
    final ClassObject level0Class = levels.get(0).dataSet.classObjectByName(config.getValue("class"));

    speed = new RoutingAttribute(config.getSubNode("speed"), level0Class);

    dirTravel = new RoutingAttribute(config.getSubNode("dirTravel"), level0Class);

    funcClass = new RoutingAttribute(config.getSubNode("funcClass"), level0Class);

    ramp = new RoutingAttribute(config.getSubNode("ramp"), level0Class);
    roundabout = new RoutingAttribute(config.getSubNode("roundabout"), level0Class);

    ferry = new RoutingAttribute(config.getSubNode("ferry"), level0Class);
    libBorderStart = new RoutingAttribute(config.getSubNode("libBorderStart"), level0Class);
    libBorderEnd = new RoutingAttribute(config.getSubNode("libBorderEnd"), level0Class);

    final ConfigNode[] transCfgArr = config.getSubNodes("TransportationType");

    // Between 1 and 8 types are accepted; each type index i then owns bit i of transportationMask.
    if (transCfgArr.length <= 0 || transCfgArr.length > 8)
      throw new Exception("There must be between 1 and 8 transportation types.");

    transportationTypes = new TransportationType[transCfgArr.length];

    transportationMask = 0;

    // Bit i is set when transportation type i does not obey the direction of travel.
    for (int i = 0;i < transCfgArr.length;i++)
    {
      transportationTypes[i] = new TransportationType(transCfgArr[i], i, level0Class);

      // E.g. with three types where only type 1 has obeyDirTravel false, the mask is 0 + (1 << 1)
      // + 0 = 2.
      transportationMask += ((transportationTypes[i].obeyDirTravel) ? 0 : 1) << i;
    }

    final ConfigNode trCfg = config.getSubNode("Restrictions");

    // Restrictions are optional; without that sub node all restriction fields stay null.
    if (trCfg != null)
    {
      // The directory is resolved against the config's own location, parsed as a URL and turned
      // into a File.
      restrictionDir = ServerUtil.urlToFile(Url.parse(config.absolutePath(
        trCfg.getValue("restrictionDir"))));
      restrictionName = trCfg.getValue("restrictionName");
      seqNoAttribute = trCfg.getValue("seqNoAttribute");
      typeAttribute = trCfg.getValue("typeAttribute");
      fromIdAttribute = trCfg.getValue("fromIdAttribute");
      toIdAttribute = trCfg.getValue("toIdAttribute");
      restrictionIdAttribute = trCfg.getValue("idAttribute");
    }
  }

  private ImmutableList<RoutingLevel> createLevels(final ConfigNode config,
      final int nLevels, final SharedResources resources) throws Exception
  {
    final ImmutableList.Builder<RoutingLevel> builder = ImmutableList.builder();

    for (int i = 0;i < nLevels;i++)
    {
      // A top-level "raveLevel<i>" value takes priority over the per-level setting. For the last
      // level, the upper bound defaults to i + 1, e.g. nLevels 2 gives level 1 an upper rave level
      // of 2 unless "raveLevel2" is set.
      final int raveLevelA = config.getValue("raveLevel" + i, raveLevels[i]);
      final int raveLevelB = config.getValue("raveLevel" + (i + 1),
          (i + 1 >= nLevels) ? i + 1 : raveLevels[i + 1]);

      builder.add(new RoutingLevel(config, i, raveLevelA, raveLevelB, this, resources));
    }

    return builder.build();
  }

  /**
   * Gets a routing level by its index.
   */
  public final RoutingLevel getLevel(final int index)
  {
    // An index outside 0 to nLevels - 1 throws from the list's get.
    return levels.get(index);
  }

  /**
   * Gets the index of a transportation type by name.
   * @throws Exception if there is no such transportation type
   */
  public final int getTransportationTypeIndex(final String typeName) throws Exception
  {
    // Names are compared exactly and case-sensitively, and the first match wins if two types share
    // a name.
    for (int i = 0; i < transportationTypes.length; i++)
      if (transportationTypes[i].name.equals(typeName))
        return i;

    throw new Exception("Invalid transportation type");
  }

  /**
   * Shuts down all levels of this routing scheme.
   */
  public final void shutdown()
  {
    // Shuts the levels down in the order they were created.
    for (final RoutingLevel rt : levels)
      rt.shutdown();
  }
}
