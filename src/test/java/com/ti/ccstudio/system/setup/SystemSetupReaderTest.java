/*
 * Tests the reading side of system setup against configuration files that each test writes into
 * its own temporary folder, mostly built with SetupTestSupport.probeConfiguration on the sample
 * probe. Each file is then read back through getListOfCpus, getSystemSetupRootComponent,
 * getErrorMessages or getSystemSetupFileStamp, and the test checks the names, icons, messages and
 * exceptions that come back. The reader is the process-wide writer singleton, so these tests read
 * the same target database in stubs/targetdb that the writer tests use.
 */
package com.ti.ccstudio.system.setup;

import static com.ti.ccstudio.system.setup.SetupTestSupport.probeConfiguration;
import static com.ti.ccstudio.system.setup.SetupTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupReader.ErrorReport;
import com.ti.ccstudio.system.setup.SystemSetupReader.ISystemSetupFileStamp;

class SystemSetupReaderTest
{
  @TempDir
  File dir;
  
  /**
   * SetupTestSupport.writer() creates the plug-in only when none exists yet and returns the shared
   * SystemSetupWriter, which this field holds as a SystemSetupReader.
   */
  SystemSetupReader reader = SetupTestSupport.writer();
  
  // The sample device with its second core bypassed, plus a non-debug part and a cpu without a driver
  static final String MIXED = probeConfiguration(
      "<drivers id=\"extra\"><isa Type=\"SampleDap\" ProcID=\"0x00400500\"><driver file=\"dap.dvr\"><connectionType Type=\"SampleProbe\"/></driver></isa></drivers>",
      "<instance href=\"devices/sample_dual.xml\" id=\"SampleDual\" desc=\"SampleDual\"/>"
      + "<device id=\"SampleDual\"><router id=\"SampleRouter_0\"><subpath id=\"Subpath_1\"><cpu id=\"SampleDsp_0\" bypass=\"1\"/></subpath></router>"
      + "<cpu id=\"SampleDap_0\" desc=\"SampleDap_0\" isa=\"SampleDap\"/><cpu id=\"Mystery_0\" desc=\"Mystery_0\" isa=\"Mystery\"/></device>");
  
  static List<String> names(List<? extends ISystemSetupComponent> components)
  {
    return components.stream().map(ISystemSetupComponent::getName).collect(Collectors.toList());
  }
  
  /**
   * orElseThrow fails the test with NoSuchElementException when no child has the name, so each
   * lookup also asserts that the child exists.
   */
  static ISystemSetupComponent child(ISystemSetupComponent parent, String name)
  {
    return parent.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
  }
  
  @Test
  void listsDebuggableCpusWithRoutersOnRequest() throws Exception
  {
    String file = write(dir, "mixed.ccxml", MIXED);
    
    // SampleArm_0 is not written in MIXED, so it comes in through the included
    // devices/sample_dual.xml. SampleDsp_0 is left out because it is bypassed, and Mystery_0
    // because its isa has no driver, which leaves two cpus.
    assertEquals(List.of("SampleArm_0", "SampleDap_0"), names(reader.getListOfCpus(file, false)));
    ArrayList<Cpu> cpus = reader.getListOfCpus(file, true);
    // Passing true adds the router ahead of the cpus it leads to, in the order the tree gives.
    assertEquals(List.of("SampleRouter_0", "SampleArm_0", "SampleDap_0"), names(cpus));
    
    Cpu router = cpus.get(0), arm = cpus.get(1), dap = cpus.get(2);
    assertTrue(router.isRouter());
    assertEquals("router", router.getIconDescriptor());
    assertEquals("Sample Probe", arm.getBoardName());
    assertEquals("0x00200001", arm.getProcID().toString());
    assertFalse(arm.isNonDebug());
    assertEquals("cpu", arm.getIconDescriptor());
    // findParentCpu searches the given list, so the arm finds its router and the router, which has
    // no parent there, gets null.
    assertSame(router, arm.findParentCpu(cpus));
    assertNull(router.findParentCpu(cpus));
    // SampleDap is known only through the extra drivers element in MIXED, and it is listed but
    // flagged as non-debug.
    assertTrue(dap.isNonDebug());
    assertEquals("nondebug", dap.getIconDescriptor());
  }
  
