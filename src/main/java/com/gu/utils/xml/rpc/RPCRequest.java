package com.gu.utils.xml.rpc;

import com.gu.utils.xml.XMLHelper;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class represents an RPC command request according to the
 * XML-RPC specifications. It can be constructed from an XML Document
 * object or by using the method name and parameter values.
 *
 * So to process an incoming request you could use the following:
 * <pre>
 *
 * RPCRequest req = new RPCRequest( doc );
 *
 *
 * if( req.getMethodName().equals("date") ) {
 *   ...
 * }
 * else if( req.getMethodName().equals("time") ) {
 *   ...
 * }
 * ...
 * </pre>
 *
 * Alternately you could create a request to pass to an RPC server
 * that only expects <code>String</code> arguments like this:
 * <pre>
 * String commandName = "sampleCommand";
 * String[] args = new String[]{ "arg1", "arg2", "arg3" };
 *
 * RPCRequest req = new RPCRequest( commandName, args );
 * Document requestDoc = req.getXML( );
 * ...
 * </pre>
 *
 * @see RPCResponse
 * @see com.gu.utils.xml.rpc.RPCResponse
 */
public class RPCRequest {
  private static final String XML_RPC_METHOD_CALL = "methodCall";
  private static final String XML_RPC_METHOD_NAME = "methodName";
  private static final String XML_RPC_PARAMS = "params";
  private static final String XML_RPC_PARAM = "param";

  // XML document parsing information objects
  private static DocumentBuilderFactory builder = null;

  // object data
  private String command;
  private RPCValue[] commandArgs;

  /**
   * Parses an XML request from an XML-RPC client into manageable data.  The
   * <pre>RPCRequest</pre> object now has the command name.
   *
   * @param xmlDoc is a DOM object representation of the parsed request.
   * @throws RPCException if the xmlDoc is not a valid request
   */
  public RPCRequest(Document xmlDoc) throws RPCException {
    Element root = xmlDoc.getDocumentElement();

    // The root must be exactly methodCall; the tag name is compared as written, including any
    // prefix.
    if(XML_RPC_METHOD_CALL.equals(root.getTagName())) {
      // Only the first methodName and params children are looked up; extra or out-of-order
      // siblings are not rejected.
      Node methodNameNode = XMLHelper.getFirstChildElement( XML_RPC_METHOD_NAME, root );
      Node paramsNode = XMLHelper.getFirstChildElement( XML_RPC_PARAMS, root );
      if(methodNameNode != null) {
        // TODO: should check the next node after the method name is a <params>
        command = XMLHelper.getChildTextNodesText( methodNameNode );

        if( paramsNode != null ) {
          initDocBuilder( );
          parseParams( paramsNode );
        }
        else {
          throw new RPCException("Invalid request, could not find <"+XML_RPC_PARAMS+"> element");
        }
      }
      else {
        throw new RPCException("Invalid request, could not find <"+XML_RPC_METHOD_NAME+"> element");
      }
    }
    else {
      throw new RPCException("Invalid root element, expected <" + XML_RPC_METHOD_CALL +
                                        ">, received <" + root.getTagName() + ">");
    }
  }

  /**
   * Reads the value of each param, in document order, into commandArgs.
   */
  private void parseParams( Node paramsNode ) throws RPCException {
    Node[] paramsList = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, paramsNode );
    commandArgs = new RPCValue[ paramsList.length ];
    for( int i = 0; i < paramsList.length; i++ ) {
      Node[] valueList = XMLHelper.getChildNodesOfType( Node.ELEMENT_NODE, paramsList[i] );
      if( !XML_RPC_PARAM.equals( paramsList[i].getNodeName() ) || valueList.length != 1 ) {
        throw new RPCException("Invalid request, each <"+XML_RPC_PARAM+"> must hold one value");
      }
      commandArgs[i] = new RPCValue( valueList[0] );
    }
  }

  /**
   * This constructor builds a request object from the command
   * name and an array of string arguments.
   * @param command is the name of the command to process
   * @param commandArgs String arguments for the command or an empty array if no arguments.
   */
  public RPCRequest(String command, Object[] commandArgs) {
    // The factory is static and shared by all instances; it is created lazily on first use with no
    // synchronization.
    initDocBuilder( );
    this.command = command;

    if(commandArgs != null) {
      this.commandArgs = new RPCValue[ commandArgs.length ];
      for(int i = 0; i < commandArgs.length; i++)
        this.commandArgs[i] = new RPCValue(commandArgs[i]);
    }
    else {
      // A null argument array becomes an empty array so the serializer always finds a non-null
      // array for built requests.
      this.commandArgs = new RPCValue[0];
    }
  }

  /**
   * Namespace-aware, non-validating, ignoring element whitespace; only the first call configures
   * the shared factory.
   */
  private static synchronized void initDocBuilder() {
    if( builder == null ) {
      builder = DocumentBuilderFactory.newInstance();
      builder.setNamespaceAware(true);
      builder.setValidating(false);
      builder.setIgnoringElementContentWhitespace(true);
    }
  }

  /**
   * Each call builds a new document, so getXML can be called repeatedly without sharing nodes
   * between documents.
   */
  private Document buildRequestDocument( ) throws ParserConfigurationException {
    DocumentBuilder docBuilder = builder.newDocumentBuilder( );
    Document xmlDoc = docBuilder.newDocument( );

    Node rootNode = xmlDoc.createElement( XML_RPC_METHOD_CALL );
    addMethodName( xmlDoc, rootNode );
    addMethodParameters( xmlDoc, rootNode );
    // The root is attached last, after its children are filled in; the resulting order is
    // methodName then params.
    xmlDoc.appendChild( rootNode );

    return xmlDoc;
  }

  private Node addMethodName( Document xmlDoc, Node parent ) {
    Node methodName = xmlDoc.createElement( XML_RPC_METHOD_NAME );
    Text method = xmlDoc.createTextNode( command );
    methodName.appendChild( method );
    parent.appendChild( methodName );
    return methodName;
  }

  private Node addMethodParameters( Document xmlDoc, Node parent ) {
    Node parametersNode = xmlDoc.createElement( XML_RPC_PARAMS );

    // put in any of the parameters here that will automatically get wrapped
    // by the correct XML tags
    if( commandArgs != null ) {
      for(int i = 0; i < commandArgs.length; i++) {
        RPCValue paramValue = commandArgs[i];
        Node paramNode = xmlDoc.createElement( XML_RPC_PARAM );
        // getXML returns a fragment, so appending it places the value element directly under
        // param.
        paramNode.appendChild( paramValue.getXML( xmlDoc ));
        parametersNode.appendChild( paramNode );
      }
    }

    parent.appendChild( parametersNode );
    return parametersNode;
  }

  public Document getXML( ) throws ParserConfigurationException {
    return buildRequestDocument( );
  }

  public String getMethodName() {
    return command;
  }

  public RPCValue[] getParameters() {
    return commandArgs;
  }
}
