package com.ti.ccstudio.system.setup;

import java.util.ArrayList;

/**
 * An item of a configuration tree: the system, a connection, a board or device, or a cpu.
 */
public interface ISystemSetupComponent
{
  public String getName();
  public String getDecoratedLabelText();
  public ArrayList<ISystemSetupComponent> getChildren();
  public String getIconDescriptor();
}
