package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;

public class SystemSetupWriter extends SystemSetupReader
{
	protected class ComponentList implements IComponentList
	{
		private ArrayList<SetupItem> components;
		/**
		 * Keyed by the File as it was added. A lookup matches only the same path string, so a
		 * relative and an absolute path to one file are different keys.
		 */
		private Map<File, SetupItem>	componentIndex;
		private String componentName;
		private SetupItem.Type componentType;
		
		ComponentList(String arg_componentName)
		{
			SetComponentName(arg_componentName);
			initialize();
		}
		
		/**
		 * 	Builds the sorted list of components from the xml files found in
		 *  the component directory. The list stays empty if no xml files exist.
		 */
		private void initialize()
		{
			// listFiles returns null when the directory cannot be listed. The .length access then
			// throws the NullPointerException caught below, and the list stays empty.
			try {
				components = new ArrayList<SetupItem>();
				componentIndex = new HashMap<File, SetupItem>();
				
				Set<File> dirs = new LinkedHashSet<File>();
				// The directory name is the component name plus "s", so "device" reads the
				// "devices" directory.
				File installDir = new File(getTargetDbDirectory() + componentName + "s");
				if(installDir.exists()) {
					dirs.add(installDir);
				}
				for (File dir : dirs) {
					File[] curFiles = dir.listFiles();
					for (int i = 0; i < curFiles.length; i++)
					{
						if (curFiles[i].getName().endsWith(".xml"))
						{
							try
							{
								// No per-file insert here, since the whole list is sorted once
								// after the scan. Files that cannot be read, or whose root tag
								// differs, are skipped. Files with a blank name throw and are
								// skipped as well.
								addToListSorted(curFiles[i], false);
							}
							catch (HardwareDbException e) {
								// Ignore this exception.
							}
						}
					}
				}
				// Collections.sort is stable, so items with equal names keep their directory
				// listing order.
				Collections.sort(components);
			}
			catch (NullPointerException e) {
				// Do nothing. This happens if the directory cannot be listed.
			}
		}
		
		private void SetComponentName(String arg_componentName)
		{
			componentName = arg_componentName;
			// Matching is exact and case-sensitive. Any other name leaves componentType null, and
			// every item in the list then carries a null type.
			if(componentName.compareTo("configuration") == 0) {
				componentType = SetupItem.Type.CONFIGURATION;
			}
			else if(componentName.compareTo("connection") == 0) {
				componentType = SetupItem.Type.CONNECTION;
			}
			else if(componentName.compareTo("board") == 0) {
				componentType = SetupItem.Type.BOARD;
			}
			else if(componentName.compareTo("cpu") == 0) {
				componentType = SetupItem.Type.CPU;
			}
			else if(componentName.compareTo("device") == 0) {
				componentType = SetupItem.Type.DEVICE;
			}
			else if(componentName.compareTo("router") == 0) {
				componentType = SetupItem.Type.ROUTER;
			}
			else if(componentName.compareTo("driver") == 0) {
				componentType = SetupItem.Type.DRIVER;
			}
			else {
				componentType = null;
			}
		}

		/**
		 * Returns the list of components found under the root directory. One
		 * may use this as is or filter it using getFilteredListOfComponents.
		 * 
		 * @return List of components found.
		 * 
		 * @see ComponentList#getFilteredListOfComponents(String, String)
		 */
		public ArrayList<SetupItem> getComponents() { return components; }
		
		public SetupItem findComponent(String componentFileName) {
			return componentIndex.get(new File(componentFileName));
		}
		
		/**
		 * Returns the list of components that match the criteria specified.
		 * 
		 * @param isa				Only components with CPUs for which a driver
		 * 							compatible with this isa exists are returned.
		 * 							To ignore this filtering this parameter must be null.
		 * @param connectionType	The list is then filtered for components which support
		 * 							the specified connection type. To ignore this 
		 * 							filtering this parameter must be null.
		 * 
		 * @return The list of components that match the required isa, 
		 * 			simulation support and connection type.
		 * 
		 */
		public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType) {
		    return getFilteredListOfComponents(isa, connectionType, null);
		}
		public ArrayList<SetupItem> getFilteredListOfComponents(String isa, String connectionType, String connectionName) {
			if(isa == null && connectionType == null) {
				// Returns the live list, not a copy.
				return components;
			}
			else {
				ArrayList<SetupItem> retVal = new ArrayList<SetupItem>();
				int i;
				for (i=0;i<components.size();++i)
				{
					SetupItem component = components.get(i);
					// Simulators only match non-emulation devices; other connections only match non-simulation devices.
					if ((connectionType == null ||
							(connectionType.compareTo("TISIM") == 0 ?
								component.componentType != SetupItem.Type.EMU_DEVICE :
								component.componentType != SetupItem.Type.SIM_DEVICE)) && component.fileName != null)
					{
						ArrayList<Cpu> cpus = null;
						// A CPU list that cannot be read drops only this component, not the whole
						// filter.
						try {cpus = getFilteredListOfCpus(component.fileName, connectionName);} catch (HardwareDbException e) {cpus = null;}
						// With any filter set, a component without CPUs is never returned.
						if(cpus != null && cpus.size() > 0) {
							// With isa null, keep starts true and is cleared only by a CPU that
							// has no driver for the connection type. With isa set, keep turns true
							// at the first CPU that has an ISA-compatible driver. After that,
							// later CPUs are checked only when connectionType is non-null, and any
							// of them with no drivers drops the component again. If every CPU is
							// bypassed or a subpath, the component is kept only when isa is null.
							boolean keep = (isa == null);
							for(int j = cpus.size(); j-- > 0;) {
								Cpu cpu = cpus.get(j);
								if ((!keep) || (connectionType != null)) {
									if(cpu.isBypassed() || cpu.isSubpath()) {
										continue;	// Skip over bypassed CPU's and Subpaths.
									}
									
									List<SetupItem> drivers = findDeviceDriver(connectionType, cpu.isa);
									if(drivers.size() == 0) {
										keep = false;
										break;
									}
									// Find the first driver that supports the required ISA
									for(int n = 0; keep == false && n < drivers.size(); ++n){
										if (HardwareDatabaseReader.isCompatibleISA(drivers.get(n).isa, isa)) {
											keep = true;
											break;
										}
									}
								}
							}
							if(keep) {
								retVal.add(component);
							}
						}
					}
				}
			
				return retVal;
			}
		}
		
		/**
		 * Adds the specified file to the component list.
		 * 
		 * @param file	The xml file to add to the list.
		 * 
		 * @return Non-null if successful; null otherwise. 
		 * 
		 * @throws HardwareDbException if the file cannot be read or the component has a blank name.
		 */
		public SetupItem addToList(File file) throws HardwareDbException {
			return addToListSorted(file, true);
		}
		
