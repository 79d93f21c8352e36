/*
 * Parses hardware setup XML files into flat lists of connections, boards, devices and cpus, and
 * answers queries about them. Parsing walks each file's element tree once and records an ordered
 * list of replayable operations in a per-file cache item held by one static cache. Replaying those
 * operations builds fresh components; include elements replay another cached file under a new
 * parent identifier and connection. The cache is loaded from disk in the constructor, checked
 * against a database timestamp, invalidated per file by modification time, and written back by
 * storeHardwareDatabaseCache. Public methods filter cpus, validate names and drivers, merge
 * default and override properties, and arrange components into a tree.
 */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.core.internal.ide.CCSIDESettings;
import com.ti.common.core.internal.CommonCorePlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Node;

/**
 * Instance state holds the database install directories, the schema directory and a one-entry
 * flat-file cache. Parsed files live in the static CPU_CACHE, which every reader shares.
 */
public class SystemSetupReader
{
  // Used to tag setup components according to their functionality.
  //
  public static class Board extends AbstractSystemSetupComponent
  {
    /**
     * Empty names are stored as null, so getName falls back to the identifier's own id.
     */
    private Board(String name, CpuIdentifier id)
    {
      this.name = (name == null || name.length() == 0) ? null : name;
      this.id = id;
    }
    
    /**
     * Looks up the properties recorded under this board's full identifier, excluding subpath-only
     * ones, and turns them into an id-to-value map. When none are found it returns an empty
     * unmodifiable map rather than null, so callers can iterate without a check.
     */
    Map<String,String> getProperties(IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories)
    {
      ArrayList<Property> properties = cacheFile.getListOfProperties(id, false, fileName, installDirectories);
      
      if (properties != null)
        return Property.getProperties(properties, null);
      
      return Collections.unmodifiableMap(new HashMap<String,String>());
    }

    @Override
    public String getIconDescriptor()
    {
      return "board";
    }
  }
  
  // Used to tag setup components according to their functionality.
  //
  public static class Connection extends AbstractSystemSetupComponent
  {
    /**
     * Drivers attached by replayed AddDriverOperation entries whose connection type matched. The
     * list is created lazily by addDriver, so it stays null for a connection with no matching
     * driver.
     */
    private ArrayList<Driver> drivers;
    private String connectionName = null;
    private String connectionType = null;
    
    /**
     * connectionName comes from the element's id attribute and connectionType from its
     * connectionType child's Type attribute (see addToListOfCpuOperations). Empty strings become
     * null, so the type check in AddDriverOperation and the name filter in AddCpuOperation skip
     * them.
     */
    private Connection(String name, String connectionType, String connectionName, CpuIdentifier id)
    {
      this.name = (name == null || name.length() == 0) ? null : name;
      this.id = id;
      this.connectionName = (connectionName == null || connectionName.length() == 0) ? null : connectionName;
      this.connectionType = (connectionType == null || connectionType.length() == 0) ? null : connectionType;
    }
    
    /**
     * Fields start null so that assign copies every non-null value from the template. The id is
     * copied by the base assign.
     */
    private Connection(Connection copy)
    {
      this.name = null;
      this.connectionName = null;
      this.connectionType = null;
      assign(copy);
    }
    
    Map<String,String> getProperties(IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories)
    {
      ArrayList<Property> properties = cacheFile.getListOfProperties(id, false, fileName, installDirectories);
      
      if (properties != null)
        return Property.getProperties(properties, null);
      
      return Collections.unmodifiableMap(new HashMap<String,String>());
    }
    
    /**
     * Merges another connection into this one. The base assign replaces the id and any non-empty
     * name, while connectionName and connectionType are filled in only while still null, so the
     * first non-null value wins.
     */
    private void assign(Connection from)
    {
      if (from != null)
      {
        super.assign(from);
        if (connectionName == null)
          connectionName = from.connectionName;
        if (connectionType == null)
          connectionType = from.connectionType;
      }
    }
    
    /**
     * Drivers are deduplicated by full identifier. A driver whose id equals an existing one is
     * merged into it through Driver.assign instead of being appended a second time, so the list
     * keeps one entry per identifier.
     */
    private void addDriver(Driver driver)
    {
      if (drivers == null)
        drivers = new ArrayList<Driver>(3);
      
      for (Driver item : drivers)
      {
        if (item.id.compareTo(driver.id) == 0)
        {
          item.assign(driver);
          return;
        }
      }
      
      drivers.add(driver);
    }
    
    /**
     * Returns the first driver, in insertion order, whose isa
     * HardwareDatabaseReader.isCompatibleISA accepts for the requested type. Returns null when
     * there are no drivers or none match. Every driver-dependent query in Cpu goes through this
     * lookup.
     */
    private Driver findDriver(String isaType)
    {
      if (drivers == null)
        return null;
      
      for (Driver driver : drivers)
        if (driver.isa != null && HardwareDatabaseReader.isCompatibleISA(driver.isa, isaType) )
          return driver;
      
      return null;
    }

    @Override
    public String getIconDescriptor()
    {
      return "connection";
    }
    
    /**
     * Matches by full identifier and returns null when the element found is not a Connection.
     */
    private static Connection findConnectionInList(ArrayList<ISystemSetupComponent> setupElements, CpuIdentifier setupElementId)
    {
      ISystemSetupComponent connection = AbstractSystemSetupComponent.findElementInList(setupElements, setupElementId);
      if (connection != null && connection instanceof Connection)
        return (Connection)connection;
      
      return null;
    }
  }
  
  /**
   * Stands for a cpu, router, bypassed cpu or subpath. The isa field decides which: SUB_PATH marks
   * a subpath and a "BYPASS" prefix marks a bypass. Router, debuggable and multiprocessing status
   * are read from the connection's driver that matches isa.
   */
  public static class Cpu extends AbstractSystemSetupComponent
  {
    /**
     * Marker isa value stored for subpath elements; isSubpath compares against it.
     */
    private static final String SUB_PATH = "<subpath>";
    public String isa;
    private Connection connection;
    
    private Cpu(CpuIdentifier id, String name, String isa, Connection connection)
    {
      this.id = id;
      this.name = (name == null || name.length() == 0) ? null : name;
      this.isa = (isa == null || isa.length() == 0) ? null : isa;
      this.connection = connection;
    }
    
    /**
     * Copies every field through assign; a null argument leaves all fields null.
     */
    public Cpu(Cpu cpu)
    {
      assign(cpu);
    }
    
    /**
     * Equality and hashing both use only the hierarchical identifier, so two cpus with the same id
     * chain are equal whatever their name, isa or connection.
     */
    @Override
    public int hashCode()
    {
      return id.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (!(obj instanceof Cpu))
        return false;
      Cpu other = (Cpu) obj;
      return id.equals(other.id);
    }
    
    /**
     * Builds the qualified label used in error reports and duplicate-name checks: the connection's
     * label, a single backslash, then the cpu's name or leaf id. For example, cpu "C1" on
     * connection "Emu" gives "Emu\C1".
     */
    @Override
    public String toString()
    {
      if (name == null && id == null)
        return "";
      
      if (connection == null)
        return (name == null) ? id.id : name;
      
      return connection.toString()+'\\'+((name == null) ? id.id : name);
    }
    
    /**
     * Only plain bypassed cpus get the suffix; a bypassed router or subpath shows its bare name.
     */
    public String getDecoratedLabelText()
    {
      if (isBypassed() && !isRouter() && !isSubpath())
        return getName()+" (bypassed)";
      
      return getName();
    }
    
    /**
     * Returns the connection's label, not a Board, and null for a cpu without a connection.
     */
    public String getBoardName()
    {
      return connection == null ? null : connection.toString();
    }
    
    /**
     * Picks the closest non-subpath ancestor. isChildOf returns how many levels up the candidate
     * sits in this cpu's id chain, and the smallest positive score wins. For id c.r.dev, candidate
     * r.dev scores 1 and dev scores 2, so r.dev is chosen; the cpu itself is skipped by the
     * compareTo test.
     */
    public Cpu findParentCpu(ArrayList<Cpu> potentialParents)
    {
      int highScore = Integer.MAX_VALUE;
      Cpu result = null;
      
      for (Cpu parent : potentialParents)
      {
        if (id.compareTo(parent.id) != 0 && ! parent.isSubpath())
        {
          int score = id.isChildOf(parent.id);
          if (score > 0 && score < highScore)
          {
            highScore = score;
            result = parent;
          }
        }
      }
      
      return result;
    }
    
    /**
     * Same nearest-ancestor search as findParentCpu, but only subpaths are candidates.
     */
    Cpu findParentSubPath(ArrayList<Cpu> potentialParents)
    {
      int highScore = Integer.MAX_VALUE;
      Cpu result = null;
      
      for (Cpu parent : potentialParents)
      {
        if (id.compareTo(parent.id) != 0 && parent.isSubpath())
        {
          int score = id.isChildOf(parent.id);
          if (score > 0 && score < highScore)
          {
            highScore = score;
            result = parent;
          }
        }
      }
      
      return result;
    }
    
    /**
     * Nearest device ancestor by the same scoring; a device never matches itself because isChildOf
     * only walks parents.
     */
    Device findParentDevice(ArrayList<Device> devices)
    {
      int highScore = Integer.MAX_VALUE;
      Device result = null;
      
      for (Device device : devices)
      {
        int score = id.isChildOf(device.id);
        if (score > 0 && score < highScore)
        {
          highScore = score;
          result = device;
        }
      }
      
      return result;
    }
    
    /**
     * Copies the base fields, then takes isa and connection only when the source has them, so a
     * later, partial definition of the same cpu never erases earlier values.
     */
    private void assign(Cpu from)
    {
      if (from != null)
      {
        super.assign(from);
        isa = (from.isa == null) ? isa : from.isa;
        connection = (from.connection == null) ? connection : from.connection;
      }
    }
    
    boolean isSubpath()
    {
      return isa == null ? false : isa.compareTo(SUB_PATH) == 0;
    }
    
    /**
     * A cpu with no isa, or a bypass, is never debuggable. A cpu without a connection counts as
     * debuggable. Otherwise the matching driver decides, and no matching driver means not
     * debuggable.
     */
    boolean isDebuggable()
    {
      if (isa == null || isa.startsWith("BYPASS"))
        return false;
      
      if (connection == null)
        return true;
      
      Driver driver = connection.findDriver(isa);
      
      if (driver != null)
        return driver.isDebuggable();
      
      return false;
    }
    
    boolean isBypassed()
    {
      if (isa != null && isa.startsWith("BYPASS"))
        return true;
      
      return false;
    }
    
    /**
     * Only a cpu that has a connection and a real, non-bypass isa can be missing a driver.
     */
    boolean isMissingDriver()
    {
      if (connection == null || isa == null || isa.startsWith("BYPASS"))
        return false;
      
      Driver driver = connection.findDriver(isa);

      if (driver == null)
        return true;
      
      return false;
    }
    
    /**
     * Defaults to true whenever there is nothing to check (no connection, no isa, a bypass, or no
     * driver), so only a found driver can reject. The driver compares its file name with the given
     * location.
     */
    boolean isMultiBoard(String boardLocation)
    {
      if (connection == null || isa == null || isa.startsWith("BYPASS"))
        return true;
      
      Driver driver = connection.findDriver(isa);
      
      if (driver != null)
        return driver.isMultiBoard(boardLocation);
      
      return true;
    }
    
    /**
     * Same defaulting as isMultiBoard: only a found driver with multiProcessor set to something
     * other than "yes" reports false.
     */
    boolean isMultiProcessor()
    {
      if (connection == null || isa == null || isa.startsWith("BYPASS"))
        return true;
      
      Driver driver = connection.findDriver(isa);
      
      if (driver != null)
        return driver.isMultiProcessor();
      
      return true;
    }
    
    /**
     * Returns the driver's file name. This is null when no driver matches, and also for drivers
     * declared multiBoard, whose file name the parser clears.
     */
    String getDriverLocation()
    {
      if (connection == null || isa == null || isa.startsWith("BYPASS"))
        return null;
      
      Driver driver = connection.findDriver(isa);
      
      if (driver != null)
        return driver.getDriverLocation();
      
      return null;
    }

    /**
     * Router status comes from the ProcessorID of the matching driver's procId. Unlike the other
     * checks, a bypass isa is still looked up here.
     */
    public boolean isRouter()
    {
      if (connection == null || isa == null)
        return false;
      
      Driver driver = connection.findDriver(isa);
      
      if (driver != null)
        return driver.isRouter();
      
      return false;
    }
    
    /**
     * Returns a fresh ProcessorID built from the driver's procId, or null when the cpu has no
     * connection, no isa or no matching driver.
     */
    public ProcessorID getProcID()
    {
      if (connection == null || isa == null)
        return null;
      
      Driver driver = connection.findDriver(isa);
      
      if (driver != null)
        return new ProcessorID(driver.procId);
      
      return null;
    }
    
