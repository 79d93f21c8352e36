package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupReader.Device;
import com.ti.ccstudio.system.setup.SystemSetupReader.IHardwareDbCachedFile;

/**
 * A configuration file with its elements expanded through all its includes.
 */
class FlatSystemSetupFile implements IFlatSystemSetupFile
{
  private IHardwareDbCachedFile cachedFile;
  private ArrayList<Device> devices = new ArrayList<Device>();
  private String fileName;
  private String[] installDirectories;
  
  FlatSystemSetupFile(IHardwareDbCachedFile cachedFile, ArrayList<ISystemSetupComponent> elements, String fileName, String[] installDirectories)
  {
    this.cachedFile = cachedFile;
    this.fileName = fileName;
    this.installDirectories = installDirectories;
    
    if (elements != null)
    {
      for (ISystemSetupComponent element : elements)
      {
        if (element instanceof Device)
          devices.add((Device)element);
      }
    }
  }
  
  /**
   * The properties of the device that holds the cpu, or of every device when cpu is null.
   */
  @Override
  public Map<String,String> getDeviceProperties(Cpu cpu)
  {
    HashMap<String,String> result = new HashMap<String,String>();
    
    if (cpu != null)
    {
      Device device = cpu.findParentDevice(devices);
      if (device != null)
        result.putAll(device.getProperties(cachedFile, fileName, installDirectories));
    }
    else
    {
      for (Device device : devices)
        result.putAll(device.getProperties(cachedFile, fileName, installDirectories));
    }
    
    return result;
  }
  
  /**
   * The included files whose root tag is type; null when they cannot be read.
   */
  @Override
  public ArrayList<File> getInstances(String type)
  {
    try
    {
      return cachedFile.getInstances(type, fileName, installDirectories);
    }
    catch (HardwareDbException e)
    {
      return null;
    }
  }
}