		private SetupItem addToListSorted(File file, boolean sort) throws HardwareDbException {
			// A file that is already indexed returns its existing item, so adding it again never
			// duplicates an entry.
			SetupItem component = componentIndex.get(file);
			if(component != null) {
				// This item is already in the list.
				return component;
			}
			String filename = file.getAbsolutePath();
			SystemSetupReader.HardwareDbFileInfo cachedFile = getHardwareDbFileInfo(filename);
			// The root tag is compared with componentName ignoring case. An unreadable file or a
			// different root gives null, and nothing is added.
			if(cachedFile == null || cachedFile.rootTagName.compareToIgnoreCase(componentName) != 0) {
				return null;
			}
			else {
				component = new SetupItem();
				component.fileName = filename;
				component.name = cachedFile.rootName;
				// The blank-name check comes before indexing, so a rejected file is never stored.
				if(component.name == null || component.name.length() == 0) {
					throw new HardwareDbException("blank name for " + componentName + " xml file.");
				}
				component.description = cachedFile.rootDescription;
				component.connectionType = cachedFile.rootConnectionType;
				component.componentType = componentType;
				
				// A missing or "no" simulation value gives EMU_DEVICE, and "only" gives
				// SIM_DEVICE. Any other value leaves DEVICE, which passes the connection filters
				// for every connection type.
				if(componentType == SetupItem.Type.DEVICE) {
					if(cachedFile.simulation == null || cachedFile.simulation.compareToIgnoreCase("no") == 0) {
						component.componentType = SetupItem.Type.EMU_DEVICE;
					}
					else if(cachedFile.simulation.compareToIgnoreCase("only") == 0) {
						component.componentType = SetupItem.Type.SIM_DEVICE;
					}
				}
				else if(componentType == SetupItem.Type.CPU) {
					component.isa = cachedFile.rootIsa;
				}
				
				if(sort) {
					// binarySearch returns the index of an equal name, or -(insertion point)-1
					// when there is none. Adding 1 and taking the absolute value turns both cases
					// into a slot that keeps the list sorted. With names [A, C], inserting B gives
					// -2, then -1, so slot 1. Inserting a second A gives 0, then 1, so it goes
					// after the existing A.
					int insertPos = 1 + Collections.binarySearch(components, component);
					components.add(Math.abs(insertPos), component);
				}
				else {
					components.add(component);
				}
				componentIndex.put(file, component);
				return component;
			}
		}

		
		public String toString() {
			StringBuilder text = new StringBuilder(componentName);
			// Capitalizes the first letter and pluralizes, so "device" gives "Devices".
			// componentName must be non-empty.
			text.replace(0, 1, text.substring(0, 1).toUpperCase());
			text.append('s');
			return text.toString();
		}

		public String getComponentName() { return componentName; }

