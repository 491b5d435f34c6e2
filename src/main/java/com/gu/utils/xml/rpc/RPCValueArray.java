package com.gu.utils.xml.rpc;

import com.gu.utils.xml.XMLHelper;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This class is responsible for representing the data type of an RPC array.
 * <p>
 * The &lt;array&gt; type is derived from the atomic data types - the &lt;array&gt;
 * type sub-elements must be the atomic data types or further sub-&lt;array&gt; 
 * or &lt;structure&gt; elements.
 * <p>
 * All &lt;array&gt; types are assumed to be nested under the &lt;value&gt; element
 * of an XML-RPC DOM Node.
 * <p>
 * @see RPCValue 
 */

public class RPCValueArray { 

  /**
   * Literal for the XML-RPC &lt;array&gt; XML element
   */
  public static final String XML_RPC_ARRAY = "array";


  /**
   * Literal for the XML-RPC &lt;data&gt; XML element
   */
  private static final String XML_RPC_ARRAY_DATA = "data";


  /**
   * Container of RPCValues that represent this array
   */
  private ArrayList rpcValues;


  /**
   * Constructor
   * <p>
   * This constructor places the array in an 'empty' state - values of the array
   * are instantiated but there is no data contained within. If the array
   * is to be transmitted to the server then each element of the array
   * has to be explicitly set.
   *
   * @param arrayLength    the length of the RPCValueArray required.
   */

  public RPCValueArray( int arrayLength ) {
    // The list is filled with empty RPCValue objects, not nulls, so getValue and getXML can be
    // called on every index straight away; a negative length throws from the ArrayList
    // constructor.
    rpcValues = new ArrayList( arrayLength );
    for ( int i = 0; i < arrayLength; ++i ) {
      rpcValues.add( new RPCValue() );
    }
  }


  /**
   * Constructor.
   * <p>
   * Constructs an XML rpc array from an object array of objects in the native
   * implementation language.
   *
   * @param arrayElements    an array of basic Objects that will comprise the
   *                         elements of this RPCValueArray.
   */
  public RPCValueArray( Object[] arrayElements ) {
    // A null array throws here; each element is wrapped as it stands, in order, so element i of
    // the input becomes index i of the RPC array.
    rpcValues = new ArrayList( arrayElements.length );
    for ( int i = 0; i < arrayElements.length; ++i ) {
      rpcValues.add( new RPCValue( arrayElements[ i ] ) );
    }
  }


