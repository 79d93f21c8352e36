package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a DOM tree, with the lookups that the setup files need. Child lists hold
 * elements only.
 */
public class Tag
{
  private Node node;
  
  public Tag(XMLParser parser, Node node)
  {
    this.node = node;
  }
  
  public Tag(Tag parent, Node node)
  {
    this.node = node;
  }
  
  public Node getNode()
  {
    return node;
  }
  
  public String getName()
  {
    return node.getNodeName();
  }
  
  /**
   * Empty when the attribute is missing.
   */
  public String getAttribute(String name)
  {
    return ((Element)node).getAttribute(name);
  }
  
  /**
   * Decimal, or hexadecimal after 0x. A missing attribute gives 0.
   */
  public long getAttributeInteger(String name)
  {
    String value = getAttribute(name).trim();
    if (value.length() == 0)
      return 0;
    
    if (value.startsWith("0x") || value.startsWith("0X"))
      return Long.parseLong(value.substring(2), 16);
    
    return Long.parseLong(value);
  }
  
  /**
   * The file the attribute names, resolved against the including file's directory and the
   * install directories. Null when the attribute is empty.
   */
  public File getAttributeFile(String name, String includingFile, String[] installDirectories)
  {
    String value = getAttribute(name);
    if (value == null || value.length() == 0)
      return null;
    
    return HardwareDatabaseReader.convertToAbsPath(new File(value), new File(includingFile).getParent(), installDirectories);
  }
  
  /**
   * The attribute of the first child with that tag; null when there is no such child.
   */
  public String getChildAttribute(String childTag, String name)
  {
    Node child = getChildByName(childTag, 0);
    return child == null ? null : XMLParser.GetAttributeString(child, name);
  }
  
  public int countChildrenByName(String tag)
  {
    int count = 0;
    for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling())
    {
      if (tag.compareTo(child.getNodeName()) == 0)
        ++count;
    }
    
    return count;
  }
  
  /**
   * The index-th child with that tag, or null.
   */
  public Node getChildByName(String tag, int index)
  {
    for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling())
    {
      if (tag.compareTo(child.getNodeName()) == 0 && index-- == 0)
        return child;
    }
    
    return null;
  }
  
  public Node getChildByID(String tag, String id)
  {
    return getChildByID(tag, id, "id");
  }
  
  /**
   * The first child with that tag, or of any tag when tag is null, whose idAttribute equals id.
   */
  public Node getChildByID(String tag, String id, String idAttribute)
  {
    for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling())
    {
      if ((tag == null || tag.compareTo(child.getNodeName()) == 0) && id.compareTo(XMLParser.GetAttributeString(child, idAttribute)) == 0)
        return child;
    }
    
    return null;
  }
  
  /**
   * The index among the children with that tag of the one whose idAttribute equals id; -1 when
   * there is none.
   */
  public int getChildIndexByID(String tag, String id, String idAttribute)
  {
    int index = 0;
    for (Node child = node.getFirstChild() ; child != null ; child = child.getNextSibling())
    {
      if (tag.compareTo(child.getNodeName()) == 0)
      {
        if (id.compareTo(XMLParser.GetAttributeString(child, idAttribute)) == 0)
          return index;
        ++index;
      }
    }
    
    return -1;
  }
  
  public Node getFirstChild()
  {
    return node.getFirstChild();
  }
  
  /**
   * The nearest ancestor element with that tag, or the parent element when tag is null.
   */
  public Node getParent(String tag)
  {
    for (Node parent = node.getParentNode() ; parent != null && parent.getNodeType() == Node.ELEMENT_NODE ; parent = parent.getParentNode())
    {
      if (tag == null || tag.compareTo(parent.getNodeName()) == 0)
        return parent;
    }
    
    return null;
  }
  
  /**
   * The name attribute, else the Value of a child property whose id is name, else the default.
   */
  public String getPropertyString(String name, String defaultValue)
  {
    String value = getAttribute(name);
    if (value != null && value.length() > 0)
      return value;
    
    Node property = getChildByID("property", name);
    if (property != null)
      return XMLParser.GetAttributeString(property, "Value");
    
    return defaultValue;
  }
  
  public void setAttribute(String name, String value)
  {
    ((Element)node).setAttribute(name, value);
  }
  
  /**
   * Copies the attribute only when from has it.
   */
  public void copyAttribute(Tag from, String name)
  {
    if (((Element)from.node).hasAttribute(name))
      setAttribute(name, from.getAttribute(name));
  }
  
  /**
   * Appends a new child element. A null id or version is left out.
   */
  public Node createChild(String tag, String id, String version)
  {
    Element child = node.getOwnerDocument().createElement(tag);
    if (version != null)
      child.setAttribute("XML_version", version);
    if (id != null)
      child.setAttribute("id", id);
    
    return node.appendChild(child);
  }
  
  /**
   * Appends a new child element with the id tag_index.
   */
  public Node createChild(String tag, int index, String version)
  {
    return createChild(tag, tag + "_" + index, version);
  }
  
  /**
   * Writes the whole document, indented and with its declaration, and closes the stream.
   */
  public void writeXMLDocument(OutputStream outputStream)
  {
    try (OutputStream out = outputStream)
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(node.getOwnerDocument()), new StreamResult(out));
    }
    catch (TransformerException | IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
