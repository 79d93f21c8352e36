package com.ti.ccstudio.example;

import java.io.File;
import java.util.ArrayList;

import com.ti.ccstudio.system.setup.HardwareDbException;
import com.ti.ccstudio.system.setup.IComponentList;
import com.ti.ccstudio.system.setup.ISystemSetupComponent;
import com.ti.ccstudio.system.setup.SystemSetupPlugin;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupReader.ErrorReport;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

/**
 * Stand-in for the IDE's part: starts the plug-in, lists the target database, writes a new
 * configuration and reads it back. Arguments: the file to write, a connection name, and a device
 * or board name.
 */
public class SystemSetupExample
{
  public static void main(String[] args) throws HardwareDbException
  {
    if (args.length != 3)
    {
      System.out.println("Usage: SystemSetupExample <file.ccxml> <connection> <device or board>");
      return;
    }
    
    // The IDE creates the plug-in when it starts
    new SystemSetupPlugin();
    SystemSetupWriter writer = SystemSetupWriter.getInstance();
    
    IComponentList connections = writer.getListOfConnections();
    IComponentList devices = writer.getListOfDevices();
    IComponentList boards = writer.getListOfBoards();
    for (IComponentList list : new IComponentList[] { connections, devices, boards })
      System.out.println(list + ": " + list.getComponents());
    
    SetupItem connection = findByName(connections, args[1]);
    SetupItem target = findByName(devices, args[2]);
    if (target == null)
      target = findByName(boards, args[2]);
    if (connection == null || target == null)
    {
      System.out.println("The target database has no " + (connection == null ? "connection " + args[1] : "device or board " + args[2]));
      return;
    }
    
    String fileName = new File(args[0]).getAbsolutePath();
    String error = writer.createNewConfiguration(fileName, connection, target);
    if (error != null)
    {
      System.out.println(error);
      return;
    }
    System.out.println("Wrote " + fileName);
    
    ArrayList<Cpu> cpus = writer.getListOfCpus(fileName, true);
    for (int i = 0 ; cpus != null && i < cpus.size() ; ++i)
      System.out.println("cpu " + cpus.get(i).getDecoratedLabelText() + " (" + cpus.get(i).getIconDescriptor() + ")");
    
    ArrayList<ErrorReport> errors = writer.getErrorMessages(fileName);
    if (errors == null)
      System.out.println("errors: none");
    for (int i = 0 ; errors != null && i < errors.size() ; ++i)
      System.out.println("error: " + errors.get(i).getErrorMessage() + " at " + errors.get(i).getLocation());
    
    printTree(writer.getSystemSetupRootComponent(fileName), "");
    System.out.println("device properties: " + writer.getDeviceProperties(fileName, null));
    writer.storeHardwareDatabaseCache();
  }
  
  private static SetupItem findByName(IComponentList list, String name)
  {
    for (SetupItem item : list.getComponents())
    {
      if (item.name.compareTo(name) == 0)
        return item;
    }
    
    return null;
  }
  
  private static void printTree(ISystemSetupComponent component, String indent)
  {
    System.out.println(indent + component.getName() + " (" + component.getIconDescriptor() + ")");
    if (component.getChildren() != null)
    {
      for (ISystemSetupComponent child : component.getChildren())
        printTree(child, indent + "  ");
    }
  }
}
