package com.ti.ccstudio.system.setup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the plug-in as the IDE does, once per test process, and writes test files.
 */
class SetupTestSupport
{
  static final String DATABASE = new File("stubs/targetdb").getAbsolutePath();
  
  static SystemSetupWriter writer()
  {
    if (SystemSetupPlugin.getDefault() == null)
      new SystemSetupPlugin();
    
    return SystemSetupWriter.getInstance();
  }
  
  static String write(File dir, String name, String content) throws IOException
  {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
    return file.getAbsolutePath();
  }
  
  /**
   * The written document without its declaration and the space between tags.
   */
  static String xml(ByteArrayOutputStream out)
  {
    return out.toString().replaceAll(">\\s+<", "><").replaceFirst("<\\?xml[^>]*>", "").trim();
  }
  
  /**
   * A configuration on the sample probe: its drivers, then the given platform content.
   */
  static String probeConfiguration(String connectionContent, String platformContent)
  {
    return "<configurations XML_version=\"1.2\" id=\"configurations_0\"><configuration XML_version=\"1.2\" id=\"configuration_0\">"
        + "<instance href=\"connections/sample_probe.xml\" id=\"Sample Probe\" desc=\"Sample Probe\"/>"
        + "<connection id=\"Sample Probe\"><instance href=\"drivers/sample_probe_drivers.xml\" id=\"drivers\"/>" + connectionContent
        + "<platform id=\"platform_0\">" + platformContent + "</platform></connection></configuration></configurations>";
  }
}
