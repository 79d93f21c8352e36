package com.ti.common.core.internal;

/**
 * Stand-in for the IDE's common core plug-in: the IDE was started clean when the system
 * property osgi.clean is true.
 */
public class CommonCorePlugin
{
  public static boolean inCleanMode()
  {
    return Boolean.getBoolean("osgi.clean");
  }
}