    /**
     * A cpu without a resolvable ProcessorID counts as debug-capable here.
     */
    public boolean isNonDebug()
    {
      ProcessorID procID = getProcID();
      
      return procID == null ? false : procID.isNonDebug();
    }

    /**
     * Default values come from the driver that matches the cpu, or the driver of the nearest
     * non-subpath ancestor for a subpath; subpaths request only the driver's subpath properties.
     * Values stored on the cpu's own id then override defaults with the same key. A cpu with no
     * connection or isa uses only its own properties. A found router whose driver or driver
     * properties are missing gives an empty map, without falling back to the cpu's own properties.
     */
    static Map<String,String> getProperties(Cpu cpu, ArrayList<Cpu> cpusAndRouters, IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories)
    {
      ArrayList<Property> defaultProperties = null;

      // Subpaths carry no driver of their own, so their parent router or cpu supplies the driver
      // lookup.
      Cpu router = cpu.isSubpath() ? cpu.findParentCpu(cpusAndRouters) : cpu;
    
      if (router != null && router.connection != null && router.isa != null)
      {
        Driver driver = router.connection.findDriver(router.isa);
        
        if (driver != null)
        {
          defaultProperties = cacheFile.getListOfProperties(driver.id, cpu.isSubpath(), fileName, installDirectories);
          if (defaultProperties != null)
          {
            ArrayList<Property> overrideProperties = cacheFile.getListOfProperties(cpu.id, false, fileName, installDirectories);
            
            return Property.getProperties(defaultProperties, overrideProperties);
          }
        }
      }
      else if (router != null)
      {
        defaultProperties = cacheFile.getListOfProperties(cpu.id, false, fileName, installDirectories);
      
        if (defaultProperties != null)
          return Property.getProperties(defaultProperties, null);
      }
    
      return Collections.unmodifiableMap(new HashMap<String,String>());
    }

    /**
     * Checks run in priority order. A router wins over bypass, and nondebug is tested before
     * debuggable, so a non-debug processor is never shown as "nodriver".
     */
    @Override
    public String getIconDescriptor()
    {
      if (isRouter())
        return "router";
      
      if (isSubpath())
        return "subpath";
      
      if (isBypassed())
        return "bypass";
      
      if (isNonDebug())
        return "nondebug";
      
      if (isDebuggable())
        return "cpu";

      return "nodriver";
    }
  }
  
  /**
   * Read-side view of one parsed setup file. The fileName and installDirectories arguments are
   * passed down so that include references resolve against the including file's directory and the
   * database roots.
   */
  interface IHardwareDbCachedFile
  {
    public ArrayList<ISystemSetupComponent> getSetupElements(String connectionNameFilter, String fileName, String[] installDirectories) throws HardwareDbException;
    public ArrayList<Connection> getConnections(String fileName, String[] installDirectories) throws HardwareDbException;
    public ArrayList<Property> getListOfProperties(CpuIdentifier id, boolean subPathPropertiesOnly, String fileName, String[] installDirectories);
    public String getRootId();
    public String getDevicePartNum();
    public boolean doesDeviceHaveProcessorsTag();
    public ArrayList<File> getInstances(String type, String fileName, String[] installDirectories) throws HardwareDbException;
  }
  
  /**
   * Maps file paths to parsed CpuCacheItem objects. Each file is kept as a list of operations
   * rather than finished components, so one included file can be replayed under different parent
   * ids and connections. The whole map is serialized to disk together with a separate timestamp
   * file.
   */
  @SuppressWarnings("unchecked")
  private static class CpuCache
  {
    /**
     * Lists the cache item of a top-level file followed by every include reached from it, in
     * depth-first discovery order.
     */
    private static class FileStamp implements ISystemSetupFileStamp
    {
      private ArrayList<CpuCacheItem> includedFiles = new ArrayList<CpuCache.CpuCacheItem>(5);

      FileStamp() {}
      
      void addIncludeFile(CpuCacheItem file)
      {
        includedFiles.add(file);
      }
      
      /**
       * Returns only 0 (equal) or -1 (different), never a positive value. Stamps differ if they
       * list a different number of files, or if any pair at the same position recorded a different
       * modification time. The comparison is positional, so the same files found in another order
       * also count as different.
       */
      @Override
      public int compareTo(ISystemSetupFileStamp obj)
      {
        if (obj instanceof FileStamp)
        {
          FileStamp fileStamp = (FileStamp)obj;
          
          if (includedFiles.size() != fileStamp.includedFiles.size())
            return -1;
          
          for (int i = includedFiles.size() ; i-- > 0 ; )
          {
            if (includedFiles.get(i).lastModified != fileStamp.includedFiles.get(i).lastModified)
              return -1;
          }
          
          return 0;
        }
        
        return -1;
      }
    }
    
    /**
     * One replayable step recorded from a parsed file. The first method builds setup components
     * and the second collects properties; the whole list is serializable so the cache can be
     * written to disk.
     */
    private interface ICpuOperation extends Serializable
    {
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String name, String newIsa, Connection connection, String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException;
      public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly, String fileName, String[] installDirectories);
    }
    
