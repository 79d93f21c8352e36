/*
 * Tests which files of a folder count as configurations and the device properties a configuration
 * overrides. Also tests the devices and boards a configuration uses, and how
 * HardwareDatabaseReader replaces includes, merges siblings and applies its filters.
 */
package com.ti.ccstudio.system.setup;

import static com.ti.ccstudio.system.setup.SetupTestSupport.probeConfiguration;
import static com.ti.ccstudio.system.setup.SetupTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;

class FlatSystemSetupFileTest
{
  @TempDir
  File dir;
  
  SystemSetupWriter writer = SetupTestSupport.writer();
  
  static String twoDevices(String flashSize)
  {
    // The device element after the first instance shares its id, so flattening merges it into that
    // included device and its Flash Size overrides the file's.
    return probeConfiguration("", "<instance href=\"devices/sample_dual.xml\" id=\"SampleDual\"/>"
        + "<device id=\"SampleDual\"><property id=\"Flash Size\" Value=\"" + flashSize + "\"/></device>"
        + "<instance href=\"devices/sample_sim.xml\" id=\"SampleSim\"/>");
  }
  
  @Test
  void listsTheConfigurationFilesOfAFolder() throws Exception
  {
    write(dir, "device.xml", "<device id=\"D\"/>");
    write(dir, "broken.xml", "<configurations><configuration>");
    write(dir, "empty.ccxml", "<configurations id=\"c\"/>");
    write(dir, "notes.txt", twoDevices("1K"));
    // With no qualifying file the result is null, not empty. Here device.xml has another root,
    // broken.xml does not parse, empty.ccxml has no configuration, and notes.txt, though valid,
    // has neither extension.
    assertNull(writer.getListOfSetupXMLFiles(dir.getPath()));
    
    write(dir, "a.ccxml", twoDevices("1K"));
    write(dir, "b.xml", "<configurations><configuration id=\"c\"/></configurations>");
    File[] files = writer.getListOfSetupXMLFiles(dir.getPath());
    Arrays.sort(files);
    assertArrayEquals(new File[] { new File(dir, "a.ccxml"), new File(dir, "b.xml") }, files);
  }
  
  @Test
  void givesTheDevicePropertiesWithTheConfigurationsOverrides() throws Exception
  {
    String file = write(dir, "two.ccxml", twoDevices("512K"));
    List<Cpu> cpus = writer.getListOfCpus(file, false);
    
    // Cpu 0 lies in the first device and cpu 2 in the second; a null cpu merges the properties of
    // every device into one map.
    assertEquals(Map.of("Flash Size", "512K", "Silicon Revision", "1.0"), writer.getDeviceProperties(file, cpus.get(0)));
    assertEquals(Map.of("RAM Size", "64K"), writer.getDeviceProperties(file, cpus.get(2)));
    assertEquals(Map.of("Flash Size", "512K", "Silicon Revision", "1.0", "RAM Size", "64K"), writer.getDeviceProperties(file, null));
    // A missing file gives an empty map, not an exception.
    assertEquals(Map.of(), writer.getDeviceProperties(new File(dir, "missing.ccxml").getPath(), null));
    
    // A changed file is opened again
    write(dir, "two.ccxml", twoDevices("1M"));
    // The time is moved forward so the rewrite counts as a change even within the file system's
    // timestamp resolution.
    new File(file).setLastModified(new File(file).lastModified() + 5000);
    assertEquals("1M", writer.getDeviceProperties(file, null).get("Flash Size"));
  }
  
  @Test
  void findsTheDevicesAndBoardUsedByAConfiguration() throws Exception
  {
    IFlatSystemSetupFile flatFile = writer.openFlatSystemSetupFile(write(dir, "two.ccxml", twoDevices("1K")));
    String devices = SetupTestSupport.DATABASE + "/devices/";
    // The devices come back in the order of their instances.
    assertEquals(List.of(writer.findDevice(devices + "sample_dual.xml"), writer.findDevice(devices + "sample_sim.xml")),
        writer.getListOfDevices().findComponents(flatFile));
    assertEquals(List.of(), writer.getListOfBoards().findComponents(flatFile));
    
    flatFile = writer.openFlatSystemSetupFile(write(dir, "board.ccxml", probeConfiguration("", "<instance href=\"boards/sample_board.xml\" id=\"SampleBoard\"/>")));
    assertEquals(List.of(writer.findBoard(SetupTestSupport.DATABASE + "/boards/sample_board.xml")), writer.getListOfBoards().findComponents(flatFile));
    // Only the board is included, yet SampleDual is found, so devices reached through the board
    // count as well.
    assertEquals("SampleDual", writer.getListOfDevices().findComponents(flatFile).get(0).name);
  }
  
  static String xml(Tag flat)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    flat.writeXMLDocument(out);
    return SetupTestSupport.xml(out);
  }
  
  @Test
  void flattensIncludesMergesSiblingsAndFilters() throws Exception
  {
    write(dir, "sub/inc.xml", "<device id=\"D\" desc=\"Dev\" partnum=\"P1\"><cpu id=\"c\" desc=\"C\" isa=\"X\"/><note id=\"n\"/></device>");
    String top = write(dir, "top.xml", "<configurations><configuration id=\"cfg\">"
        + "<instance href=\"sub/inc.xml\" id=\"D2\" desc=\"Renamed\"/>"
        + "<device id=\"D2\" partnum=\"P2\"><cpu id=\"c\" desc=\"C2\"/><cpu id=\"d\"/></device><device id=\"D\"/></configuration></configurations>");
    // Only the top file is validated against this schema; its includes are parsed without one.
    String schemas = new File("stubs/schemas").getAbsolutePath() + "/";
    
    HardwareDatabaseReader reader = new HardwareDatabaseReader();
    // The instance turns inc.xml's device into D2 with desc Renamed. The following D2 merges into
    // it, so partnum becomes P2, cpu c takes desc C2 yet keeps isa X, and cpu d comes after note.
    // Device D stays apart because its id no longer matches.
    assertEquals("<configurations><configuration id=\"cfg\">"
        + "<device desc=\"Renamed\" id=\"D2\" partnum=\"P2\"><cpu desc=\"C2\" id=\"c\" isa=\"X\"/><note id=\"n\"/><cpu id=\"d\"/></device>"
        + "<device id=\"D\"/></configuration></configurations>", xml(reader.loadFlatConfig(top, null, schemas)));
    
    reader.addTagsToFilter(new String[] { "configurations", "configuration", "device", "cpu" });
    reader.addAttributesToFilter(new String[] { "id", "desc" });
    // Now note is dropped as an unlisted tag, and partnum and isa as unlisted attributes. The
    // root's tag must be listed or the result would be null.
    assertEquals("<configurations><configuration id=\"cfg\">"
        + "<device desc=\"Renamed\" id=\"D2\"><cpu desc=\"C2\" id=\"c\"/><cpu id=\"d\"/></device>"
        + "<device id=\"D\"/></configuration></configurations>", xml(reader.loadFlatConfig(top, null, schemas)));
    
    // An include is also found in the install directories
    String database = write(dir, "db/sub/inc.xml", "<device id=\"E\"/>");
    String elsewhere = write(dir, "elsewhere/top.xml", "<configurations><instance href=\"sub/inc.xml\"/></configurations>");
    // sub/inc.xml is not beside elsewhere/top.xml, so it is found under db, the install directory
    // passed here.
    assertEquals("<configurations><device id=\"E\"/></configurations>",
        xml(reader.loadFlatConfig(elsewhere, new String[] { new File(database).getParentFile().getParent() }, schemas)));
  }
}
