package com.gu.utils.xml.testframework;

import com.gu.utils.junitwrapper.NotAutoTestable;
import com.gu.utils.xml.XMLHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DocumentNavigator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Allows tests to be defined from an XPath file. The files should have a
    root element 'xpath-expressions', which contains 'xpath' nodes as described below.
    <br><br><b>xpath node</b><br>
    'xpath' definitions can have a 'count-eq' or 'count-gt' or 'count-lt' attribute,
    plus a 'test' attribute which contains the XPath to test on the XML file
    being tested. 'xpath' definitions can have 'result', 'result-regexp' and nested
    'xpath' definitions as children; the results contain the XPath result values
    to be checked against.<br><br>
    <b>result node attributes</b><br>
    'result' definitions can have an attribute called 'element', which allows the
    test to specify the result number.<br><br>
    For example:<br>
    <xmp>
    <xpath-expressions>
        <!-- get all links and check their text -->
        <xpath test="//A">
            <result element="1">Link to google.com</result>
            <result element="2">Link to sun.com</result>
        </xpath>
        <xpath test="//A">
            <result element="1">Link to javaworld.com</result>
        </xpath>
        <xpath count-eq="10" test="//A" />
        <xpath count-gt="5" test="//A" />
        <xpath count-lt="20" test="//A" />
   </xpath-expressions>
    </xmp>

    For the above example the first test will
    validate the text of the first link in the document against
    the string 'Link to google.com', and will check that the 2nd
    link has the text 'Link to sun.com'.<br>
    The second test will validate the first result of the XPath
    against the text 'Link to javaworld.com'.<br>
    The third test will check that there are 10 links in the document.
    That test will fail if there are not 10 results found. */
public class XPathDocumentTester extends XsltDocumentTester implements NotAutoTestable {
/** Test suite class */
protected static Class TEST_SUITE_CLASS = XPathDocumentTester.class;
/** System property name to get the name of the XPath file */
public static final String XPATH_FILE_PROPERTY_NAME = "xpathfile";

/** XPath filename */
protected String xpathXmlFilename;
/** XPath DOM Document */
protected Document xpathXml;
/**
 * Position of the XPath file node currently being checked, in dotted notation; created fresh by
 * testXmlDocument and included in every failure message.
 */
protected RunLevel xpathRunLevel;

/** Construct a tester */
public XPathDocumentTester() {
    super();
}

/** Construct a tester with the passed name */
public XPathDocumentTester(String name) {
    super(name);
}

/** Parse the XPath file and then proceed with the test */
protected void setUp() throws Exception {
    // The test XML must be parsed first, because initXslt replaces testXml with the transformed
    // result and the XPaths are then evaluated against that result.
    initXml();
    // init XSLT if necessary
    if(System.getProperty(XsltDocumentTester.XSLT_FILE_PROPERTY_NAME)!=null)
        initXslt();
    // The XPath file is parsed with the same factory as the test XML, so whitespace-only text
    // nodes may still appear between its elements and are skipped by getElement.
    initXPath();
}

/** Parses the test XML file; called from setUp */
protected void initXml() throws SAXException, IOException, ParserConfigurationException {
    testXmlFilename = System.getProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME);
    assertNotNull("Test XML file must be specified using system property '"+XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME+"'", testXmlFilename);
    // Only the test XML is read here; the expected XML file used by the superclass is not needed
    // for XPath tests.
    testXml = parseXMLFile(new InputSource(new BufferedReader(new FileReader(testXmlFilename))));
}

/** Parses the XPath file; called after initXml and initXslt */
protected void initXPath() throws SAXException, IOException, ParserConfigurationException {
    xpathXmlFilename = System.getProperty(XPATH_FILE_PROPERTY_NAME);
    assertNotNull("Need to supply the name of an XPath test XML document using the system property "+XPATH_FILE_PROPERTY_NAME,
             xpathXmlFilename);
    xpathXml = parseXMLFile(new InputSource(new BufferedReader(new FileReader(xpathXmlFilename))));
}

/** Allows access to the NodeList. Returns null for comments and whitespace */
private Element getElement(NodeList nl, int element) {
    // failTest throws, so an out-of-range index never reaches nl.item.
    if(element >= nl.getLength() || element < 0) failTest("Element "+element+" out of range");
    return(getElement(nl.item(element)));
}