		/**
		 * Determine from the flat file which Device or Board was used to create
		 * the configuration.
		 * 
		 * @param setupFile	Conversion of configuration file to non-tagged format.
		 * @return the component information from the setup file
		 * 
		 */
		public List<SetupItem> findComponents(IFlatSystemSetupFile setupFile) {
			ArrayList<SetupItem> result = new ArrayList<SetupItem>(1);
			if(setupFile == null) {
				return result;
			}
			else {
				ArrayList<File> instances = setupFile.getInstances(componentName);
				if(instances == null) {
					return result;
				}
				else {
					// Every instance goes through addToList, so files outside the component
					// directory join this list permanently. A file listed twice yields the same
					// item twice in the result.
					for(File include : instances) {
						try {
							SetupItem found = addToList(include);
							if(found != null) {
								result.add(found);
							}
						}
						catch (HardwareDbException e) {
							// Ignore this exception
						}
					}
					return result;
				}
			}
		}

	}
	
	private class ConnectionList extends ComponentList {
		
		ConnectionList(String arg_componentName) {
			super(arg_componentName);
		}

		/**
		 * Returns a list of connections that match the criteria specified.
		 * 
		 * @param byIsa			Only connections with a driver compatible with this
		 * 							isa are returned. To ignore this filtering
		 * 							this parameter must be null. 
		 * @param byConnectionType	The list is then filtered for connections that compatible 
		 * 							with the requested connection type. To ignore this 
		 * 							filtering this parameter must be null.
		 * @param byConnectionName - not used
		 * 
		 * @return The list of connections that matches the criteria specified
		 */
		public ArrayList<SetupItem> getFilteredListOfComponents(String byIsa, String byConnectionType, String byConnectionName) {
			if(byIsa == null && byConnectionType == null) {
				return getComponents();
			}

	        HashMap<String, DriverInfo> drivers = getListOfDrivers();
	        LinkedHashSet<String> connectionTypes = new LinkedHashSet<String>();
	        // When byIsa is set and no drivers exist, connectionTypes stays empty, and the result
	        // is empty even if byConnectionType is given.
	        if(byIsa != null) {
		        for(String connectType : drivers.keySet()) {
		        	// When byConnectionType is given, the loop variable is replaced so only that
		        	// type is looked up, and the break below stops after it. If that type has no
		        	// drivers, each pass looks it up again and adds nothing.
		        	if(byConnectionType != null) {
		        		connectType = byConnectionType;
		        	}
		        	DriverInfo driverList = drivers.get(connectType);
		        	if(driverList != null) {
			        	for(SetupItem driver : driverList.drivers) {
			        		if(HardwareDatabaseReader.isCompatibleISA(driver.isa, byIsa)) {
			        			// One compatible driver is enough to accept every connection of
			        			// that type.
			        			connectionTypes.add(driver.connectionType);
			        			break;
			        		}
			        	}
			        	if(byConnectionType != null) {
			        		break;
			        	}
		        	}
		        }
	        }
	        else {
	        	// Reached only with byConnectionType non-null, because both null returned above.
	        	connectionTypes.add(byConnectionType);
	        }
	        
	        ArrayList<SetupItem> retVal = new ArrayList<SetupItem>();
	        ArrayList<SetupItem> connections = getComponents();
	        for (int i=0;i<connections.size(); i++)
			{
				if (connectionTypes.contains(connections.get(i).connectionType)){
					retVal.add(connections.get(i));
				}
			}
			
        	return retVal;
		}
	}

	
	/**
	 * Information about a single component (root tag) in an XML file.
	 */
	public static class  SetupItem implements Comparable<SetupItem>
	{
		enum Type {CONFIGURATION, CONNECTION, CPU, BOARD, DEVICE, EMU_DEVICE, SIM_DEVICE, DRIVER, ROUTER};
		public String fileName; // path to the component's XML file.
		public String name;
		public String description;
		public String connectionType;
		public String isa;
		public String subIsa;
		Type componentType;
		
		/**
		 * Get the name of this Object. This name is used to display in
		 * menus and lists. If the name is null or blank, an empty string
		 * is returned.
		 * 
		 * @return non-null String is always returned.
		 */
		public String toString() { return (name == null ? "" : name); }

		public String getDescription() {
			return (description == null ? "" : description);
		}

		/**
		 * Orders by display name, case-sensitively, with a null name counting as "". Two different
		 * files with equal names compare as 0.
		 */
		public int compareTo(SetupItem obj) {
			return toString().compareTo(obj.toString());
		}
	}

	protected static final Set<String> nodesToShow = new HashSet<String>();
	protected static final Set<String> nodesToSuppress = new HashSet<String>();
	
	static {
		// These tags must be displayed.
		nodesToShow.add("connection");
		nodesToShow.add("cpu");
		nodesToShow.add("core");
		nodesToShow.add("router");
		nodesToShow.add("subpath");
		nodesToShow.add("board");
		nodesToShow.add("device");
		
		// These tags will not be displayed, but their children may be. 
		nodesToSuppress.add("configurations");
		nodesToSuppress.add("configuration");
		nodesToSuppress.add("platform");
		nodesToSuppress.add("processors");
	}
	
	protected static final boolean hideConfigurations = true;
	
	private static SystemSetupWriter instance = null;
	
	/**
	 * Lazily created single instance. Synchronized so that concurrent first calls share one
	 * object.
	 */
	public static synchronized SystemSetupWriter getInstance() {
		if(instance == null) {
			instance = new SystemSetupWriter();
		}
		return instance;
	}
	
	protected final HardwareDatabaseReader xmlReader;
	private ComponentList devices;
	private ComponentList boards;
	private HashMap<String, DriverInfo> drivers;
	private ConnectionList connections;
	
	private static class DriverInfo {
		private ArrayList<SetupItem> drivers = new ArrayList<SetupItem>();
		private TreeSet<String> isas = new TreeSet<String>();
	}
	
	protected SystemSetupWriter() {
		xmlReader = new HardwareDatabaseReader();
		xmlReader.addTagsToFilter(new String [] {
				"configurations", "configuration", "connection", "connectionType", "drivers", "isa", "driver", "platform", "board", 
				"processors", "cpu", "core", "device", "subpath", "router", "property", "choice", "driverProperties", "choicelist", "current", "inference", "cchoice", "jtag"});

		// Attributes that need to be transferred from the original xml
		xmlReader.addAttributesToFilter(new String [] {
			"id", "ProcID", "isa", "HW_revision", "partnum", "XML_version", "desc", "Name",   "description", "Value", "key", "extn","upper_range", "lower_range",
			"UpperBound", "LowerBound", "advice", "summary", "value", "type", "SubPath", "Type","value2", "ID"});
	}

	/**
	 * Reset the cached device, board, driver and connection lists in order to "flush" them.
	 */
	protected void onTargetDBDirectoriesChanged() {
		// Clearing these makes each getter rebuild its list from the new directories on its next
		// call.
		super.onTargetDBDirectoriesChanged();
        boards = null;
        devices = null;
        drivers = null;
        connections = null;
	}
	
	public Set<String> getListOfISAs() {
        HashMap<String, DriverInfo> drivers = getListOfDrivers();
        LinkedHashSet<String> isas = new LinkedHashSet<String>();
        // Each type's ISAs are sorted, but the types come in HashMap order, so the combined set is
        // not sorted overall. An ISA shared by several types appears once.
        for(DriverInfo driverInfo : drivers.values()) {
        	isas.addAll(driverInfo.isas);
        }
        return isas;
	}

	public Set<String> getListOfISAs(String connectionType) {
		if(connectionType == null || connectionType.length() == 0) {
			return getListOfISAs();
		}
      
        HashMap<String, DriverInfo> drivers = getListOfDrivers();
        DriverInfo driver = drivers.get(connectionType);
        if(driver == null) {
        	return new LinkedHashSet<String>();
        }
        // Returns the cached set itself, sorted by the TreeSet, so callers must not modify it. An
        // unknown type gives a new empty set.
        return driver.isas;
	}

	/**
	 * Get the list of drivers for one connection type or for all connection types.
	 * 
	 * @param connectionType	Connection for which to return drivers. If null,
	 * 							all drivers for all connection types are returned.
	 * 
	 * @return	The drivers found, or null if the connection type has no drivers.
	 */
	private List<SetupItem> getListOfDrivers(String connectionType) {
		HashMap<String, DriverInfo> drivers = getListOfDrivers();
		if(connectionType == null) {
			ArrayList<SetupItem> allDrivers = new ArrayList<SetupItem>();
			for(DriverInfo driverList : drivers.values()) {
				allDrivers.addAll(driverList.drivers);
			}
			return allDrivers;
		}
		else {
			DriverInfo driverInfo = drivers.get(connectionType);
			// For a single type, this returns the cached list itself, or null when the type has no
			// drivers. With a null type, a new combined list is built on every call.
			return (driverInfo == null ? null : driverInfo.drivers);
		}
	}
	
	private synchronized HashMap<String, DriverInfo> getListOfDrivers() {
		if(drivers == null) {
			drivers = new HashMap<String, DriverInfo>();
			// Any NullPointerException in this scan, such as from a null file info, ends the whole
			// scan. The map keeps what was gathered and stays cached until
			// onTargetDBDirectoriesChanged clears it.
			try {
				File installDir = new File(getTargetDbDirectory() + "drivers");
				File[] curFiles = installDir.listFiles();
				// curFiles is null when the directory is missing or unreadable. The map then stays
				// empty but non-null, and is cached.
				for (int i = 0; curFiles != null && i < curFiles.length; i++)
				{
					if (curFiles[i].getName().endsWith(".xml"))
					{
						try
						{
							SystemSetupReader.HardwareDbFileInfo driverFile = getHardwareDbFileInfo(curFiles[i].getAbsolutePath());
							if(driverFile.rootTagName.compareTo("drivers") == 0) {
								HardwareDbFileInfo.IDriverIterator it = driverFile.getDrivers();
								while(it.next()) {
									ProcessorID nProcessorID = new ProcessorID(it.getProcId());
									// subIsa is the ID as read, and isa is taken only after the
									// revision is forced to 255. These three calls must stay in
									// this order.
									String subIsa = nProcessorID.toString();
									nProcessorID.setRevision(255);
									String isa = nProcessorID.toString();
									SetupItem component = new SetupItem();
									component.fileName = curFiles[i].getAbsolutePath();
									component.name = it.getName();
									component.connectionType = it.getConnectionType();
									component.isa = isa;
									component.subIsa = subIsa;
									component.description = it.getDescription();
									
									// Entries with no connection type or name are dropped before
									// the map is touched, so no empty DriverInfo is created for
									// them.
									if(component.connectionType == null || component.name == null) {
										continue;
									}	
									
									DriverInfo driverList = drivers.get(component.connectionType);
									if(driverList == null) {
										driverList = new DriverInfo();
										drivers.put(component.connectionType, driverList);
									}
									driverList.drivers.add(component);
									// Every driver is listed, but only those whose ProcessorID
									// type is below 4 add their isa to the set returned by
									// getListOfISAs.
									if(nProcessorID.getType() < 4) {
										driverList.isas.add(isa);
									}
								}
							}
						}
						catch (HardwareDbException e) {
							// Ignore this exception.
						}
					}
				}
			}
			catch (NullPointerException e) {
				// Ignore this exception.
			}
		}
		return drivers;
	}

	public synchronized IComponentList getListOfConnections() {
		if(connections == null) {
			connections = new ConnectionList("connection");
		}
		return connections;
	}
	
	/**
	 * Return only those connections that support the Board or Device passed as the 
	 * parameter.
	 * 
	 * @param	boardOrDevice	A non-null board or device object to query.
	 * 
	 * @return A list of those connections that support the Board or Device. 
	 * 
	 */
	public ArrayList<SetupItem> getFilteredListOfConnections(SetupItem boardOrDevice) {
		List<SetupItem> connections = getListOfConnections().getComponents();
		ArrayList<SetupItem> result = new ArrayList<SetupItem>(connections.size());
		for(SetupItem connection : connections) {
			// A connection with a null type skips this check and is tested only for drivers. A
			// plain DEVICE passes here for every connection.
			if(connection.connectionType != null &&
				(connection.connectionType.compareTo("TISIM") == 0 ? 
					boardOrDevice.componentType == SetupItem.Type.EMU_DEVICE :
					boardOrDevice.componentType == SetupItem.Type.SIM_DEVICE)) {
				continue;
			}
			// A null connection makes this a dry run. It only checks that every non-bypassed CPU
			// has a driver, adds nothing, and never asks the callback.
			if(addDeviceDrivers(null, connection.connectionType, boardOrDevice, null) != null) {
				continue;	// Ignore this connection if this device doesn't support it
			}
			result.add(connection);
		}
		return result;
	}
	
	public synchronized IComponentList getListOfDevices() {
		if(devices == null) {
			devices = new ComponentList("device");
		}
		return devices;
	}
	
	public synchronized IComponentList getListOfBoards() {
		if(boards == null) {
			boards = new ComponentList("board");
		}
		return boards;
	}
	
	public SetupItem findBoard(String boardFilePath) {
		return (boardFilePath == null || boardFilePath.length() == 0 ? null : getListOfBoards().findComponent(boardFilePath));
	}
	
	public SetupItem findDevice(String deviceFilePath) {
		return (deviceFilePath == null || deviceFilePath.length() == 0 ? null : getListOfDevices().findComponent(deviceFilePath));
	}
	
	public SetupItem findConnection(String connectionFilePath) {
		return (connectionFilePath == null || connectionFilePath.length() == 0 ? null : getListOfConnections().findComponent(connectionFilePath));
	}
	
	/**
	 * Filter a list of CPUs based upon what isa and connection types are
	 * supported by the available drivers. 
	 * 
	 * @param allCpus		List of CPUs returned by getFilteredListOfCpus().
	 * @param isaFilter	If non-null, then only CPU's with a compatible 
	 * 						ISA is included in the filtered list.
	 * @param connectionType	If non-null, then only CPU's with a connection 
	 * 							for which we have drivers, will be included in
	 * 							the filtered list.
	 * 
	 * @return Filtered list of CPU's.
	 */
	public ArrayList<Cpu> filterListOfCpus(
			ArrayList<Cpu> allCpus,
			String isaFilter, 
			String connectionType)
	{
		ArrayList<Cpu> result = allCpus; 
		if(allCpus == null || (connectionType == null && isaFilter == null)) {
			return result;
		}
		result = new ArrayList<Cpu>(allCpus.size());

		// Get the list of drivers for this connection
		List<SetupItem> driverList = getListOfDrivers(connectionType);
		ArrayList<SetupItem> foundDrivers = new ArrayList<SetupItem>();
		if(driverList != null) {
			for(SetupItem driver : driverList) {
				if((driver.isa != null && HardwareDatabaseReader.isCompatibleISA(driver.isa, isaFilter)) ||
					(driver.subIsa != null && HardwareDatabaseReader.isCompatibleISA(driver.subIsa, isaFilter))) {
					foundDrivers.add(driver);
				}
			}
		}

		// Remove those CPU's that are not supported by the connection
		for(Cpu cpu : allCpus) {
			for(SetupItem driver : foundDrivers) {
				if(HardwareDatabaseReader.isCompatibleISA(cpu.isa, driver.name)) {
					result.add(cpu);
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Get the list of drivers for the specified connection and isa.
	 *  
	 * @param connectionType	Connection type of the driver. Can be null to match all drivers.
	 * @param isaName		ISA for the driver. Can be null to match all drivers.
	 * 
	 * @return Non-null list of all matching drivers found.
	 */
	private List<SetupItem> findDeviceDriver(String connectionType, String isaName)  {
		ArrayList<SetupItem> foundDrivers = new ArrayList<SetupItem>();
		List<SetupItem> driverList = getListOfDrivers(connectionType);
		if(driverList != null) {
			for(SetupItem driver : driverList) {
				if(HardwareDatabaseReader.isCompatibleISA(driver.name, isaName)) {
					foundDrivers.add(driver);
				}
			}
			return foundDrivers;
		}
		
		return foundDrivers;
	}
	
	/**
	 * Indicate if the specified driver is available.
	 * 
	 * @param connectionType	Connection type of the driver. Can be null to match all drivers.
	 * @param isaName		ISA for the driver. Can be null to match all drivers.
	 * 
	 * @return true if a matching driver is found.
	 */
	public boolean isDriverAvailable(String connectionType, String isaName) {
		return findDeviceDriver(connectionType, isaName).isEmpty() == false;
	}
	
	protected String addDeviceDriver(Tag connection, File relDriverXmlFile, File absDriverXmlFile) {
		// Insert the drivers before the first connectionType, property, drivers or platform tag found.
		Node insertBefore = connection.getChildByName("connectionType", 0);
		if (insertBefore == null)
		{
			insertBefore = connection.getChildByName("property", 0);
		}
		if (insertBefore == null)
		{
			insertBefore = connection.getChildByName("drivers", 0);
		}
		if (insertBefore == null)
		{
			insertBefore = connection.getChildByName("platform", 0);
		}

		HardwareDatabaseReader.includeFile(connection, relDriverXmlFile, "drivers", null, insertBefore);
		
		return null;
	}

	/**
	 * Add device drivers to the specified connection for the board or device xml file specified.
	 * 
	 * @param connection	Connection to add the drivers to. Can be null to simply test this combination.
	 * @param connectionType	Connection type of the drivers. Can be null unless connection is non-null.
	 * @param boardOrDevice	Specifies the board or device for which we want the list of drivers
	 * @param relativeTo	The driver is returned as a relative path from one of the array entries
	 * 
	 * @return	On success, returns null; On error, returns descriptive error message.
	 */
	String addDeviceDrivers(Tag connection, String connectionType, SetupItem boardOrDevice, File[] relativeTo) {
		ArrayList<Cpu> cpus = null;
		try
		{
			cpus = getFilteredListOfCpus(boardOrDevice.fileName, null);
		}
		catch (HardwareDbException e)
		{
			return "Device or Board xml file contains errors\n" + e.getMessage() + "\nPlease select a different device or board";
		}
		// A null list is an error, while an empty list passes with no drivers added.
		if(cpus == null) {
			return "Device or Board does not contain any debuggable CPU's\nPlease select a different device or board";
		}
		
		// Tracks driver files already included, so a driver file shared by several CPUs is added
		// once per connection.
		HashSet<String> driversAlreadyIncluded = new HashSet<String>(3);
		for(int i = 0; i < cpus.size(); ++i) {
			Cpu cpu = cpus.get(i);
			if (cpu.isBypassed()) {
				continue;
			}
			Node isa = null; 
			try {
				if(connection != null) {
					isa = HardwareDatabaseReader.getISA(connection, cpu.isa);
				}
			}
			catch(HardwareDbException e) {
				// ignore this error
			}
			
			// A non-null isa means the connection already has a node for this CPU's ISA, so no
			// driver is added. In a dry run, isa stays null and every CPU is checked.
			if(isa == null)
			{
				// Get the list of drivers for this connection
				List<SetupItem> driversToPickFrom = findDeviceDriver(connectionType, cpu.isa);
				if(driversToPickFrom.size() == 0) {
					return "Unable to find an appropriate device driver for the connection type \"" + 
					connectionType + "\" and isa \"" + cpu.isa + "\"";
				}
				else {
					SetupItem selectedDriver = driversToPickFrom.get(0);	// Pick the first one as the default
					// The callback is asked only when there is a real choice and something will be
					// written. Otherwise the first driver found is used.
					if(driversToPickFrom.size() > 1 && selectDriverCallbackHandler != null && connection != null) {
						selectedDriver = selectDriverCallbackHandler.selectDriver(driversToPickFrom);
					}
					if(selectedDriver == null) {
						return "User Aborted";
					}
					else if(connection != null && driversAlreadyIncluded.contains(selectedDriver.fileName) == false) {
						driversAlreadyIncluded.add(selectedDriver.fileName);
						File driverXmlFile = new File(selectedDriver.fileName);
						String errMsg = addDeviceDriver(connection, getRelativePath(driverXmlFile, relativeTo), driverXmlFile);
						if(errMsg != null) {
							return errMsg;
						}
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Create an overlay xml file based upon the input parameters.
	 * 
	 * @param xmlFilename	The name of the file to create. This method will overwrite
	 * 						this file if it already exists.
	 * 
	 * @param connection	The connection that will appear in the results
	 * 
	 * @param boardOrDevice	The board or device that will appear in the results. Can
	 * 						also be a configuration.
	 * 
	 * @return	On success, returns null; On error, returns descriptive error message.
	 */
	public String createNewConfiguration(String xmlFilename, SetupItem connection, SetupItem boardOrDevice) {
		try (FileOutputStream outputStream = new FileOutputStream(xmlFilename))
		{
			return createNewConfiguration(outputStream, xmlFilename, connection, boardOrDevice);
		}
		catch (IOException e)
		{
			return e.getLocalizedMessage();
		}
	}
	
	public String createNewConfiguration(OutputStream outputStream, String xmlFilename, SetupItem connection, SetupItem boardOrDevice) {
		int nRootDirectories = getRootDirectories().length;
		// Slot 0 holds the output file's directory, followed by the root directories.
		// getRelativePath scans them from last to first.
		File[] relativeTo = new File[nRootDirectories + 1];
		relativeTo[0] = new File(xmlFilename).getAbsoluteFile().getParentFile();
		for(int i = 0; i < nRootDirectories; ++i) {
			relativeTo[i + 1] = new File(getRootDirectories()[i]);
		}
		
		Tag configuration = HardwareDatabaseReader.newConfig(boardOrDevice.componentType != SetupItem.Type.CONFIGURATION);
		if(boardOrDevice.componentType == SetupItem.Type.CONFIGURATION) {
			HardwareDatabaseReader.includeFile(configuration, getRelativePath(new File(boardOrDevice.fileName), relativeTo), "configuration_0", null, configuration.getChildByName("configuration", 0));
		}
		else {
			// Add connection
			HardwareDatabaseReader.includeFile(configuration, getRelativePath(new File(connection.fileName), relativeTo), connection.name, connection.name, configuration.getChildByName("connection", 0));
			Tag emulator = new Tag(configuration, configuration.createChild("connection", connection.name, "1.2"));
	
			// Drivers are added before the platform child is created. An error here returns before
			// anything is written to outputStream.
			String errMsg = addDeviceDrivers(emulator, connection.connectionType, boardOrDevice, relativeTo);
			if(errMsg != null) {
				return errMsg;
			}
			
			Tag platform = new Tag(emulator, emulator.createChild("platform", 0, "1.2"));
			HardwareDatabaseReader.includeFile(platform, getRelativePath(new File(boardOrDevice.fileName), relativeTo), boardOrDevice.name, boardOrDevice.name, null);
			
			// Make sure that all names are unique; rename if necessary
			try
			{
				Tag flatConfiguation = xmlReader.convertToFlatFile(configuration, xmlFilename, getRootDirectories());
				Node flatConnectionNode = flatConfiguation.getChildByName("connection", 0);
				if(flatConnectionNode != null) {
					Tag flatConnection = new Tag(flatConfiguation, flatConnectionNode);
					// jtag defaults read from the flat copy are written as overrides into
					// emulator, the connection node of the document being written.
					setDefaultJtagProperties(flatConnection, emulator);
					Node flatPlatformNode = flatConnection.getChildByName("platform", 0);
					if(flatPlatformNode != null) {
						Tag flatPlatform = new Tag(flatConnection, flatPlatformNode);
						Node flatBoardOrDeviceNode = flatPlatform.getChildByName("board", 0);
						if(flatBoardOrDeviceNode == null) {
							flatBoardOrDeviceNode = flatPlatform.getChildByName("device", 0);
						}
						if(flatBoardOrDeviceNode != null) {
							// Rename names that are not unique.
							ArrayList<String> existingNames = getComponentNames(flatConfiguation, flatConfiguation);
							createUniqueNames(flatBoardOrDeviceNode, flatConfiguation, configuration, existingNames);
						}
					}
				}
			} 
			catch (HardwareDbException e)
			{
				// Ignore this error.
			}
		}
		
		configuration.writeXMLDocument(outputStream);
		return null; 
	}
	
	/**
	 * @param absPath	Absolute path to convert
	 * @param relativeTo	Array of directories to reference from
	 * 
	 * @return The path relative to the nearest of the given directories, or
	 * 			absPath if it cannot be resolved.
	 * 
	 */
	public static File getRelativePath(File absPath, File [] relativeTo) {
		try
		{
			String absFile = absPath.getCanonicalPath();
			String commonRoot = "";
			int upDirCount = 0;
			int i = relativeTo.length;
			// Each candidate directory climbs toward the file system root until it is a prefix of
			// absFile, and each step counts as one "..". The longest common root wins. A tie in
			// length goes to fewer steps. A full tie keeps the entry met first, which is the later
			// one in the array. Example: file /a/b/c/f.xml relative to /a/b/x gives root /a/b/
			// with one step, so the result is ../c/f.xml.
			while (i-- > 0) {
				int tmpDirCount = 0;
				File tmpRoot = relativeTo[i].getCanonicalFile();
				String tmpRootPath = (tmpRoot == null ? "" : tmpRoot.getPath());
				tmpRootPath = (tmpRootPath.endsWith(File.separator) ? tmpRootPath : tmpRootPath + File.separator);
				while( tmpRoot != null && absFile.startsWith(tmpRootPath) == false) {
					tmpRoot = tmpRoot.getParentFile();
					tmpRootPath = (tmpRoot == null ? "" : tmpRoot.getPath());
					tmpRootPath = (tmpRootPath.endsWith(File.separator) ? tmpRootPath : tmpRootPath + File.separator);
					++tmpDirCount;
				}
				// When the climb passes the top, tmpRoot is null and this entry is ignored, as
				// with a file on a different Windows drive.
				if(tmpRoot != null &&
						(tmpRootPath.length() > commonRoot.length() ||
						(tmpRootPath.length() == commonRoot.length() && tmpDirCount < upDirCount))) {
					upDirCount = tmpDirCount;
					commonRoot = tmpRootPath;
				}
			}
			StringBuilder result = new StringBuilder();
			// With no common root, the canonical absolute path is returned as is.
			if(commonRoot.length() > 0) {
				for(;upDirCount-- > 0;) {
					result.append(".." + File.separator);
				}
				absFile = absFile.substring(commonRoot.length());
				if(absFile.startsWith(File.separator)) {
					absFile = absFile.substring(File.separator.length());
				}
			}
			result.append(absFile); 
			return new File(result.toString());
		}
		catch (IOException e)
		{
			// On an IOException, absPath comes back unchanged rather than canonicalized.
			return absPath;
		}
	}
	
    protected void setDefaultJtagProperties(Tag connectionDefaults, Tag connectionOverrides) {
		Node platformNode = connectionDefaults.getChildByName("platform", 0);
		if(platformNode != null) {
			Tag platform = new Tag(connectionDefaults, platformNode);
			setDefaultJtagPropertyForDevices(platform, connectionDefaults, connectionOverrides);
		}
    }
    
	private void setDefaultJtagPropertyForDevices(Tag parent, Tag connectionDefaults, Tag connectionOverrides) {
		if(parent == null) {
			return;
		}
		// Walks every descendant of the platform. A node's own jtag is applied before its
		// children's. Because existing overrides are never replaced, an outer node's jtag wins
		// over a nested one for the same property.
		Node deviceNode = parent.getFirstChild();
		while(deviceNode != null) {
			Tag device = new Tag(parent, deviceNode);
			Node jtagNode = device.getChildByName("jtag", 0);
			if(jtagNode != null) {
				setDefaultJtagProperties(connectionDefaults, connectionOverrides, new Tag(device, jtagNode));
			}
			setDefaultJtagPropertyForDevices(device, connectionDefaults, connectionOverrides);
			deviceNode = deviceNode.getNextSibling();
		}
	}
	
	private void setDefaultJtagProperties(Tag connectionDefaults, Tag connectionOverrides, Tag jtagDefaults) {

		int nProperties = connectionDefaults.countChildrenByName("property");
		for(int i = 0; i < nProperties; ++i) {
			Tag connectionDefault = new Tag(connectionDefaults, connectionDefaults.getChildByName("property", i));
			String idAttribute = "id";
			// A property is identified by "id", or by "Name" when id is empty. The matching jtag
			// property is looked up by that id first, then by the "ID" attribute.
			String id = connectionDefault.getAttribute(idAttribute);
			if(id == null || id.length() == 0) {
		        idAttribute = "Name";
				id = connectionDefault.getAttribute(idAttribute);
			}
			Node jtagDefaultNode = jtagDefaults.getChildByID("property", id);
			if(jtagDefaultNode == null) {
				String ID = connectionDefault.getAttribute("ID");
				if(ID != null && ID.length() > 0) {
					jtagDefaultNode = jtagDefaults.getChildByID("property", ID, "ID");
					if(jtagDefaultNode == null) {
						jtagDefaultNode = jtagDefaults.getChildByID("property", ID);
					}
				}
			}
			if(jtagDefaultNode != null) {
				Node connectionOverrideNode = connectionOverrides.getChildByID("property", id, idAttribute);
				// An override already present in connectionOverrides is left untouched. Values set
				// explicitly on the connection, or by an earlier jtag, therefore take precedence.
				if(connectionOverrideNode == null) {
					Tag jtagDefault = new Tag(jtagDefaults, jtagDefaultNode);
					String value = jtagDefault.getAttribute("Value");
					String type = jtagDefault.getAttribute("Type");
					
					// The matched jtag property must carry both Value and Type, and Value must
					// still be non-empty after trimming.
					value = value.trim();
					// A choicelist value given as text is replaced by the index of the
					// connection's choice whose value matches it. If no choice matches, the
					// property is skipped and nothing is changed.
					if(type.compareTo("choicelist") == 0 && Character.isDigit(value.charAt(0)) == false) {
						int choice = connectionDefault.getChildIndexByID("choice", value, "value");
						if(choice < 0) {
							continue;
						}
						value = Integer.toString(choice);
					}

					// The value is written into the connection defaults as well, so the choice
					// lookup below reads the converted index.
					connectionDefault.setAttribute("Value", value);
					connectionDefault.setAttribute("Type", type);

					connectionOverrideNode = connectionOverrides.createChild("property", id, null);
					Tag connectionOverride = new Tag(connectionOverrides, connectionOverrideNode);
					connectionOverride.setAttribute("Value", value);
					connectionOverride.setAttribute("Type", type);
					
					if(type.compareTo("choicelist") == 0) {
						// Value now holds an index, which picks the selected choice. The nested
						// properties of that choice are then defaulted the same way, with "Name",
						// or "value" when Name is empty, identifying the choice.
						long choice = connectionDefault.getAttributeInteger("Value");
						Node connectionDefaultChoiceNode = connectionDefault.getChildByName("choice", (int)choice);
						if(connectionDefaultChoiceNode != null) {
							Tag connectionDefaultChoice = new Tag(connectionDefault, connectionDefaultChoiceNode);
					        idAttribute = "Name";
							id = connectionDefaultChoice.getAttribute(idAttribute);
							if(id == null || id.length() == 0) {
						        idAttribute = "value";
								id = connectionDefaultChoice.getAttribute(idAttribute);
							}
							Node jtagDefaultChoiceNode = jtagDefault.getChildByID("choice", id, idAttribute);
							if(jtagDefaultChoiceNode != null) {
								Tag connectionOverrideChoice = new Tag(connectionOverride, connectionOverride.createChild("choice", null, null));
								connectionOverrideChoice.copyAttribute(connectionDefaultChoice, "value");
								connectionOverrideChoice.copyAttribute(connectionDefaultChoice, "Name");
								setDefaultJtagProperties(connectionDefaultChoice, connectionOverrideChoice, new Tag(jtagDefault, jtagDefaultChoiceNode));
							}
						}
					}
				}
			}
		}
	}

	private ISelectDriverCallback selectDriverCallbackHandler = null;
	public interface ISelectDriverCallback {
		/**
		 * This function is called only if the configuration calls for a 
		 * driver but multiple drivers support the connection, ISA, and device.
		 *  
		 * @param driverList	Non-null list of driver that support the criteria
		 * 
		 * @return	The driver that should be used. If null, then the call
		 * 			to create a configuration is aborted.
		 * 
		 */
		SetupItem selectDriver(List<SetupItem> driverList);
	};
	/**
	 * With a null handler, the first driver found is always taken.
	 */
	public void setSelectDriverCallbackHandler(ISelectDriverCallback handler) {
		selectDriverCallbackHandler = handler;
	}
	
	/**
	 * 	Create unique names starting at the Node although we always traverse 
	 *  from the beginning of the flatRootNode. flatRootNode is updated with 
	 *  the default names found in the original configuration. If rootNode is 
	 *  non-null, it too is updated to keep the XML file synchronized with 
	 *  flatRootNode. 
	 *  
	 * @param parent	The node at which to start
	 * @param flatRootNode	This must be non-null if rootNode is non-null. When 
	 * 						changes are made to the original configuration file 
	 * 						as stored in rootNode, the change must also be applied 
	 * 						to this node. 
	 * @param rootNode	The new configuration file to rename
	 */
	protected static void createUniqueNames(Node parent, Tag flatRootNode, Tag rootNode, ArrayList<String> existingNames) {
		// Traverse down the tree making sure that all names are unique
		Node child = getFirstVisibleChild(parent);
		while(child != null) {
			String childName = XMLParser.GetAttributeString(child, "desc");
			if(childName == null || childName.length() == 0) {
				childName = XMLParser.GetAttributeString(child, "id");
			}
			if(childName != null && childName.length() > 0) {
				boolean nameChanged = false;
				// Names are compared in lower case, so "CPU" clashes with "cpu". The loop keeps
				// renaming until the name is unused. The final name is recorded so that later
				// nodes avoid it too.
				while(existingNames.contains(childName.toLowerCase())) {
					childName = generateUniqueString(childName);
					nameChanged = true;
				}
				if(nameChanged && flatRootNode != null) {
					// Goto where this node is in the new tree
					Tag flatNode = new Tag(flatRootNode, child);
					// The new name always goes into desc, even when the original came from id.
					flatNode.setAttribute("desc", childName);
					// createNode is true, so missing ancestors are created in rootNode and the
					// rename lands in the file being written.
					Tag topLevelNode = gotoNode(flatNode, flatRootNode, rootNode, true);
					topLevelNode.setAttribute("desc", childName);
				}
				existingNames.add(childName.toLowerCase());
			}
			createUniqueNames(child, flatRootNode, rootNode, existingNames);
			child = getNextVisibleChild(child);
		}
	}
	
	/**
	 * Create a XML "id" attribute within the parent that is unique.
	 * 
	 * @param parent	The parent of the new "id"
	 * 
	 * @param name	The desired "id". If it already exists, this value will
	 * 					be modified by changing or appending a suffix at the end of the string.
	 *                  If unique, this value is returned without modification.
	 * @param existingNames	A list of names that are currently being created.
	 * 						<code>name</code> is also compared against these
	 * 						values.
	 * 
	 * @return	The new attribute value that will be unique.
	 * 
	 */
	protected static String createUniqueId(Tag parent, String name, ArrayList<String> existingNames) {
		// The name must not match the id of any child of parent, nor any entry of existingNames
		// ignoring case. The chosen name is recorded in lower case.
		while(parent.getChildByID(null, name) != null ||
				(existingNames != null && existingNames.contains(name.toLowerCase()))) {
			name = generateUniqueString(name);
		}
		if(existingNames != null) {
			existingNames.add(name.toLowerCase());
		}
		return name;
	}
	
	private static String generateUniqueString(String name) {
		int separatorIndex = name.lastIndexOf('_');
		String newSuffix = "_0";
		// The check is > 0, so an underscore in the first position is not a separator: "_3"
		// becomes "_3_0". A name with no underscore, such as "cpu", becomes "cpu_0".
		if(separatorIndex > 0) {
			// Increment a numeric or single-letter suffix; otherwise append "_0".
			String suffix = name.substring(separatorIndex + 1);
			int i;
			try
			{
				// A numeric suffix is incremented and its leading zeros are lost: "cpu_9" becomes
				// "cpu_10", and "cpu_07" becomes "cpu_8".
				i = Integer.parseInt(suffix);
				newSuffix = Integer.toString(i + 1);
				name = name.substring(0, separatorIndex + 1);
			}
			catch (NumberFormatException e)
			{
				if(suffix.length() == 1) {
					char lastCh = suffix.charAt(0);
					// Only A to Y and a to y are stepped, so "cpu_a" becomes "cpu_b", while
					// "cpu_Z" and "cpu_z" get "_0" appended, giving "cpu_Z_0".
					if( (lastCh < 'Z' && lastCh >= 'A') || (lastCh < 'z' && lastCh >= 'a')) {
						++lastCh;
						name = name.substring(0, separatorIndex + 1);
						newSuffix = "" + lastCh;
					}
				}
			}
		}
		return name + newSuffix;
	}

	protected static Tag gotoNode(Tag flatNode, Tag flatRootNode, Tag rootNode, boolean createNode) {
		if(flatRootNode == null) {
			return null;
		}
		// Recurses from flatNode up to flatRootNode, which maps to rootNode, then matches each
		// level downward by tag name and id. Choice tags match by Name, or by value when Name is
		// empty. flatNode must lie under flatRootNode.
		if(flatNode.getNode() == flatRootNode.getNode()) {
			return rootNode;
		}
		
		Tag parentTag = gotoNode(new Tag(flatNode, flatNode.getParent(null)), flatRootNode, rootNode, createNode);
		if(parentTag == null) {
			return null;
		}
		else {
			String nodeName = flatNode.getName(); 
			String idAttribute;
			boolean isChoiceTag = (nodeName.compareTo("choice") == 0);
			if(isChoiceTag) {
				idAttribute = "Name";
				String propName = flatNode.getAttribute(idAttribute);
				if(propName == null || propName.length() == 0) {
					idAttribute = "value";
				}
			}
			else {
				idAttribute = "id";
			}
			String id = flatNode.getAttribute(idAttribute);
			Node child = parentTag.getChildByID(nodeName, id, idAttribute);
			// Without createNode, a missing level makes the whole lookup return null.
			if(createNode || child != null) {
				if(child == null) {
					String version = flatNode.getAttribute("XML_version"); 
					// Any non-empty XML_version on the flat node becomes "1.2" on the created
					// node. A flat node with none gives a node without a version.
					if(version != null && version.length() > 0) {
						version = "1.2";
					}
					else {
						version = null;
					}
					child = parentTag.createChild(nodeName, null, version);
					Tag childTag = new Tag(parentTag, child);
					childTag.setAttribute(idAttribute, id);
					childTag.copyAttribute(flatNode, "partnum");
					childTag.copyAttribute(flatNode, "HW_revision");
					childTag.copyAttribute(flatNode, "isa");
					childTag.copyAttribute(flatNode, "Type");
					childTag.copyAttribute(flatNode, "description");
					if(isChoiceTag) {
						childTag.copyAttribute(flatNode, "value");
						childTag.copyAttribute(flatNode, "Name");
					}
					else {
						childTag.copyAttribute(flatNode, "Value");
					}
				}
				return new Tag(parentTag, child);
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Create a list of the names found under the enclosing connection, or
	 * under flatRootNode if there is no enclosing connection. 
	 * 
	 * @param	parent	The node whose enclosing connection is searched
	 * @param	flatRootNode	The node searched when there is no enclosing connection
	 * 
	 * @return	A non-null list of all names that were found.
	 */
	protected static ArrayList<String> getComponentNames(Tag parent, Tag flatRootNode) {
		Node connection = parent.getParent("connection");
		ArrayList<String> result = new ArrayList<String>();
		// Inside a connection, every level under it is searched. Without one, only the visible
		// children of flatRootNode are listed, looking through suppressed containers.
		getComponentNames((connection == null ? (flatRootNode != null ? flatRootNode.getNode() : null) : connection), result, connection != null);
		return result;
	}
	/**
	 * @param	parent	The node at which to start the search
	 * @param	elementNames	A non-null ArrayList<String> to collect the names
	 * @param	recursive	If true, all child levels are traversed; otherwise, only the children of this node are examined.
	 */
	protected static void getComponentNames(Node parent, ArrayList<String> elementNames, boolean recursive) {
		// Collect the names of the visible children
		Node child = getFirstVisibleChild(parent);
		while(child != null) {
			String childName = XMLParser.GetAttributeString(child, "desc");
			if(childName == null || childName.length() == 0) {
				childName = XMLParser.GetAttributeString(child, "id");
			}
			if(childName != null && childName.length() > 0) {
				elementNames.add(childName.toLowerCase());
			}
			if(recursive) {
				getComponentNames(child, elementNames, true);
			}
			child = getNextVisibleChild(child);
		}
	}

	protected static Node getFirstVisibleChild(Node parent) {
		return findNextVisibleChild(parent, XMLParser.GetFirstChild(parent));
	}
	
	protected static Node getNextVisibleChild(Node child) {
		if(child != null) {
			// This uses the real DOM parent, which may be a suppressed container. Iteration then
			// continues past the end of that container into its following siblings.
			child = findNextVisibleChild(child.getParentNode(), child.getNextSibling());
		}
		return child;
	}
	
	/**
	 * Shown tags are returned, and suppressed tags are entered so their children can be examined.
	 * Any other tag is skipped along with its whole subtree. When a suppressed container runs out
	 * of children, the walk resumes at that container's next sibling. For example, under
	 * configurations/configuration/connection, the first visible child is connection. The climb
	 * stops at the first parent that is not suppressed. The walk therefore stays inside the
	 * starting parent only if that parent's own name is not in nodesToSuppress.
	 */
	protected static Node findNextVisibleChild(Node parent, Node child) {
		for(;;) {
			if(child != null) {
				if(nodesToShow.contains(child.getNodeName())) {
					break;
				}
				else if(nodesToSuppress.contains(child.getNodeName())) {
					parent = child;
					child = XMLParser.GetFirstChild(child);
				}
				else {
					child = child.getNextSibling();
				}
			}
			else {
				if(parent != null && nodesToSuppress.contains(parent.getNodeName())) {
					child = parent.getNextSibling();
					parent = parent.getParentNode();
				}
				else {
					break;
				}
			}
		}
		return child;
	}
	
}
