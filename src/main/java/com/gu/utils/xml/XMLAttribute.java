package com.gu.utils.xml;

import org.w3c.dom.Attr;

/**	Represents an XML attribute name-value pair.
 *
 */
public class XMLAttribute
{
	public String name;
	public String value;

	/** Constructor used to create XMLAttribute.
	 * 
	 * @param	attr	The DOM attribute object to use.
	 */
	public XMLAttribute( Attr attr )
	{
		// Names are lower-cased, so lookups on attributes must not rely on the original case.
		name = attr.getNodeName().toLowerCase();
		value = attr.getNodeValue();
	}
}