private Element getElement(Node xpathNode) {
    Element ret = null;
    // Elements are returned; whitespace and comment nodes give null so that callers can skip them;
    // any other node fails the test.
    if(xpathNode.getNodeType()==Node.ELEMENT_NODE) ret = (Element) xpathNode;
    else if(!XMLHelper.isWhitespaceNode(xpathNode) && xpathNode.getNodeType() != Node.COMMENT_NODE)
        failTest("Invalid node, should be a comment or element but received a node of type: "+
            xpathNode.getNodeName()+": '"+xpathNode.getNodeValue()+"'");
    return(ret);
}

/** Test the test XML document against the XPath file XML document */
public void testXmlDocument() {
    Element xmlSourceRoot = testXml.getDocumentElement();
    Element xpathRoot = xpathXml.getDocumentElement();
    // Every run starts again at level "1".
    xpathRunLevel = new RunLevel();

    // traverse down xpaths (at same level)
    if(!xpathRoot.getTagName().equals("xpath-expressions")) failTest("Unknown XML document with tag "+xpathRoot.getTagName());

    NodeList nl = xpathRoot.getChildNodes();
    for(int i=0; i<nl.getLength(); i++) {
        Element elem = getElement(nl, i);
        if(elem != null) {
            traverseXPaths(elem, xmlSourceRoot);
            // Moves to the next sibling number so that failures name the top-level xpath, e.g. "3"
            // for the third one.
            xpathRunLevel.incr();
        }
    }
}

/** Recursive traverse xpaths down the test XML document's DOM to the XPath file's
    children nodes. To be used for recursing through sub-document results for
    nested XPaths. Result comparisons are done node by node and not as a sub-document
    (use traverseXPaths below for sub-document level XPath evaluation).
    @param xpathElem The parent xpath element that contains this traverser as one of its children.
    @param nodeList The XML node list for the document which we have just completed XPathing against
        using our parent XPath element's XPath expression.
 */
protected void traverseXPaths(Element xpathElem, List nodeList) {
    // Results from every node in the list are merged into a single list, so the count checks below
    // apply to the total and not to each node. For example, two parent nodes giving 2 and 3
    // matches give a count of 5.
    ArrayList xpathResults = new ArrayList();
    Iterator iter = nodeList.iterator();
    List res = null;
    // Adds a nesting level, which must be balanced by the down() at the end; a failTest in between
    // throws, so the level is only left unbalanced on failure.
    xpathRunLevel.up();
    XPath xpath = getXPathExpression(xpathElem);
    // we need to update xpathResults to include all of the matching nodes from the nodeList
    String xpathString = xpathElem.getAttribute("test");
    while(iter.hasNext()) {
        try {
            // The cast assumes Jaxen returns a List for node-set expressions.
            res = (List) xpath.evaluate(iter.next());
            xpathResults.addAll(res);
        }
        catch(JaxenException je) {
            failTest(xpathRunLevel.toString()+" Error parsing XPath expression '"+xpathString+"': "+je.getMessage());
        }
    }
    // check the count if it has been specified
    if(xpathElem.hasAttribute("count-eq"))
    {
        int countTest = Integer.parseInt(xpathElem.getAttribute("count-eq"));
        // Several count attributes may appear together, and each one is checked separately.
        if(countTest != xpathResults.size())
            failTest("Error in XPath '"+xpathString+"', expected "+countTest+" nodes, got "+xpathResults.size());
    }
    if(xpathElem.hasAttribute("count-gt"))
    {
        int countTest = Integer.parseInt(xpathElem.getAttribute("count-gt"));
        if(xpathResults.size() <= countTest)
            failTest("Error in XPath '"+xpathString+"', expected more than "+countTest+" nodes, got "+xpathResults.size());
    }
    if(xpathElem.hasAttribute("count-lt"))
    {
        int countTest = Integer.parseInt(xpathElem.getAttribute("count-lt"));
        if(xpathResults.size() >= countTest)
            failTest("Error in XPath '"+xpathString+"', expected fewer than "+countTest+" nodes, got "+xpathResults.size());
    }
    // Passes the merged results, so the child result numbering ("element") runs across all parent
    // nodes.
    traverseXPathResults(xpathResults, xpathElem.getChildNodes());
    xpathRunLevel.down();
}

