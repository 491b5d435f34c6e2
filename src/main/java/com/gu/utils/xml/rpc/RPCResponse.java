package com.gu.utils.xml.rpc;

import com.gu.utils.xml.XMLHelper;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents all possible RPC responses according to the
 * XML-RPC specifications. It can be constructed from an XML Document
 * object or built up using the blank constructor.<br>
 *
 * To create an RPC response:<br>
 * <pre>
 *
 * RPCResponse rpcResp = new RPCResponse();
 *
 * if( successful_response ) {
 *   RPCValue nextValue;
 *   ...
 *   // add any response values
 *   while( more_values_to_add ) {
 *     ...
 *     rpcResp.addResponseValue( nextValue );
 *     ...
 *   }
 * }
 * else {
 *   // add any valid message data
 *   rpcResp.setResponse( RPCResponse.RESPONSE_FAULT );
 *   rpcResp.setResponseError( 1, "Bad things happened!" );
 * }
 *
 * </pre>
 *
 * @see RPCRequest
 * @see com.gu.utils.xml.rpc.RPCRequest
 */
public class RPCResponse {
  // This denotes a successful response to an RPC call
  public static final int RESPONSE_OK = 0;
  // This denotes a failure response to an RPC call according to XML-RPC specs.
  // A <fault> element was present in the message
  public static final int RESPONSE_FAULT = 1;
  // This denotes an unrecognized response message according to XML-RPC specs.
  public static final int RESPONSE_INVALID = 2;
  // This denotes a parsing error has occurred in the XML document
  public static final int PARSE_ERROR_CODE = -100;
  /**
   * A zero code marks success; parseParams and toString both rely on it meaning no error has been
   * set.
   */
  public static final int NO_ERROR_CODE = 0;

  private static final String XML_RPC_ROOT = "methodResponse";
  private static final String XML_RPC_FAULT = "fault";
  private static final String XML_RPC_FAULT_CODE = "faultCode";
  private static final String XML_RPC_FAULT_STRING = "faultString";
  private static final String XML_RPC_VALUE = "value";
  private static final String XML_RPC_PARAMS = "params";
  private static final String XML_RPC_PARAM = "param";

  // XML document parsing information objects
  private static DocumentBuilderFactory builder = null;

  // object data
  private int responseType;
  private String errorText;
  private int errorCode;
  private ArrayList responseValues;

  /**
   * A blank constructor allows the caller to build a non-fault
   * response and add individual response values.  If the response
   * is a fault, initialization of <code>responseType, errorCode,
   * and errorText</code> should be set to apppropriate values.
   */
  public RPCResponse( ) {
    // The shared factory must exist before getXML, which calls builder.newDocumentBuilder without
    // a null check.
    createXMLDocBuilder( );
    responseValues = new ArrayList( );
    // responseType starts at its default of zero, which equals RESPONSE_OK.
    errorCode = NO_ERROR_CODE;
  }

  /**
   * Parses an XML response from an XML-RPC server into manageable data.  The
   * <pre>RPCResponse</pre> object now has the response values or the fault
   * information.
   * @param commandResponse is a DOM object representation of the parsed response.
   */
  public RPCResponse( Document commandResponse ) {
    createXMLDocBuilder( );
    responseValues = new ArrayList( );
    // Parsing writes errors through setError, so a bad document yields RESPONSE_INVALID with
    // PARSE_ERROR_CODE and no exception.
    errorCode = NO_ERROR_CODE;

    // process the document now
    parseDoc( commandResponse );
  }
  private static synchronized void createXMLDocBuilder() {
      if( builder == null ) {
          builder = DocumentBuilderFactory.newInstance( );
          builder.setNamespaceAware(true);
          builder.setValidating(false);
          builder.setIgnoringElementContentWhitespace(true);
      }
  }

  /**
   * Sets type, code and text together so a parse failure never leaves a stale success code behind.
   */
  private void setError( int errorType, String errorMessage, int errorCode ) {
    this.responseType = errorType;
    this.errorCode = errorCode;
    errorText = errorMessage;
  }

