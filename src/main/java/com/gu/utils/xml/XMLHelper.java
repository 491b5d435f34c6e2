package com.gu.utils.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** 
 * Wraps optimum XML parsing and transforming code, thereby encapsulating all the specialist
 * XML knowledge of the engine/framework.
 * 
 */
public class XMLHelper {
  /**
   * Regular expression pattern to match whitespace in order to strip
   * indendation from TemplateResults for easy comparison between Datasets.
   */
  public static final String WHITESPACE_PATTERN = "\\s*";
  
  /**
   * Holds a reference to the Pattern object for whitespace, as this is constant.
   */
  public static Pattern whitespacePattern = null;

  /**
   * The factory is built once on first parse and then reused; the lazy check is unsynchronized.
   */
  protected static volatile DocumentBuilderFactory docFactory;

  private XMLHelper() {
    super();
  }

  /** 
   * Parses a String containing the XML to create a DOM.
   * 
   * @param xmlString		The String containing the XML.
   * @return				The generated DOM.
   * @throws SAXException	Thrown if the XML is badly formed
   * @throws IOException	Thrown if the inputResource cannot locate the input
   * @throws ParserConfigurationException
   * 
   */
  public static Document parseXml(String xmlString) throws SAXException, IOException, ParserConfigurationException {
    // A null string makes StringReader throw a NullPointerException.
    return (parseXml(new InputSource(new StringReader(xmlString))));
  }

  /** 
   * Parses a File containing the XML to create a DOM.
   *
   * @param xmlFile			The file containing the XML
   * @return				The DOM generated
   * @throws SAXException	Thrown if the XML is badly formed
   * @throws IOException	Thrown if the inputResource cannot locate the input
   * @throws ParserConfigurationException
   * 
   */
  public static Document parseXml(File xmlFile) throws SAXException, IOException, ParserConfigurationException {
    // FileReader decodes with the platform default charset, not any encoding declared in the XML.
    return parseXml(new InputSource(new BufferedReader(new FileReader(xmlFile))));
  }

  /**
   * @param source	The InputSource to use to generate the DOM from
   * @return A DOM Document
   * @throws SAXException	Thrown if the XML is badly formed
   * @throws IOException	Thrown if the inputResource cannot locate the input
   * @throws ParserConfigurationException
   */
  public static Document parseXml(InputSource source) throws SAXException, IOException, ParserConfigurationException {
    // The settings are applied only when the factory is first made, so later changes must be made
    // here.
    if (docFactory == null) {

      // Set up before it is shared, so no thread uses it half configured.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(true);
      factory.setIgnoringElementContentWhitespace(true);
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Turning off external general and parameter entities stops parsing from fetching outside
      // resources.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory = factory;

    }
    return parseXml(docFactory, source);
  }

  /**
   * @param docFactory	The DocumentBuilderFactory use to create the DOM
   * @param source		The InputSource to use to generate the DOM from
   * @return A DOM Document
   * @throws SAXException	Thrown if the XML is badly formed
   * @throws IOException	Thrown if the inputResource cannot locate the input
   * @throws ParserConfigurationException
   */
  public static Document parseXml(DocumentBuilderFactory docFactory, InputSource source) throws SAXException, IOException, ParserConfigurationException {
    // A new builder is made per call because DocumentBuilder is not safe to share between threads.
    DocumentBuilder builder = docFactory.newDocumentBuilder();
    return (builder.parse(source));
  }

  /**
   * Performs an XSLT transform on the supplied DOM
   * @param xmlDocument	The DOM to transform
   * @param trans		The XSLT Transformer to use
   * @return The transformed DOM
   * @throws TransformerException
   */
  public static Document performXslt(Document xmlDocument, Transformer trans) throws TransformerException {
    return (performXslt(xmlDocument, trans, null));
  }

  /**
   * Performs an XSLT transform on the supplied DOM passing the supplied parameters
   * to the XSLT Transformer
   * @param xmlDocument	The DOM to transform
   * @param trans		The XSLT Transformer to use
   * @param transformerProperties
   * @return The transformed DOM
   * @throws TransformerException
   */
  public static Document performXslt(Document xmlDocument, Transformer trans, Hashtable transformerProperties) throws TransformerException {
    DOMResult result = new DOMResult();
    // The parameters are set and the transformation run under one lock on trans.
    synchronized (trans) {
      // Every key must be a String or the cast throws a ClassCastException; parameters persist on
      // trans after the call.
      if (transformerProperties != null) {
        Enumeration propNames = transformerProperties.keys();
        while (propNames.hasMoreElements()) {
          String paramName = (String) propNames.nextElement();
          trans.setParameter(paramName, transformerProperties.get(paramName));
        }
      }
      trans.transform(new DOMSource(xmlDocument), result);
    }
    // The DOMResult was created without a node, so the transformer supplies the Document that is
    // returned.
    return (Document) result.getNode();
  }