/** Recursive traverse xpaths down the test XML document's DOM to the XPath file's
    children nodes.
 */
protected void traverseXPaths(Element xpathElem, Node documentNode) {
    xpathRunLevel.up();
    XPath xpath = getXPathExpression(xpathElem);
    String xpathString = xpathElem.getAttribute("test");
    // Stays null unless a count assertion or the evaluation below sets it.
    List xpathResults = null;
    // check the nodeCount if it has been specified; the count assertions return the results
    if(xpathElem.hasAttribute("count-eq"))
        xpathResults = assertNodeCountEQ("XPath = "+xpathString+" (XPath file node "+xpathRunLevel+")",
            xpath, Integer.parseInt(xpathElem.getAttribute("count-eq")), documentNode);
    // When several count attributes are present, the results of the last assertion run are the
    // ones used.
    if(xpathElem.hasAttribute("count-gt"))
        xpathResults = assertNodeCountGT("XPath = "+xpathString+" (XPath file node "+xpathRunLevel+")",
            xpath, Integer.parseInt(xpathElem.getAttribute("count-gt")), documentNode);
    if(xpathElem.hasAttribute("count-lt"))
        xpathResults = assertNodeCountLT("XPath = "+xpathString+" (XPath file node "+xpathRunLevel+")",
            xpath, Integer.parseInt(xpathElem.getAttribute("count-lt")), documentNode);
    // evaluate the XPath if no count check has produced the results
    if(xpathResults==null) {
        try {
            xpathResults = (List) xpath.evaluate(documentNode);
        }
        catch(JaxenException je) {
            failTest("Error parsing XPath expression "+xpath.toString()+": "+je+" (XPath file node "+xpathRunLevel+")");
        }
    }
    // Child xpath and result definitions are applied to each node returned by this XPath.
    traverseXPathResults(xpathResults, xpathElem.getChildNodes());
    xpathRunLevel.down();
}

/** Get an XPath expression from the XPath tag. Calls failTest if it can't */
private XPath getXPathExpression(Element xpathElem) {
    XPath xpath = null;
    // check that this is an xpath definition
    if(!xpathElem.getTagName().equals("xpath"))
        failTest("Invalid node, should be of type 'xpath', found '"+
            xpathElem.getTagName()+"'");
    // A missing "test" attribute would otherwise give an empty string, which cannot be parsed as
    // an XPath.
    assertTrue("XPath definition must have a test (XPath file node "+xpathRunLevel+")",
            xpathElem.hasAttribute("test"));
    String xpathString = xpathElem.getAttribute("test");
    try {
        // The parse uses the DOM navigator, so the XPath is evaluated against the W3C DOM nodes
        // built by parseXMLFile.
        xpath = DocumentNavigator.getInstance().parseXPath(xpathString);
    }
    catch(Exception e) {
        failTest("XPath expression from: "+xpathString+": "+e.getMessage());
    }
    return(xpath);
}


/** Traverses the current node/element list, and looks for nested XPaths on result definitions */
private void traverseXPathResults(List nodeList, NodeList xpathNodes) {
    // 1-based position of the current result, compared with the "element" attribute in
    // checkNodeResult.
    int elemCount = 0;
    // do the result or sub-XPath tests
    Iterator iter = nodeList.iterator();
    while(iter.hasNext()) {
        Node testNode = (Node) iter.next();
        elemCount++;
        // loop through the XPath children nodes
        for(int n=0; n<xpathNodes.getLength(); n++) {
            // Non-element children, such as whitespace and comments, return null and are skipped.
            Element xpathElement = getElement(xpathNodes, n);
            if(xpathElement != null) {
                //  if we have another xpath element, recurse depth-wise
                if(xpathElement.getTagName().equals("xpath"))
                    traverseXPaths(xpathElement, nodeList);
                // otherwise, check that it is a result element
                else if(!xpathElement.getTagName().equals("result") && !xpathElement.getTagName().equals("result-regexp"))
                    failTest("Invalid node, expected 'xpath' or 'result' but got: "+xpathElement.getTagName());
                else {
                    // Increments before the check, so the first result definition under a level is
                    // numbered 2.
                    xpathRunLevel.incr();
                    checkNodeResult(xpathElement, elemCount, testNode);
                }
            }
        }
        // Numbering at this level starts again for each result node.
        xpathRunLevel.reset();
    }

}

