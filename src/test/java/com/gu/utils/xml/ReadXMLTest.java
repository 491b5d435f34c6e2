/*
 * Checks the XML utilities on one small shop document: ReadXML builds an XMLNode tree from a file,
 * XMLHelper parses, prints and transforms DOM documents, and XMLDomStreamer writes a document to a
 * stream or a writer.
 */
package com.gu.utils.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import junit.framework.TestCase;

import org.w3c.dom.Document;

public class ReadXMLTest extends TestCase {

    private static final String XML = "<shop name=\"corner\"><item price=\"2\" name=\"tea\">leaves</item><item name=\"cup\"/></shop>";

    public void testReadsFileIntoNodes() throws Exception {
        File file = File.createTempFile("shop", ".xml");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(XML);
        writer.close();

        XMLNode root = new ReadXML(file.getAbsolutePath()).getRootNode();
        assertEquals("shop", root.type);
        assertEquals("corner", root.getNameAttribute().value);
        // getChildNodes yields the items in document order starting with tea, while getChildNode
        // returns cup, the last item.
        XMLNode tea = (XMLNode) root.getChildNodes("item").next();
        assertEquals("cup", root.getChildNode("item").getNameAttribute().value);
        assertEquals("tea", tea.getNameAttribute().value);
        assertEquals("leaves", tea.data);
        // Attribute lookup ignores case; the name attribute is kept apart, which leaves price as
        // tea's only attribute.
        assertEquals("2", tea.getAttribute("PRICE").value);
        assertEquals(1, tea.getAttributes().size());
        try {
            new ReadXML("/no/such/file.xml");
            fail();
        } catch (CannotParseDocumentException e) {
        }
    }

    public void testHelperPrintsAndTransforms() throws Exception {
        Document document = XMLHelper.parseXml(XML);
        // Without the flag an element prints in full, with a space before />; with the flag, the
        // first item prints only its text.
        assertEquals("<item name=\"cup\" />", XMLHelper.nodeToString(document.getDocumentElement().getLastChild(), false));
        assertEquals("leaves", XMLHelper.nodeToString(document.getDocumentElement().getFirstChild(), true));
        String markup = "<a x=\"1 &quot;&amp;\">t &amp; &lt;u&gt;<!--c--><![CDATA[<d>]]></a>";
        // Escaped quotes, ampersands and angle brackets, a comment and a CDATA section must all
        // print back exactly as written.
        assertEquals(markup, XMLHelper.nodeToString(XMLHelper.parseXml(markup), false));

        String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><count><xsl:value-of select=\"count(//item)\"/></count></xsl:template></xsl:stylesheet>";
        Document result = XMLHelper.performXslt(document,
            TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xslt))));
        assertEquals("<count>2</count>", XMLHelper.nodeToString(result.getDocumentElement(), false));
    }

    public void testDomStreamer() throws Exception {
        Document document = XMLHelper.parseXml(XML);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLDomStreamer(out, document);
        // The streamer adds whitespace between tags, so that whitespace is removed before the two
        // printings are compared.
        assertEquals(XMLHelper.nodeToString(document, false),
            XMLHelper.nodeToString(XMLHelper.parseXml(out.toString("UTF-8")), false).replaceAll(">\\s+<", "><"));

        out = new ByteArrayOutputStream();
        // A third argument adds a DOCTYPE that names the root element and this system file.
        new XMLDomStreamer(out, document, "shop.dtd");
        assertTrue(out.toString("UTF-8").indexOf("<!DOCTYPE shop SYSTEM \"shop.dtd\">") > 0);

        StringWriter writer = new StringWriter();
        new XMLDomStreamer(writer, document);
        // Attributes come out in name order, name before price, though the source lists price
        // first.
        assertTrue(writer.toString().indexOf("<item name=\"tea\" price=\"2\">leaves</item>") > 0);
    }
}
