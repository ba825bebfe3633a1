package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/** Keeps loaded geocoding schemes by name. */
public final class GeocodingSchemes implements GeocodingScheme.SchemeResolver {
  public static final Logger LOG = Logger.getLogger("prirotor.server.geocodemodule.GeocodingSchemes");

  /** Loaded schemes. */
  public final Map<String,GeocodingScheme> schemes = new ConcurrentHashMap<>();

  /** Common base path of the schemes' data. */
  private final String name;
  
  /** Alias registry. Maps aliases to base schemes. */
  public final ConfigStore<AliasMap> registry;
  
  /** Class loader for plugins, or null to use the default one. */
  private final ClassLoader classLoader;
  
  /** Resources shared by all schemes. */
  private final SharedResources resources;

  /** Name of the scheme used when no name is given. Only set in loadSchemes. */
  private String defaultScheme;
  
  /** Initializes the registry.
   * @param base common base path of the schemes' data
   * @param registry where to look up aliases
   * @param loader class loader for plugins, or null */
  public GeocodingSchemes(@NonNull String base, @NonNull ConfigStore<AliasMap> registry,
      @Nullable ClassLoader loader, @NonNull SharedResources res) throws ConfigException {
    this.name          = base;
    this.registry      = registry;
    this.classLoader   = loader;
    this.resources     = res;
  }

  /** Loads all schemes defined in module configuration. Failures are logged per scheme. */
  public final void loadSchemes(@NonNull ConfigNode conf) throws ConfigException {
    // The default name is not checked against the loaded schemes, so resolve(null) may return
    // null.
    defaultScheme = conf.getValue("defaultScheme", (String)null);
    for (ConfigNode n : conf.getSubNodes("GeocodingScheme")) {
      // Stays empty for non-alias schemes, so their failure message names no scheme.
      String id = "";
      try {
        // An alias only registers a name mapping and loads no data. Its base scheme may be defined
        // later or not at all.
        if (n.hasValue("aliasFor")) {
          String alias = id = n.getValue("name");
          String base = n.getValue("aliasFor");
          registry.get().addAlias(alias, new AliasEntry(base, alias));
          LOG.info("Created alias " + alias +  " for " + base);
        } else
          loadScheme(n, null);
      } catch (Throwable e) {
        GeocodingSchemes.LOG.error("Failed to load scheme " + id + ".", e);
      }
    }
  }

  /** Loads a scheme from configuration and stores it by name, replacing any scheme with the same name.
   * 
   * @param override
   *          Name of scheme, null: get from configuration
   * @throws Exception if scheme configuration is invalid.
   */
  public final void loadScheme(@NonNull ConfigNode conf, @Nullable String override) throws Exception {
    // Lazy loading is on unless the configuration turns it off. The scheme's own loadOnDemand
    // value is read again in its constructor.
    boolean loadOnDemand = conf.getValue("loadOnDemand", true);
    // This scheme set is passed as the resolver, so a parent must already be loaded before its
    // extensions. Configuration order therefore matters.
    GeocodingScheme scheme = new GeocodingScheme(conf, override, this, name, loadOnDemand, classLoader, resources);
    schemes.put(scheme.name, scheme);
    LOG.info("Loaded scheme " + scheme.name);
  }

  /** Returns a scheme by name or alias, or the default scheme if name is null. */
  @Override
  public final GeocodingScheme resolve(@Nullable String name) {
    if (name == null)
      name = this.defaultScheme;
    if (name == null)
      return null;

    // An alias takes precedence over a scheme with the same name. Resolution is one step only, so
    // an alias of an alias is not followed.
    String id = registry.get().getAliasFor(name);
    if (id != null)
      name = id;
    return schemes.get(name);
  }

  /** Gets names of loaded schemes.
   * @return copy of the names of loaded schemes
   */
  public final @NonNull Collection<String> getSchemeNames() {
    return new ArrayList<>(schemes.keySet());
  }

  /** Closes all schemes and clears the list. */
  public final void clear() {
    // Extensions close as no-ops, so the shared data is released only through their root scheme.
    for (GeocodingScheme s : this.schemes.values())
      s.close();
    schemes.clear();
  }
}
