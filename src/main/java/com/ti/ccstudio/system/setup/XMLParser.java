package com.ti.ccstudio.system.setup;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses an XML file into a DOM tree, validating it when a schema is given. Text, comments and
 * processing instructions are dropped, so child lists hold elements only.
 */
public class XMLParser
{
  private Document document;
  
  public XMLParser() {}
  
  /**
   * A parse or validation error becomes a HardwareDbException with its line and column.
   */
  public void ParseAndValidate(String fileName, String schemaFileName) throws HardwareDbException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      if (schemaFileName != null && schemaFileName.length() > 0)
        factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(schemaFileName)));
      
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Errors throw instead of being printed; warnings are ignored
      builder.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException e) {}
        public void error(SAXParseException e) throws SAXException { throw e; }
        public void fatalError(SAXParseException e) throws SAXException { throw e; }
      });
      
      document = builder.parse(new File(fileName));
      removeNonElements(document.getDocumentElement());
    }
    catch (SAXParseException e)
    {
      throw new HardwareDbException(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
    }
    catch (SAXException | IOException | ParserConfigurationException e)
    {
      throw new HardwareDbException(e.getMessage());
    }
  }
  
  private static void removeNonElements(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.ELEMENT_NODE)
        removeNonElements(child);
      else
        node.removeChild(child);
      child = next;
    }
  }
  
  public Node GetDocumentElement()
  {
    return document == null ? null : document.getDocumentElement();
  }
  
  /**
   * Empty when the element has no such attribute; null for a node that is not an element.
   */
  public static String GetAttributeString(Node node, String name)
  {
    return (node instanceof Element) ? ((Element)node).getAttribute(name) : null;
  }
  
  public static Node GetFirstChild(Node node)
  {
    return node == null ? null : node.getFirstChild();
  }
}