    /**
     * No-op defaults, so each operation overrides only the pass it takes part in; for example,
     * property operations do nothing while setup elements are built.
     */
    private static abstract class AbstractCpuOperation implements ICpuOperation
    {
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String name, String newIsa, Connection connection,
          String connectionName, CpuIdentifier parentId, String fileName, String[]installDirectories) throws HardwareDbException {}
      public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly, String fileName, String[] installDirectories) {}
    }
    
    private static class AddCpuOperation extends AbstractCpuOperation
    {
      private Cpu cpuToAdd;
    
      AddCpuOperation(Cpu cpuToAdd)
      {
        this.cpuToAdd = cpuToAdd;
      }
      
      /**
       * Works on a copy, so the cached template cpu is never changed. The include-supplied name
       * and isa apply only to a cpu defined by the root element of an included file, the one case
       * where the template's id is null.
       */
      @Override 
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> cpus, String newName, String newIsa, Connection connection, String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)
      {
        if (cpus == null)
          return;

        Cpu newCpu = new Cpu(cpuToAdd);
        
        if (newName != null && newCpu.id == null)
          newCpu.name = newName;
        
        if (newIsa != null && newCpu.id == null)
          newCpu.isa = newIsa;
        
        // Rebases the id under the include point; for example, id c with parentId x.dev becomes
        // c.x.dev.
        if (parentId != null)
          newCpu.id = new CpuIdentifier(newCpu.id, parentId);
        
        // A template that recorded its own connection gets it re-found in the current list under
        // the rebased connection id. Otherwise the connection inherited from the include is used,
        // which may be null.
        if (newCpu.connection != null)
          newCpu.connection = Connection.findConnectionInList(cpus, new CpuIdentifier(newCpu.connection.id, parentId));
        else
          newCpu.connection = connection;
        
        // A null filter keeps every cpu. Otherwise only cpus whose connection's connectionName
        // equals the filter are added, so a cpu with no connection is dropped under any filter.
        if (connectionName == null || (newCpu.connection != null && newCpu.connection.connectionName != null && connectionName.compareTo(newCpu.connection.connectionName) == 0))
          addCpu(cpus, newCpu);
      }

      /**
       * An existing element with the same identifier absorbs the new cpu through assign, so later
       * definitions fill in or overwrite fields of earlier ones. Otherwise the cpu is appended,
       * keeping document order.
       */
      private void addCpu(ArrayList<ISystemSetupComponent> cpuList, Cpu newCpu)
      {
        for (ISystemSetupComponent item : cpuList)
        {
          if (((AbstractSystemSetupComponent)item).id.compareTo(newCpu.id) == 0)
          {
            ((Cpu)item).assign(newCpu);
            return;
          }
        }

        cpuList.add(newCpu);
      }
      
      @Override
      public String toString()
      {
        if(cpuToAdd.isSubpath())
          return "Add subpath " + cpuToAdd.getName();
        
        return "Add Cpu " + cpuToAdd.getName();
      }
    }
    
    /**
     * Records a driver for one connection type. connectionId is the id of the connection element
     * that enclosed the isa element when parsed, and is null when there was none.
     */
    private static class AddDriverOperation extends AbstractCpuOperation
    {
      private CpuIdentifier connectionId;
      private Driver driverToAdd;
      private String connectionType;
      
      AddDriverOperation(String connectionType, Driver driverToAdd, CpuIdentifier connectionId)
      {
        this.connectionType = connectionType;
        this.driverToAdd = driverToAdd;
        this.connectionId = connectionId;
      }
      
      /**
       * Uses the connection passed in by an include when there is one, otherwise looks up the
       * enclosing connection under the rebased id. The driver is attached only when that
       * connection's type equals this operation's type. The parser creates one operation per
       * listed connection type, so only the matching one takes effect.
       */
      @Override 
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)
      {
        if (connection == null)
          connection = Connection.findConnectionInList(setupElements, new CpuIdentifier(connectionId, parentId));
        
        if (connection == null || connection.connectionType == null || connection.connectionType.compareTo(connectionType) != 0)
          return;
        
        Driver newDriver = new Driver(driverToAdd);
        
        if (parentId != null)
          newDriver.id = new CpuIdentifier(newDriver.id, parentId);
        
        connection.addDriver(newDriver);
      }

      @Override
      public String toString()
      {
        return "Add Driver " + (driverToAdd.id == null ? "<null>" : driverToAdd.id.toString());
      }
    }
    
    private static class AddPropertyOperation extends AbstractCpuOperation
    {
      private boolean subPathProperty;
      private Property propertyToAdd;
      
      AddPropertyOperation(Property propertyToAdd, boolean subPathProperty)
      {
        this.propertyToAdd = propertyToAdd;
        this.subPathProperty = subPathProperty;
      }

      /**
       * Keeps a property only if its owner identifier (the parent of the property's id) equals the
       * requested id and its subpath flag matches the request, so a query for one cpu never picks
       * up another's settings. parentId must be non-null.
       */
      @Override 
      public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly, String fileName, String[] installDirectories)
      {
        if (parentId.compareTo(propertyToAdd.id.parent) == 0 && subPathProperty == subPathPropertiesOnly)
          properties.add(propertyToAdd);
      }
      
      @Override
      public String toString()
      {
        return "Add Property " + (propertyToAdd.id == null ? "<null>" : propertyToAdd.id.toString());
      }
    }
    
    private static class AddDeviceOperation extends AbstractCpuOperation
    {
      private boolean hasProcessorsTag;
      private CpuIdentifier id;
      private String name;
      private String partnum;
    
      AddDeviceOperation(CpuIdentifier id, String name, String partnum, boolean hasProcessorsTag)
      {
        this.id = id;
        this.name = (name == null || name.length() == 0) ? null : name;
        this.partnum = partnum;
        this.hasProcessorsTag = hasProcessorsTag;
      }
      
      /**
       * The device gets a rebased id and remembers the file it was replayed from. The
       * include-supplied name replaces the element's own name only when this device is the root of
       * the included file (this.id is null).
       */
      @Override 
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
      {
        if (setupElements == null)
          return;
      
        CpuIdentifier newId = new CpuIdentifier(this.id, parentId);
        
        addDevice(setupElements, new Device(newId, (newName != null && this.id == null) ? newName : name, fileName, partnum));
      }

      /**
       * Same merge rule as cpus: an element with the same identifier absorbs the new device,
       * otherwise the device is appended.
       */
      private void addDevice(ArrayList<ISystemSetupComponent> setupElements, Device newDevice)
      {
        for (ISystemSetupComponent item : setupElements)
        {
          if (((AbstractSystemSetupComponent)item).id.compareTo(newDevice.id) == 0)
          {
            ((Device)item).assign(newDevice);
            return;
          }
        }

        setupElements.add(newDevice);
      }
      
      @Override
      public String toString()
      {
        return "Add Device " + (id == null ? "<null>" : id.toString());
      }
    }
    
    private static class AddBoardOperation extends AbstractCpuOperation
    {
      private boolean hasProcessorsTag;
      private CpuIdentifier id;
      private String name;
    
      AddBoardOperation(CpuIdentifier id, String name, boolean hasProcessorsTag)
      {
        this.id = id;
        this.name = (name == null || name.length() == 0) ? null : name;
        this.hasProcessorsTag = hasProcessorsTag;
      }
      
      @Override 
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
      {
        if (setupElements == null)
          return;
      
        CpuIdentifier newId = new CpuIdentifier(this.id, parentId);
        
        // As for devices, the include-supplied name wins only for a board that is the root of an
        // included file.
        addBoard(setupElements, new Board((newName != null && this.id == null) ? newName : name, newId));
      }

      /**
       * Merges into an existing element with the same identifier, otherwise appends.
       */
      private void addBoard(ArrayList<ISystemSetupComponent> setupElements, Board newBoard)
      {
        for (ISystemSetupComponent item : setupElements)
        {
          if (((AbstractSystemSetupComponent)item).id.compareTo(newBoard.id) == 0)
          {
            ((Board)item).assign(newBoard);
            return;
          }
        }

        setupElements.add(newBoard);
      }
      
      @Override
      public String toString()
      {
        return "Add Board " + (id == null ? "<null>" : id.toString());
      }
    }
    
    private static class AddConnectionOperation extends AbstractCpuOperation
    {
      private Connection connectionToAdd;
      
      AddConnectionOperation(Connection connectionToAdd)
      {
        this.connectionToAdd = connectionToAdd;
      }
      
      @Override
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection connection, String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories)
      {
        // Unlike cpus, the id is always rebased, even with a null parentId. CpuIdentifier(copy,
        // null) rebuilds the same chain, while an empty copy id takes over the parent's id
        // instead.
        Connection newConnection = new Connection(connectionToAdd);
        if (newName != null && newConnection.id == null)
          newConnection.name = newName;
        
        newConnection.id = new CpuIdentifier(newConnection.id, parentId);
        addConnection(setupElements, newConnection);
      }
      
      /**
       * Merges by identifier like the other add operations; a null connection or list is ignored.
       */
      private void addConnection(ArrayList<ISystemSetupComponent> connectionList, Connection newConnection)
      {
        if (newConnection == null || connectionList == null)
          return;

        for (ISystemSetupComponent item : connectionList)
        {
          if (((AbstractSystemSetupComponent)item).id.compareTo(newConnection.id) == 0)
          {
            ((Connection)item).assign(newConnection);
            return;
          }
        }

        connectionList.add(newConnection);
      }
      
      @Override
      public String toString()
      {
        return "Add Connection " + (connectionToAdd.id == null ? "<null>" : connectionToAdd.id.toString());
      }
    }
    
    /**
     * Stands for an instance or include element. Replaying it replays the referenced file's cached
     * operations under a new parent identifier, with the element's desc, id and isa attributes
     * able to stand in for the included root's.
     */
    private static class IncludeFileOperation implements ICpuOperation
    {
      private String newName;
      private String newId;
      private String newIsa;
      private String includeFile;
      private CpuIdentifier parentId;
      private Connection newConnection;

      // This cached file path made transient to avoid problems when serializing the cache
      private transient File includeAbsPath = null;
      /**
       * Records which first install directory the cached absolute path was resolved against.
       */
      private transient String installDir = null;

      /**
       * Empty desc, id and isa attributes are normalized to null; href is kept as written.
       */
      IncludeFileOperation(Tag instanceTag, CpuIdentifier parentId, Connection connection) throws HardwareDbException
      {
        newName = instanceTag.getAttribute("desc");
        if (newName == null || newName.length() == 0)
          newName = null;

        newId = instanceTag.getAttribute("id");
        if (newId == null || newId.length() == 0)
          newId = null;
        
        newIsa = instanceTag.getAttribute("isa");
        if (newIsa == null || newIsa.length() == 0)
          newIsa = null;
        
        includeFile = instanceTag.getAttribute("href");
        newConnection = connection;
        this.parentId = parentId;
      }
      
      /**
       * Resolves href relative to the including file's directory and the install directories,
       * canonicalizing when possible and keeping the uncanonical path on IOException. The result
       * is memoized and reused while installDirectories[0] is the same String object as at
       * resolution. A file that does not exist raises HardwareDbException naming both files.
       * installDirectories must have at least one entry.
       */
      File getAbsolutePath(String fileName, String[] installDirectories) throws HardwareDbException
      {
        if (includeAbsPath == null || !(installDirectories[0] == installDir))
        {
          File file = new File(includeFile);
          File curDirectory = new File(fileName);
          
          file = HardwareDatabaseReader.convertToAbsPath(file, curDirectory.getParent(), installDirectories);
          
          try
          {
            file = file.getCanonicalFile();
          }
          catch (IOException e)
          // Use aboslutePath
          { }
          
          if (!file.exists())
            throw new HardwareDbException("File "+includeFile+" does not exist.  Was included by file "+fileName);
          
          includeAbsPath = file;
          installDir = installDirectories[0];
        }
        
        return includeAbsPath;
      }
      
      /**
       * A stored parse error of the included file is rethrown, so a broken include fails the whole
       * build. The new parent id is the include's id (or the included root id) placed under this
       * element's parent, itself rebased under the caller's parent. For example, an include with
       * id x at parent dev, replayed with a null caller parent, gives x.dev.
       */
      @Override
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String name, String isa, Connection connection, String connectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
      {
        if (includeFile != null)
        {
          File file = getAbsolutePath(fileName, installDirectories);
          String includeFilePath = file.getPath();
          
          // Uses the shared static cache, so an include is parsed at most once while its entry
          // stays valid.
          CpuCacheItem cpuCacheItem = CPU_CACHE.getListOfCpus(includeFilePath, null);
          if (cpuCacheItem != null)
          {
            if (cpuCacheItem.lastErrorMessage != null)
              throw cpuCacheItem.lastErrorMessage;
            
            String id;
            if (newId != null && newId.length() > 0)
              id = newId;
            else
              id = cpuCacheItem.getRootId();
            
            CpuIdentifier newParentId = new CpuIdentifier(id, new CpuIdentifier(this.parentId, parentId));
            
            // If the include sat inside a connection, that connection is re-found under the
            // caller's parent, so included cpus attach to the connection actually built in this
            // replay. Otherwise the caller's connection passes through.
            if (newConnection != null)
              connection = Connection.findConnectionInList(setupElements, new CpuIdentifier(newConnection.id, parentId));
            
            cpuCacheItem.addToListOfSetupElements(setupElements, newName, newIsa, connection, connectionName, newParentId, includeFilePath, installDirectories);
          }
        }
      }

      /**
       * Maps the requested owner id into the included file's own namespace. isChildOf gives how
       * many levels the requested id sits below the include point, and all but the last of those
       * levels are kept. For example, requesting c.x.dev at include point x.dev scores 1 and
       * queries the included file for owner c. The include point itself maps to the empty root
       * owner, and files whose root tag is "properties" always contribute root-level properties.
       * Errors are swallowed, so a broken include simply adds nothing.
       */
      @Override
      public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly, String fileName, String[] installDirectories)
      {
        try
        {
          if (includeFile != null)
          {
            File file = getAbsolutePath(fileName, installDirectories);
            String includeFilePath = file.getPath();
            
            CpuCacheItem cpuCacheItem = CPU_CACHE.getListOfCpus(includeFilePath, null);
            if (cpuCacheItem != null && cpuCacheItem.lastErrorMessage == null)
            {
              String id;
              if (newId != null && newId.length() > 0)
                id = newId;
              else
                id = cpuCacheItem.getRootId();

              CpuIdentifier newParentId = new CpuIdentifier(id, this.parentId);
              
              int score = parentId.isChildOf(newParentId);
              if (score > 0)
                cpuCacheItem.addToListOfProperties(properties, new CpuIdentifier(parentId, score-1), subPathPropertiesOnly, includeFilePath, installDirectories);
              
              else if (newParentId.compareTo(parentId) == 0)
                cpuCacheItem.addToListOfProperties(properties, new CpuIdentifier("", null), subPathPropertiesOnly, includeFilePath, installDirectories);

              else if (cpuCacheItem.rootTagName.equals("properties"))
                cpuCacheItem.addToListOfProperties(properties, new CpuIdentifier("", null), subPathPropertiesOnly, includeFilePath, installDirectories);
            }
          }
        }
        catch (HardwareDbException e) { }
      }
      
      @Override
      public String toString()
      {
        return "Instance "+includeFile.toString();
      }
    }

    /**
     * Parsed form of one file: root attributes from HardwareDbFileInfo, the modification time read
     * at parse time, the ordered operation list and any parse error. It also implements
     * ICpuOperation, which IncludeFileOperation uses to replay a whole included file in one call.
     */
    @SuppressWarnings("unused")
    private static class CpuCacheItem extends HardwareDbFileInfo implements ICpuOperation, IHardwareDbCachedFile, Serializable
    {
      /**
       * Modification time of the file when it was parsed; getListOfCachedCpus compares it with the
       * file on disk.
       */
      private long lastModified = 0;
      private ArrayList<ICpuOperation> cpuOperations;
      /**
       * A parse failure is stored rather than dropped, so every later lookup rethrows the same
       * error without reparsing until the entry is invalidated.
       */
      private HardwareDbException lastErrorMessage;
      private static final long serialVersionUID = 2L;
      /**
       * Not serialized; setReadOnly recomputes it after a load. Read-only entries are never
       * invalidated by modification time.
       */
      private transient boolean readOnly = false;

      /**
       * Walks the operation list and stops at each AddDriverOperation. The getters read the
       * current one, so they are valid only after next() returned true. Only drivers declared
       * directly in this file are seen, not those in included files.
       */
      private static class DriverIterator implements IDriverIterator
      {
        private Iterator<ICpuOperation> it;
        private AddDriverOperation cur;
        
        private DriverIterator(Iterator<ICpuOperation> listOfOperations)
        {
          it = listOfOperations;
        }
        
        @Override
        public boolean next()
        {
          if (it != null)
          {
            while (it.hasNext())
            {
              ICpuOperation op = it.next();
              if (op instanceof AddDriverOperation)
              {
                cur = (AddDriverOperation)op;
                return true;
              }
            }
          }
          
          return false;
        }

        @Override
        public String getConnectionType()
        {
          return cur.connectionType;
        }

        @Override
        public String getName()
        {
          return cur.driverToAdd.isa;
        }

        @Override
        public String getDescription()
        {
          return cur.driverToAdd.description;
        }

        @Override
        public long getProcId()
        {
          return cur.driverToAdd.procId;
        }
      }
      
      /**
       * Used for files read from disk; read-only status is decided from the file's location.
       */
      private CpuCacheItem(long lastModified, File file, Tag root)
      {
        super(root);
        this.lastModified = lastModified;
        setReadOnly(file);
        cpuOperations = null;
      }
      
      /**
       * Used for in-memory trees that have no file, as in getErrorMessages(Tag, String):
       * modification time 0 and writable.
       */
      private CpuCacheItem(Tag root)
      {
        super(root);
        this.lastModified = 0;
        this.readOnly = false;
        this.cpuOperations = null;
      }

      @Override
      protected IDriverIterator getDrivers()
      {
        return new DriverIterator(cpuOperations == null ? null : cpuOperations.iterator());
      }
      
      /**
       * Replays the operations in document order. Order matters: connections must be added before
       * the drivers and cpus that look them up by id, and later definitions merge into earlier
       * ones.
       */
      @Override 
      public void addToListOfSetupElements(ArrayList<ISystemSetupComponent> setupElements, String newName, String newIsa, Connection newConnection, String filterByConnectionName, CpuIdentifier parentId, String fileName, String[] installDirectories) throws HardwareDbException
      {
        if (cpuOperations != null)
        { 
          for (ICpuOperation operation : cpuOperations)
            operation.addToListOfSetupElements(setupElements, newName, newIsa, newConnection, filterByConnectionName, parentId, fileName, installDirectories);
        }
      }

      @Override 
      public void addToListOfProperties(ArrayList<Property> properties, CpuIdentifier parentId, boolean subPathPropertiesOnly, String fileName, String[] installDirectories)
      {
        if (cpuOperations != null)
        { 
          for (ICpuOperation operation : cpuOperations)
            operation.addToListOfProperties(properties, parentId, subPathPropertiesOnly, fileName, installDirectories);
        }
      }
      
      /**
       * Returns null both when there are no operations and when replay produced nothing; callers
       * treat null as "nothing in this file".
       */
      @Override
      public ArrayList<ISystemSetupComponent> getSetupElements(String connectionNameFilter, String fileName, String[] installDirectories) throws HardwareDbException
      {
        if (cpuOperations != null && cpuOperations.size() > 0)
        {
          ArrayList<ISystemSetupComponent> elements = new ArrayList<ISystemSetupComponent>(8);
          // A null parent id means the top-level file's identifiers are used without rebasing.
          addToListOfSetupElements(elements, null, null, null, connectionNameFilter, null, fileName, installDirectories);
          if (elements.size() > 0)
            return elements;
        }
        
        return null;
      }
      
      /**
       * Replays every operation without a connection filter and keeps only the connections, in
       * list order; returns null when there are none.
       */
      @Override
      public ArrayList<Connection> getConnections(String fileName, String[] installDirectories) throws HardwareDbException
      {
        ArrayList<Connection> connections = null;
        
        if (cpuOperations != null && cpuOperations.size() > 0)
        {
          connections = new ArrayList<Connection>(1);
          ArrayList<ISystemSetupComponent> setupElements = new ArrayList<ISystemSetupComponent>();
          addToListOfSetupElements(setupElements, null, null, null, null, null, fileName, installDirectories);
          for (ISystemSetupComponent setupElement : setupElements)
          {
            if (setupElement instanceof Connection)
              connections.add((Connection)setupElement);
          }
          
          if (connections.size() == 0)
            connections = null;
        }
        
        return connections;
      }
      
      /**
       * Collects the properties owned by the given id, including those reached through includes,
       * in document order; returns null when none match.
       */
      @Override
      public ArrayList<Property> getListOfProperties(CpuIdentifier id, boolean subPathPropertiesOnly, String fileName, String[] installDirectories)
      {
        ArrayList<Property> properties = null;
        
        if (cpuOperations != null && cpuOperations.size() > 0)
        {
          properties = new ArrayList<Property>(5);
          addToListOfProperties(properties, id, subPathPropertiesOnly, fileName, installDirectories);
          if (properties.size() == 0)
            properties = null;
        }
        
        return properties;
      }

      /**
       * Takes the part number from the first device operation in this file's own list; devices
       * declared in included files are not consulted.
       */
      @Override
      public String getDevicePartNum()
      {
        for (ICpuOperation cpuOperation : cpuOperations)
        {
          if (cpuOperation instanceof AddDeviceOperation)
            return ((AddDeviceOperation)cpuOperation).partnum;
        }
        
        return null;
      }
      
      /**
       * The first board or device operation in this file decides; false when there is neither.
       */
      @Override
      public boolean doesDeviceHaveProcessorsTag()
      {
        for (ICpuOperation cpuOperation : cpuOperations)
        {
          if (cpuOperation instanceof AddBoardOperation)
            return ((AddBoardOperation)cpuOperation).hasProcessorsTag;
          if (cpuOperation instanceof AddDeviceOperation)
            return ((AddDeviceOperation)cpuOperation).hasProcessorsTag;
        }
        
        return false;
      }
      
      /**
       * Drops the operation list after a parse failure, so a half-built list is never replayed.
       */
      private void clear()
      {
        this.cpuOperations = null;
      }
      
      @Override
      public String getRootId()
      {
        return rootId;
      }
      
      private void add(ICpuOperation newOperation)
      {
        if (cpuOperations == null)
          cpuOperations = new ArrayList<ICpuOperation>(2);
        
        cpuOperations.add(newOperation);
      }
      
      /**
       * Appends each resolvable include's cache item, then recurses into that item's own includes,
       * giving a depth-first order. Resolution errors are skipped, so the stamp covers only the
       * includes that could be resolved.
       */
      private void addToFileStamp(CpuCache cpuCache, FileStamp fileStamp, String fileName, String[] installDirectories)
      {
        if (cpuOperations != null)
        {
          for (ICpuOperation operation : cpuOperations)
          {
            if (operation instanceof IncludeFileOperation)
            {
              try
              {
                File includeFile = ((IncludeFileOperation)operation).getAbsolutePath(fileName, installDirectories);
                String includeFilePath = includeFile.getPath();
                CpuCacheItem cacheItem = cpuCache.getListOfCpus(includeFilePath, null);
                if (cacheItem != null)
                {
                  fileStamp.addIncludeFile(cacheItem);
                  cacheItem.addToFileStamp(cpuCache, fileStamp, includeFilePath, installDirectories);
                }
              }
              catch (HardwareDbException e)
              { }
            }
          }
        }
      }
      
      /**
       * Debug dump of the root attributes and one line per operation, or of the stored error.
       */
      @Override
      public String toString()
      {
        StringBuilder result = new StringBuilder();
        
        result.append(" last modified = ");
        result.append(lastModified);
        if (lastErrorMessage != null)
        {
          result.append("\n\tException = ");
          result.append(lastErrorMessage.getMessage());
          result.append("\n\tClass = ");
          result.append(lastErrorMessage.getClass().toString());
          result.append("\n");
        }
        else
        {
          result.append("\n<");
          result.append(rootTagName);
          if (rootId != null)
          {
            result.append(" id=");
            result.append(rootId);
          }
          if (rootName != null)
          {
            result.append(" desc=");
            result.append(rootName);
          }
          if (rootDescription != null)
          {
            result.append(" description=");
            result.append(rootDescription);
          }
          if (simulation != null)
          {
            result.append(" simulation=");
            result.append(simulation);
          }
          result.append(">\n");
          
          if (rootConnectionType != null)
          {
            result.append("\t<connectionType type=");
            result.append(rootConnectionType);
            result.append(">\n");
          }
          
          if (cpuOperations != null)
          {
            for (ICpuOperation operation : cpuOperations)
            {
              result.append("\t");
              result.append(operation.toString());
              result.append("\n");
            }
          }
        }
        
        return result.toString();
      }
      
      /**
       * ccxml files and files inside the workspace are always writable, so edits to them are
       * picked up. Any other file is read-only only if it lies under the product directory;
       * getListOfCachedCpus then keeps its cached parse without checking its modification time.
       */
      void setReadOnly(File file)
      {
        IPath filePath = Path.fromOSString(file.getAbsolutePath());
        if (CCXML_FILEEXT.equals(filePath.getFileExtension()))
          this.readOnly = false;
        
        else if (ResourcesPlugin.getWorkspace().getRoot().getLocation().isPrefixOf(filePath))
          this.readOnly = false;
        
        else
          this.readOnly = PathManager.INSTANCE.getProductDir().isPrefixOf(filePath);
      }

      /**
       * Returns the resolved include files whose root tag equals type, and recurses into included
       * files of any other type. Resolution and parse errors propagate. The result is never null.
       */
      @Override
      public ArrayList<File> getInstances(String type, String fileName, String[] installDirectories) throws HardwareDbException
      {
        ArrayList<File> result = new ArrayList<File>(1);
        
        if (cpuOperations != null)
        { 
          for (ICpuOperation operation : cpuOperations)
          {
            if (operation instanceof IncludeFileOperation)
            {
              File file = ((IncludeFileOperation)operation).getAbsolutePath(fileName, installDirectories);
              String includeFilePath = file.getPath();
              
              CpuCacheItem cpuCacheItem = CPU_CACHE.getListOfCpus(includeFilePath, null);
              if (cpuCacheItem != null)
              {
                if (cpuCacheItem.rootTagName.compareTo(type) == 0)
                  result.add(file);
                else
                  result.addAll(cpuCacheItem.getInstances(type, includeFilePath, installDirectories));
              }
            }
          }
        }

        return result;
      }
    }
    
    /**
     * Keyed by File.getPath. It is null until loadCachedCpus runs, and every other method assumes
     * it has been loaded.
     */
    private Hashtable<String, CpuCacheItem> cacheOfCpuListsByFilename;
    /**
     * Modification time of the database's timestamp file at load. It is written beside the cache,
     * so a changed database discards the disk cache on the next start.
     */
    private long targetDBTimestamp;
    /**
     * Set whenever a parse result is stored; storeCachedCpus writes only when it is set.
     */
    private boolean isDirty;
    
    /**
     * Writes the map, then the timestamp. isDirty is cleared only after both writes succeed, so
     * any exception leaves it set and a later call tries again.
     */
    private synchronized void storeCachedCpus(File cpuCacheFile)
    {
      if (cacheOfCpuListsByFilename == null || ! isDirty)
        return;
      
      File cacheTimestampFile = new File(cpuCacheFile.getParentFile(), CACHE_TIMESTAMP_FILENAME);
      
      ObjectOutputStream out = null;
      ObjectOutputStream out_timestamp = null;
      
      try
      {
        out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cpuCacheFile)));
        out.writeObject(cacheOfCpuListsByFilename);
        out_timestamp = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheTimestampFile)));
        out_timestamp.writeLong(targetDBTimestamp);
        isDirty = false;
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (out != null)
          try { out.close(); } catch (IOException e) { }

        if (out_timestamp != null)
          try { out_timestamp.close(); } catch (IOException e) { }
      }
    }
    
    /**
     * Runs once: later calls return at once because the map is already non-null. A reload from the
     * database is forced when the cache file or its timestamp file is missing, in clean mode, or
     * when the stored timestamp differs or cannot be read. A cache file that fails to deserialize
     * also leaves an empty map.
     */
    private synchronized void loadCachedCpus(File cpuCacheFile, SystemSetupReader ssr)
    {
      if (cacheOfCpuListsByFilename != null)
        return;
      
      long start = System.currentTimeMillis();
      if(SystemSetupPlugin.TRACE__INIT_DEVICES)
        System.out.println("SystemSetupReader.CpuCache.loadCachedCpus() - restoring cache from disk...");
      
      // File.lastModified yields 0 for a missing timestamp file, so a cache stored with a real
      // timestamp is then discarded.
      File timestampFile = new File(ssr.getTargetDbDirectory(), TIMESTAMP_FILENAME);
      targetDBTimestamp = timestampFile.lastModified();
      File cacheTimestampFile = null;
      if (cpuCacheFile != null)
        cacheTimestampFile = new File(cpuCacheFile.getParentFile(), CACHE_TIMESTAMP_FILENAME);
      
      boolean forceReload = false;
      
      if (cpuCacheFile == null || ! cpuCacheFile.isFile())
      {
        forceReload = true;
      }
      else if (cacheTimestampFile == null || ! cacheTimestampFile.isFile())
      {
        forceReload = true;
      }
      else if (CommonCorePlugin.inCleanMode())
      {
        // when in 'clean' mode, always reload from the database
        forceReload = true;
      }
      else
      {
        ObjectInputStream in = null;
        try
        {
          in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheTimestampFile)));
          long lastTimestamp = in.readLong();
          if (lastTimestamp != targetDBTimestamp)
            forceReload = true;
        }
        catch (Exception e)
        {
          forceReload = true;
        }
        finally
        {
          if (in != null)
            try { in.close(); } catch (IOException e) { }
        }
      }
      
      if (! forceReload)
      {
        ObjectInputStream in = null;
        try
        {
          in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cpuCacheFile)));
          cacheOfCpuListsByFilename = (Hashtable<String, CpuCacheItem>)in.readObject();
          if(SystemSetupPlugin.TRACE__INIT_DEVICES)
            System.out.println("SystemSetupReader.CpuCache.loadCachedCpus() - cache file loaded: "+(System.currentTimeMillis()-start)+"ms");
        }
        catch (Exception e)
        {
          cacheOfCpuListsByFilename = null;
        }
        finally
        {
          if (in != null)
            try { in.close(); } catch (IOException e) { }
        }
      }
      
      if (cacheOfCpuListsByFilename == null)
        cacheOfCpuListsByFilename = new Hashtable<String, CpuCache.CpuCacheItem>();
      
      isDirty = false;
      
      // readOnly is transient, so it is recomputed for every restored entry from its path.
      for (Map.Entry<String, CpuCacheItem> e : cacheOfCpuListsByFilename.entrySet())
        e.getValue().setReadOnly(new File(e.getKey()));
    }
    
    /**
     * A writable entry whose file now has a different modification time is removed and null
     * returned, forcing a reparse; read-only entries are returned as they are.
     */
    private synchronized CpuCacheItem getListOfCachedCpus(File file)
    {
      CpuCacheItem cpus = cacheOfCpuListsByFilename.get(file.getPath());
      
      if (cpus != null && !cpus.readOnly && file.lastModified() != cpus.lastModified)
      {
        cacheOfCpuListsByFilename.remove(file.getPath());
        cpus = null;
      }

      return cpus;
    }
    
    /**
     * Returns null when the file yields no components; parse errors propagate as
     * HardwareDbException.
     */
    ArrayList<ISystemSetupComponent> getFilteredListOfSetupElements(String fileName, String connectionName, String[] installDirectories, String schemaFilename) throws HardwareDbException
    {
      CpuCacheItem cpus = getListOfCpus(fileName, schemaFilename);
      if (cpus != null)
        return cpus.getSetupElements(connectionName, fileName, installDirectories);
      
      return null;
    }

    /**
     * Builds an entry even when parsing failed, so the error is cached with it. If converting the
     * tree into operations throws, the operations are cleared and that error replaces any earlier
     * one.
     */
    private synchronized CpuCacheItem updateListOfCachedCpus(Tag node, File fileName, HardwareDbException error)
    {
      CpuCacheItem cpus = new CpuCacheItem(fileName.lastModified(), fileName, node);
      cpus.lastErrorMessage = error;
      if (node != null)
      {
        try
        {
          addToListOfCpuOperations(node, null, cpus, true, null);
        }
        catch (HardwareDbException e)
        {
          cpus.clear();
          cpus.lastErrorMessage = e;
        }
      }
      
      // Do not store ccxml files into the cache of cpu lists
      if (!fileName.getName().endsWith(".ccxml"))
      {
        cacheOfCpuListsByFilename.put(fileName.getPath(), cpus);
        isDirty = true;
      }

      return cpus;
    }
    
    /**
     * On a miss, parses the file (validating against schemaFile when one is given) and wraps any
     * parse error with the file name and position. Cached errors are thrown on every lookup. ccxml
     * entries are not stored, so each lookup of a ccxml file parses it again, while its includes
     * stay cached.
     */
    private CpuCacheItem getListOfCpus(String systemSetupXmlFilename, String schemaFile) throws HardwareDbException
    {
      CpuCacheItem cachedCpus = getListOfCachedCpus(new File(systemSetupXmlFilename));
      
      if (cachedCpus == null)
      {
        HardwareDbException error = null;
        Tag rootNode = null;
        
        try
        {
          XMLParser instanceParser = new XMLParser();
          instanceParser.ParseAndValidate(systemSetupXmlFilename, schemaFile);
          Node root = instanceParser.GetDocumentElement();
          if (root != null)
            rootNode = new Tag(instanceParser, root);
        }
        catch (HardwareDbException e)
        {
          error = new HardwareDbException(e.getLocalizedMessage()+" in file "+systemSetupXmlFilename, 
              e.getLineNumber(), e.getColumnNumber()); //$NON-NLS-1$
        }
        
        cachedCpus = updateListOfCachedCpus(rootNode, new File(systemSetupXmlFilename), error);
      }
      
      if (cachedCpus.lastErrorMessage != null)
        throw cachedCpus.lastErrorMessage;
        
      return cachedCpus;
    }
    
    /**
     * Recursively turns one element into operations. A connection element sets the connection
     * passed to its descendants. An isa element emits driver and property operations itself and
     * stops. property, jtag and module elements end the descent. Other children recurse with an id
     * built from their id attribute under parentId, except instance and include, which become
     * IncludeFileOperation entries.
     */
    private static void addToListOfCpuOperations(Tag node, CpuIdentifier parentId, CpuCacheItem cpus, boolean includeRouters, Connection connection) throws HardwareDbException
    {
      String tag = node.getName();
      
      if (tag.compareTo("module") == 0)
        // Special case.  Modules must be ignored.
        return;
      
      if (tag.compareTo("connection") == 0)
      {
        // parentId is already this element's own identifier, built by the caller from its id
        // attribute, so it becomes the connection's id.
        connection = new Connection(node.getAttribute("desc"), node.getChildAttribute("connectionType","Type"), node.getAttribute("id"), parentId);
        cpus.add(new AddConnectionOperation(connection));
      }
      else if (tag.compareTo("isa") == 0)
      { 
        // The isa type comes from the id attribute, falling back to Type when id is empty.
        String isaType = node.getAttribute("id");
        if (isaType == null || isaType.length() == 0)
          isaType = node.getAttribute("Type");
        String isaDescription = node.getAttribute("description");
        long procId = node.getAttributeInteger("ProcID");
        // Drivers and their properties are keyed under the isa type beneath the current element;
        // Cpu.getProperties later queries with this driver id.
        CpuIdentifier driverId = new CpuIdentifier(isaType, parentId);
        
        for (int nDrivers = node.countChildrenByName("driver"), i = 0 ; i < nDrivers ; ++i)
        {
          Tag driverTag = new Tag(node, node.getChildByName("driver", i));
          String driverFilename = driverTag.getAttribute("file");
          boolean debuggable = true;
          
          // A driver file name ending in NONE marks the driver as not debuggable.
          if (driverFilename != null && driverFilename.endsWith("NONE"))
            debuggable = false;
          

          for (int nConnectionTypes = driverTag.countChildrenByName("connectionType"), j = 0 ; j < nConnectionTypes ; ++j)
          {
            Tag connectionTypeTag = new Tag(driverTag, driverTag.getChildByName("connectionType", j));
            
            // multiBoard defaults to "yes", and a yes clears the file name. Such a driver then
            // always passes isMultiBoard and reports a null location.
            if (driverTag.getPropertyString("multiBoard", "yes").compareToIgnoreCase("yes") == 0)
              driverFilename = null;
            
            boolean capableMultiProccessor = driverTag.getPropertyString("multiProcessor", "yes").compareToIgnoreCase("yes") == 0;
            
            Driver driver = new Driver(isaType, procId, driverId, debuggable, isaDescription, driverFilename, capableMultiProccessor);
            // One driver operation per connectionType child, so a driver is only attached to
            // connections of a listed type.
            cpus.add(new AddDriverOperation(connectionTypeTag.getAttribute("Type"), driver, (connection != null )?connection.id:null));
          }
          
          for (int nProperties = driverTag.countChildrenByName("property"), p = 0 ; p < nProperties ; ++p)
          {
            Tag property = new Tag(driverTag, driverTag.getChildByName("property", p));
            // Driver properties get an id under driverId, so they are found by the driver's id
            // rather than the cpu's.
            addToListOfCpuOperations(property, new CpuIdentifier(property.getAttribute("id"), driverId), cpus, includeRouters, connection);
          }
        }
        
        // The children of an isa element are fully handled above
        return;
      }
      else if (tag.compareTo("cpu") == 0 || (includeRouters && tag.compareTo("router") == 0))
      {
        String isaType = node.getAttribute("isa");
        
        // bypass="1" replaces the isa, so the cpu is treated as bypassed whatever isa it names.
        if (node.getPropertyString("bypass", "0").compareTo("1") == 0)
          isaType = "BYPASS";
        
        // As with connections, parentId here is the cpu's own identifier.
        cpus.add(new AddCpuOperation(new Cpu(parentId, node.getAttribute("desc"), isaType, connection)));
      }
      else if (tag.compareTo("subpath") == 0)
      {
        cpus.add(new AddCpuOperation(new Cpu(parentId, node.getAttribute("desc"), Cpu.SUB_PATH, connection)));
      }
      else if (tag.compareTo("device") == 0)
      {
        // A processors child is recorded so doesDeviceHaveProcessorsTag can report it.
        cpus.add(new AddDeviceOperation(parentId, node.getAttribute("desc"), node.getAttribute("partnum"), node.countChildrenByName("processors") != 0));
      }
      else if (tag.compareTo("board") == 0)
      {
        cpus.add(new AddBoardOperation(parentId, node.getAttribute("desc"), node.countChildrenByName("processors") != 0));
      }
      else if (tag.compareTo("property") == 0)
      {
        String subpathAttr = node.getAttribute("SubPath");
        // Only the exact string "true" marks a subpath property.
        boolean subPathProperty = (subpathAttr != null && subpathAttr.compareTo("true") == 0);
        // A root-level property gets an empty identifier, which createPropertyOperation fills in
        // from the Name or ID attribute.
        cpus.add(new AddPropertyOperation(
            createPropertyOperation(node, parentId == null ? new CpuIdentifier("", null) : parentId), subPathProperty));
        
        // No need to go any further.  Property elements should have no children
        return;
      }
      else if (tag.compareTo("jtag") == 0)
      {
        // jtag elements and their children are skipped
        return;
      }
      
      // Children of a processors element are handled in its place with the current parentId, so
      // processors adds no level to their identifiers.
      Node childNode = node.getFirstChild();
      while (childNode != null)
      {
        Tag child = new Tag(node, childNode);
        tag = child.getName();
        // Descend into the processors tag without adding it
        if (tag.compareTo("processors") == 0)
        {
          childNode = child.getFirstChild();
          continue;
        }
        
        if (tag.compareTo("instance") == 0 || tag.compareTo("include") == 0)
        {
          String href = child.getAttribute("href");

          // Skip includes of module files
          if (!(href.contains("/Modules/") || href.contains("\\Modules\\") || href.startsWith("Modules\\") || href.startsWith("Modules/")))
          {
            // Records the include with the current parent and connection; resolution happens at
            // replay time, not while parsing.
            cpus.add(new IncludeFileOperation(child, parentId, connection));
          }
        }
        else
          addToListOfCpuOperations(child, new CpuIdentifier(child.getAttribute("id"), parentId), cpus, includeRouters, connection);
        
        childNode = childNode.getNextSibling();
      }
    }
    
    /**
     * Mutates the given identifier: an empty id is filled from the Name attribute, then from ID.
     * The display name falls back to desc, then to that id. Any type other than choicelist gives a
     * plain Property.
     */
    private static Property createPropertyOperation(Tag node, CpuIdentifier parentId) throws HardwareDbException
    {
      String propertyType = node.getAttribute("Type");
      String propertyName = node.getAttribute("Name");
      
      if (parentId.id == null || parentId.id.length() == 0)
        parentId.id = propertyName;
      if (parentId.id == null || parentId.id.length() == 0)
        parentId.id = node.getAttribute("ID");
      
      if (propertyName == null || propertyName.length() == 0)
        propertyName = node.getAttribute("desc");
      if (propertyName == null || propertyName.length() == 0)
        propertyName = parentId.id;

      if (propertyType.compareTo("choicelist") == 0)
      {
        // The Value attribute is the default, read later as a choice index by getIntValue.
        ChoiceListProperty choiceList = new ChoiceListProperty(parentId, propertyName, node.getAttribute("Value"));
        
        for (Node childNode = node.getFirstChild() ; childNode != null ; childNode = childNode.getNextSibling())
        {
          Tag child = new Tag(node, childNode);
          
          String tag = child.getName();
          
          if (tag.compareTo("choice") == 0)
          {
            // Each choice's value comes from Name, falling back to the lowercase value attribute.
            String value = child.getAttribute("Name");
            if (value == null || value.length() == 0)
              value = child.getAttribute("value");
              
            ChoiceListProperty.Choice choice = choiceList.addChoice(value);
            
            for (Node subPropertyNode = childNode.getFirstChild() ; subPropertyNode != null ; subPropertyNode = subPropertyNode.getNextSibling())
            {
              Tag subProperty = new Tag(node, subPropertyNode);
              tag = subProperty.getName();
              
              if (tag.compareTo("property") == 0)
                choice.addSubProperty(createPropertyOperation(subProperty, parentId));
            }
          }
        }
        
        return choiceList;
      }
      else
        return new Property(parentId, propertyName, node.getAttribute("Value"));
    }

    /**
     * Returns the connectionName (the id attribute) of the file's first connection, or null when
     * there is none or the file fails to parse.
     */
    String getConnectionName(String fileName, String[] installDirectories)
    {
      try
      {
        CpuCacheItem cachedConnection = getListOfCpus(fileName, null);
        if (cachedConnection == null)
          return null;
        
        ArrayList<Connection> connections = cachedConnection.getConnections(fileName, installDirectories);
        if (connections == null || connections.size() <= 0)
          return null;
        
        return connections.get(0).connectionName;
      }
      catch (HardwareDbException e)
      {
        return null;
      }
    }
    
    /**
     * A parse error leaves the stamp empty, and two empty stamps compare as equal.
     */
    ISystemSetupFileStamp getSystemSetupFileStamp(String ccxmlFilename, String[] installDirectories, String schemaFile)
    {
      FileStamp result = new FileStamp();

      try
      {
        CpuCacheItem cachedFile = getListOfCpus(ccxmlFilename, schemaFile);
        
        result.addIncludeFile(cachedFile);
        
        cachedFile.addToFileStamp(this, result, ccxmlFilename, installDirectories);
      }
      catch (HardwareDbException e)
      { }
      
      return result;
    }
  }
 
  /**
   * Chain of ids from an element up to the file root; toString joins them with dots, e.g.
   * "c.x.dev". Ids are plain strings and are never null.
   */
  private static class CpuIdentifier implements Comparable<CpuIdentifier>, Serializable
  {
    private String id;
    private CpuIdentifier parent;
    
    /**
     * A parent with an empty id is replaced by that parent's own parent, skipping one empty level.
     */
    CpuIdentifier(String id, CpuIdentifier parent)
    {
      this.id = id == null ? "" : id;
      this.parent = (parent == null || parent.id.length() != 0) ? parent : parent.parent;
    }
    
    /*
     * returns a new id with copy's id and newParent.id prepended to the front of copy's
     * parent's id.
     */
    CpuIdentifier(CpuIdentifier copy, CpuIdentifier newParent)
    {
      // An empty copy yields newParent's id and parent rather than a level with an empty id.
      // Otherwise, e.g. copy c.r with newParent x.dev gives c.r.x.dev: each ancestor of copy is
      // rebuilt pointing at newParent, then re-linked to the next rebuilt level, so only the last
      // rebuilt level keeps newParent.
      if (copy == null || copy.id.length() == 0)
      {
        if (newParent == null)
        {
          this.id = "";
          this.parent = null;
        }
        else
        {
          this.id = newParent.id;
          this.parent = newParent.parent;
        }
        return;
      }
      
      this.id = copy.id;
      this.parent = newParent;
      
      CpuIdentifier prev = null;
      for (CpuIdentifier cur = copy.parent ; cur != null ; cur = cur.parent )
      {
        CpuIdentifier tmp = new CpuIdentifier(cur.id, newParent);
        
        if (prev != null)
          prev.parent = tmp;
        else
          this.parent = tmp;
        
        prev = tmp;
      }
    }
    
    /**
     * Keeps copy's id and its first num_parents ancestor ids, dropping the rest; e.g. c.x.dev
     * gives c for 0 and c.x for 1. num_parents must not exceed the chain length.
     */
    public CpuIdentifier(CpuIdentifier copy, int num_parents)
    {
      CpuIdentifier cur;
      cur = this;
      this.id = copy.id;
      this.parent = null;
      
      for (int i = num_parents ; i-- > 0 ; )
      {
        cur.parent = new CpuIdentifier(copy.parent.id, null);
        cur = cur.parent;
        copy = copy.parent;
      }
    }
    
    /**
     * Compares leaf ids first, then each parent outward; when the ids match, a chain that ends
     * sooner sorts first. A null argument equals only an empty, parentless id.
     */
    @Override
    public int compareTo(CpuIdentifier to)
    {
      if (to == null)
        return (id == null || id.length() == 0) && parent == null ? 0 : 1;
      
      int result = id.compareTo(to.id);
      if (result == 0)
      {
        if (parent == null)
          result = to.parent == null ? 0 : -1;
        else if (to.parent == null)
          result = 1;
        else
          result = parent.compareTo(to.parent);
      }
      
      return result;
    }
    
    /**
     * Returns N, with N > 0, if the calling id is a child of 'obj', 
     * where N is the number of levels down from 'obj' that it is.
     * 
     * Returns 0 otherwise 
     */
    public int isChildOf(CpuIdentifier obj)
    {
      // For this = c.x.dev: x.dev gives 1, dev gives 2, and c.x.dev itself gives 0.
      int result = 0;
      if (obj == null)
        return result;
      
      for (CpuIdentifier cur = parent ; cur != null ; cur = cur.parent)
      {
        ++result;
        if (obj.compareTo(cur) == 0)
          return result;
      }
      
      return 0;
    }
    
    @Override
    public String toString()
    {
      StringBuilder result = new StringBuilder(id);
      
      for (CpuIdentifier cur = parent ; cur != null ; cur = cur.parent)
      {
        result.append('.');
        result.append(cur.id);
      }
      
      return result.toString();
    }
  }

  /**
   * fileName is the file the device was replayed from, and partnum its part number attribute.
   */
  public static class Device extends AbstractSystemSetupComponent
  {
    private String fileName;
    private String partnum;
    
    Device(CpuIdentifier id, String name, String fileName, String partnum)
    {
      this.id = id;
      this.name = (name == null || name.length() == 0) ? null : name;
      this.fileName = fileName;
      this.partnum = partnum;
    }
    
    /**
     * assign copies id, name and partnum but not fileName, so a copy starts with a null fileName
     * and a merged device keeps its own.
     */
    Device(Device copyFrom)
    {
      assign(copyFrom);
    }
    
    private void assign(Device from)
    {
      if (from != null)
      {
        super.assign(from);
        this.partnum = from.partnum;
      }
    }
    
    /**
     * Same lookup as for boards: properties stored under this device's id, or an empty
     * unmodifiable map.
     */
    Map<String,String> getProperties(IHardwareDbCachedFile cacheFile, String fileName, String[] installDirectories)
    {
      ArrayList<Property> properties = cacheFile.getListOfProperties(id, false, fileName, installDirectories);
      
      if (properties != null)
        return Property.getProperties(properties, null);
      
      return Collections.unmodifiableMap(new HashMap<String,String>());
    }
    
    String getFileName()
    {
      return this.fileName;
    }
    
    String getPartNumber()
    {
      return this.partnum;
    }

    @Override
    public String getIconDescriptor()
    {
      return "device";
    }
  }
  
  /**
   * Ordered by message, then by location with a null location first; used to sort validation
   * results.
   */
  public static class ErrorReport implements Comparable<ErrorReport>
  {
    private String errorMessage;
    private String location;
    
    public String getErrorMessage()
    {
      return errorMessage;
    }
    
    public String getLocation()
    {
      return location;
    }
    
    protected ErrorReport(String errorMessage, String location)
    {
      this.location = location;
      this.errorMessage = errorMessage;
    }

    @Override
    public int compareTo(ErrorReport errorReport)
    {
      int result = errorMessage.compareTo(errorReport.errorMessage);
      
      if (result == 0)
      {
        if (location == null)
          result = errorReport.location == null ? 0 : -1;
        else if (errorReport.location == null)
          result = location == null ? 0 : 1;
        else
          result = location.compareTo(errorReport.location);
      }
      
      return result;
    }
  }
  
  /**
   * This is an interface that returns an opaque object which can be used 
   * to determine if two CCXML files are equal.  This is done by returning
   * a comparison of all of the include files and their last modified time.
   * 
   * Compare two of these objects with compareTo.  It will return "0"
   * if they are equal or "-1" otherwise.
   */
  public interface ISystemSetupFileStamp extends Comparable<ISystemSetupFileStamp> { }

  /**
   * Shared by every reader instance, so all of them see the same parsed files.
   */
  private static final CpuCache CPU_CACHE = new CpuCache();
  
  public static final String CCXML_FILEEXT = "ccxml";
  
  /**
   * CACHE_FILENAME holds the serialized map and CACHE_TIMESTAMP_FILENAME the database timestamp
   * stored with it; TIMESTAMP_FILENAME is read from the database directory.
   */
  public static final String CACHE_FILENAME = "targetdb.cache";
  public static final String CACHE_TIMESTAMP_FILENAME = "targetdb.timestamp";
  public static final String TIMESTAMP_FILENAME = "timestamp";
  
  /**
   * The first entry is the primary database directory, used by getTargetDbDirectory and by
   * include-path memoization.
   */
  private String[] installDirectories;
  private final String schemaDirectory;
  /**
   * One-entry cache for openFlatSystemSetupFile, keyed by file name and modification time.
   */
  private IFlatSystemSetupFile cachedFlatSystemSetupFile = null;
  private String cachedFlatSystemSetupFilename = null;
  private long cachedFlatSystemSetupFileLastModified;
  
  /*
   * Base class for items to be displayed in the System Setup Editor's Config tree.
   */
  abstract static class AbstractSystemSetupComponent implements ISystemSetupComponent, Serializable
  {
    protected String name;
    protected CpuIdentifier id;
    /**
     * Not serialized, and filled only by getSystemSetupRootComponent when it builds the tree.
     */
    private transient ArrayList<ISystemSetupComponent> children = null;
    
    /**
     * Returns only the leaf id, not the dotted chain.
     */
    public String getId()
    {
      return id == null ? "" : id.id;
    }
    
    @Override
    public String getName()
    {
      return (name == null || name.length() == 0) ? getId() : name;
    }
    
    @Override
    public String getDecoratedLabelText()
    {
      return getName();
    }
    
    @Override
    public String toString()
    {
      return getName();
    }
    
    @Override
    public ArrayList<ISystemSetupComponent> getChildren()
    {
      return children;
    }
    
    void addChild(ISystemSetupComponent child)
    {
      if (children == null)
        children = new ArrayList<ISystemSetupComponent>();
      
      children.add(child);
    }
    
    /**
     * Nearest ancestor among the elements, of any kind, using the same smallest-positive-score
     * rule as Cpu.findParentCpu; null means a top-level element.
     */
    AbstractSystemSetupComponent findParent(ArrayList<ISystemSetupComponent> elements)
    {
      int highScore = Integer.MAX_VALUE;
      AbstractSystemSetupComponent result = null;
      
      for (ISystemSetupComponent element : elements)
      {
        int score = id.isChildOf(((AbstractSystemSetupComponent)element).id);
        if (score > 0 && score < highScore)
        {
          highScore = score;
          result = (AbstractSystemSetupComponent)element;
        }
      }
      
      return result;
    }
    
    /**
     * The id is always replaced; the name only when the source has a non-empty one.
     */
    protected void assign(AbstractSystemSetupComponent from)
    {
      if (from != null)
      {
        this.id = from.id;
        if (from.name != null && from.name.length() > 0)
          this.name = from.name;
      }
    }
    
    /**
     * Matches by full identifier; the first match in list order wins.
     */
    protected static ISystemSetupComponent findElementInList(ArrayList<ISystemSetupComponent> setupElements, CpuIdentifier setupElementId)
    {
      for (ISystemSetupComponent setupElement : setupElements)
      {
        if (((AbstractSystemSetupComponent)setupElement).id.compareTo(setupElementId) == 0)
          return setupElement;
      }
      
      return null;
    }

    @Override
    abstract public String getIconDescriptor();
  }
  
  private static class Driver implements Serializable
  {
    /**
     * isa is the driver's isa type, procId the ProcID attribute and id the isa type placed under
     * its element.
     */
    private String isa;
    private long procId;
    private CpuIdentifier id;
    private boolean debuggable;
    private String description;
    private String driverFilename;
    private boolean multiProcessorSupport;
    
    Driver(String isa, long procId, CpuIdentifier id, boolean debuggable, String description, String driverFilename, boolean multiProcessorSupport)
    {
      this.isa = isa == null || isa.length() == 0 ? null : isa;
      this.procId = procId;
      this.id = id;
      this.debuggable = debuggable;
      this.description = description == null || description.length() == 0 ? null : description;
      this.driverFilename = driverFilename;
      this.multiProcessorSupport = multiProcessorSupport;
    }
    
    /**
     * debuggable starts true, because assign can only turn it off.
     */
    Driver(Driver copyFrom)
    {
      this.debuggable = true;
      assign(copyFrom);
    }
    
    /**
     * id, description, file name and multiprocessor support are always overwritten. isa and procId
     * change only when the source sets them. debuggable is only ever cleared, so once any merged
     * definition is non-debuggable the driver stays so.
     */
    private void assign(Driver obj)
    {
      if (obj != null)
      {
        this.id = obj.id;
        if (obj.isa != null && obj.isa.length() > 0)
          this.isa = obj.isa;
        if (obj.procId != 0)
          this.procId = obj.procId;
        if (obj.debuggable == false)
          this.debuggable = false;
        this.description = obj.description;
        this.driverFilename = obj.driverFilename;
        this.multiProcessorSupport = obj.multiProcessorSupport;
      }
    }
    
    boolean isDebuggable()
    {
      return debuggable;
    }
    
    boolean isRouter()
    {
      return new ProcessorID(procId).isRouter();
    }
    
    boolean isMultiProcessor()
    {
      return multiProcessorSupport;
    }

    /**
     * A null file name (a multiBoard driver) is always compatible; otherwise the file must equal
     * the given location.
     */
    boolean isMultiBoard(String driverLocation)
    {
      return driverFilename == null ? true : driverFilename.compareTo(driverLocation) == 0;
    }
    
    String getDriverLocation()
    {
      return driverFilename;
    }
    
    @Override
    public String toString()
    {
      return "Driver for "+isa;
    }
  }
  
  /**
   * The leaf of id is the property key and its parent is the owning element's identifier.
   */
  @SuppressWarnings("unchecked")
  protected static class Property implements Serializable
  {
    protected CpuIdentifier id;
    protected String name;
    protected String defaultValue;
    
    private Property(CpuIdentifier id, String name, String defaultValue)
    {
      this.id = id;
      this.name = name;
      this.defaultValue = defaultValue;
    }
    
    /**
     * Plain properties have no sub-properties; ChoiceListProperty overrides this.
     */
    Property[] getSubProperties(String overrideValue)
    {
      return null;
    }

    /**
     * An override wins unless it is null or empty.
     */
    String getValue(String overrideValue)
    {
      return (overrideValue == null || overrideValue.length() == 0) ? defaultValue : overrideValue;
    }
    
    String getName()
    {
      return name;
    }
    
    @Override
    public String toString()
    {
      return "Property "+name+" = "+defaultValue;
    }
    
    /*
     * Finds the last property in properties with an id that matches id
     */
    private static Property findLastProperty(ArrayList<Property> properties, String id)
    {
      // Searches backwards, so the last definition of a key wins.
      for (int i = properties.size() ; i-- > 0 ; )
      {
        Property property = properties.get(i);
        
        if (property.id.id.compareTo(id) == 0)
          return property;
      }
      
      return null;
    }

    /**
     * Keys come from the defaults only, so an override without a matching default is ignored. If
     * getValue throws (for example, a non-numeric choice index), that key is skipped and the rest
     * are still processed.
     */
    private static Map<String,String> getProperties(ArrayList<Property> defaults, ArrayList<Property> overrides)
    {
      HashMap<String,String> result = new HashMap<String,String>();
      
      for (Property property : defaults)
      {
        Property override = null;
        
        if (overrides != null)
          override = findLastProperty(overrides, property.id.id);
        
        try
        {
          result.put(property.id.id, property.getValue(override == null ? null : override.defaultValue));
        }
        catch (Exception e)
        {
          // ignore any exception and keep on going
        }
      }
      
      return result;
    }
  }
  
  protected static class NumericProperty extends Property
  {
    private NumericProperty(CpuIdentifier id, String name, String value)
    {
      super(id, name, value);
    }
    
    /**
     * A "0x" prefix is parsed as hexadecimal, anything else as decimal; parse failures propagate
     * as NumberFormatException.
     */
    long getIntValue(String overrideValue)
    {
      String value = (overrideValue == null || overrideValue.length() == 0) ? defaultValue : overrideValue;
      if (value.startsWith("0x"))
        return Long.parseLong(value.substring(2), 16);
      
      return Long.parseLong(value);
    }
  }
  
  /**
   * The stored value is an index into choices, not a choice string.
   */
  protected static class ChoiceListProperty extends NumericProperty
  {
    @SuppressWarnings("unchecked")
    protected static class Choice implements Serializable
    {
      private String value;
      private ArrayList<Property> subProperties;
      
      private Choice(String value)
      {
        this.value = value;
      }
      
      void addSubProperty(Property subProperty)
      {
        if (subProperties == null)
          subProperties = new ArrayList<Property>(2);
        
        subProperties.add(subProperty);
      }
      
      Property[] getSubProperties()
      {
        return subProperties.toArray(new Property[subProperties.size()]);
      }

      String getValue()
      {
        return value;
      }
      
      @Override
      public String toString()
      {
        return "Choice "+value;
      }
    }

    ArrayList<Choice> choices;
    
    private ChoiceListProperty(CpuIdentifier id, String name, String value)
    {
      super(id, name, value);
    }
    
    /**
     * Returns the choice values in insertion order, or null when there are none.
     */
    String[] getChoices()
    {
      if (choices != null && choices.size() > 0)
      {
        String[] result = new String[choices.size()];
        for (int i = 0 ; i < choices.size() ; ++i)
          result[i] = choices.get(i).getValue();
        
        return result;
      }
      
      return null;
    }
    
    @Override
    Property[] getSubProperties(String overrideValue)
    {
      return getChoice(overrideValue).getSubProperties();
    }
    
    /**
     * An out-of-range index falls back to the first choice; e.g. value "0x2" with two choices
     * gives index 2, so choice 0 is used.
     */
    private Choice getChoice(String overrideValue)
    {
      long index = getIntValue(overrideValue);
      if (index < 0 || index >= choices.size())
        index = 0;

      return choices.get((int)index);
    }

    @Override
    String getValue(String overrideValue)
    {
      return getChoice(overrideValue).getValue();
    }
    
    Choice addChoice(String value)
    {
      Choice choice = new Choice(value);
      
      if (choices == null)
        choices = new ArrayList<ChoiceListProperty.Choice>(2);

      choices.add(choice);
      
      return choice;
    }

    /**
     * Looks up a choice by its value string rather than by index; null when none matches.
     */
    Property[] findSubProperties(String choiceValue)
    {
      for (Choice choice : choices)
      {
        if (choice.getValue().compareTo(choiceValue) == 0)
          return choice.getSubProperties();
      }
      
      return null;
    }
  }
  
  /**
   * Root element attributes shared by cached files. Empty strings become null, except the name,
   * which falls back to rootId, itself possibly null.
   */
  protected abstract static class HardwareDbFileInfo implements Serializable
  {
    protected String rootId = null;
    protected String rootName = null;
    protected String rootDescription = null;
    protected String rootConnectionType = null;
    protected String rootTagName = null;
    protected String rootIsa = null;
    protected String simulation = null;
    
    protected interface IDriverIterator
    {
      boolean next();
      String getConnectionType();
      String getName();
      String getDescription();
      long getProcId();
    }
    
    /**
     * Implemented by CpuCacheItem to list the drivers declared in the file itself.
     */
    protected abstract IDriverIterator getDrivers();
    
    protected HardwareDbFileInfo(Tag root)
    {
      if (root != null)
      {
        this.rootId = root.getAttribute("id");
        if (this.rootId != null && this.rootId.length() == 0)
          this.rootId = null;
        this.rootName = root.getAttribute("desc");
        if (this.rootName != null && this.rootName.length() == 0)
          this.rootName = rootId;
        
        // A generic configuration name is replaced by the name of its first connection
        if (rootName != null && rootName.compareTo("configuration_0") == 0)
        {
          // The first connection's desc is used, falling back to its id.
          Node connection = root.getChildByName("connection", 0);
          if (connection != null)
          {
            rootName = XMLParser.GetAttributeString(connection, "desc");
            if (rootName == null || rootName.length() == 0)
              rootName = XMLParser.GetAttributeString(connection, "id");
          }
        }
        
        this.rootDescription = root.getAttribute("description");
        if (this.rootDescription != null && this.rootDescription.length() == 0)
          this.rootDescription = null;
        this.rootConnectionType = root.getChildAttribute("connectionType","Type");
        if (this.rootConnectionType != null && this.rootConnectionType.length() == 0)
          this.rootConnectionType = null;
        this.rootTagName = root.getName();
        if (this.rootTagName != null && this.rootTagName.length() == 0)
          this.rootTagName = null;
        this.rootIsa = root.getAttribute("isa");
        if (this.rootIsa != null && this.rootIsa.length() == 0)
          this.rootIsa = null;
        this.simulation = root.getAttribute("simulation");
        if (this.simulation != null && this.simulation.length() == 0)
          this.simulation = null;
      }
    }
  }
  
  /**
   * Looks for the schema in the database directory, then in a sibling schemas directory.
   * installDirectories must be set before the cache is loaded, because loadCachedCpus reads
   * getTargetDbDirectory.
   */
  protected SystemSetupReader()
  {
    IPath targetDBLocation = PathManager.INSTANCE.getSystemSetupDatabaseDir();
    IPath schemaFileLocation = targetDBLocation.append("setup_parser.xsd");
    if (! schemaFileLocation.toFile().isFile())
    {
      schemaFileLocation = targetDBLocation.append("../schemas").append("setup_parser.xsd");
    }
    
    installDirectories = new String[] { targetDBLocation.toString() };
    // The trailing slash lets callers append "setup_parser.xsd" directly.
    this.schemaDirectory = schemaFileLocation.toFile().getParent() + '/';
    
    // Attempt to load the cpu cache from disk
    CPU_CACHE.loadCachedCpus(CCSIDESettings.getInstance().findFile_forReading(CACHE_FILENAME, SystemSetupPlugin.getDefault().getBundle()), this);
  }
  
  protected String getSchemaDirectory()
  {
    return schemaDirectory;
  }
  
  public String getTargetDbDirectory()
  {
    return installDirectories[0] + "/";
  }
  
  public String[] getRootDirectories()
  {
    return installDirectories;
  }
  
  /*
   * FOR TESTING PURPOSES ONLY
   */
  public void testAPI_overrideTargetDBDirectory(String dbDirectory)
  {
    // Set equality ignores order, so only a change in membership triggers the callback; here the
    // new set is just the one given directory.
    Set<String> installDirectoriesSet_current = new LinkedHashSet<String>(Arrays.asList(installDirectories));
    Set<String> installDirectoriesSet_new = new LinkedHashSet<String>();
    installDirectoriesSet_new.add(dbDirectory);
    
    if (! installDirectoriesSet_new.equals(installDirectoriesSet_current))
    {
      installDirectories = installDirectoriesSet_new.toArray(new String[installDirectoriesSet_new.size()]);
      onTargetDBDirectoriesChanged();
    }
  }
  
  /*
   * FOR TESTING PURPOSES ONLY
   */
  public void testAPI_addTargetDBDirectory(String dbDirectory)
  {
    // The given directory is placed first, ahead of the current ones, and duplicates collapse.
    Set<String> installDirectoriesSet_current = new LinkedHashSet<String>(Arrays.asList(installDirectories));
    Set<String> installDirectoriesSet_new = new LinkedHashSet<String>();
    installDirectoriesSet_new.add(dbDirectory);
    installDirectoriesSet_new.addAll(Arrays.asList(installDirectories));
    
    if (! installDirectoriesSet_new.equals(installDirectoriesSet_current))
    {
      installDirectories = installDirectoriesSet_new.toArray(new String[installDirectoriesSet_new.size()]);
      onTargetDBDirectoriesChanged();
    }
  }
  
  /*
   * FOR TESTING PURPOSES ONLY
   */
  public void testAPI_setRootDirectories(String[] dbDirectories)
  {
    // Should always use a LinkedHashSet on a get to keep the order of the Set the same as it was when it was stored
    Set<String> installDirectoriesSet_current = new LinkedHashSet<String>(Arrays.asList(installDirectories));
    // The caller's array is stored as given, including any duplicates, when its membership
    // differs.
    Set<String> installDirectoriesSet_new = new LinkedHashSet<String>(Arrays.asList(dbDirectories));
    
    if (! installDirectoriesSet_new.equals(installDirectoriesSet_current))
    {
      installDirectories = dbDirectories;
      onTargetDBDirectoriesChanged();
    }
  }

  /**
   * Hook for subclasses; it does nothing here.
   */
  protected void onTargetDBDirectoriesChanged() {}

  /**
   * Keeps .xml and .ccxml files whose flattened root is a configurations element with at least one
   * configuration; files that fail to load are skipped. Returns null rather than an empty array.
   */
  public File[] getListOfSetupXMLFiles(String directory)
  {
    File curDir = new File(directory);
    File[] curFiles = curDir.listFiles();
    ArrayList<File> setupFiles = new ArrayList<File>();
    
    for (int i = 0; i < curFiles.length ; i++)
    {
      // Check for both .xml and .ccxml
      if (curFiles[i].getName().endsWith(".xml") ||
          curFiles[i].getName().endsWith(".ccxml"))
      {
        HardwareDatabaseReader xmlReader = new HardwareDatabaseReader();
        xmlReader.addTagsToFilter(new String[] { "configurations", "configuration" } );
        try
        {
          Tag root = xmlReader.loadFlatConfig(curFiles[i].getAbsolutePath(), installDirectories, schemaDirectory);
          
          if (root != null && root.getName().compareTo("configurations") == 0)
          {
            Node configuration = root.getChildByName("configuration", 0);
            if (configuration != null)
              setupFiles.add(curFiles[i]);
          }
        }
        catch (HardwareDbException e) { /* Ignore any errors */ }
      }
    }
    
    return setupFiles.size() > 0 ? setupFiles.toArray(new File[setupFiles.size()]) : null;
  }
  
  /**
   * Validates against the schema, then keeps only debuggable, non-subpath cpus; routers only when
   * requested. Returns null when the file has no components.
   */
  public ArrayList<Cpu> getListOfCpus(String systemSetupXmlFilename, boolean includeRouters) throws HardwareDbException
  {
    String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";
    
    ArrayList<Cpu> results = null;
    ArrayList<ISystemSetupComponent> setupElements = CPU_CACHE.getFilteredListOfSetupElements(systemSetupXmlFilename, null, installDirectories, schemaFilename);
    
    if (setupElements != null)
    {
      results = new ArrayList<Cpu>();
      for (ISystemSetupComponent setupElement : setupElements)
      {
        if (setupElement instanceof Cpu)
        {
          Cpu cpu = (Cpu)setupElement;
          if (!cpu.isSubpath() && cpu.isDebuggable() && (includeRouters || !cpu.isRouter()))
            results.add(cpu);
        }
      }
    }
    
    return results;
  }
  
  /**
   * Parses without a schema and applies the connection filter; keeps routers, bypassed and
   * driverless cpus, dropping only subpaths.
   */
  protected ArrayList<Cpu> getFilteredListOfCpus(String fileName, String connectionName) throws HardwareDbException
  {
    ArrayList<Cpu> results = null;
    ArrayList<ISystemSetupComponent> setupElements = CPU_CACHE.getFilteredListOfSetupElements(fileName, connectionName, installDirectories, null);
    
    if (setupElements != null)
    {
      results = new ArrayList<Cpu>();
      for (ISystemSetupComponent setupElement : setupElements)
      {
        if (setupElement instanceof Cpu)
        {
          Cpu cpu = (Cpu)setupElement;
          if (!cpu.isSubpath())
            results.add(cpu);
        }
      }
    }
    
    return results;
  }
  
  /**
   * Stored parse errors of the file are thrown from here.
   */
  protected HardwareDbFileInfo getHardwareDbFileInfo(String fileName) throws HardwareDbException
  {
    return CPU_CACHE.getListOfCpus(fileName, null);
  }
  
  protected String getConnectionName(String fileName)
  {
    return CPU_CACHE.getConnectionName(fileName, installDirectories);
  }
  
  /**
   * Takes the first instance element, else the first include, else the same search inside the
   * first configuration, and returns the connection name of the file it references.
   */
  protected String getConnectionName(Tag rootNode, String fileName)
  {
    if (rootNode != null)
    {
      Tag instance = null;
      if (rootNode.countChildrenByName("instance") > 0)
        instance = new Tag(rootNode, rootNode.getChildByName("instance", 0));
      else if (rootNode.countChildrenByName("include") > 0)
        instance = new Tag(rootNode, rootNode.getChildByName("include", 0));
      else if (rootNode.countChildrenByName("configuration") > 0)
      {
        Tag configuration = new Tag(rootNode, rootNode.getChildByName("configuration", 0));
        if (configuration.countChildrenByName("instance") > 0)
          instance = new Tag(configuration, configuration.getChildByName("instance", 0));
        else if (configuration.countChildrenByName("include") > 0)
          instance = new Tag(configuration, configuration.getChildByName("include", 0));
      }
      
      if (instance != null)
      {
        File file = instance.getAttributeFile("href", new File(fileName).getPath(), installDirectories);
        if (file != null)
          return getConnectionName(file.getPath());
      }
    }
    
    return null;
  }
  
  /**
   * Same search as getConnectionName(Tag, String), but returns the referenced file's path.
   */
  protected String getConnectionFilePath(Tag rootNode, String fileName)
  {
    if (rootNode != null)
    {
      Tag instance = null;
      if (rootNode.countChildrenByName("instance") > 0)
        instance = new Tag(rootNode, rootNode.getChildByName("instance", 0));
      else if (rootNode.countChildrenByName("include") > 0)
        instance = new Tag(rootNode, rootNode.getChildByName("include", 0));
      else if (rootNode.countChildrenByName("configuration") > 0)
      {
        Tag configuration = new Tag(rootNode, rootNode.getChildByName("configuration", 0));
        if (configuration.countChildrenByName("instance") > 0)
          instance = new Tag(configuration, configuration.getChildByName("instance", 0));
        else if (configuration.countChildrenByName("include") > 0)
          instance = new Tag(configuration, configuration.getChildByName("include", 0));
      }
      
      if (instance != null)
      {
        File file = instance.getAttributeFile("href", new File(fileName).getPath(), installDirectories);
        if (file != null)
          return file.getPath();
      }
    }
    
    return null;
  }
  
  /**
   * Parse errors of the file are thrown, not turned into reports.
   */
  public ArrayList<ErrorReport> getErrorMessages(String systemSetupXmlFilename) throws HardwareDbException
  {
    String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";
    
    CpuCache.CpuCacheItem cpuCacheItem = CPU_CACHE.getListOfCpus(systemSetupXmlFilename, schemaFilename);
    return getErrorMessages(cpuCacheItem, systemSetupXmlFilename);
  }
  
  /**
   * Builds an uncached item from an in-memory tree; a conversion error becomes a single report
   * with a null location.
   */
  protected ArrayList<ErrorReport> getErrorMessages(Tag flatRootNode, String fileName)
  {
    try
    {
      CpuCache.CpuCacheItem cpuCacheItem = null;
      if (flatRootNode != null)
      {
        cpuCacheItem = new CpuCache.CpuCacheItem(flatRootNode);
        CpuCache.addToListOfCpuOperations(flatRootNode, null, cpuCacheItem, true, null);
      }
      
      return getErrorMessages(cpuCacheItem, fileName);
    }
    catch (HardwareDbException e)
    {
      ArrayList<ErrorReport> errors = new ArrayList<ErrorReport>(1);
      errors.add(new ErrorReport(e.getLocalizedMessage(), null));
      return errors;
    }
  }
  
  /**
   * Checks, in order: duplicate connection labels, cpu name characters, duplicate cpu and subpath
   * names, missing drivers, driver multi-board and multiprocessor limits, and that at least one
   * debuggable cpu exists. Returns null when nothing is wrong.
   */
  private ArrayList<ErrorReport> getErrorMessages(CpuCache.CpuCacheItem cpuCacheItem, String fileName) throws HardwareDbException
  {
    ArrayList<String> connectionNames = new ArrayList<String>();
    ArrayList<String> cpuNames = new ArrayList<String>();
    ArrayList<String> subpathNames = new ArrayList<String>();
    ArrayList<ErrorReport> errorMessages = new ArrayList<ErrorReport>();
    
    int debuggableCpuCount = 0;
    
    Cpu lastMultiBoardCapableCpu = null;
    Cpu lastMultiProcessorCapableCpu = null;
    
    if (cpuCacheItem != null)
    {
      ArrayList<ISystemSetupComponent> setupElements = cpuCacheItem.getSetupElements(null, fileName, installDirectories);
      
      if (setupElements != null)
      {
        // First pass to verify unique connection names
        for (ISystemSetupComponent setupElement : setupElements)
        {
          // Duplicate connection labels are compared in lower case; each extra occurrence adds one
          // report.
          if (setupElement instanceof Connection)
          {
            Connection connection = (Connection)setupElement;
            String connectionName = connection.toString();
            if (connectionName != null && connectionName.length() > 0)
            {
              connectionName = connectionName.toLowerCase();
              if (connectionNames.contains(connectionName))
              {
                errorMessages.add(new ErrorReport("More that one connection is named "+connectionName, connectionName));
                continue;
              }
              connectionNames.add(connectionName);
            }
          }
        }
        
        if (setupElements != null)
        {
          // Now verify unique cpu and subpath names
          String driverLocation = null;
          boolean capableMultiProcessor = true;
          boolean capableMultiBoard = true;
          
          for (ISystemSetupComponent setupElement : setupElements)
          {
            if (setupElement instanceof Cpu)
            {
              // The first cpu in list order, a subpath included, sets the reference driver
              // location; a null location becomes "".
              driverLocation = ((Cpu)setupElement).getDriverLocation();
              if (driverLocation == null)
                driverLocation = "";
              break;
            }
          }
          
          // Iterates backwards, so the cpu recorded as last capable is the one where a capability
          // was first found missing, or the earliest cpu if all pass.
          for (int i = setupElements.size() ; i-- > 0 ; )
          {
            ISystemSetupComponent setupElement = setupElements.get(i);
            if (setupElement instanceof Cpu)
            {
              Cpu cpu = (Cpu)setupElement;
              // Verify that the first character is alphabetic and that
              // all other characters are alphanumeric
              String name = cpu.getName();
              // The first character must be a letter; the rest may be letters, digits, '_' or '+'.
              // At most one report per cpu.
              if (Character.isLetter(name.charAt(0)))
              {
                for (int j = name.length() - 1; j > 0 ; j--)
                {
                  char ch = name.charAt(j);
                  // Allow the '+' character
                  if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '+')
                  {
                    errorMessages.add(new ErrorReport("Name has invalid characters.  Cpu, router, and subpath names must contain only alpanumeric and underscore characters.", cpu.toString()));
                    break;
                  }
                }
              }
              else
                errorMessages.add(new ErrorReport("Name has invalid characters.  Cpu, router, and subpath names must begin with an alphabetic letter", cpu.toString()));
              
              // Uniqueness uses the lower-cased qualified label, so the same name on different
              // connections is allowed.
              name = cpu.toString().toLowerCase();
              if (cpu.isSubpath())
              {
                if (subpathNames.contains(name))
                {
                  errorMessages.add(new ErrorReport("More than one subpath is named "+cpu.getName(), cpu.toString()));
                  continue;
                }
                subpathNames.add(name);
              }
              else
              {
                if (cpuNames.contains(name))
                  errorMessages.add(new ErrorReport("More than one cpu is named "+cpu.getName(), cpu.toString()));
                else
                  cpuNames.add(name);
                
                // A cpu with a missing driver still counts as debuggable, so "no debuggable cpus"
                // is not reported as well.
                if (cpu.isMissingDriver())
                {
                  errorMessages.add(new ErrorReport("Cannot find a driver for Cpu "+cpu.getName(), cpu.toString()));
                  ++debuggableCpuCount;
                  continue;
                }
                else if (cpu.isDebuggable() && !cpu.isRouter())
                {
                  ++debuggableCpuCount;
                  
                  if (capableMultiProcessor)
                  {
                    capableMultiProcessor = capableMultiProcessor && cpu.isMultiProcessor();
                    lastMultiProcessorCapableCpu = cpu;
                  }
                  
                  if (capableMultiBoard)
                  {
                    capableMultiBoard = capableMultiBoard && cpu.isMultiBoard(driverLocation);
                    lastMultiBoardCapableCpu = cpu;
                  }
                }
              }
            }
          }
          // The multi-board error takes precedence. The multiprocessor error needs more than one
          // debuggable cpu; e.g. two cpus on a driver with multiProcessor="no" report it.
          if (!capableMultiBoard)
            errorMessages.add(new ErrorReport("One or more drivers does not support hetrogeneous multiprocessing.\nPlease bypass one or more processors.", lastMultiBoardCapableCpu.toString()));
          else if (!capableMultiProcessor && debuggableCpuCount > 1)
            errorMessages.add(new ErrorReport("One or more drivers does not support multiple processors.\nPlease bypass all but one processor.", lastMultiProcessorCapableCpu.toString()));
        }
      }
    }
    
    // Also reported when no item was given.
    if (debuggableCpuCount == 0)
      errorMessages.add(new ErrorReport("There are no debuggable cpus", null));
    
    if (errorMessages.size() == 0)
      return null;
    
    return errorMessages;
  }
  
  /**
   * Reuses the last flat file while the name and modification time match. If getListOfCpus throws,
   * the name and time are already recorded but the file stays null, so the next call tries again.
   */
  public synchronized IFlatSystemSetupFile openFlatSystemSetupFile(String ccxmlFilename)
    throws HardwareDbException
  {
    long lastModified = new File(ccxmlFilename).lastModified();
    
    if (cachedFlatSystemSetupFile != null &&
        (ccxmlFilename.compareTo(cachedFlatSystemSetupFilename) != 0 || lastModified != cachedFlatSystemSetupFileLastModified)
       )
    {
      cachedFlatSystemSetupFile = null;
    }
    
    if (cachedFlatSystemSetupFile == null)
    {
      cachedFlatSystemSetupFilename = ccxmlFilename;
      cachedFlatSystemSetupFileLastModified = lastModified;
      CpuCache.CpuCacheItem cachedFile = CPU_CACHE.getListOfCpus(ccxmlFilename, null);
      if (cachedFile != null)
        cachedFlatSystemSetupFile = new FlatSystemSetupFile(cachedFile, cachedFile.getSetupElements(null, ccxmlFilename, installDirectories), ccxmlFilename, installDirectories);
    }
    
    return cachedFlatSystemSetupFile;
  }
  
  /**
   * Resolves ancestors first, then looks up the leaf id under the parent found; null if any level
   * is missing.
   */
  private static Node findNode(Tag flatParent, CpuIdentifier id)
  {
    if (id.parent != null)
    {
      Node flatParentNode = findNode(flatParent, id.parent);
      if (flatParentNode == null)
        return null;
      
      flatParent = new Tag(flatParent, flatParentNode);
    }
    
    return flatParent.getChildByID(null, id.id);
  }
  
  protected static Node findNode(Tag flatRoot, Cpu forCpu)
  {
    return findNode(flatRoot, forCpu.id);
  }
  
  /**
   * Errors are swallowed and give an empty unmodifiable map.
   */
  public Map<String, String> getDeviceProperties(String ccxmlFilename, Cpu cpuFilter)
  {
    try
    {
      IFlatSystemSetupFile flatFile = openFlatSystemSetupFile(ccxmlFilename);
      
      if (flatFile != null)
        return flatFile.getDeviceProperties(cpuFilter);
    }
    catch (HardwareDbException e)
    { }
    
    return Collections.unmodifiableMap(new HashMap<String,String>());
  }
  
  /**
   * Validates against the schema while stamping the file and its includes.
   */
  public ISystemSetupFileStamp getSystemSetupFileStamp(String ccxmlFilename)
  {
    String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";

    return CPU_CACHE.getSystemSetupFileStamp(ccxmlFilename, installDirectories, schemaFilename);
  }
  
  /**
   * Does nothing when no writable cache location is available.
   */
  public void storeHardwareDatabaseCache()
  {
    File cacheFile = CCSIDESettings.getInstance().getFile_forWriting(CACHE_FILENAME, SystemSetupPlugin.getDefault().getBundle());
    if (cacheFile != null)
      CPU_CACHE.storeCachedCpus(cacheFile);
  }
  
  /**
   * Replay creates new component objects on every call, so their children lists start empty. Each
   * element is attached to its nearest ancestor in the list, or to the root when it has none.
   */
  public ISystemSetupComponent getSystemSetupRootComponent(String ccxmlFilename) throws HardwareDbException
  {
    String schemaFilename = getSchemaDirectory() + "setup_parser.xsd";

    CpuCache.CpuCacheItem cpuList = CPU_CACHE.getListOfCpus(ccxmlFilename, schemaFilename);
    ArrayList<ISystemSetupComponent> setupElements = cpuList.getSetupElements(null, ccxmlFilename, installDirectories);
    
    SystemRoot root = new SystemRoot();
    
    for (int i = 0 ; i < setupElements.size() ; ++i)
    {
      AbstractSystemSetupComponent element = (AbstractSystemSetupComponent)setupElements.get(i);
      AbstractSystemSetupComponent parent = element.findParent(setupElements);
      if (parent == null)
        root.addChild(element);
      else
        parent.addChild(element);
    }
    
    return root;
  }
  
  /**
   * Fixed label and icon; it has no identifier and only holds top-level components.
   */
  public static class SystemRoot extends AbstractSystemSetupComponent
  {
    @Override
    public String getName()
    {
      return "System";
    }

    @Override
    public String getIconDescriptor()
    {
      return "system";
    }
  }
}
