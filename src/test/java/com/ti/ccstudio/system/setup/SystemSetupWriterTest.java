/*
 * Tests SystemSetupWriter against the sample target database in stubs/targetdb. It lists
 * connections, devices and boards, switches database folders through the testAPI_ methods, and
 * filters by isa and connection type. It also writes new configurations and checks their exact
 * XML, renaming of clashing names, JTAG defaults and relative paths. The writer is a process-wide
 * singleton, so any test that changes its root folders or its driver callback puts them back in a
 * finally block. Without that, later tests would see another database or callback.
 */
package com.ti.ccstudio.system.setup;

import static com.ti.ccstudio.system.setup.SetupTestSupport.DATABASE;
import static com.ti.ccstudio.system.setup.SetupTestSupport.write;
import static com.ti.ccstudio.system.setup.SetupTestSupport.xml;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

class SystemSetupWriterTest
{
  @TempDir
  File dir;
  
  SystemSetupWriter writer = SetupTestSupport.writer();
  
  /**
   * These are the values getListOfISAs reports for the sample ARM and DSP isas, and they are used
   * below as isa filters.
   */
  static final String ARM = "0x002000FF";
  static final String DSP = "0x003001FF";
  
  static List<String> names(List<?> items)
  {
    // Cpus are named by getName, and anything else by toString, which for a SetupItem or a list
    // gives its name or title.
    return items.stream().map(i -> i instanceof Cpu ? ((Cpu)i).getName() : i.toString()).collect(Collectors.toList());
  }
  
  SetupItem connection(String name)
  {
    // Items are looked up by their absolute file path inside the database, not by their display
    // name.
    return writer.findConnection(DATABASE + "/connections/" + name + ".xml");
  }
  
  SetupItem device(String name)
  {
    return writer.findDevice(DATABASE + "/devices/" + name + ".xml");
  }
  
  SetupItem board()
  {
    return writer.findBoard(DATABASE + "/boards/sample_board.xml");
  }
  
  /**
   * Builds a SetupItem by hand for files outside the database, or with a type the database would
   * not assign to that file.
   */
  static SetupItem item(SetupItem.Type type, String name, String fileName)
  {
    SetupItem item = new SetupItem();
    item.componentType = type;
    item.name = name;
    item.fileName = fileName;
    return item;
  }
  
  @Test
  void listsTheTargetDatabase()
  {
    IComponentList connections = writer.getListOfConnections();
    // A component list's toString is its title.
    assertEquals("Connections", connections.toString());
    assertEquals(List.of("Sample Probe", "Sample Simulator"), names(connections.getComponents()));
    assertEquals("TISIM", connection("sample_simulator").connectionType);
    assertEquals("Invented JTAG debug probe", connection("sample_probe").getDescription());
    
    IComponentList devices = writer.getListOfDevices();
    assertEquals("Devices", devices.toString());
    assertEquals(List.of("SampleDual", "SampleSim"), names(devices.getComponents()));
    assertEquals(SetupItem.Type.EMU_DEVICE, device("sample_dual").componentType);
    assertEquals(SetupItem.Type.SIM_DEVICE, device("sample_sim").componentType);
    
    assertEquals("Boards", writer.getListOfBoards().toString());
    assertEquals("SampleBoard", board().name);
    // A path the database does not hold, or an empty one, gives null rather than throwing.
    assertNull(writer.findDevice(DATABASE + "/devices/none.xml"));
    assertNull(writer.findBoard(""));
  }
  
  @Test
  void switchesFoldersAndAddsFilesFromElsewhere() throws Exception
  {
    String[] original = writer.getRootDirectories();
    // other is the db folder two levels above other.xml, so it holds only a devices folder.
    File other = new File(write(dir, "db/devices/other.xml", "<device id=\"Other\" desc=\"Other\"/>")).getParentFile().getParentFile();
    try
    {
      writer.testAPI_overrideTargetDBDirectory(other.getPath());
      assertEquals(List.of("Other"), names(writer.getListOfDevices().getComponents()));
      // The overriding folder has no connections folder, so the connection list comes back empty
      // rather than failing.
      assertEquals(List.of(), writer.getListOfConnections().getComponents());
      
      IComponentList devices = writer.getListOfDevices();
      SetupItem added = devices.addToList(new File(DATABASE + "/devices/sample_sim.xml"));
      assertEquals(List.of("Other", "SampleSim"), names(devices.getComponents()));
      // Adding the same file again returns the item already in the list instead of adding a second
      // one.
      assertSame(added, devices.addToList(new File(DATABASE + "/devices/sample_sim.xml")));
      File blank = new File(write(dir, "blank.xml", "<device id=\"\" desc=\"\"/>"));
      // A file whose id and desc are empty is rejected with HardwareDbException.
      assertThrows(HardwareDbException.class, () -> devices.addToList(blank));
      
      writer.testAPI_addTargetDBDirectory(DATABASE);
      assertEquals(List.of("SampleDual", "SampleSim"), names(writer.getListOfDevices().getComponents()));
      // setRootDirectories replaces the folders outright, so only the other folder's device
      // remains.
      writer.testAPI_setRootDirectories(new String[] { other.getPath() });
      assertEquals(List.of("Other"), names(writer.getListOfDevices().getComponents()));
    }
    finally
    {
      writer.testAPI_setRootDirectories(original);
    }
    assertEquals(List.of("SampleDual", "SampleSim"), names(writer.getListOfDevices().getComponents()));
  }
  