  @Test
  void eachDriverOfAnIsaKeepsItsOwnFile() throws Exception
  {
    // Two drivers serve TwinArm. The one for OtherProbe names a normal file, so the test only
    // passes if the SampleProbe driver keeps its own twin_NONE file rather than taking the other
    // driver's.
    String file = write(dir, "twin.ccxml", probeConfiguration(
        "<drivers id=\"two\"><isa Type=\"TwinArm\" ProcID=\"0x00600001\">"
        + "<driver file=\"other.dvr\"><connectionType Type=\"OtherProbe\"/></driver>"
        + "<driver file=\"twin_NONE\"><connectionType Type=\"SampleProbe\"/></driver></isa></drivers>",
        "<cpu id=\"Twin\" isa=\"TwinArm\"/>"));
    
    // The probe's driver file ends in NONE, so its cpu is not debuggable
    assertEquals(List.of(), reader.getListOfCpus(file, false));
  }
  
  @Test
  void buildsTheConfigurationTree() throws Exception
  {
    ISystemSetupComponent root = reader.getSystemSetupRootComponent(write(dir, "mixed.ccxml", MIXED));
    
    assertEquals("System", root.getName());
    ISystemSetupComponent connection = child(root, "Sample Probe");
    assertEquals("connection", connection.getIconDescriptor());
    ISystemSetupComponent device = child(connection, "SampleDual");
    assertEquals("device", device.getIconDescriptor());
    // The device's direct children keep document order, and a cpu with no driver still appears in
    // the tree, marked with its own icon.
    assertEquals(List.of("SampleRouter_0", "SampleDap_0", "Mystery_0"), names(device.getChildren()));
    assertEquals("nodriver", child(device, "Mystery_0").getIconDescriptor());
    
    ISystemSetupComponent subpath = child(child(device, "SampleRouter_0"), "Subpath_1");
    assertEquals("subpath", subpath.getIconDescriptor());
    ISystemSetupComponent dsp = child(subpath, "SampleDsp_0");
    assertEquals("bypass", dsp.getIconDescriptor());
    assertEquals("SampleDsp_0 (bypassed)", dsp.getDecoratedLabelText());
    // A bypassed cpu gives null children, not an empty list, so tree walkers must check for null.
    assertNull(dsp.getChildren());
  }
  
  static List<String> messages(ArrayList<ErrorReport> errors)
  {
    // getErrorMessages gives null for a file with no errors, and this helper passes that null
    // through so tests can assert it.
    return errors == null ? null : errors.stream().map(ErrorReport::getErrorMessage).collect(Collectors.toList());
  }
  
  List<String> errorsOf(String connectionContent, String platformContent) throws Exception
  {
    return messages(reader.getErrorMessages(write(dir, "check.ccxml", probeConfiguration(connectionContent, platformContent))));
  }
  
  static String cpu(String id, String name, String isa)
  {
    return "<cpu id=\"" + id + "\" desc=\"" + name + "\" isa=\"" + isa + "\"/>";
  }
  
  // A driver file of its own for the isa SoloArm, with one property
  static String soloDriver(String property)
  {
    return "<drivers id=\"solo\"><isa Type=\"SoloArm\" ProcID=\"0x00500001\"><driver file=\"solo.dvr\"><connectionType Type=\"SampleProbe\"/>"
        + property + "</driver></isa></drivers>";
  }
  
