package com.gu.utils.xml.testframework;

import com.gu.utils.xml.XMLHelper;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends TestCase to provide services to other Test classes, specifically
 * XML related assert methods.
 * <p>
 * Note that optional debug annotation is available and if set is printed
 * to System.out via the failTest method. Hence to dump annotation call failTest
 * instead of the usual fail method.
 */

public abstract class XMLTestCase extends TestCase {
  /**
   * Buffer for any annotations to a test case. This is printed before
   * a failure raised through failTest.
   */
  private static StringBuffer annotations = new StringBuffer( "" );


  /**
   * Default constructor.
   */
  public XMLTestCase() {
    super();
  }


  /**
   * Constructor required by superclass.
   */
  public XMLTestCase( String name ) {
    super( name );
  }


  /**
   * Adds a comment to the annotation buffer.
   *
   * @param message The message to attach to the annotations (will be surrounded
   *        by '{' and '}' chars).
   */
  public static void annotate( String message ) {
    // The buffer is static; runBare clears it as each test starts.
    annotations.append( "{ " + message + " }" );
    annotations.append( '\n' );
  }


  /**
   * Starts each test with no annotations from earlier tests.
   */
  public void runBare() throws Throwable {
    annotations.setLength( 0 );
    super.runBare();
  }


  /**
   * Fails the test, but dumps any annotations to System.out first.
   *
   * @param message The meaningful message for the junit test framework.
   */
  public void failTest( String message ) {
    // Nothing is printed when no annotation was made.
    if ( annotations.length() > 0 ) {
      System.out.println( annotations.toString() );
    }
    fail( message );
  }


  /**
   * Interrogative unit test to test equality of two XML objects.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param expectedNode The node to be used as the expected.
   * @param testNode The node to be used as to be tested.
   */
  public void assertEquals( String message, Node expectedNode, Node testNode ) {
    // The empty path makes the recorded paths start at the root, such as /root/child.
    assertEquals( message, "", expectedNode, testNode );
  }


  /**
   * Interrogative unit test to test equality of two XML objects.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param pathToNode The partial path to the current parent Node, it contains a
   *        representation of the path to interrogate for further information.
   * @param expectedNode The node to be used as the expected.
   * @param testNode The node to be used as to be tested.
   */
  public void assertEquals( String message, String pathToNode, Node expectedNode, Node testNode ) {
    // Node names are compared first, so differing node types fail before any cast below.
    assertEquals( message + ": Node types don't match, cannot make a comparison of disimilar nodes", expectedNode.getNodeName(), testNode.getNodeName() );

    // start making decisions about the type of this test node and choosing another method to continue the tests
    if ( expectedNode instanceof CharacterData ) {
      assertEquals( message, pathToNode, ( CharacterData ) expectedNode, ( CharacterData ) testNode );
    } else if ( expectedNode instanceof Element ) {
      assertEquals( message, pathToNode, ( Element ) expectedNode, ( Element ) testNode );
    } else if ( expectedNode instanceof Attr ) {
      assertEquals( message, pathToNode, ( Attr ) expectedNode, ( Attr ) testNode );
    }

  }


  /**
   * Interrogative unit test for character data.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param expectedText The Text Node used as the expected.
   * @param testText The Text Node to be used as to be tested.
   */
  public void assertEquals( String message, CharacterData expectedText, CharacterData testText ) {
    assertEquals( message, "", expectedText, testText );

  }


  /**
   * Interrogative unit test for character data.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param pathToNode The partial path to the current parent Node, it contains a
   *        representation of the path to interrogate for further information.
   * @param expectedText The Text Node used as the expected.
   * @param testText The Text Node to be used as to be tested.
   */
  public void assertEquals( String message, String pathToNode, CharacterData expectedText, CharacterData testText ) {
    // For a parent path /a/b the recorded path is /a/b/text().
    String myNodePath = pathToNode + "/text()";

    annotate( "Comparing character data at " + myNodePath );
    assertEquals( message + ": character data does not match at '" + myNodePath + "'", expectedText.getData(), testText.getData() );
  }


