package com.gu.utils.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**	An XMLNode models the contents of an XML document. An XMLNode
 *  contains it's type name, any attributes it may have, it's data
 *  (if it is a leaf node), and any child XMLNodes.
 * 
 */
public class XMLNode
{

	/** Indicator of non-textual data.
	 */
	public static final short DATA_TYPE_NONE = Node.ELEMENT_NODE;

	/**
	 * An attribute with this name, matched case-insensitively, is kept apart and not included in
	 * the attribute list.
	 */
	private static final String DEFAULT_NAME_NODE = "name";

	
	private XMLNode parent = null;

	private ArrayList childNodes;
	private ArrayList attributes;

	private XMLAttribute name = null;

	/** The name of the node */
	public String type = null;

	/** The data, if a leaf node */
	public String data = null;

	/** The type of data, for non-textual nodes */
	public short dataType = DATA_TYPE_NONE;


	/**	Constructor.
	 * 
	 * @param	parent	Parent XMLNode, or null.
	 * @param	elem	DOM node.
	 */
	XMLNode( XMLNode parent, Node elem )
	{
		if( parent != null )
		{
			this.parent = parent;
			// Registering the node with its parent here is what builds the tree; there is no other
			// way to add a child.
			this.parent.addChildNode( this );
		}

		type = elem.getNodeName();

		if( elem.getNodeType() == Node.ELEMENT_NODE )
		{
			setAttributes( elem.getAttributes() );
		}
	}


	// Create XMLAttributes
	private void setAttributes( NamedNodeMap nodeMap )
	{
		if( nodeMap == null )
		{
			return;
		}

		int listLen = nodeMap.getLength();
		if( listLen > 0 )
		{
			// The list stays null when an element has no attributes.
			attributes = new ArrayList( listLen );

			for( int i = 0; i < listLen; i++ )
			{
				Node n = nodeMap.item( i );
				if( n.getNodeType() != Node.ATTRIBUTE_NODE )
				{
					// An attribute map should hold only attribute nodes, so anything else is
					// treated as a broken invariant.
					throw new AssertionError( "Node named " +
									 n.getNodeName() +
									 " should be an attribute but it is of type " + n.getNodeType() );
				}

				Attr nAttr = ( Attr )n;

				XMLAttribute attr = new XMLAttribute( nAttr );
				// If several attributes match, the last one seen wins.
				if( attr.name.equalsIgnoreCase(DEFAULT_NAME_NODE) )
				{
					name = attr;
				} else
				{
					attributes.add( attr );
				}
			}
		}
	}


	// Add child node
	private void addChildNode( XMLNode childNode )
	{
		if( this.childNodes == null )
		{
			this.childNodes = new ArrayList();
		}

		this.childNodes.add( childNode );
	}


	/** Retrieve node's attributes.
	 *  @return	Node's attributes, or null if none.
	 */
	public ArrayList getAttributes()
	{
		return( this.attributes );
	}


	/** Retrieve node's "name=" attribute.
	 *  @return	Node's name attribute, or null.
	 */
	public XMLAttribute getNameAttribute()
	{
	    return( this.name );
	}
	
	/**
	 * Retrieve Node's named attribute.
	 * @param name The name of the attribute to get.
	 * @return The XMLAttribute with the supplied name, or null. If multiple Attributes with
	 * the same name exist, only the last one will be returned.
	 */
	public XMLAttribute getAttribute(String name) {
	  ArrayList attributes = getAttributes();
	  XMLAttribute ret = null;
	  if (attributes == null)
	    return ret;
	  Iterator iter = attributes.iterator();
	  while(iter.hasNext()) {
	    XMLAttribute attr = (XMLAttribute)iter.next();
	    // The last match wins, and the name attribute is never found here because it is stored
	    // separately.
	    if(attr.name.equalsIgnoreCase(name))
	      ret = attr;
	  }
	  
	  return ret;
	}

	/** Retrieve child nodes.
	 * 
	 * @return	Child nodes, or <P>null</P> if none.
	 */
	public Iterator getChildNodes()
	{
		if( childNodes == null )
		{
			return( null );
		}

		return( childNodes.iterator() );
	}


	/** Retrieve child nodes of given type.
	 * 
	 * @param	nodeType	Requested type of child nodes.
	 * @return	Child nodes that match, or empty.
	 */
	public Iterator getChildNodes( String nodeType )
	{
		Iterator childIter = getChildNodes();
		List ret = new ArrayList();

		if( childIter != null)
		{

			while( childIter.hasNext() )
			{
				XMLNode node = ( XMLNode )childIter.next();
				// Matching ignores case, which differs from XMLHelper's exact match.
				if( node.type.equalsIgnoreCase( nodeType ) )
				{
					ret.add( node );
				}
			}
		}

		return( ret.iterator() );
	}

	/**	Retrieve a child node of a specified type.
	 * 
	 * @param	nodeType	Type of node to retrieve.
	 * @return	Requested child node, or null.
	 */
	public XMLNode getChildNode( String nodeType )
	{
		Iterator childIter = getChildNodes();
		XMLNode ret = null;

		if( childIter != null )
		{
			while( childIter.hasNext() )
			{
				XMLNode node = ( XMLNode )childIter.next();
				// The last matching child is returned, not the first one.
				if( node.type.equalsIgnoreCase( nodeType ) )
				{
					ret = node;
				}
			}
		}

		return( ret );
	}


	// Set the data for the Node; only text nodes are handled.
	void setData( Node n )
	{
		boolean gotData = false;

		switch( n.getNodeType() )
		{
			case Node.TEXT_NODE:
				// When several text nodes are present, each one overwrites the data set before it.
				data = getDataStringNoWhiteSpace( n.getNodeValue() );

				if( data.length() > 0 )
				{
					gotData = true;
				} else
				{
					// Whitespace-only text is not kept, so the node's data stays null.
					this.data = null;
				}
				break;
			case Node.ELEMENT_NODE:
			default:
				break;
		}

		if( gotData )
		{
			this.dataType = n.getNodeType();
		}
	}


	// Get the contents of a node, stripping out any leading whitespace
	private String getDataStringNoWhiteSpace( String in )
	{
		StringBuffer str = new StringBuffer( in );
		char c;
		int endWS = 0;
		boolean countingWS = true;

		for( int i = 0; ( i < str.length() ) && countingWS; i++ )
		{
			c = str.charAt( i );
			// Only spaces, newlines and tabs count, so carriage returns survive; trailing
			// whitespace is kept.
			if( c == ' ' || c == '\n' || c == '\t' )
			{
				endWS++;
			} else
			{
				countingWS = false;
			}
		}

		if( endWS > 0 )
		{
			// An all-whitespace input gives an empty string, for example "  \n" becomes "".
			if( endWS >= str.length() )
			{
				str.setLength( 0 );
			} else
			{
				str = new StringBuffer( str.toString().substring( endWS ) );
			}
		}

		return( str.toString() );
	}


	/** Discards the node and any of its child nodes. This call is required
	 *  to avoid memory leaks!
	 */
	public void discard()
	{
	    Iterator children = getChildNodes();
	    // The parent link is cut before recursing so that each subtree is detached.
	    parent = null;
	    while (children != null && children.hasNext() )
	    {
	        XMLNode xNode = (XMLNode)children.next();
	        xNode.discard();
	    }
	    childNodes = null;
	    if (attributes != null)
	    {
	        // Release the attribute list.
	        attributes = null;
	    }
	}

}
