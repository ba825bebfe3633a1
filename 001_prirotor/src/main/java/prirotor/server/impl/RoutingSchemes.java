package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Registry of the routing schemes of the route module and their aliases.
 */
public final class RoutingSchemes
{
  public static final Logger LOG = Logger.getLogger("prirotor.server.routemodule.RoutingSchemes");

  public final ConcurrentHashMap<String, RoutingScheme> schemes = new ConcurrentHashMap<String, RoutingScheme>();

  final String defaultScheme;
  public int routeLifetime;
  public final ConfigStore<AliasMap> aliases;

  public RoutingSchemes(final ConfigNode config,
      final ConfigStore<AliasMap> aliases, final SharedResources resources) throws ConfigException
  {
    defaultScheme = config.getValue("defaultScheme", (String) null);

    this.aliases = aliases;

    // -99999999 is a sentinel meaning no module-level routeLifetime was configured.
    int lifetime = -99999999;

    // Get the default route lifetime. This can also be set at scheme level,
    // but is deprecated.
    if ((lifetime = config.getValue("routeLifetime", lifetime)) == -99999999)
      LOG.warn("Please specify routeLifetime in RouteModule element, not in RoutingScheme (deprecated).");

    // Aliases are recorded without checking that their target scheme exists.
    for (final ConfigNode cfg : config.getSubNodes("RoutingScheme"))
      if (cfg.hasValue("aliasFor"))
      {
        final String name = cfg.getValue("name");
        final String aliasFor = cfg.getValue("aliasFor");

        aliases.get().addAlias(name, new AliasEntry(aliasFor, name));

        LOG.info("Created alias " + name + " for " + aliasFor);
      }
      else
        try
        {
          final RoutingScheme scheme = new RoutingScheme(cfg, resources);

          // Default for all routing schemes
          if (lifetime == -99999999)
            lifetime = scheme.routeLifetime;

          schemes.put(scheme.name, scheme);

          LOG.info("Loaded scheme " + scheme.name);
        }
        catch (Throwable t)
        {
          LOG.error("Could not initialize routing scheme " +
              cfg.getValue("name", "unknown"), t);
        }

    // Save new aliases
    try
    {
      // Aliases are saved once, after every scheme entry has been processed.
      aliases.save();
    }
    catch (SaveException e)
    {
      LOG.error(e.getMessage(), e);
      LOG.error("Failed ot save map producers aliases.");
    }

    routeLifetime = lifetime;
  }

  /**
   * Add a routing scheme at runtime.
   * It must not already exist.
   */
  public final void addScheme(final ServiceConfig scheme,
                              final SharedResources resources) throws Exception
  {
    final RoutingScheme rs = new RoutingScheme(scheme.config, resources, scheme.getName());

    // Default for all routing schemes
    if (routeLifetime == -99999999)
      routeLifetime = rs.routeLifetime;

    // putIfAbsent keeps the existing scheme; the new duplicate's levels are shut down before the
    // error is thrown.
    if (schemes.putIfAbsent(rs.name, rs) != null)
    {
      rs.shutdown();

      throw new RaveException("Resource with the name '"
          + rs.name + "' already exists");
    }

    LOG.info("Loaded scheme " + rs.name);
  }

  /**
   * Gets the names of all the scheme names on the server.
   */
  public final Collection<String> getSchemeNames()
  {
    // The key names are copied into a new list, so callers can change it without touching the
    // registry.
    final ArrayList<String> schemeNames = new ArrayList<String>();

    schemeNames.addAll(schemes.keySet());

    return schemeNames;
  }
}
