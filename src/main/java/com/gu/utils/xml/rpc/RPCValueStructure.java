package com.gu.utils.xml.rpc;

import com.gu.utils.xml.XMLHelper;

import java.util.ArrayList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This class is responsible for representing the data type of an RPC structure.
 * <p>
 * The &lt;structure&gt; type contains one or more &lt;member&gt; elements each of
 * which consists of a &lt;name&gt; and an &lt;value&gt; sub-element.
 * <br><code>
 * <pre>
        &lt;member&gt;
             &lt;name&gt;speaker&lt;/name&gt;
             &lt;value&gt;&lt;base64>...&lt;/base64>&lt;/value&gt;
        &lt;/member&gt;
 * </pre>
 * </code>
 * <p>
 * All &lt;structure&gt; types are assumed to be nested under the &lt;value&gt; element
 * of an XML-RPC DOM Node.
 * <p>
 * @see RPCValue
 */

public class RPCValueStructure {

  /**
   * Literal for the XML-RPC &lt;struct&gt; element (otherwise known as
   * &lt;structure&gt;).
   */
  public static final String XML_RPC_STRUCTURE = "struct";


  /**
   * Literal for the &lt;member&gt; element contained within the XML-RPC
   * &lt;struct&gt; element.
   */
  private static final String XML_RPC_STRUCTURE_MEMBER = "member";


  /**
   * Literal for the &lt;value&gt; element contained within the &lt;member&gt;
   * element of the XML-RPC &lt;struct&gt; element.
   */
  private static final String XML_RPC_STRUCTURE_MEMBER_VALUE = "value";


  /**
   * Literal for the &lt;name&gt; element contained within the &lt;member&gt;
   * element of the XML-RPC &lt;struct&gt; element.
   */
  private static final String XML_RPC_STRUCTURE_MEMBER_NAME = "name";


  /**
   * Container of member names.
   */
  private ArrayList structureMembers;


  /**
   * Container of RPCValues, one for each of the corresponding members defined
   * in structureMembers container.
   */
  private ArrayList structureValues;


  /**
   * Constructor - creates a structure with no members.
   * <p>
   * This constructor is used when a RPCValueStructure is to be build locally
   * and then translated to XML. Each member must be added manually.
   */

  public RPCValueStructure() {
    // Names and values are kept in two parallel lists; index i of one always belongs with index i
    // of the other, so every add must touch both.
    structureMembers = new ArrayList();
    structureValues = new ArrayList();
  }