  /**
   * Interrogative unit test for Attr Nodes.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param expectedAttribute The Attr Node used as the expected.
   * @param testAttribute The Attr Node to be used as to be tested.
   */
  public void assertEquals( String message, Attr expectedAttribute, Attr testAttribute ) {
    assertEquals( message, "", expectedAttribute, testAttribute );
  }


  /**
   * Interrogative unit test for Attr Nodes.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param pathToNode The partial path to the current parent Node, it contains a
   *        representation of the path to interrogate for further information.
   * @param expectedAttribute The Attr Node used as the expected.
   * @param testAttribute The Attr Node to be used as to be tested.
   */
  public void assertEquals( String message, String pathToNode, Attr expectedAttribute, Attr testAttribute ) {
    // The path uses the test attribute's name, so for element /a with attribute id it reads
    // /a[@id].
    String myNodePath = pathToNode + "[@" + testAttribute.getName() + "]";

    annotate( "Comparing attributes at " + myNodePath );
    assertEquals( message + ": attributes do not match at '" + myNodePath + "'", expectedAttribute.getName(), testAttribute.getName() );
    assertEquals( message + ": attribute values do not match at '" + myNodePath + "'", expectedAttribute.getValue(), testAttribute.getValue() );

  }


  /**
   * Interrogative unit test for Element Nodes.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param expectedElement The Element Node used as the expected.
   * @param testElement The Element Node to be used as to be tested.
   */
  public void assertEquals( String message, Element expectedElement, Element testElement ) {
    assertEquals( message, "", expectedElement, testElement );
  }


  /**
   * Interrogative unit test for Element Nodes.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param pathToNode The partial path to the current parent Node, it contains a
   *        representation of the path to interrogate for further information.
   * @param expectedElement The Element Node used as the expected.
   * @param testElement The Element Node to be used as to be tested.
   */
  public void assertEquals( String message, String pathToNode, Element expectedElement, Element testElement ) {
    // Each element level adds its tag, so the failure path reads like a simple XPath to the
    // mismatch.
    String myNodePath = pathToNode + "/" + testElement.getTagName();

    annotate( "Comparing elements at " + myNodePath );
    assertEquals( message + ": tags differ '" + myNodePath + "'", expectedElement.getTagName(), testElement.getTagName() );

    // compare some attributes
    NamedNodeMap expectedAttributes = expectedElement.getAttributes();
    NamedNodeMap testAttributes = testElement.getAttributes();

    // A null attribute map on one side is accepted only if the other side is null or empty.
    if ( expectedAttributes == null ) {
      assertTrue( message + ": did not expect any attributes in element at '" + myNodePath + "'" + testAttributes.getLength(), testAttributes == null || testAttributes.getLength() == 0 );
    } else if ( testAttributes == null ) {
      assertTrue( message + ": expected attributes in element at '" + myNodePath + "'", expectedAttributes == null || expectedAttributes.getLength() == 0 );
    }

    if ( expectedAttributes != null ) {
      // Counts are compared before the lookups, so an extra attribute on the test side fails here,
      // not in the loop.
      assertEquals( message + ": number of attributes differ at '" + myNodePath + "'", expectedAttributes.getLength(), testAttributes.getLength() );

      for ( int i = 0; i < expectedAttributes.getLength(); ++i ) {
        Attr expectedAttr = ( Attr ) expectedAttributes.item( i );
        // Attributes are matched by name, not position, because a NamedNodeMap has no reliable
        // order.
        Attr testAttr = ( Attr ) testAttributes.getNamedItem( expectedAttr.getName() );

        assertNotNull( message + ": could not find expected attribute '" + expectedAttr.getName() + "' at '" + myNodePath + "'", testAttr );
        assertEquals( message, myNodePath, expectedAttr, testAttr );
      }
    }

    // Children are checked only after the tag and attributes pass.
    recurseChildNodes( message, myNodePath, expectedElement, testElement );
  }



