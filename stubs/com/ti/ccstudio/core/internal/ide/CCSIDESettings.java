package com.ti.ccstudio.core.internal.ide;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.osgi.framework.Bundle;

/**
 * Stand-in for the IDE's settings store. Files live in the folder named by the system property
 * setup.settings, by default .settings under the workspace. The bundle is not used.
 */
public class CCSIDESettings
{
  private static final CCSIDESettings INSTANCE = new CCSIDESettings();
  
  public static CCSIDESettings getInstance()
  {
    return INSTANCE;
  }
  
  private File getSettingsDir()
  {
    String settingsDir = System.getProperty("setup.settings");
    if (settingsDir == null || settingsDir.length() == 0)
      return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(".settings").toFile();
    
    return new File(settingsDir);
  }
  
  /**
   * Null when the file does not exist.
   */
  public File findFile_forReading(String name, Bundle bundle)
  {
    File file = new File(getSettingsDir(), name);
    return file.exists() ? file : null;
  }
  
  /**
   * Makes the settings folder when it is missing.
   */
  public File getFile_forWriting(String name, Bundle bundle)
  {
    File settingsDir = getSettingsDir();
    settingsDir.mkdirs();
    return new File(settingsDir, name);
  }
}
