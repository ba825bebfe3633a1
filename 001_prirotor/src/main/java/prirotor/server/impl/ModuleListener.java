package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * This listener is used to listen to module loading and unloading.
 */
public interface ModuleListener
{

  /**
   * Called when a module has been added.
   */
  void onModuleAdded(@NonNull ModuleHolder module);

  /**
   * Called when a module has been removed.
   */
  void onModuleRemoved(@NonNull ModuleHolder module);

  /**
   * Called when a module has been started.
   */
  void onModuleStarted(@NonNull ModuleHolder module);

  /**
   * Called when a module has stopped.
   */
  void onModuleStopped(@NonNull ModuleHolder module);

}
