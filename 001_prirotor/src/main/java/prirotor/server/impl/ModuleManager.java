package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * This class tracks loading, removing and updating modules.
 */
public final class ModuleManager
{
  /** Log. */
  public static final Logger LOG = Logger.getLogger("prirotor.server.ModuleManager");

  /** List of module listeners. */
  public final CopyOnWriteArrayList<ModuleListener> listeners;

  /** Loaded modules. */
  public final Map<String, ModuleHolder> modules;

  /** The server instance in which this module manager works. */
  private final PriroTorServer server;

  /**
   * Creates a new module manager.
   *
   * @param server The server to which this module manager is added.
   */
  public ModuleManager(@NonNull PriroTorServer server)
  {
    this.server = server;
    listeners = new CopyOnWriteArrayList<>();
    modules = new HashMap<>();
  }

  /**
   * Adds the module for the specified class.
   *
   * @param className The name of the module class.
   * @param config The configuration for the module.
   */
  final void addModule(
      @NonNull String className,
      @NonNull ConfigNode config)
  {
    // Create holder.
    final ModuleHolder holder;
    // Any failure, including a duplicate mount point, is logged and swallowed, so callers cannot
    // tell whether the module was added.
    try
    {
      // If module already present.
      if (modules.containsKey(className))
      {
        LOG.warn("Trying to add module for clazz " + className + " that is already added.");
        return;
      }

      holder = new ModuleHolder(className, server, config);
      // Checked before insertion so the new holder never matches itself.
      checkMountPoint(holder.getName());

      modules.put(className, holder);

      // Notify module listeners.
      notifyListeners(holder, ModuleAction.ADDED);

      LOG.info("Module " + holder.getDisplayName() + " loaded.");
    }
    catch (Exception e)
    {
      LOG.error("Error loading module for class " + className + ".", e);
    }
  }

  /**
   * Throws if a module already exists at the specified mount point.
   *
   * @param displayName The mount point name of the module.
   */
  private void checkMountPoint(final @NonNull String displayName)
  {
    // Linear scan; names are compared on each call, so it is O(n) per add.
    for (final ModuleHolder holder : modules.values())
    {
      if (holder.getName().equals(displayName))
      {
        throw new IllegalStateException("A module already exists at the specified mount point.");
      }
    }
  }

  /**
   * Loads state for module.
   *
   * @param className The name of the module.
   */
  @Nullable
  private ConfigNode loadModuleState(@NonNull String className)
  {
    // Construct file name.
    File configFile = new File(new File(server.rootDir, "config"), "ModuleStates.xml");

    // If config file not found.
    if (!configFile.exists())
    {
      return null;
    }

    // Parse errors are logged and treated as no saved state, so the caller falls back to the
    // default.
    try
    {
      // Create a configurator.
      XmlConfig config = new XmlConfig(configFile.getAbsolutePath(), "ModuleStates");

      // Get all persisted modules.
      ConfigNode[] nodes = config.getSubNodes("Module");
      for (ConfigNode node : nodes)
      {
        // If node matches the specified one.
        if (node.getValue("clazz").equals(className))
        {
          // Returns the first match; later duplicate entries for the same class are ignored.
          return node.getSubNode("State");
        }
      }
    }
    catch (Exception e)
    {
      LOG.error("Failure getting module state for " + className + ".", e);
    }

    return null;
  }

  /**
   * Gets the loaded modules.
   */
  @NonNull
  public final Collection<ModuleHolder> getModules()
  {
    return Collections.unmodifiableCollection(modules.values());
  }

  /**
   * Returns the module with the specified class name.
   */
  @Nullable
  public final ModuleHolder getModule(@NonNull String clazz)
  {
    return modules.get(clazz);
  }

