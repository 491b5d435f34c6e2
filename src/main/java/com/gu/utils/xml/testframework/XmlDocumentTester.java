package com.gu.utils.xml.testframework;

import com.gu.utils.junitwrapper.NotAutoTestable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Allows 2 XML files to be tested against each other. */
public class XmlDocumentTester extends XMLTestCase  implements NotAutoTestable {
/** System property name to get the name of the expected XML results file */
public static final String EXPECTED_XML_FILE_PROPERTY_NAME = "expected-xml";
/** System property name to get the name of the test XML file */
public static final String TEST_XML_FILE_PROPERTY_NAME = "test-xml";

/** Expected results filename */
protected String expectedXmlFilename;
/** Test results filename */
protected String testXmlFilename;
/** XML document parser factory */
protected DocumentBuilderFactory docFactory;
/** Expected results DOM Document */
protected Document expectedXml;
/** Test results DOM Document */
protected Document testXml;

/** Construct a tester */
public XmlDocumentTester() {
    super();
}

/** Construct a tester with the passed name */
public XmlDocumentTester(String name) {
    super(name);
}

/** Parse the XML files and then proceed with the test */
protected void setUp() throws Exception {
    initXml();
}

/** Parses the expected and test XML files; called from setUp */
protected void initXml() throws SAXException, IOException, ParserConfigurationException {
    // Both properties are required; each assertNotNull stops setUp before any file is opened.
    expectedXmlFilename = System.getProperty(XmlDocumentTester.EXPECTED_XML_FILE_PROPERTY_NAME);
    testXmlFilename = System.getProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME);
    assertNotNull("Expected XML file must be specified using system property '"+XmlDocumentTester.EXPECTED_XML_FILE_PROPERTY_NAME+"'", expectedXmlFilename);
    assertNotNull("Test XML file must be specified using system property '"+XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME+"'", testXmlFilename);
    expectedXml = parseXMLFile(new InputSource(new BufferedReader(new FileReader(expectedXmlFilename))));
    testXml = parseXMLFile(new InputSource(new BufferedReader(new FileReader(testXmlFilename))));
}

/** Test the test XML document against the expected XML document */
public void testXmlDocument() {
    // Compares only the root elements, using the element assertEquals inherited from XMLTestCase.
    assertEquals("Error occurred while comparing XML documents, expected XML="+expectedXmlFilename+", test XML="+
        testXmlFilename, expectedXml.getDocumentElement(), testXml.getDocumentElement());
}

/** Parse a Document from the passed input source */
protected Document parseXMLFile(InputSource source) throws SAXException, IOException, ParserConfigurationException {
    // The factory is created lazily and shared by all later parses in this instance.
    if(docFactory==null) {
        docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setValidating(false);
        docFactory.setNamespaceAware(true);
        // This flag only has an effect when the parser is validating against a DTD; the factory is
        // set as non-validating above.
        docFactory.setIgnoringElementContentWhitespace(true);
    }
    DocumentBuilder builder = docFactory.newDocumentBuilder();
    return(builder.parse(source));
}

/** Entry point, runs the test suite */
public static void main(String args[]) {
    TestSuite suite = new TestSuite(XmlDocumentTester.class);
    TestRunner runner = new TestRunner(System.out);
    runner.doRun(suite);
}

}
