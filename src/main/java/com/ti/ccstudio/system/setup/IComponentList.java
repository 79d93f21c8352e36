/*
 * Gives one kind of target database component (connections, devices or boards) as a list of setup
 * items. The list can be searched by file name, filtered by isa and connection, extended from a
 * file, or matched against a flat configuration.
 */
package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

/**
 * The connections, devices or boards of the target database.
 */
public interface IComponentList
{
  public ArrayList<SetupItem> getComponents();
  public SetupItem findComponent(String componentFileName);
  public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType);
  public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName);
  public SetupItem addToList(File file) throws HardwareDbException;
  public List<SetupItem> findComponents(IFlatSystemSetupFile setupFile);
  public String getComponentName();
}
