package com.gu.utils.xml;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Reading of XML files from URLs
 * 
 */
public class ReadXML
{

	private String xmlSource = null;

	private Document document = null;

	private XMLNode rootNode = null;

	/**
	 * Constructor for reading the XML contents of a file
	 * 
	 * @param	filename	file with XML to read in
	 * @throws CannotParseDocumentException
	 */
	public ReadXML( String filename ) throws CannotParseDocumentException
	{
		xmlSource = filename;
		
		// Parsing happens in the constructor, so an instance exists only if the document parsed.
		init();
	}


	/**
	 * Constructor for reading the XML contents from the URL
	 * 
	 * @param	url	The URL from which to read the XML.
	 * @throws CannotParseDocumentException
	 */
	public ReadXML( URL url ) throws CannotParseDocumentException
	{
		// The URL is passed on as a string because DocumentBuilder.parse accepts a URI string.
		xmlSource = url.toString();

		init();
	}


	private void init() throws CannotParseDocumentException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);

		try
		{
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both features must be off so that neither general nor parameter external entities
			// are fetched during parsing.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			// An unsupported feature throws ParserConfigurationException and is reported as a
			// builder failure.
			document = builder.parse(xmlSource);
		} catch (ParserConfigurationException s)
		{
			throw new CannotParseDocumentException("Cannot access an XML document builder", s );
		} catch (IOException io )
		{
			throw new CannotParseDocumentException("A network error occurred accessing the document at " + xmlSource, io );
		} catch( IllegalArgumentException ia )
		{
			// A null or malformed source makes parse throw IllegalArgumentException, which is
			// reported here.
			throw new CannotParseDocumentException("The URL " + xmlSource + " is illegal", ia );
		} catch (SAXException se)
		{
			throw new CannotParseDocumentException("Cannot parse the XML document " + xmlSource, se );
		}

		getDocument();
	}


	// Determines root and turns tree into XMLNodes
	private void getDocument() 
	{
		Node e = document.getDocumentElement();

		// defined here as the rootNode is stateful.
		rootNode = new XMLNode( null, e );

		// The root is built first so that every descendant has a parent to attach to.
		setNodes( rootNode, e.getChildNodes() );
	}


	// Method to iterate through a built NodeTree building XMLNodes
	private void setNodes( XMLNode parent, NodeList children )
	{
		for( int i=0; i < children.getLength(); i++ )
		{
			Node n = children.item( i );

			if( n.getNodeType() == Node.ELEMENT_NODE )
			{
				XMLNode newNode = new XMLNode( parent, n );
				// Element children are built recursively, while every other child type is offered
				// to the parent as data.
				setNodes( newNode, n.getChildNodes() );
			} else
			{
				parent.setData( n );
			}
		}
	}


	/** Retrieve the root node of the document.
	 * 
	 * @return	root node
	 */
	public XMLNode getRootNode()
	{
		return( rootNode );
	}

	/**
	 * Discards the node tree.
	 */
	@Override
	protected void finalize()
	{
		// An instance that failed during construction never reaches this point, since the
		// constructor threw.
		rootNode.discard();
	}

}