  @Test
  void filtersByIsaAndConnectionType() throws Exception
  {
    assertEquals(Set.of(ARM, DSP), writer.getListOfISAs());
    // Only the DSP has a TISIM driver, so filtering by that connection type leaves one isa, and an
    // unknown type leaves none.
    assertEquals(Set.of(DSP), writer.getListOfISAs("TISIM"));
    assertEquals(Set.of(), writer.getListOfISAs("None"));
    assertTrue(writer.isDriverAvailable("SampleProbe", "SampleArm"));
    assertFalse(writer.isDriverAvailable("TISIM", "SampleArm"));
    
    // A null filter lists every cpu of the device file, with the router first.
    ArrayList<Cpu> cpus = writer.getFilteredListOfCpus(DATABASE + "/devices/sample_dual.xml", null);
    assertEquals(List.of("SampleRouter_0", "SampleArm_0", "SampleDsp_0"), names(cpus));
    assertEquals(List.of("SampleDsp_0"), names(writer.filterListOfCpus(cpus, DSP, "TISIM")));
    assertEquals(List.of("SampleArm_0"), names(writer.filterListOfCpus(cpus, ARM, "SampleProbe")));
    // With both filters null the same list object comes back, not a filtered copy.
    assertSame(cpus, writer.filterListOfCpus(cpus, null, null));
    
    IComponentList devices = writer.getListOfDevices();
    assertEquals(List.of("SampleDual"), names(devices.getFilteredListOfComponents(ARM, "SampleProbe")));
    assertEquals(List.of("SampleSim"), names(devices.getFilteredListOfComponents(DSP, "TISIM")));
    // A null isa filters by connection type alone.
    assertEquals(List.of("SampleSim"), names(devices.getFilteredListOfComponents(null, "TISIM")));
    assertEquals(List.of("SampleBoard"), names(writer.getListOfBoards().getFilteredListOfComponents(ARM, null)));
    
    IComponentList connections = writer.getListOfConnections();
    // The probe carries drivers for both isas and the simulator only for the DSP, so the ARM
    // filter drops the simulator.
    assertEquals(List.of("Sample Probe", "Sample Simulator"), names(connections.getFilteredListOfComponents(DSP, null)));
    assertEquals(List.of("Sample Probe"), names(connections.getFilteredListOfComponents(ARM, null)));
    assertEquals(List.of("Sample Simulator"), names(connections.getFilteredListOfComponents(null, "TISIM")));
  }
  
  @Test
  void offersSimulatorsOnlyForSimulatedDevicesAndOnlyConnectionsWithAllDrivers()
  {
    // An emulation device is offered only the probe, and a simulated device only the simulator.
    assertEquals(List.of("Sample Probe"), names(writer.getFilteredListOfConnections(device("sample_dual"))));
    assertEquals(List.of("Sample Simulator"), names(writer.getFilteredListOfConnections(device("sample_sim"))));
    assertEquals(List.of("Sample Probe"), names(writer.getFilteredListOfConnections(board())));
    // A device for both: the simulator lacks the router's and the ARM's drivers
    assertEquals(List.of("Sample Probe"), names(writer.getFilteredListOfConnections(item(SetupItem.Type.DEVICE, "Both", DATABASE + "/devices/sample_dual.xml"))));
  }
  
