package com.gu.utils.xml.rpc;

import com.gu.utils.xml.XMLHelper;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This class represents a value as defined by the XML-RPC
 * specification.  Values are defined in XML as follows:<br>
 * <pre>
 * &lt;value&gt;
 *   &lt;int|i4|boolean|string|dateTime.iso8601|double&gt;value&lt;/int&gt;
 * </pre>
 *
 * Values too can be struct's or arrays of values, for example
 * a struct:
 * <pre>
 *
 *   &lt;member&gt;
 *     &lt;name&gt;high&lt;/name&gt;
 *     &lt;value&gt;&lt;int&gt;91&lt;/int&gt;&lt;/value&gt;
 *   &lt;/member&gt;
 *   &lt;member&gt;
 *     &lt;name&gt;low&lt;/name&gt;
 *     &lt;value&gt;&lt;int&gt;73&lt;/int&gt;&lt;/value&gt;
 *   &lt;/member&gt;
 * </pre>
 *
 * These various values can be wrapped into param tags and passed as
 * arguments to a specific command or returned as response values.<br><br>
 * Allowable value types are:
 * New types can be added to the internal data type but as for the XML-RPC spec,
 * the allowable value types must be:
 * <ul>
 * <li>XML_RPC_INT_VALUE</li>
 * <li>XML_RPC_BOOLEAN_VALUE</li>
 * <li>XML_RPC_STRING_VALUE</li>
 * <li>XML_RPC_DOUBLE_VALUE</li>
 * <li>XML_RPC_DATE_TIME_VALUE</li>
 * <li>XML_RPC_STRUCTURE_VALUE</li>
 * <li>XML_RPC_ARRAY_VALUE</li>
 * <li>XML_RPC_BINARY_VALUE</li>
 * </ul>
 *
 * Using the constructors or modifier methods, these value <code>Object</code>s are
 * built as exact types:
 * <pre>
 *   Integer and Long are int,
 *   Boolean is a boolean,
 *   Double and Float are double,
 *   Date and java.util.Calendar are dateTime.iso8601,
 *   RPCValueArray is an array,
 *   RPCValueStructure is a struct
 * </pre>
 *
 * All other data types are strings.  However, the <code>getValue()</code> function returns an object.
 *
 * @see RPCValueArray
 * @see RPCValueStructure
 */

public class RPCValue {
  // valid XML value types
  private static final String XML_RPC_INT = "int";
  /**
   * Both int and i4 are accepted on input; output always uses int.
   */
  private static final String XML_RPC_INT_OTHER = "i4";
  private static final String XML_RPC_BOOLEAN = "boolean";
  private static final String XML_RPC_STRING = "string";
  private static final String XML_RPC_DOUBLE = "double";
  private static final String XML_RPC_DATE_TIME = "dateTime.iso8601";
  /**
   * base64 is recognized on input but is rejected as not implemented.
   */
  public static final String XML_RPC_BINARY = "base64";
  private static final String XML_RPC_VALUE = "value";
  // valid RPCValue types
  public static final int XML_RPC_NO_VALUE = -1;
  public static final int XML_RPC_INT_VALUE = 0;
  public static final int XML_RPC_BOOLEAN_VALUE = 1;
  public static final int XML_RPC_STRING_VALUE = 2;
  public static final int XML_RPC_DOUBLE_VALUE = 3;
  public static final int XML_RPC_DATE_TIME_VALUE = 4;
  public static final int XML_RPC_BINARY_VALUE = 5;
  public static final int XML_RPC_STRUCTURE_VALUE = 6;
  public static final int XML_RPC_ARRAY_VALUE = 7;

  // object data
  private Object value;
  private int valueType;
  
  /**
   * Just create a blank value, set the value Object later.
   * None of the proper accessors will work until the value
   * object is set via a constructor.
   */
  public RPCValue() {
      // An empty value serializes as an empty boolean element, which this parser reads back as
      // Boolean false.
      valueType = XML_RPC_NO_VALUE;
      value = null;
  }

  /**
   * Create a single value. The value Object is
   * checked out and set it it's appropriate valueType. 
   */
  public RPCValue( Object value ) {
    // Type is chosen from the object's class; see setValue for the mapping.
    setValue( value );
  }

  /**
   * This constructor is for creating an XML-RPC array parameter.  The RPCValueArray
   * must be constructed first with all of its values.
   */
  public RPCValue( RPCValueArray arr ) {
    valueType = XML_RPC_ARRAY_VALUE;
    value = arr;
  }

  /**
   * This constructor is for creating an XML-RPC structure parameter.  The RPCValueStructure
   * must be constructed first with all of its values.
   */
  public RPCValue( RPCValueStructure struct ) {
    valueType = XML_RPC_STRUCTURE_VALUE;
    value = struct;
  }