  @Test
  void reportsEachCheckAndNothingForAGoodFile() throws Exception
  {
    // The expected result for a good file is null, not an empty list.
    assertNull(errorsOf("", cpu("a", "Arm", "SampleArm") + cpu("b", "Dsp", "SampleDsp")));
    
    assertEquals(List.of("There are no debuggable cpus"), errorsOf("", ""));
    assertEquals(List.of("Name has invalid characters.  Cpu, router, and subpath names must contain only alpanumeric and underscore characters."),
        errorsOf("", cpu("a", "Bad-Name", "SampleArm")));
    assertEquals(List.of("Name has invalid characters.  Cpu, router, and subpath names must begin with an alphabetic letter"),
        errorsOf("", cpu("a", "9Lives", "SampleArm")));
    // Names clash regardless of case: "twin" and "Twin" count as one name, and the message quotes
    // "twin".
    assertEquals(List.of("More than one cpu is named twin"), errorsOf("", cpu("a", "twin", "SampleArm") + cpu("b", "Twin", "SampleDsp")));
    assertEquals(List.of("More than one subpath is named Path"),
        errorsOf("", "<subpath id=\"p\" desc=\"Path\"/><subpath id=\"q\" desc=\"Path\"/>" + cpu("a", "Arm", "SampleArm")));
    assertEquals(List.of("Cannot find a driver for Cpu Mystery"), errorsOf("", cpu("a", "Mystery", "Mystery")));
    // Both cpus have drivers on the probe, but SoloArm's driver says multiBoard is no, so mixing
    // it with the DSP gives the heterogeneous message.
    assertEquals(List.of("One or more drivers does not support hetrogeneous multiprocessing.\nPlease bypass one or more processors."),
        errorsOf(soloDriver("<property id=\"multiBoard\" Value=\"no\"/>"), cpu("a", "Dsp", "SampleDsp") + cpu("b", "Solo", "SoloArm")));
    // Here SoloArm's driver says multiProcessor is no instead, which gives the message about
    // multiple processors.
    assertEquals(List.of("One or more drivers does not support multiple processors.\nPlease bypass all but one processor."),
        errorsOf(soloDriver("<property id=\"multiProcessor\" Value=\"no\"/>"), cpu("a", "Dsp", "SampleDsp") + cpu("b", "Solo", "SoloArm")));
    
    // The connection check compares desc values regardless of case ("Same" and "same"). This file
    // has no cpus at all, so other errors come back too, which is why the check uses contains.
    String twoConnections = "<configurations id=\"configurations_0\"><configuration id=\"configuration_0\">"
        + "<connection id=\"A\" desc=\"Same\"/><connection id=\"B\" desc=\"same\"/></configuration></configurations>";
    assertTrue(messages(reader.getErrorMessages(write(dir, "two.ccxml", twoConnections))).contains("More that one connection is named same"));
  }
  
  @Test
  void filesThatDoNotParseOrFailTheSchemaThrowWithTheirLocation() throws Exception
  {
    String broken = write(dir, "broken.ccxml", "<configurations>\n  <configuration>\n</configurations>");
    HardwareDbException e = assertThrows(HardwareDbException.class, () -> reader.getListOfCpus(broken, false));
    assertTrue(e.getMessage().endsWith(" in file " + broken));
    assertEquals(3, e.getLineNumber());
    assertTrue(e.getColumnNumber() > 0);
    
    String invalid = write(dir, "invalid.ccxml", "<configurations>\n<instance id=\"x\"/></configurations>");
    e = assertThrows(HardwareDbException.class, () -> reader.getErrorMessages(invalid));
    assertTrue(e.getMessage().contains("href"));
    assertEquals(2, e.getLineNumber());
  }
  
  @Test
  void stampChangesWhenAnIncludedFileChanges() throws Exception
  {
    // The device sits in its own file, and the configuration includes it by a relative href.
    String device = write(dir, "device.xml", "<device id=\"Dev\"><cpu id=\"c\" isa=\"SampleArm\"/></device>");
    String file = write(dir, "stamped.ccxml", probeConfiguration("", "<instance href=\"device.xml\" id=\"Dev\"/>"));
    
    ISystemSetupFileStamp before = reader.getSystemSetupFileStamp(file);
    // Two stamps taken with no change in between compare as equal.
    assertEquals(0, before.compareTo(reader.getSystemSetupFileStamp(file)));
    
    new File(device).setLastModified(new File(device).lastModified() + 5000);
    // Only the included file's time moves, five seconds forward, yet the older stamp now compares
    // as -1, so the stamp covers included files and not just the configuration itself.
    assertEquals(-1, before.compareTo(reader.getSystemSetupFileStamp(file)));
  }
}
