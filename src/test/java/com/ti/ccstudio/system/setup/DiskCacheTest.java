/*
 * Checks across separate processes when the target database cache is reused. A stored cache hides
 * later edits to a device file until a clean start or a changed timestamp file makes the next run
 * rebuild it.
 */
package com.ti.ccstudio.system.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run is a new process started through the example, on a copy of the database whose files
 * are read-only to the cache, so a loaded cache shows the device names of an earlier run.
 */
class DiskCacheTest
{
  @TempDir
  Path dir;
  
  String devicesLine(String... properties) throws Exception
  {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add("-Dsetup.targetdb=" + dir.resolve("db"));
    command.add("-Dsetup.settings=" + dir.resolve("settings"));
    // Extra properties come before the main class name so the JVM takes them as system properties,
    // not as arguments to the example.
    command.addAll(List.of(properties));
    command.addAll(List.of("com.ti.ccstudio.example.SystemSetupExample", dir.resolve("out.ccxml").toString(), "Sample Simulator", "SampleSim"));
    
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), output);
    // A non-zero exit fails the test with the process output as its message.
    return output.lines().filter(l -> l.startsWith("Devices: ")).findFirst().orElseThrow();
  }
  
  void renameDevice(String name) throws Exception
  {
    Path device = dir.resolve("db/devices/sample_dual.xml");
    Files.writeString(device, Files.readString(device).replaceFirst("desc=\"[^\"]*\"", "desc=\"" + name + "\""));
  }
  
  @Test
  void aNewProcessLoadsTheStoredCacheUnlessCleanOrTheDatabaseChanged() throws Exception
  {
    // The database as db, beside the schemas it is checked against
    for (String folder : new String[] { "targetdb", "schemas" })
    {
      Path source = Path.of("stubs", folder);
      try (Stream<Path> files = Files.walk(source))
      {
        // Files.walk lists each folder before its contents, so every directory is created before
        // the files copied into it.
        for (Path file : (Iterable<Path>)files::iterator)
          Files.copy(file, dir.resolve(folder.replace("targetdb", "db")).resolve(source.relativize(file).toString()));
      }
    }
    
    // The first run finds no cache, reads the database and stores the cache file under settings.
    assertEquals("Devices: [SampleDual, SampleSim]", devicesLine());
    assertTrue(new File(dir.toFile(), "settings/" + SystemSetupReader.CACHE_FILENAME).isFile());
    
    renameDevice("Renamed");
    assertEquals("Devices: [SampleDual, SampleSim]", devicesLine());
    // A clean start ignores the stored cache; the rebuilt one then hides the next rename in turn.
    assertEquals("Devices: [Renamed, SampleSim]", devicesLine("-Dosgi.clean=true"));
    
    renameDevice("Third");
    assertEquals("Devices: [Renamed, SampleSim]", devicesLine());
    Files.writeString(dir.resolve("db/" + SystemSetupReader.TIMESTAMP_FILENAME), "changed");
    // Any change to the timestamp file makes the next run rebuild. The names print in sorted
    // order, so Third follows SampleSim.
    assertEquals("Devices: [SampleSim, Third]", devicesLine());
  }
}
