/*
 * Runs the XML command-line testers against temporary files: XPathTester's printed output, and the
 * JUnit suites of XmlDocumentTester, XsltDocumentTester and XPathDocumentTester, which take their
 * input files from system properties. Each suite runs silently, and its TestResult is checked
 * either for success or for the one expected failure and its message. tearDown clears every
 * property set here, so one test's files do not leak into the next.
 */
package com.gu.utils.xml.testframework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import junit.framework.TestCase;

/**
 * The XML command-line tools, on small files made here.
 */
public class DocumentTestersTest extends TestCase {

    private static final String DOC = "<shop><item price=\"2\">tea</item><item price=\"3\">coffee</item></shop>";

    private static String file(String content) throws IOException {
        File file = File.createTempFile("doc", ".xml");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file.getAbsolutePath();
    }

    /** Runs a tester's suite as its main does. */
    private static TestResult run(Class tester) {
        // The runner prints to a discarded buffer, which keeps the suite's report out of the build
        // output.
        return new TestRunner(new PrintStream(new ByteArrayOutputStream())).doRun(new TestSuite(tester));
    }

    private static String firstFailure(TestResult result) {
        return ((TestFailure) result.failures().nextElement()).exceptionMessage();
    }

    protected void tearDown() {
        System.clearProperty(XmlDocumentTester.EXPECTED_XML_FILE_PROPERTY_NAME);
        System.clearProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME);
        System.clearProperty(XsltDocumentTester.XSLT_FILE_PROPERTY_NAME);
        System.clearProperty(XPathDocumentTester.XPATH_FILE_PROPERTY_NAME);
        System.clearProperty("xsltparam.label");
    }

    public void testXPathTesterPrintsNodes() throws Exception {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints to System.out, so it is swapped for a buffer and restored in finally even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            XPathTester.main(new String[] { file(DOC), "//item" });
        } finally {
            System.setOut(oldOut);
        }
        assertTrue(out.toString(), out.toString().endsWith("Retrieved Results: 2\nNode: tea\nNode: coffee\n"));
    }

    public void testXmlDocumentTester() throws Exception {
        System.setProperty(XmlDocumentTester.EXPECTED_XML_FILE_PROPERTY_NAME, file(DOC));
        System.setProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME, file(DOC));
        assertTrue(run(XmlDocumentTester.class).wasSuccessful());

        // The second item's price goes from 3 to 4, so exactly one failure is expected, and it
        // names the attribute path.
        System.setProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME, file(DOC.replaceAll("\"3\"", "\"4\"")));
        TestResult result = run(XmlDocumentTester.class);
        assertEquals(1, result.failureCount());
        assertTrue(firstFailure(result), firstFailure(result).indexOf("attribute values do not match at '/shop/item[@price]'") > 0);
    }

    public void testXsltDocumentTester() throws Exception {
        System.setProperty(XmlDocumentTester.EXPECTED_XML_FILE_PROPERTY_NAME, file("<out>hello 2</out>"));
        System.setProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME, file(DOC));
        // The stylesheet outputs its label parameter, a space and the item count; with label taken
        // from xsltparam.label it yields hello 2, which matches the expected file.
        System.setProperty(XsltDocumentTester.XSLT_FILE_PROPERTY_NAME, file(
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:param name=\"label\"/>"
            + "<xsl:template match=\"/\"><out><xsl:value-of select=\"concat($label, ' ', count(//item))\"/></out></xsl:template></xsl:stylesheet>"));
        System.setProperty("xsltparam.label", "hello");
        assertTrue(run(XsltDocumentTester.class).wasSuccessful());
    }

    public void testXPathDocumentTester() throws Exception {
        System.setProperty(XmlDocumentTester.TEST_XML_FILE_PROPERTY_NAME, file(DOC));
        // Each xpath element checks a test expression: count-eq, count-gt and count-lt bound the
        // node count, result compares the node at a one-based element position with its text, and
        // result-regexp gives a pattern, here [a-z]+, for the node text. Here item 1 is tea, and
        // the second price is 3.
        System.setProperty(XPathDocumentTester.XPATH_FILE_PROPERTY_NAME, file("<xpath-expressions>"
            + "<xpath test=\"//item\" count-eq=\"2\"><result element=\"1\">tea</result><result-regexp>[a-z]+</result-regexp></xpath>"
            + "<xpath test=\"//item\" count-gt=\"1\" count-lt=\"3\"/><xpath test=\"//item/@price\"><result element=\"2\">3</result></xpath>"
            + "</xpath-expressions>"));
        assertTrue(run(XPathDocumentTester.class).wasSuccessful());

        // Position 2 holds coffee, not tea, so the second xpath fails once while the count-gt
        // check passes; the message names the node found and the check that was made.
        System.setProperty(XPathDocumentTester.XPATH_FILE_PROPERTY_NAME, file("<xpath-expressions>"
            + "<xpath test=\"//item\" count-gt=\"0\"/><xpath test=\"//item\"><result element=\"2\">tea</result></xpath>"
            + "</xpath-expressions>"));
        TestResult result = run(XPathDocumentTester.class);
        assertEquals(1, result.failureCount());
        assertTrue(firstFailure(result), firstFailure(result).startsWith("Failed in node 'coffee' for: Checking result node 'tea' (XPath file node 2.2)"));
    }
}