  /**
   * Recurses down through child nodes of the parent expected and test
   * nodes provided. Child comparison is made to some extent, i.e does
   * the number of children differ, are the children of the same type
   * etc.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param pathToNode The partial path to the current parent Node, it contains a
   *        representation of the path to interrogate for further information.
   * @param expectedNode The parent Node used as the expected.
   * @param testNode The partent Node to be used as to be tested.
   */
  private void recurseChildNodes( String message, String pathToNode, Node expectedNode, Node testNode ) {
    annotate( "Recursing through child nodes of " + pathToNode );

    // compare children of this element
    NodeList expectedChildren = expectedNode.getChildNodes();
    NodeList testChildren = testNode.getChildNodes();

    if ( expectedChildren == null ) {
      assertTrue( message + ": did not expect any children for element at '" + pathToNode + "'", testChildren == null || testChildren.getLength() == 0 );
    } else if ( testChildren == null ) {
      assertTrue( message + ": expected children for element at '" + pathToNode + "'", expectedChildren == null || expectedChildren.getLength() == 0 );
    }

    if ( expectedChildren != null ) {
      // Children are compared by position, so whitespace text nodes count and must match on both
      // sides.
      assertEquals( message + ": number of child nodes differs at '" + pathToNode + "'", expectedChildren.getLength(), testChildren.getLength() );

      // recurse through the children from top to bottom
      // if a character data node then compare these at this level
      // if an element node then call assertEquals recursively

      for ( int i = 0; i < expectedChildren.getLength(); ++i ) {
        Node expectedChildNode = expectedChildren.item( i );
        Node testChildNode = testChildren.item( i );

        // decide what to instantiate and interrogate
        // only CharacterData, Element and Attr nodes are compared further
        assertEquals( message, pathToNode, expectedChildNode, testChildNode );

      }

    }
  }


  /**
   * Interrogative unit test for comparing the text of an Element Node. The node
   * must be an element, #text, #cdata or attribute node.
   * <br>
   * The text of the node will be compared to that supplied in an exact, case
   * sensitive match.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param expected The expected text for the node.
   * @param documentNode The DOM Document to be interrogated.
   */
  public void assertElementEquals( String message, String expected, Node documentNode ) {
    // Exact, case-sensitive comparison; a null from getText matches only a null expected value.
    String str = getText( documentNode );
    assertEquals( "Failed in node '" + str + "' for: " + message, expected, str );
  }


  /**
   * Interrogative unit test for comparing the text of a list nodes defined
   * by an XPath expression. For each node successfully evaluated assert the
   * text of the matched Nodes.
   * <br>
   * The text of the node will be compared to that supplied in an exact, case
   * sensitive match.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param xpath The Xpath wrapper to use for matching nodes from the Document passed.
   * @param expected The expected text for the node.
   * @param documentNode The DOM Document to be interrogated.
   */
  public List assertElementEquals( String message, XPath xpath, String expected, Node documentNode ) {
    List xpathResult = null;

    try {
      // The cast assumes evaluate returns a List of nodes; a scalar XPath result such as a count
      // would fail the cast.
      xpathResult = ( List ) xpath.evaluate( documentNode );
    } catch ( JaxenException je ) {
      // fail throws, so xpathResult is never used while still null after an evaluation error.
      fail( "Error evaluating XPath expression: " + xpath.toString() + ": " + je.getMessage() );
    }

    Iterator iter = xpathResult.iterator();
    // An empty result fails, so the check cannot pass vacuously.
    assertTrue( "XPath expression returned no nodes for: " + message, iter.hasNext() );

    while ( iter.hasNext() ) {
      assertElementEquals( message, expected, ( Node ) iter.next() );
    }

    return xpathResult;
  }


  /**
   * Interrogative unit test for comparing the text of an Element Node. The node
   * must be an element, #text, #cdata or attribute node.
   * <br>
   * The whole text of the node must match the supplied regular expression.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param expectedRegex The expected text for the node.
   * @param documentNode The DOM Document to be interrogated.
   */
  public void assertElementEquals( String message, Pattern expectedRegex, Node documentNode ) {
    String str = getText( documentNode );

    // matches needs the whole text to match, not just a part of it.
    if ( !expectedRegex.matcher( str ).matches() ) {
      fail( "Failed in node '" + str + "' for: " + message );
    }
  }