  /**
   * Constructor.
   * <p>
   * Creates an RPC value array from the defined DOM Node.
   *
   * @param arrayNode    the &lt;array&gt; node from an XML-RPC message from
   *                     which this object can be created.
   */
  public RPCValueArray( Node arrayNode ) throws RPCParameterException {
    // checks the name of the array node is <array>
    if ( XML_RPC_ARRAY.equals( arrayNode.getNodeName() ) ) {
      // Only element children count, so whitespace text and comments between the tags do not break
      // the one-child rule below.
      Node[] dataNode = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, arrayNode );

      // The list is created before the checks, but any failure throws and no half-built object
      // escapes.
      rpcValues = new ArrayList();
      // only one data node is permitted under the array node
      if ( dataNode.length != 1 ) {
        // Zero children and two or more children are both rejected; an empty array must still
        // carry an empty data element.
        throw new RPCParameterException( "Excepted one element after <" + XML_RPC_ARRAY + ">, received " + dataNode.length );
      }

      // checks the name of the data node is <data>
      if ( XML_RPC_ARRAY_DATA.equals( dataNode[ 0 ].getNodeName() ) ) {
        // atomic elements of the array are nested under the data node, our
        // <value>s
        Node[] arrayMembers = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, dataNode[ 0 ] );

        // Each element child of data is handed to RPCValue, which does its own tag checking; an
        // empty data element gives a zero-length array.
        for ( int i = 0; i < arrayMembers.length; ++i ) {
          rpcValues.add( new RPCValue( arrayMembers[ i ] ));
        }

        // Parsed arrays are not grown afterwards (setValue only replaces), so spare capacity is
        // released.
        rpcValues.trimToSize();
      } else {
        throw new RPCParameterException( "Unexpected tag <" + dataNode[ 0 ].getNodeName() + ">, expected <" + XML_RPC_ARRAY_DATA + ">" );
      }
    } else {
      throw new RPCParameterException( "Unexpected tag <" + arrayNode.getNodeName() + ">, expected <" + XML_RPC_ARRAY + ">" );
    }

  }


  /**
   * Accessor for the length of the array.
   * <p>
   *
   * @return    a positive integer denoting the number of elements held in this array.
   */
  public int length() {
    return rpcValues.size();
  }


  /**
   * Accessor for the value of an array element.
   * <p>
   *
   * @param index    the zero based index of the array element to access.
   * @return         an RPCValue that represents the data contained in the defined element.
   */
  public RPCValue getValue( int index ) {
    // Throws IndexOutOfBoundsException outside 0 to length() - 1; the cast holds because only
    // RPCValue objects are ever added.
    return ( RPCValue ) rpcValues.get( index );
  }


  /**
   * Mutator for setting the data held in a given element of an array.
   * <p>
   * This method is used to set the value of a member of the array
   *
   * @param index    the zero based index of the array element to modify.
   * @param val      the RPCValue object with the tainted data to set as an array element.
   * @throw          an IndexOutOfBounds exception would be raised if the
   *                 index were out of range (index < 0 || index >= length()).
   */
  public void setValue( int index, RPCValue val ) {
    // Replaces the entry rather than inserting, so the length fixed at construction never changes.
    rpcValues.set( index, val );
  }


  /**
   * Returns an XML representation of an element of the XML-RPC data type. This
   * data would be embedded as a sub tree of the &lt;value&gt; element of an RPC Node.
   * <p>
   * An RPCArray is comprised of a bunch of &lt;value&gt; elements nested under a
   * &lt;data&gt; element, nested under an &lt;array&gt; element:
   <code>
     <pre>
          &lt;array&gt;
              &lt;data&gt;
                  &lt;value&gt;One&lt;/value&gt;
                  &lt;value&gt;Two&lt;/value&gt;
                  &lt;value&gt;Three&lt;/value&gt;
                  &lt;value&gt;Four&lt;/value&gt;
              &lt;/data&gt;
          &lt;/array&gt;
     </pre>
   </code>
   *
   * @param xmlDoc   the Document that any new child nodes are to be nested
   *                 within (nodes created from the Document object's factory methods).
   * @return         the &lt;array&gt; tree as a DocumentFragment, ready to be embedded
   *                 under a &lt;value&gt; element.
   */
  public DocumentFragment getXML( Document xmlDoc ) {
    Node arrayNode = xmlDoc.createElement( XML_RPC_ARRAY );
    Node dataNode = xmlDoc.createElement( XML_RPC_ARRAY_DATA );
    DocumentFragment docFragment = xmlDoc.createDocumentFragment();

    for ( int i = 0; i < rpcValues.size(); ++i ) {
      // Values are emitted in index order, so the order read by the Node constructor is kept on a
      // round trip.
      dataNode.appendChild( getValue( i ).getXML( xmlDoc ));
    }

    // The data element is always attached, even when empty, which keeps the output readable by the
    // Node constructor.
    arrayNode.appendChild( dataNode );
    docFragment.appendChild( arrayNode );

    return docFragment;
  }


  /**
   * Native java string method override
   *
   * @returns    a printable string representing the contents of this element and
   *             it's sub elements.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer( "RPCValueArray {" );
    for ( int i = 0; i < rpcValues.size(); ++i ) {
      RPCValue val = getValue( i );
      // Null entries are skipped, but the printed index still reflects position, so gaps show as
      // missing numbers.
      if ( val != null ) {
        buff.append( '[' );
        buff.append( i );
        buff.append( '=' );
        buff.append( val.toString() );
        buff.append( ']' );
      }
    }
    buff.append( '}' );

    return buff.toString();
  }

} // end of the RPCValueArray class
