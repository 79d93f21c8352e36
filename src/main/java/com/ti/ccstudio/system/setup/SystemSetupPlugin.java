package com.ti.ccstudio.system.setup;

import org.eclipse.core.runtime.Plugin;

/**
 * The plug-in's activator. The IDE creates it once when it starts.
 */
public class SystemSetupPlugin extends Plugin
{
  // Trace switch for loading the target database cache; off unless switched on
  public static boolean TRACE__INIT_DEVICES = false;
  
  private static SystemSetupPlugin plugin;
  
  public SystemSetupPlugin()
  {
    plugin = this;
  }
  
  public static SystemSetupPlugin getDefault()
  {
    return plugin;
  }
}