  @Test
  void everyDeviceAndBoardGivesAConfigurationThatReadsBack() throws Exception
  {
    List<SetupItem> targets = new ArrayList<SetupItem>(writer.getListOfDevices().getComponents());
    targets.addAll(writer.getListOfBoards().getComponents());
    // Every device and board is paired with every connection offered for it. Each pair must create
    // a file (a null result), list at least one debuggable cpu, and report no errors, which ties
    // the writer's choices to the reader's checks.
    for (SetupItem target : targets)
    {
      for (SetupItem connection : writer.getFilteredListOfConnections(target))
      {
        String file = new File(dir, target.name + connection.name + ".ccxml").getPath();
        assertNull(writer.createNewConfiguration(file, connection, target));
        assertFalse(writer.getListOfCpus(file, false).isEmpty(), file);
        assertNull(writer.getErrorMessages(file), file);
      }
    }
  }
  
  /**
   * This is the expected output for the dual device on the probe. The connection and device are
   * included by paths relative to the database, and the JTAG clock default is written after the
   * platform as a choice index, not as a choice name.
   */
  static final String DUAL_ON_PROBE = "<configurations XML_version=\"1.2\" id=\"configurations_0\"><configuration XML_version=\"1.2\" id=\"configuration_0\">"
      + "<instance XML_version=\"1.2\" desc=\"Sample Probe\" href=\"connections/sample_probe.xml\" id=\"Sample Probe\"/>"
      + "<connection XML_version=\"1.2\" id=\"Sample Probe\">"
      + "<instance XML_version=\"1.2\" href=\"drivers/sample_probe_drivers.xml\" id=\"drivers\"/>"
      + "<platform XML_version=\"1.2\" id=\"platform_0\">"
      + "<instance XML_version=\"1.2\" desc=\"SampleDual\" href=\"devices/sample_dual.xml\" id=\"SampleDual\"/></platform>"
      + "<property Type=\"choicelist\" Value=\"1\" id=\"JTAG TCLK Frequency\"/>"
      + "</connection></configuration></configurations>";
  