  private void parseDoc( Document xmlDoc ) {
      Element root = xmlDoc.getDocumentElement();
      if(XML_RPC_ROOT.equals(root.getTagName())) {
      // Only element children count; text and comments between tags are skipped, so whitespace
      // does not break the one-child rule.
      Node[] responseTypeElements = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, root );

      // this needs to be either a fault or methodResponse/params
      if( responseTypeElements.length != 1 ) {
      // Zero children, as with an empty methodResponse, is also reported as invalid.
      setError( RESPONSE_INVALID, "Invalid response, there should only be one element after methodResponse", PARSE_ERROR_CODE );
    }
    else {
      // process a fault
      if( XML_RPC_FAULT.equals(responseTypeElements[0].getNodeName()) ) 
          parseFault( responseTypeElements[0] );
      // process response params
      else if( XML_RPC_PARAMS.equals(responseTypeElements[0].getNodeName()) ) 
          parseParams( responseTypeElements[0] );
      else 
          setError( RESPONSE_INVALID, "Invalid response, expected <" + XML_RPC_FAULT + "> or <" + XML_RPC_PARAMS +
                    "> element but received " + responseTypeElements[0].getNodeName(), PARSE_ERROR_CODE );
      }
    }
      else setError( RESPONSE_INVALID, "Invalid response, received " + root.getTagName() + " in root element instead of " + XML_RPC_ROOT, PARSE_ERROR_CODE );
  }

  private void parseFault( Node faultNode ) {
      // The fault must hold exactly one element, the value that wraps the fault struct.
      Node[] structs = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, faultNode );
      // should have one value with one struct inside
      if( structs.length != 1 ) {
      setError( RESPONSE_INVALID, "There should only be one element after " + XML_RPC_FAULT, PARSE_ERROR_CODE );
    }
      else {
        // If the value is not a struct the cast throws ClassCastException, which marks the
        // response invalid.
        try {
            // the struct value
            RPCValue faultValue = new RPCValue( structs[0] );
            // now lookup the members
            RPCValueStructure faultStruct = (RPCValueStructure)faultValue.getValue();
            RPCValue errorMsg = faultStruct.getMemberValue( XML_RPC_FAULT_STRING );
            RPCValue errorCode = faultStruct.getMemberValue( XML_RPC_FAULT_CODE );
            // faultString must be a string and faultCode an int; an i4 tag also maps to the int
            // type.
            if( errorMsg == null || errorMsg.getValueType() != RPCValue.XML_RPC_STRING_VALUE ) {
                setError( RESPONSE_INVALID, "Did not receive correct fault response " + XML_RPC_FAULT_STRING, PARSE_ERROR_CODE );
            }
            else if( errorCode == null || errorCode.getValueType() != RPCValue.XML_RPC_INT_VALUE ) {
                setError( RESPONSE_INVALID, "Did not receive correct fault response " + XML_RPC_FAULT_CODE, PARSE_ERROR_CODE );
            }
            else {
                // A well-formed fault is stored as RESPONSE_FAULT carrying the server's own code
                // and message.
                setError( RESPONSE_FAULT, (String)errorMsg.getValue(), ((Integer)errorCode.getValue()).intValue() );
            }
        }
        catch( RPCParameterException pe ) {
            setError( RESPONSE_INVALID, pe.getMessage(), PARSE_ERROR_CODE );
        }
        catch( ClassCastException ce ) {
            setError( RESPONSE_INVALID, "Did not receive a fault structure", PARSE_ERROR_CODE );
        }
    }
  }

  // there may be many params in this response
  private void parseParams( Node paramsNode ) {
    Node[] paramsList = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, paramsNode );
    // Parsing stops at the first error because setError sets a non-zero code, though values added
    // before it stay in the list.
    for( int i = 0; i < paramsList.length && errorCode == NO_ERROR_CODE; i++ ) {
      Node paramNode = paramsList[i];

      // this should be a <param> node
      if( XML_RPC_PARAM.equals( paramNode.getNodeName() )) {
      // now get the <value>
      Node[] valueList = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, paramNode );

      // there must be exactly one <value> inside the <param>
      if( valueList.length != 1 ) {
          setError( RESPONSE_INVALID, "There should only be one element after "+XML_RPC_PARAM, PARSE_ERROR_CODE );
      }
      else {
          try {
              // Each value is added in document order, so index i matches the i-th param.
              responseValues.add( new RPCValue( valueList[0] ));
          }
          catch( RPCParameterException pe ) {
              setError( RESPONSE_INVALID, pe.getMessage(), PARSE_ERROR_CODE );
          }
         }
      }
      else {
        setError( RESPONSE_INVALID, "Error in element, expected "+XML_RPC_PARAM+" but received " +
                  paramNode.getNodeName(), PARSE_ERROR_CODE );
      }
    }
  }

  /**
   * Freshly parsed success responses report RESPONSE_OK because the field was never set.
   */
  public int getResponse() {
    return responseType;
  }

  public void setResponse( int responseType ) {
    this.responseType = responseType;
  }

  public int getResponseErrorCode( ) {
    return errorCode;
  }

  public String getResponseErrorText( ) {
    return errorText;
  }

  /**
   * Does not change the response type; callers must also call setResponse with RESPONSE_FAULT for
   * getXML to emit a fault.
   */
  public void setResponseError( int errorCode, String errorText ) {
    this.errorText = errorText;
    this.errorCode = errorCode;
  }

  public int getResponseValuesLength( ) {
    return responseValues.size();
  }

  public RPCValue getResponseValue( int index ) {
    return (RPCValue)responseValues.get( index );
  }

  public void addResponseValue( RPCValue val ) {
    responseValues.add( val );
  }

  public Document getXML( ) throws ParserConfigurationException {
    DocumentBuilder docBuilder = builder.newDocumentBuilder( );
    Document xmlDoc = docBuilder.newDocument( );

    Node rootNode = xmlDoc.createElement( XML_RPC_ROOT );

    // Any invalid response is also serialized as a fault, so a parse error can be sent back to a
    // client.
    if( responseType == RESPONSE_FAULT || responseType == RESPONSE_INVALID )
        addResponseFault( xmlDoc, rootNode );
    else
        addResponseValues( xmlDoc, rootNode );
    xmlDoc.appendChild( rootNode );

    return xmlDoc;
  }

  private void addResponseFault( Document xmlDoc, Node rootNode ) {
    // now, the fault wraps the value
    Node faultNode = xmlDoc.createElement( XML_RPC_FAULT );
    // now the value wraps the struct
    Node faultValueNode = xmlDoc.createElement( XML_RPC_VALUE );
    // now the struct is put inside the value
    RPCValueStructure faultStruct = new RPCValueStructure( );
    // The fault code is written as an Integer, so a parsed fault round-trips through the int check
    // in parseFault.
    faultStruct.addMemberValue( XML_RPC_FAULT_CODE, new RPCValue(new Integer(errorCode)));
    faultStruct.addMemberValue( XML_RPC_FAULT_STRING, new RPCValue(errorText));
    faultValueNode.appendChild( faultStruct.getXML( xmlDoc ));
    faultNode.appendChild( faultValueNode );
    rootNode.appendChild( faultNode );
  }

  private void addResponseValues( Document xmlDoc, Node rootNode ) {
    Node responseParamsNode = xmlDoc.createElement( XML_RPC_PARAMS );
    RPCValue val;

    for( int i = 0; i < responseValues.size(); i++ ) {
      Node paramNode = xmlDoc.createElement( XML_RPC_PARAM );
      val = getResponseValue( i );
      paramNode.appendChild( val.getXML( xmlDoc ));
      responseParamsNode.appendChild( paramNode );
    }
    rootNode.appendChild( responseParamsNode );
  }

  public String toString() {
      StringBuffer buff = new StringBuffer( "RPCResponse:\n");
      // A non-zero code prints the error instead of values, even when values were added.
      if( errorCode == NO_ERROR_CODE ) {
    for( int i = 0; i < responseValues.size(); i++ ) 
        buff.append( getResponseValue(i) );
      }
    else {
        buff.append("Error Code=");
        buff.append( errorCode );
        buff.append(", ");
        buff.append("Error Text=");
        buff.append( errorText );
    }
    return buff.toString();
  }
}