  /**
   * Gets the first Child Element with a specific name from a Node
   *
   * @param	nodeName	The name of the Child Element to retrieve
   * @param	parentNode	The parent Node to retrieve the Child Element from
   *
   * @return A Node object
   */
  public static final Node getFirstChildElement(String nodeName, Node parentNode) {
    Node ret = null;

    NodeList nl = parentNode.getChildNodes();
    // The loop stops at the first match; names are compared exactly, including any prefix.
    for (int i = 0; i < nl.getLength() && ret == null; i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE)
        if (nodeName.equals(n.getNodeName()))
          ret = n;
    }
    return ret;
  }

  /**
   * Returns all the child nodes of a specified type from a Node as an array of Nodes
   * @param nodeType		The type of Child Node to retrieve
   * @param parentNode	The parent Node to retrieve the Child Node from
   * @return The matching child Nodes
   */
  public static final Node[] getChildNodesOfType(short nodeType, Node parentNode) {
    // Only direct children are examined, not deeper descendants.
    NodeList nl = parentNode.getChildNodes();
    ArrayList matchingNodes = new ArrayList();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == nodeType) {
        matchingNodes.add(n);
      }
    }
    // OK, now create the array we'll give back...
    Node[] nodes = new Node[matchingNodes.size()];
    for (int i = 0; i < matchingNodes.size(); i++) {
      nodes[i] = (Node) matchingNodes.get(i);
    }
    return nodes;

  }

  /**
   * Returns all the text based child node information for a Node. This looks
   * at both Text and CDATA Nodes.
   * @param parentNode	The parent Node to retrieve the text from
   * @return The concatenated text
   */
  public static final String getChildTextNodesText(Node parentNode) {
    Node[] textNodes = getChildNodesOfType(Node.TEXT_NODE, parentNode);
    Node[] cdataNodes = getChildNodesOfType(Node.CDATA_SECTION_NODE, parentNode);
    StringBuffer buff = new StringBuffer();

    // All text nodes come before all CDATA nodes, so mixed content is not kept in document order.
    for (int i = 0; i < textNodes.length; i++)
      buff.append(textNodes[i].getNodeValue());

    for (int i = 0; i < cdataNodes.length; i++)
      buff.append(cdataNodes[i].getNodeValue());

    return buff.toString();
  }

  /**
   * Determines whether or a given Node is a whitespace Node.
   * @param node	The Node to check
   * @return true if the Node is a Text Node containing only whitespace
   * @throws java.util.regex.PatternSyntaxException
   */
  public static final boolean isWhitespaceNode(Node node) throws PatternSyntaxException {
    boolean ret = false;
    // The pattern is compiled lazily on first use; this check is unsynchronized.
    if (whitespacePattern == null)
        whitespacePattern = Pattern.compile(XMLHelper.WHITESPACE_PATTERN);

    if (node.getNodeType() == Node.TEXT_NODE) {
      // "\\s*" with matches() accepts an empty or all-whitespace string, and non-text nodes always
      // yield false.
      ret = whitespacePattern.matcher(((CharacterData) node).getData()).matches();
    }
    return ret;
  }
  
  /**
   * Returns the contents of the node represented as an XML String.
   * @param node
   * @param childNodesOnly If True is passed in node's representation doesn't include the
   * node name/element, only its children
   * @return a String representing the Node contents as XML
   */
  public static String nodeToString(Node node, boolean childNodesOnly) {
    StringBuffer result = new StringBuffer();
    if (childNodesOnly) {
      doNodeChildIteration(node, result);
    } else {
      doNodeToString(node, result);
    }
    
    return result.toString();
  }
  /**
   * Appends the contents of a Node as an XML String to the supplied StringBuffer.
   * @param node
   * @param result
   */
  protected static void doNodeToString(Node node, StringBuffer result) {
    if (node instanceof Element) {
      Element elem = (Element) node;
      doNodeToString(elem, result);
    } else if (node instanceof CharacterData) {
      CharacterData cd = (CharacterData) node;
      doNodeToString(cd, result);
    } else {
      // Other node types: output their children
      doNodeChildIteration(node, result);
    }
  }
  
  /**
   * Appends the contents of a CDATA or Text node to the supplied StringBuffer.
   * @param cdata
   * @param result
   */
  protected static void doNodeToString(CharacterData cdata, StringBuffer result) {
    if (cdata instanceof Comment) {
      result.append("<!--").append(cdata.getData()).append("-->");
    } else if (cdata instanceof CDATASection) {
      result.append("<![CDATA[").append(cdata.getData()).append("]]>");
    } else {
      result.append(escape(cdata.getData()));
    }
  }

  /**
   * @return the text with its markup characters written as entities
   */
  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  /**
   * Appends an Element type Node as an XML String to the supplied StringBuffer.
   * @param elem
   * @param result
   */
  protected static void doNodeToString(Element elem, StringBuffer result) {
    // An element with no children at all, not even whitespace text, is written self-closed as "<a
    // />".
    if (elem.getChildNodes().getLength() == 0) {
      // empty tag
        result.append('<').append(elem.getTagName());
    doNodeToString(elem.getAttributes(), result);
    result.append(" />");
    } else {
      result.append('<').append(elem.getTagName());
      doNodeToString(elem.getAttributes(), result);
      result.append('>');
      doNodeChildIteration(elem, result);
      result.append("</").append(elem.getTagName()).append('>');
    }
  }
  
  /**
   * Appends a Named Node Map as XML attributes to the supplied StringBuffer.
   * @param nm
   * @param result
   */
  protected static void doNodeToString(NamedNodeMap nm, StringBuffer result) {
    for (int i = 0; i < nm.getLength(); i++) {
      Node item = nm.item(i);
      if (item instanceof Attr) {
        Attr attribute = (Attr) item;
        result.append(' ').append(attribute.getName()).append("=\"").append(escape(attribute.getValue())).append('"');
      }
    }
  }
  
  /**
   * Appends all of a Nodes child Nodes data to the supplied StringBuffer.
   * @param node
   * @param result
   */
  protected static void doNodeChildIteration(Node node, StringBuffer result) {
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      // Dispatch happens on the runtime type, so comments, processing instructions and similar
      // nodes recurse into their own children.
      doNodeToString(nl.item(i), result);
    }
    
  }
}