  @Test
  void writesTheConnectionDriversPlatformAndJtagDefaults()
  {
    List<List<String>> asked = new ArrayList<List<String>>();
    // The writer calls this handler when more than one driver file fits. The handler records the
    // sorted candidate names and picks sample_probe_drivers.xml, and whatever it returns is what
    // the writer uses.
    writer.setSelectDriverCallbackHandler(drivers ->
    {
      asked.add(drivers.stream().map(d -> new File(d.fileName).getName()).sorted().collect(Collectors.toList()));
      return drivers.stream().filter(d -> d.fileName.endsWith("sample_probe_drivers.xml")).findFirst().get();
    });
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      assertNull(writer.createNewConfiguration(out, new File(dir, "dual.ccxml").getPath(), connection("sample_probe"), device("sample_dual")));
      assertEquals(DUAL_ON_PROBE, xml(out));
      // The handler is asked exactly once, with these two candidates.
      assertEquals(List.of(List.of("sample_probe_arm_fast.xml", "sample_probe_drivers.xml")), asked);
      
      out.reset();
      // A bare relative output name gives the same document, so the hrefs in this output do not
      // depend on where the file is written.
      assertNull(writer.createNewConfiguration(out, "dual.ccxml", connection("sample_probe"), device("sample_dual")));
      assertEquals(DUAL_ON_PROBE, xml(out));
      
      writer.setSelectDriverCallbackHandler(drivers -> null);
      // When the handler returns null, the writer writes nothing it reports as success and returns
      // "User Aborted" instead.
      assertEquals("User Aborted", writer.createNewConfiguration(new File(dir, "aborted.ccxml").getPath(), connection("sample_probe"), device("sample_dual")));
    }
    finally
    {
      // Clears the handler on the shared writer so later tests are not asked.
      writer.setSelectDriverCallbackHandler(null);
    }
    // The simulator has no driver for the dual device's router isa, and the message names both the
    // connection type and the isa.
    assertEquals("Unable to find an appropriate device driver for the connection type \"TISIM\" and isa \"SampleRouter\"",
        writer.createNewConfiguration(new File(dir, "none.ccxml").getPath(), connection("sample_simulator"), device("sample_dual")));
  }
  
  @Test
  void aConfigurationItemIsIncludedAsItIs() throws Exception
  {
    String first = new File(dir, "first.ccxml").getPath();
    assertNull(writer.createNewConfiguration(first, connection("sample_simulator"), device("sample_sim")));
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String second = new File(dir, "out/second.ccxml").getPath();
    // A CONFIGURATION target with no connection is written as a single instance of that file. The
    // href runs from out/ back up to first.ccxml.
    assertNull(writer.createNewConfiguration(out, second, null, item(SetupItem.Type.CONFIGURATION, "first", first)));
    assertEquals("<configurations XML_version=\"1.2\" id=\"configurations_0\">"
        + "<instance XML_version=\"1.2\" href=\"../first.ccxml\" id=\"configuration_0\"/></configurations>", xml(out));
    
    // Writing to a stream leaves no file behind, so the output is saved by hand and then read
    // back, which reaches the DSP through the included first.ccxml.
    write(dir, "out/second.ccxml", out.toString());
    assertEquals(List.of("SampleDsp_0"), names(writer.getListOfCpus(second, false)));
  }
  
  @Test
  void renamesClashingNames() throws Exception
  {
    String twin = write(dir, "twin.xml", "<board id=\"Twin\" desc=\"Twin\">"
        + "<instance href=\"devices/sample_dual.xml\" id=\"DualA\" desc=\"DualA\"/><instance href=\"devices/sample_dual.xml\" id=\"DualB\" desc=\"DualB\"/></board>");
    String file = new File(dir, "twin.ccxml").getPath();
    // The board holds the same device twice, so its components would clash by name.
    assertNull(writer.createNewConfiguration(file, connection("sample_probe"), item(SetupItem.Type.BOARD, "Twin", twin)));
    
    // The first copy keeps the _0 names and the second gets _1, so the file reads back with no
    // duplicate-name errors.
    assertEquals(List.of("SampleRouter_0", "SampleArm_0", "SampleDsp_0", "SampleRouter_1", "SampleArm_1", "SampleDsp_1"), names(writer.getListOfCpus(file, true)));
    assertNull(writer.getErrorMessages(file));
    
    // A property after a cpu is not a component, so its id stays as it is
    write(dir, "dsp.xml", "<device id=\"Dsp\" desc=\"Dsp\"><cpu id=\"Core\" desc=\"Core\" isa=\"SampleDsp\"/><property Type=\"stringfield\" Value=\"1\" id=\"Speed\"/></device>");
    String pair = write(dir, "pair.xml", "<board id=\"Pair\" desc=\"Pair\">"
        + "<instance href=\"dsp.xml\" id=\"DspA\" desc=\"DspA\"/><instance href=\"dsp.xml\" id=\"DspB\" desc=\"DspB\"/></board>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertNull(writer.createNewConfiguration(out, new File(dir, "pair.ccxml").getPath(), connection("sample_probe"), item(SetupItem.Type.BOARD, "Pair", pair)));
    // The property is written, but not as Speed_0, because only components are renumbered.
    assertFalse(xml(out).contains("Speed_0"), xml(out));
  }
  
  @Test
  void jtagDefaultsTakeTheChoiceIndexAndSkipUnknownChoices() throws Exception
  {
    // TURBO is not a known choice for the clock, and the port address has spaces around it.
    String device = write(dir, "jtag.xml", "<device id=\"Jtag\" desc=\"Jtag\"><cpu id=\"Dsp\" desc=\"Dsp\" isa=\"SampleDsp\"/><jtag>"
        + "<property id=\"JTAG TCLK Frequency\" Type=\"choicelist\" Value=\"TURBO\"/><property id=\"Port Address\" Type=\"stringfield\" Value=\" 0x300 \"/>"
        + "</jtag></device>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertNull(writer.createNewConfiguration(out, new File(dir, "jtag.ccxml").getPath(), connection("sample_probe"), item(SetupItem.Type.DEVICE, "Jtag", device)));
    
    // The unknown choice is left out entirely, while the string field is written trimmed, after
    // the platform.
    assertTrue(xml(out).endsWith("</platform><property Type=\"stringfield\" Value=\"0x300\" id=\"Port Address\"/></connection></configuration></configurations>"), xml(out));
  }
  
  @Test
  void relativePathsComeFromTheNearestFolder()
  {
    // Each result is the path from the given folder to the file. From /a/b/x it climbs one level
    // to reach c/f.xml.
    assertEquals(new File("../c/f.xml"), SystemSetupWriter.getRelativePath(new File("/a/b/c/f.xml"), new File[] { new File("/a/b/x") }));
    // Given /a/b and /a/x/y, the result is the shorter path from /a/b, c/f.xml, rather than
    // ../../b/c/f.xml from /a/x/y.
    assertEquals(new File("c/f.xml"), SystemSetupWriter.getRelativePath(new File("/a/b/c/f.xml"), new File[] { new File("/a/b"), new File("/a/x/y") }));
    assertEquals(new File("../../b/c/f.xml"), SystemSetupWriter.getRelativePath(new File("/a/b/c/f.xml"), new File[] { new File("/a/x/y") }));
  }
}
