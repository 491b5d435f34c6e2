/*
 * Parses the XML file named by the first argument, evaluates the XPath expression in the second
 * argument against the whole DOM with Jaxen, and prints the match count. For each match it then
 * prints either an element's direct text children or a text node's data, and it skips other node
 * types. Any failure, including a missing argument, is reported on standard error.
 */
package com.gu.utils.xml.testframework;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jaxen.XPath;
import org.jaxen.dom.DocumentNavigator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** Evaluates an XPath expression against an XML file and prints the results */
public class XPathTester {
    /** Entry point: first argument is the XML file, second the XPath expression */
    public static void main(String args[]) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setValidating(false);
            docFactory.setNamespaceAware(true);

            DocumentBuilder builder = docFactory.newDocumentBuilder();
            System.out.println("Parsing XML file: "+args[0]);
            Document doc = builder.parse(args[0]);
            XPath xpath = DocumentNavigator.getInstance().parseXPath(args[1]);
            // The cast assumes a node-set result.
            List l = (List) xpath.evaluate(doc);
            System.out.println("Retrieved Results: "+l.size());
            Iterator iter = l.iterator();
            // Parsed once and reused for every element; text() selects only direct text children,
            // so for <a>x<b>y</b>z</a> the line printed is "Node: xz".
            XPath xpathText = DocumentNavigator.getInstance().parseXPath("text()");
            while(iter.hasNext()) {
                Node node = (Node) iter.next();
                if(node.getNodeType()==Node.ELEMENT_NODE) {
                    System.out.print("Node: ");
                    List nodeL = (List) xpathText.evaluate(node);
                    Iterator nodeIter = nodeL.iterator();
                    while(nodeIter.hasNext()) {
                        Text textNode = (Text) nodeIter.next();
                        System.out.print(textNode.getData());
                    }
                    System.out.println();
                }
                else if(node.getNodeType()==Node.TEXT_NODE) {
                    System.out.println("Text node: "+((Text)node).getData());
                }
            }
        }
        catch(Exception e) {
            System.err.println("Exception: "+e.getMessage());
            e.printStackTrace(System.err);
        }
    }

}
