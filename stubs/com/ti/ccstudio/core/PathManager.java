package com.ti.ccstudio.core;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the IDE's path manager. The target database is the folder named by the system
 * property setup.targetdb (default stubs/targetdb), and the product folder the one named by
 * setup.productdir (default the target database's parent).
 */
public class PathManager
{
  public static final PathManager INSTANCE = new PathManager();
  
  public IPath getSystemSetupDatabaseDir()
  {
    return Path.fromOSString(new File(System.getProperty("setup.targetdb", "stubs/targetdb")).getAbsolutePath());
  }
  
  public IPath getProductDir()
  {
    String productDir = System.getProperty("setup.productdir");
    if (productDir == null || productDir.length() == 0)
      return getSystemSetupDatabaseDir().removeLastSegments(1);
    
    return Path.fromOSString(new File(productDir).getAbsolutePath());
  }
}