  /**
   * Interrogative unit test for comparing the text of a list nodes defined
   * by an XPath expression. For each node successfully evaluated assert the
   * text of the matched Nodes.
   * <br>
   * The whole text of each node must match the supplied regular expression.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param xpath The Xpath wrapper to use for matching nodes from the Document passed.
   * @param expectedRegex The expected text for the node.
   * @param documentNode The DOM Document to be interrogated.
   */
  public List assertElementEquals( String message, XPath xpath, Pattern expectedRegex, Node documentNode ) {
    List xpathResult = null;

    try {
      xpathResult = ( List ) xpath.evaluate( documentNode );
    } catch ( JaxenException je ) {
      fail( "Error evaluating XPath expression: " + xpath.toString() + ": " + je.getMessage() );
    }

    Iterator iter = xpathResult.iterator();
    assertTrue( "XPath expression returned no nodes for: " + message, iter.hasNext() );

    while ( iter.hasNext() ) {
      assertElementEquals( message, expectedRegex, ( Node ) iter.next() );
    }

    return xpathResult;
  }


  /**
   * Utility method for reading the Node text. Fails if the node type
   * cannot be tested.
   *
   * @param node The Node to interrogate for textual content.
   * @return The text of the node.
   */
  private String getText( Node node ) {
    String ret = null;

    if ( node.getNodeType() == Node.ELEMENT_NODE ) {
      // For an element, the text is gathered from its child text nodes.
      ret = XMLHelper.getChildTextNodesText( node );
    } else if ( node.getNodeType() == Node.CDATA_SECTION_NODE || node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE ) {
      ret = node.getNodeValue();
    } else {
      // fail throws, so null is never returned for an unsupported node type.
      fail( "Cannot test node type" );
    }

    return ret;
  }


  /**
   * Unit test matching nodes defined by the XPath expression and
   * assert equality of the XPath expression and the count.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param xpath The Xpath wrapper to use for matching nodes from the Document passed.
   * @param expected The expected number of matching nodes.
   * @param documentNode The DOM Document to be interrogated.
   */
  public List assertNodeCountEQ( String message, XPath xpath, int expected, Node documentNode ) {
    List xpathResult = null;

    try {
      xpathResult = ( List ) xpath.evaluate( documentNode );
    } catch ( JaxenException je ) {
      fail( "Error evaluating XPath expression: " + xpath.toString() + ": " + je.getMessage() );
    }
    // The expected count comes first, so JUnit reports it as the expected value.
    assertEquals( message, expected, xpathResult.size() );

    return xpathResult;
  }


  /**
   * Unit test matching nodes defined by the XPath expression and
   * assert (if successful) that the number of matching nodes is greater than
   * the 'expectedGT' argument.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param xpath The Xpath wrapper to use for matching nodes from the Document passed.
   * @param expectedGT The value to test the actual count against - actual must be greater than this.
   * @param documentNode The DOM Document to be interrogated.
   */
  public List assertNodeCountGT( String message, XPath xpath, int expectedGT, Node documentNode ) {
    List xpathResult = null;

    try {
      xpathResult = ( List ) xpath.evaluate( documentNode );
    } catch ( JaxenException je ) {
      fail( "Error evaluating XPath expression: " + xpath.toString() + ": " + je.getMessage() );
    }

    // Strictly greater: with expectedGT 0 a single match passes and none fails.
    if ( xpathResult.size() <= expectedGT ) {
      fail( message );
    }

    return xpathResult;
  }


  /**
   * Unit test matching nodes defined by the XPath expression and
   * assert that the number of matching nodes is less than
   * the 'expectedLT' argument.
   *
   * @param message The meaningful message to be displayed in the failure message.
   * @param xpath The Xpath wrapper to use for matching nodes from the Document passed.
   * @param expectedLT The value to test the actual count against - actual must be less than this.
   * @param documentNode The DOM Document to be interrogated.
   */
  public List assertNodeCountLT( String message, XPath xpath, int expectedLT, Node documentNode ) {
    List xpathResult = null;

    try {
      xpathResult = ( List ) xpath.evaluate( documentNode );
    } catch ( JaxenException je ) {
      fail( "Error evaluating XPath expression: " + xpath.toString() + ": " + je.getMessage() );
    }

    // Strictly less: with expectedLT 1 only zero matches pass.
    if ( xpathResult.size() >= expectedLT ) {
      fail( message );
    }

    return xpathResult;
  }

} // end of XMLTestCase abstract class
