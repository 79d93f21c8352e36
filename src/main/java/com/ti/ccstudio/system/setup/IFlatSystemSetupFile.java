package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;

/**
 * A configuration file opened with all its includes.
 */
public interface IFlatSystemSetupFile
{
  public Map<String,String> getDeviceProperties(Cpu cpu);
  public ArrayList<File> getInstances(String type);
}