  /**
   * Constructor.
   * <p>
   * Creates an structure from an XML-RPC &lt;struct&gt; element, and any
   * sub-element data.
   *
   * @param structureNode    the &lt;struct&gt; node from an XML-RPC message
   *                         from which this object can be created.
   * @exception              RPCParameterException raised if an unexpected
   *                         element is found, or nodes are missing.
   */
  public RPCValueStructure( Node structureNode ) throws RPCParameterException {
    // checks the name of the structure node is <struct>
    if ( XML_RPC_STRUCTURE.equals( structureNode.getNodeName() ) ) {
      // Both lists start empty; a struct element with no members parses to a structure of length
      // zero.
      structureMembers = new ArrayList();
      structureValues = new ArrayList();

      // process all of the members (<member&gt) of this structure
      Node[] children = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, structureNode );
      // Each element child must be a member element; anything else throws from parseStructMember
      // and stops the whole parse.
      for ( int i = 0; i < children.length; ++i ) {
        Node structMember = children[ i ];
        parseStructMember( structMember );
      }
      // Trimmed because a parsed structure only grows through addMemberValue.
      structureMembers.trimToSize();
      structureValues.trimToSize();
    } else {
      throw new RPCParameterException( "Expected " + XML_RPC_STRUCTURE + " as parameter type, received " + structureNode.getNodeName() );
    }

  }


  /**
   * method for parsing and processing structure members.
   * <p>
   * This method is used internally within the class - it is broken out for
   * readability.
   *
   * @exception           RPCParameterException raised if an unexpected element
   *                      is found at the &lt;member&gt; level.
   */
  private void parseStructMember( Node structMember ) throws RPCParameterException {
    // These flags catch duplicate name or value elements and, after the loop, a missing one.
    boolean nameElement = false;
    boolean valueElement = false;

    // checks the name of the member node is <member>
    if ( XML_RPC_STRUCTURE_MEMBER.equals( structMember.getNodeName() ) ) {
      // must be one name element, one value encountered
      Node[] children = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, structMember );

      // process each of the children (2 only)
      for ( int i = 0; i < children.length; ++i ) {
        // Children may come in either order, name then value or value then name.
        Node structMemberItem = children[ i ];

        if ( XML_RPC_STRUCTURE_MEMBER_NAME.equals( structMemberItem.getNodeName() ) ) {
          if ( !nameElement ) {
            // Member names are not checked for uniqueness during parsing, so a repeated name is
            // stored twice and lookups by name find only the first.
            structureMembers.add( XMLHelper.getChildTextNodesText( structMemberItem ) );
            nameElement = true;
          } else {
            throw new RPCParameterException( "Error, received structure member " + XML_RPC_STRUCTURE_MEMBER_NAME + " element twice" );
          }

        } else if ( XML_RPC_STRUCTURE_MEMBER_VALUE.equals( structMemberItem.getNodeName() ) ) {
          // an RPCValue type will handle the local atomic data type processing
          if ( !valueElement ) {
            // The value is added to its list as soon as it is seen; if the name comes later in the
            // same member, both still land at the same index.
            structureValues.add( new RPCValue( structMemberItem ) );
            valueElement = true;
          } else {
            throw new RPCParameterException( "Error, received structure member " + XML_RPC_STRUCTURE_MEMBER_VALUE + " element twice" );
          }

        } else {
          throw new RPCParameterException( "Unexpected element " + structMemberItem.getNodeName() + ", expected " + XML_RPC_STRUCTURE_MEMBER_NAME + " or " + XML_RPC_STRUCTURE_MEMBER_VALUE );
        }

      }

      // A member lacking a name or a value throws; the lists may already hold one half of this
      // member, but the exception abandons the whole object.
      if ( !valueElement || !nameElement ) {
        throw new RPCParameterException( "Invalid structure" );
      }

    } else {
      throw new RPCParameterException( "Unexpected element " + structMember.getNodeName() + ", expected " + XML_RPC_STRUCTURE_MEMBER );
    }

  }


  /**
   * Accessor for the number of members.
   *
   * @return    an integer representing the number of members defined for this structure.
   */
  public int getLength() {
    // The names list is the count; the values list has the same size whenever the object was fully
    // built.
    return structureMembers.size();
  }


  /**
   * Accessor for a given member's name.
   * <p>
   * Member names in the structure must be unique.
   *
   * @param index    the zero based index of the member name required.
   * @return         a String representing the name of this member of the structure.
   */
  public String getMemberName( int index ) {
    return ( String ) structureMembers.get( index );
  }


  /**
   * Returns all of the member names in an array.
   *
   * @return    an array with all of the member names of the RPCValueStructure.
   */
  public String[] getMemberNames() {
    // The result is a new array, so changing it does not alter the structure's names.
    String[] ret = new String[ structureMembers.size() ];
    for ( int i = 0; i < ret.length; ++i ) {
      ret[ i ] = ( String ) structureMembers.get( i );
    }
    return ret;
  }


  /**
   * Accessor for a member's RPCValue associated with a given index.
   * <p>
   *
   * @param index    the zero based index of the member name required.
   * @return         an RPCValue that represents the value of the associated member.
   */
  public RPCValue getMemberValue( int index ) {
    // Shares the index with getMemberName, which is how a name is paired with its value.
    return ( RPCValue ) structureValues.get( index );
  }


  /**
   * Accessor for a member's RPCValue associated with a given name.
   *
   * @param memberName    the name identifying the RPC value to return.
   * @return              an RPCValue that represents the data associated with
   *                      the requested member name. This method returns null if the member name is not found.
   */
  public RPCValue getMemberValue( String memberName ) {
    RPCValue val = null;

    // Lookup uses equals on the stored names and is linear; with duplicate names from parsing, the
    // first match wins.
    int member = structureMembers.indexOf( memberName );
    if ( member != -1 ) {
      val = ( RPCValue ) structureValues.get( member );
    }

    return val;
  }


  /**
   * Adds a named member to the structure with the associated RPCValue.
   *
   * @param memberName     the name identifying the new entry.
   * @param memberValue    the data of the new entry.
   * @return               a boolean set to true if the add was successful,
   *                       false if the requested member had existing data - which was unchanged.
   */
  public boolean addMemberValue( String memberName, RPCValue memberValue ) {
    // A name that exists but maps to a null value reads as absent here, so a second entry under
    // the same name can be added.
    boolean ret = ( getMemberValue( memberName ) == null );

    if ( ret ) {
      // Both lists get an entry together to keep them aligned by index.
      structureMembers.add( memberName );
      structureValues.add( memberValue );
    }

    return ret;
  }


  /**
   * Allocates the supplied value to the named member of the structure.
   * The existing data of the member is overwritten; a member that doesn't
   * exist is not added.
   *
   * @param memberName     the name identifying the RPC value to set.
   * @param memberValue    the data to allocate to the RPCValueStructure.
   * @return               a boolean set to true if the value did not
   *                       already exist (and nothing was set).
   */
  public boolean setMemberValue( String memberName, RPCValue memberValue ) {
    RPCValue val = getMemberValue( memberName );

    if ( val != null ) {
      // value already exists, this call overwrites existing data
      structureValues.set( structureMembers.indexOf( memberName ), memberValue );
    }

    // Returns true when nothing was set, false on success, the reverse of addMemberValue.
    return ( val == null );
  }


  /**
   * Returns an XML representation of an element of the XML-RPC data type.
   * This data would be embedded as a sub tree of the &lt;value&gt; element of an RPC Node.
   * <p>
   * An RPCStructure is comprised of a bunch of
   * &lt;member&gt;&lt;name&gt;...&lt;/name&gt;&lt;value&gt;...&lt;/value&gt;&lt;/member&gt; elements nested under
   * an &lt;struct&gt; element:
   * <br><code>
   * <pre>
        &lt;struct&gt;&lt;member&gt;&lt;name&gt;...&lt;/name&gt;&lt;value&gt;...&lt;value&gt;&lt;/member&gt;&lt;/struct&gt;
   * </pre>
   * </code>
   * <p>
   *
   * @param xmlDoc      the Document that any new child nodes are to be nested
   *                    within (nodes created from the Document object's factory methods).
   * @return            the &lt;struct&gt; tree as a DocumentFragment, ready to be embedded
   *                    under a &lt;value&gt; element.
   */
  public DocumentFragment getXML( Document xmlDoc ) {
    Node structNode = xmlDoc.createElement( XML_RPC_STRUCTURE );
    DocumentFragment docFragment = xmlDoc.createDocumentFragment();

    for ( int i = 0; i < getLength(); ++i ) {
      Node memberNode = xmlDoc.createElement( XML_RPC_STRUCTURE_MEMBER );

      // now for the name
      Node memberNameNode = xmlDoc.createElement( XML_RPC_STRUCTURE_MEMBER_NAME );
      // The name is written as a text node, so the Document escapes any markup characters in it.
      memberNameNode.appendChild( xmlDoc.createTextNode( getMemberName( i ) ) );
      memberNode.appendChild( memberNameNode );

      // A null stored value throws here, as getXML is called on it directly.
      memberNode.appendChild( getMemberValue( i ).getXML( xmlDoc ) );
      structNode.appendChild( memberNode );
    }

    // Members go out in insertion order; a struct with no members still yields an empty struct
    // element.
    docFragment.appendChild( structNode );

    return docFragment;
  }


  /**
   * Native java string method override
   *
   * @returns    a printable string representing the contents of this element and
   *             its sub elements.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer( "RPCValueStructure {" );
    // The iterator walks the names; previousIndex after next gives the index just read, used to
    // fetch the matching value.
    ListIterator iter = structureMembers.listIterator();

    // with listIterator we can crank both arrays (names and values) at the same index
    while ( iter.hasNext() ) {
      buff.append( '[' );
      buff.append( ( String ) iter.next() );
      buff.append( '=' );
      Object val = structureValues.get( iter.previousIndex() );
      // A null value prints as an empty right-hand side, such as [name=].
      if ( val != null ) {
        buff.append( val.toString() );
      }
      buff.append( ']' );
    }
    buff.append( '}' );

    return buff.toString();
  }

} // end of the RPCValueStructure class
