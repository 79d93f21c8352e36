package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads target database files into their flat form, where every instance or include is replaced
 * by the file it names, and builds new configuration documents.
 */
public class HardwareDatabaseReader
{
  // Null keeps every tag or attribute
  private Set<String> tagsToKeep = null;
  private Set<String> attributesToKeep = null;
  
  public void addTagsToFilter(String[] tags)
  {
    if (tagsToKeep == null)
      tagsToKeep = new HashSet<String>();
    
    tagsToKeep.addAll(Arrays.asList(tags));
  }
  
  public void addAttributesToFilter(String[] attributes)
  {
    if (attributesToKeep == null)
      attributesToKeep = new HashSet<String>();
    
    attributesToKeep.addAll(Arrays.asList(attributes));
  }
  
  /**
   * The file is validated against the schema; its includes are not. Null when the filter drops
   * the root.
   */
  public Tag loadFlatConfig(String fileName, String[] installDirectories, String schemaDirectory) throws HardwareDbException
  {
    XMLParser parser = new XMLParser();
    parser.ParseAndValidate(fileName, schemaDirectory + "setup_parser.xsd");
    
    return convertToFlatFile(new Tag(parser, parser.GetDocumentElement()), fileName, installDirectories);
  }
  
  /**
   * The flat form of the tree under root, as the root of a new document. Relative includes are
   * resolved against fileName's directory and the root directories. Null when the filter drops
   * the root.
   */
  public Tag convertToFlatFile(Tag root, String fileName, String[] rootDirectories) throws HardwareDbException
  {
    Document flatDocument = newDocument();
    Element flatRoot = flatten((Element)root.getNode(), fileName, rootDirectories, flatDocument);
    if (flatRoot == null)
      return null;
    
    flatDocument.appendChild(flatRoot);
    return new Tag(root, flatRoot);
  }
  
  private Element flatten(Element element, String fileName, String[] rootDirectories, Document flatDocument) throws HardwareDbException
  {
    String tag = element.getNodeName();
    if (tag.compareTo("instance") == 0 || tag.compareTo("include") == 0)
      return flattenInclude(element, fileName, rootDirectories, flatDocument);
    
    if (tagsToKeep != null && !tagsToKeep.contains(tag))
      return null;
    
    Element flatElement = flatDocument.createElement(tag);
    copyAttributes(element, flatElement);
    
    for (Node child = element.getFirstChild() ; child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element flatChild = flatten((Element)child, fileName, rootDirectories, flatDocument);
        if (flatChild != null)
          merge(flatElement, flatChild);
      }
    }
    
    return flatElement;
  }
  
  /**
   * The flat root of the included file, whose id, desc and isa the instance's non-empty values
   * replace.
   */
  private Element flattenInclude(Element instance, String fileName, String[] rootDirectories, Document flatDocument) throws HardwareDbException
  {
    File file = convertToAbsPath(new File(instance.getAttribute("href")), new File(fileName).getParent(), rootDirectories);
    XMLParser parser = new XMLParser();
    parser.ParseAndValidate(file.getPath(), null);
    
    Element flatRoot = flatten((Element)parser.GetDocumentElement(), file.getPath(), rootDirectories, flatDocument);
    if (flatRoot != null)
    {
      for (String name : new String[] { "id", "desc", "isa" })
      {
        String value = instance.getAttribute(name);
        if (value.length() > 0 && (attributesToKeep == null || attributesToKeep.contains(name)))
          flatRoot.setAttribute(name, value);
      }
    }
    
    return flatRoot;
  }
  
  private void copyAttributes(Element from, Element to)
  {
    NamedNodeMap attributes = from.getAttributes();
    for (int i = 0 ; i < attributes.getLength() ; ++i)
    {
      Node attribute = attributes.item(i);
      if (attributesToKeep == null || attributesToKeep.contains(attribute.getNodeName()))
        to.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
    }
  }
  
  /**
   * Appends child, or merges it into an earlier sibling with the same tag and id: its attributes
   * win and its children merge the same way.
   */
  private void merge(Element parent, Element child)
  {
    String id = child.getAttribute("id");
    if (id.length() > 0)
    {
      for (Node sibling = parent.getFirstChild() ; sibling != null ; sibling = sibling.getNextSibling())
      {
        Element existing = (Element)sibling;
        if (existing.getNodeName().compareTo(child.getNodeName()) == 0 && existing.getAttribute("id").compareTo(id) == 0)
        {
          // child has passed the filter already, so all its attributes are copied
          copyAttributes(child, existing);
          
          Node next;
          for (Node grandChild = child.getFirstChild() ; grandChild != null ; grandChild = next)
          {
            next = grandChild.getNextSibling();
            merge(existing, (Element)grandChild);
          }
          return;
        }
      }
    }
    
    parent.appendChild(child);
  }
  
  private static Document newDocument()
  {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * A null isa is compatible with any other.
   */
  public static boolean isCompatibleISA(String isa1, String isa2)
  {
    return isa1 == null || isa2 == null || isa1.compareToIgnoreCase(isa2) == 0;
  }
  
  /**
   * An absolute file as it is; else the first that exists of dir/file and installDir/file; else
   * dir/file.
   */
  public static File convertToAbsPath(File file, String dir, String[] installDirectories)
  {
    if (file.isAbsolute())
      return file;
    
    File inDir = new File(dir, file.getPath());
    if (inDir.exists())
      return inDir;
    
    if (installDirectories != null)
    {
      for (String installDir : installDirectories)
      {
        File inInstallDir = new File(installDir, file.getPath());
        if (inInstallDir.exists())
          return inInstallDir;
      }
    }
    
    return inDir;
  }
  
  /**
   * A new configurations document. With a configuration, that element is returned, else the
   * root.
   */
  public static Tag newConfig(boolean withConfiguration)
  {
    Document document = newDocument();
    Element root = document.createElement("configurations");
    root.setAttribute("XML_version", "1.2");
    root.setAttribute("id", "configurations_0");
    document.appendChild(root);
    
    Tag result = new Tag((XMLParser)null, root);
    if (withConfiguration)
      result = new Tag(result, result.createChild("configuration", 0, "1.2"));
    
    return result;
  }
  
  /**
   * Inserts an instance of href before insertBefore, or appends it when that is null. A null id
   * or desc is left out.
   */
  public static void includeFile(Tag parent, File href, String id, String desc, Node insertBefore)
  {
    Element instance = parent.getNode().getOwnerDocument().createElement("instance");
    instance.setAttribute("XML_version", "1.2");
    instance.setAttribute("href", href.getPath().replace(File.separatorChar, '/'));
    if (id != null)
      instance.setAttribute("id", id);
    if (desc != null)
      instance.setAttribute("desc", desc);
    
    parent.getNode().insertBefore(instance, insertBefore);
  }
  
  /**
   * The isa element under the connection whose id or Type is compatible with isa, or null.
   */
  public static Node getISA(Tag connection, String isa) throws HardwareDbException
  {
    NodeList isas = ((Element)connection.getNode()).getElementsByTagName("isa");
    for (int i = 0 ; i < isas.getLength() ; ++i)
    {
      Node node = isas.item(i);
      if (isCompatibleISA(XMLParser.GetAttributeString(node, "id"), isa) || isCompatibleISA(XMLParser.GetAttributeString(node, "Type"), isa))
        return node;
    }
    
    return null;
  }
}