  /**
   * Construct an RPCValue using a DOM valueNode.  In an XML-RPC document, this is inside the
   * XML-RPC &lt;value&gt; tag.
   * @throws RPCParameterException upon invalid data type encountered
   */
  public RPCValue( Node valueNode ) throws RPCParameterException {
    // the root node in the nodelist of nodes must have the %XML_RPC_VALUE% tag
    if( XML_RPC_VALUE.equals( valueNode.getNodeName() ) ) {
      // now take the children of this node, there should only be one
      Node nodes[] = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, valueNode );

      // make sure we only have one tag inside value
      if( nodes.length == 1 ) {
        // call the parser to evaluate this node
        parseRPCValue( nodes[0] );
      }
      else if( nodes.length == 0 ) {
        // a value with no type element holds a string
        value = XMLHelper.getChildTextNodesText( valueNode );
        valueType = XML_RPC_STRING_VALUE;
      }
      else throw new RPCParameterException( "Invalid value contains more than one element" );
    }
    else throw new RPCParameterException( "Unexpected tag " + valueNode.getNodeName() + ", expected " + XML_RPC_VALUE );
  }

  private void parseRPCValue( Node valueTypeNode ) throws RPCParameterException {
    if( XML_RPC_INT.equals( valueTypeNode.getNodeName() ) || XML_RPC_INT_OTHER.equals( valueTypeNode.getNodeName() )) {
      // parse the value here
      try {
        // Integer parsing rejects surrounding whitespace and values outside the 32-bit range,
        // turning them into a parameter exception.
        value = new Integer( XMLHelper.getChildTextNodesText( valueTypeNode ));
        valueType = XML_RPC_INT_VALUE;
      }
      catch( NumberFormatException nfe ) {
        throw new RPCParameterException("Value is not an integer: " + XMLHelper.getChildTextNodesText( valueTypeNode ));
      }
    }
    else if( XML_RPC_BOOLEAN.equals( valueTypeNode.getNodeName() ) ) {
      // Boolean parsing accepts only "true" ignoring case; "1", "0" and anything else become
      // false.
      value = new Boolean( XMLHelper.getChildTextNodesText( valueTypeNode ));
      valueType = XML_RPC_BOOLEAN_VALUE;
    }
    else if( XML_RPC_STRING.equals( valueTypeNode.getNodeName() ) ) {
      // An empty string element yields whatever text getChildTextNodesText returns for no
      // children.
      value = XMLHelper.getChildTextNodesText( valueTypeNode );
      valueType = XML_RPC_STRING_VALUE;
    }
    else if( XML_RPC_DOUBLE.equals( valueTypeNode.getNodeName() ) ) {
      try {
        value = new Double( XMLHelper.getChildTextNodesText( valueTypeNode ));
        valueType = XML_RPC_DOUBLE_VALUE;
      }
      catch( NumberFormatException nfe ) {
        throw new RPCParameterException("Value is not a double: " + XMLHelper.getChildTextNodesText( valueTypeNode ));
      }
    }
    else if( XML_RPC_DATE_TIME.equals( valueTypeNode.getNodeName() ) ) {
      // Only the compact form YYYYMMDDTHH:MM:SS is accepted; other ISO 8601 layouts fail.
      value = getDateFromISO8601Date( XMLHelper.getChildTextNodesText( valueTypeNode ));
      valueType = XML_RPC_DATE_TIME_VALUE;
    }
    else if( XML_RPC_BINARY.equals( valueTypeNode.getNodeName() ) ) {
      // TODO: add base 64 binary value here
      throw new RPCParameterException("base64 parameter has not been implemented");
    }
    // evaluate the array from XML
    else if( RPCValueArray.XML_RPC_ARRAY.equals( valueTypeNode.getNodeName() ) ) {
      // Arrays and structs parse recursively, so nested values fail with the same parameter
      // exception.
      value = new RPCValueArray( valueTypeNode );
      valueType = XML_RPC_ARRAY_VALUE;
    }
    // evaluate the struct from XML
    else if( RPCValueStructure.XML_RPC_STRUCTURE.equals( valueTypeNode.getNodeName() ) ) {
      value = new RPCValueStructure( valueTypeNode );
      valueType = XML_RPC_STRUCTURE_VALUE;
    }
    else throw new RPCParameterException( "Unknown value type " + valueTypeNode.getNodeName() );
  }

  /**
   * To determine the type of value, call this method.
   * @return valueType is one of the XML_RPC_* values
   */
  public int getValueType() {
    return valueType;
  }

  /**
   * Return the base object of whatever type this is.  When calling any
   * of the object <code>methodValue()</code> functions, use the <code>valueType</code>
   * class variable to check first.
   * @return an Object suitable for casting according to valueType
   */
  public Object getValue() { return value; }

  /**
   * If the value type is not known, set the value and let the RPCValue figure
   * out what type of value it is.  Allowable values are instances of any of
   * the java.lang types.  Other objects will have their <code>toString()</code>
   * method called and set as a string.  <code>NULL</code> objects will also be
   * treated as string and will be set as <code>new String();</code>
   * @param val is the Object to set.
   */
  public void setValue( Object val ) {
    // Null is stored as an empty string, so serialization never sees a null value.
    if( val == null ) {
      valueType = XML_RPC_STRING_VALUE;
      value = new String();
    }
    else {
        Class paramClass = val.getClass();
        if( Integer.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_INT_VALUE;
            value = val;
        }
        else if( Long.class.isAssignableFrom( paramClass )) {
            // this is always an integer in XML
            valueType = XML_RPC_INT_VALUE;
            // A Long keeps its object type under the int tag; values above the 32-bit range are
            // written out but an Integer parser would reject them on read.
            value = val;
        }
        else if( Boolean.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_BOOLEAN_VALUE;
            value = val;
        }
        else if( Double.class.isAssignableFrom( paramClass ) ||
                Float.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_DOUBLE_VALUE;
            value = val;
        }
        else if( Date.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_DATE_TIME_VALUE;
            // A Date is copied into a Calendar in the default time zone, since the formatter only
            // takes a Calendar.
            Calendar cal = Calendar.getInstance();
            cal.setTime( (Date)val);
            value = cal;
        }
        else if( Calendar.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_DATE_TIME_VALUE;
            value = val;
        }
        else if( RPCValueArray.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_ARRAY_VALUE;
            value = val;
        }
        else if( RPCValueStructure.class.isAssignableFrom( paramClass )) {
            valueType = XML_RPC_STRUCTURE_VALUE;
            value = val;
        }
        else {
            // all other values set as a string type
            valueType = XML_RPC_STRING_VALUE;
            // Any other object becomes its toString result, so type information is lost on the
            // wire.
            value = val.toString();
        }
    }
  }

  /**
   * Get this instance's DOM Element object that represents the entire value according to the
   * XML-RPC spec.  For each value type, an appopropriate tag is inserted into a <value></value>
   * tag:<br>
   * <pre>
   *   &lt;value&gt;
   *     &lt;string&gt;My string here&lt;/string&gt;
   *   &lt;/value&gt;<br>
   *   or<br>
   *   &lt;value&gt;
   *     &lt;int&gt;1&lt;/int&gt;
   *   &lt;/value&gt;<br>
   *   or<br>
   *   &lt;value&gt;
   *     &lt;struct&gt;
   *       &lt;member&gt;
   *         &lt;name&gt;member_name&lt;/name&gt;
   *         &lt;value&gt;
   *           &lt;string&gt;value&lt;/string&gt;
   *         &lt;/value&gt;
   *       &lt;/member&gt;<br>
   *       .<br>
   *       .<br>
   *       .<br>
   *     &lt;/struct&gt;
   *   &lt;/value&gt;<br>
   * </pre>
   *
   * @param xmlDoc is the Document Object which is needed to create new element DOM objects.
   * @return DocumentFragment object representing the instance data
   */
  public DocumentFragment getXML( Document xmlDoc ) {
    String val;
    DocumentFragment docFragment = xmlDoc.createDocumentFragment();
    Node valueNode = xmlDoc.createElement(XML_RPC_VALUE);

    // the typed value is wrapped in the <value> node
    switch( valueType ) {
      // Uses an empty boolean tag as a placeholder for an unset value.
      case XML_RPC_NO_VALUE:
        createXMLValue(xmlDoc, valueNode, XML_RPC_BOOLEAN, "");
      break;
      case XML_RPC_INT_VALUE:
      // we could have a Long or Integer
      if(Long.class.isAssignableFrom( value.getClass() )) 
        val = ((Long)value).toString(); 
      else val = ((Integer)value).toString();
      createXMLValue(xmlDoc, valueNode, XML_RPC_INT, val);
      break;
      case XML_RPC_BOOLEAN_VALUE:
      createXMLValue(xmlDoc, valueNode, XML_RPC_BOOLEAN, ((Boolean)value).toString());
      break;
      case XML_RPC_STRING_VALUE:
      createXMLValue(xmlDoc, valueNode, XML_RPC_STRING, (String)value);
      break;
      case XML_RPC_DOUBLE_VALUE:
      // we could have a Double or Float
      createXMLValue(xmlDoc, valueNode, XML_RPC_DOUBLE, value.toString());
      break;
      case XML_RPC_DATE_TIME_VALUE:
      createXMLValue( xmlDoc, valueNode, XML_RPC_DATE_TIME, formatISO8601Date((Calendar)value));
      break;
      case XML_RPC_STRUCTURE_VALUE:
      valueNode.appendChild( ((RPCValueStructure)value).getXML( xmlDoc ) );
      break;
      case XML_RPC_ARRAY_VALUE:
      valueNode.appendChild( ((RPCValueArray)value).getXML( xmlDoc ) );
      break;
    }

    // return this node with the tag and value
    docFragment.appendChild( valueNode );
    return docFragment;
  }

  private void createXMLValue( Document xmlDoc, Node parent, String valueType, String value ) {
    // create a new node, <valueType></valueType>, and stick the value in
    Node valueTypeNode = xmlDoc.createElement( valueType );
    Node valueNode = xmlDoc.createTextNode( value );
    valueTypeNode.appendChild( valueNode );
    parent.appendChild( valueTypeNode );
  }

  private void formatInt(int intValue, StringBuffer buff) {
      // pad single digits with a leading zero
      if( intValue < 10 ) buff.append('0');
      buff.append( intValue );
  }
  private String formatISO8601Date( Calendar cal ) {
      // The capacity is only a size hint of 17 characters; a year with more or fewer than four
      // digits changes the real length.
      StringBuffer isoDate = new StringBuffer( "YYYYMMDDTHH:MM:SS".length());
      isoDate.append( cal.get( Calendar.YEAR ));
      // Calendar months count from zero, so January, which is 0, is written as 01.
      formatInt( cal.get( Calendar.MONTH )+1, isoDate );
      formatInt( cal.get( Calendar.DAY_OF_MONTH ), isoDate );
      isoDate.append('T');
      formatInt( cal.get( Calendar.HOUR_OF_DAY ), isoDate);
      isoDate.append(':');
      formatInt( cal.get( Calendar.MINUTE ), isoDate);
      isoDate.append(':');
      formatInt( cal.get( Calendar.SECOND ), isoDate);
      return isoDate.toString();
  }

  private Calendar getDateFromISO8601Date( String iso8601date ) throws RPCParameterException {
    Calendar cal = Calendar.getInstance();

    // Checks only length and separator positions; month 13 or day 40 passes and is then resolved
    // leniently by Calendar.
    if( iso8601date.length() == "YYYYMMDDTHH:MM:SS".length() &&
        iso8601date.charAt(8) == 'T' && iso8601date.charAt(11) == ':' &&
        iso8601date.charAt(14) == ':') 
        {
           try {
               cal.set( Calendar.YEAR, Integer.parseInt( iso8601date.substring(0,4) ));
               // Subtracting one converts the written month back to Calendar's zero-based month.
               cal.set( Calendar.MONTH, Integer.parseInt( iso8601date.substring(4,6) )-1);
               cal.set( Calendar.DAY_OF_MONTH, Integer.parseInt( iso8601date.substring(6,8) ));
               cal.set( Calendar.HOUR_OF_DAY, Integer.parseInt( iso8601date.substring(9,11) ));
               cal.set( Calendar.MINUTE, Integer.parseInt( iso8601date.substring(12,14) ));
               cal.set( Calendar.SECOND, Integer.parseInt( iso8601date.substring(15,17) ));
               // The text has no milliseconds, so none are kept from Calendar.getInstance.
               cal.set( Calendar.MILLISECOND, 0 );
            }
            catch( NumberFormatException nfe ) {
               throw new RPCParameterException( "Invalid ISO 8601 formatted date " + iso8601date );
            }
           return( cal );
        }
        throw new RPCParameterException( "Invalid ISO 8601 formatted date " + iso8601date );
    }

    public String toString() {
      String str = null;

      if( valueType == XML_RPC_DATE_TIME_VALUE ) {
        StringBuffer buff = new StringBuffer();
        Calendar cal = (Calendar)value;

        // The display form is DD/MM/YYYY HH:MM:SS; 2024 is passed to formatInt but needs no
        // padding.
        formatInt(cal.get(Calendar.DAY_OF_MONTH), buff);
        buff.append('/');
        formatInt(cal.get(Calendar.MONTH)+1, buff);
        buff.append('/');
        formatInt(cal.get(Calendar.YEAR), buff);
        buff.append(' ');
        formatInt(cal.get(Calendar.HOUR_OF_DAY), buff);
        buff.append(':');
        formatInt(cal.get(Calendar.MINUTE), buff);
        buff.append(':');
        formatInt(cal.get(Calendar.SECOND), buff);
        str = buff.toString();
      }
      else {
        // An unset value has a null value field, shown as "null".
        str = String.valueOf( value );
      }
      return str;
    }
}