/** Checks the result, identifies it as a regex or regular string check. <code>resultTestElement</code>
Must have text contents (= the test result, regex or otherwise).
@param resultTestElement The result test element which contains the text describing the expected result.
@param currentResultElement The current result that we are looking at, used for counting for the element="n"
    modifier to see if it is relevant
@param currentDocumentNode The node which contains the test value: for HTML tests, this will have children
    nodes and/or child text.
*/
private void checkNodeResult(Element resultTestElement, int currentResultElement, Node currentDocumentNode) {
    boolean checkElement;
    if(resultTestElement.hasAttribute("element")) {
        // only check the result numbered by the element attribute
        int elemToCheck = 0;
        try {
            elemToCheck = Integer.parseInt(resultTestElement.getAttribute("element"));
        }
        catch(NumberFormatException nfe) {
            failTest("Invalid result test element number '"+resultTestElement.getAttribute("element")+"': "+nfe.getMessage());
        }
        // Result definitions for other positions are ignored silently, even when the position is
        // beyond the number of results.
        checkElement = elemToCheck == currentResultElement;
    }
    else {
        checkElement = true;
    }
    if(checkElement) {
        String resultTest = XMLHelper.getChildTextNodesText(resultTestElement);
        // now just do an assert
        if(resultTestElement.getTagName().equals("result")) {
            assertElementEquals("Checking result node '"+resultTest+"' (XPath file node "+xpathRunLevel+")",
                resultTest, currentDocumentNode);
        }
        // look for regexp's
        else if(resultTestElement.getTagName().equals("result-regexp")) {
            // The text is compiled as a regular expression; invalid syntax throws
            // PatternSyntaxException rather than calling failTest.
            Pattern resultTestPattern = Pattern.compile(resultTest);
            assertElementEquals("Checking regular expression result node '"+resultTest+"' (XPath file node "+xpathRunLevel+")",
                resultTestPattern, currentDocumentNode);
        }
    }
}

/** Overrides the XMLTestCase failTest method so that we can print out the XPath position as well */
public void failTest(String message) {
    // fail throws, so callers never continue past failTest.
    fail("XPath file node "+xpathRunLevel+": "+message);
}

/** Entry point, runs the test suite */
public static void main(String args[]) {
    TestSuite suite = new TestSuite(XPathDocumentTester.class);
    TestRunner runner = new TestRunner(System.out);
    runner.doRun(suite);
}

/** Tracks the XPath expressions and results traversal at 1.2.3.... notation*/
public class RunLevel {
    LinkedList levels;

    public RunLevel() {
        levels = new LinkedList();
        levels.add(new Integer(1));
    }

    /** Add a new level */
    public void up() {
        // A new level starts at 1, so a nested xpath under "2" shows as "2.1".
        levels.add(new Integer(1));
    }
    /** Remove an existing level */
    public void down() {
        // The root level is never removed, so toString always has at least one number.
        if(levels.size() > 1) levels.removeLast();
    }
    /** Increment the last level */
    public void incr() {
        Integer intVal = (Integer) levels.removeLast();
        // removeLast throws on an empty list, so the null check never triggers; the list always
        // has at least one element.
        if(intVal != null) levels.add(new Integer(intVal.intValue()+1));
    }
    /** Decrements the last level */
    public void decr() {
        Integer intVal = (Integer) levels.removeLast();
        if(intVal != null) levels.add(new Integer(intVal.intValue()-1));
    }

    /** Resets the last level to 1 */
    public void reset() {
        Integer intVal = (Integer) levels.removeLast();
        if(intVal != null) levels.add(new Integer(1));
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        Iterator iter = levels.iterator();
        while (iter.hasNext()) {
            Integer intVal = (Integer) iter.next();
            // Produces output such as "1.2.3".
            if(ret.length()==0) ret.append(intVal.toString());
            else ret.append(".").append(intVal.toString());
        }
        return(ret.toString());
    }

}
}