  /**
   * Writes essential state for modules.
   *
   * @throws IOException Thrown by file writing routines.
   */
  final void saveStates() throws ConfigException, IOException
  {
    // Rewrites the whole file from the in-memory map, so states of modules not loaded now are
    // dropped.
    ConfigBuilder builder = ConfigBuilder.create("ModuleStates");
    for (ModuleHolder holder : modules.values())
    {
      builder
        .child("Module")
        .set("clazz", holder.moduleClass)
        .addNode(ConfigBuilder
          .create("State")
          .set("started", Boolean.toString(holder.started))
          .node);
    }

    // Construct file name.
    File file = new File(new File(server.rootDir, "config"), "ModuleStates.xml");

    // Attempt to write configuration.
    try (FileOutputStream stream = new FileOutputStream(file))
    {
      new XmlConfigWriter(builder.node).write(stream);
    }
  }

  /** Kinds of module changes reported to listeners. */
  static final class ModuleAction
  {
    /**
     * notifyListeners switches on these literal values; keep both in step.
     */
    public static final int ADDED = 1;
    public static final int REMOVED = 2;
    public static final int STARTED = 3;
    public static final int STOPPED = 4;
  }

  /**
   * Removes the module for the specified class name.
   *
   * @param className The name of the module class.
   */
  public final void removeModule(@NonNull String className)
  {
    ModuleHolder module = modules.get(className);
    if (module == null)
    {
      return;
    }

    // Remove from dictionary.
    modules.remove(className);

    // Notify module listeners.
    notifyListeners(module, ModuleAction.REMOVED);

    // Dispose module; a started one is stopped first, so its registry entries and published
    // services go with it, and the saved state stays as it was.
    try
    {
      module.updateState(false);
    }
    catch (Exception e)
    {
      // stopModule has logged the failure; destroy releases what is left.
    }
    module.destroy();
  }

  /**
   * Restores the start state of modules, falling back to the server default.
   */
  public final void restoreStates()
  {
    for (ModuleHolder holder : modules.values())
    {
      ConfigNode state = loadModuleState(holder.moduleClass);

      try
      {
        if (state != null)
        {
          holder.updateState(Boolean.parseBoolean(state.getValue("started")));
        }
        else
        {
          // Used when no state was saved for this module or it could not be read.
          holder.updateState(holder.server.serverSettings.get().isModuleStartedByDefault());
        }

        // Add any windows to Vaadin interface.
        server.vaadinApp.updateWindows(holder);
      }
      catch (Throwable t)
      {
        // Catches Throwable so one failing module does not stop the others from being restored.
        LOG.error("Failure restoring state for module " + holder.moduleClass + ".", t);
      }
    }
  }

  /**
   * Starts the module for the specified class name.
   *
   * @param className The name of the module class.
   */
  public final void startModule(@NonNull String className) throws Exception
  {
    ModuleHolder holder = modules.get(className);
    if (holder == null)
    {
      return;
    }

    // If start throws, listeners are not told.
    holder.start();

    // Notify module listeners.
    notifyListeners(holder, ModuleAction.STARTED);
  }

  /**
   * Stops the module for the specified class name.
   *
   * @param className The name of the module class.
   */
  public final void stopModule(@NonNull String className) throws Exception
  {
    ModuleHolder holder = modules.get(className);
    if (holder == null)
    {
      return;
    }

    holder.stop();

    // Notify module listeners.
    notifyListeners(holder, ModuleAction.STOPPED);
  }

  /**
   * Notifies observers about changes.
   */
  private void notifyListeners(@NonNull ModuleHolder module, @NonNull int modules)
  {
    // Loop through module listeners.
    for (ModuleListener listener : listeners)
    {
      // If listener set.
      if (listener != null)
      {
        // A throwing listener is logged and skipped; the rest are still notified.
        try
        {
          // Call listener events.
          switch (modules)
          {
          // Module added.
          case 1:
            listener.onModuleAdded(module);
            break;

          // Module removed.
          case 2:
            listener.onModuleRemoved(module);
            break;

          // Module started.
          case 3:
            listener.onModuleStarted(module);
            break;

          // Module stopped.
          case 4:
            listener.onModuleStopped(module);
            break;

          default:
            break;
          }
        }
        catch (Exception e)
        {
          LOG.error("Exception when notifying module listener", e);
        }
      }
    }
  }
}
