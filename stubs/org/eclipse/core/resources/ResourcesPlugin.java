package org.eclipse.core.resources;

import java.io.File;

import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the IDE's workspace, which the real library only gives inside a running IDE. The
 * workspace folder is named by the system property setup.workspace (default the current
 * folder).
 */
public final class ResourcesPlugin
{
  public static IWorkspace getWorkspace()
  {
    return () -> () -> Path.fromOSString(new File(System.getProperty("setup.workspace", ".")).getAbsoluteFile().toPath().normalize().toString());
  }
}
