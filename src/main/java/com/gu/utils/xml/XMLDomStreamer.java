package com.gu.utils.xml;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**	This class allows an XML DOM object to be streamed to an OutputStream or Writer.
 * 	The document will be output in its most simple form, indented with no
 * 	superfluous elements (such as doctype) unless required.
 * 
 */
public class XMLDomStreamer
{

	/**
	 * One factory is shared by all instances and created lazily on first use.
	 */
	private static TransformerFactory tFactory = null;

	/** Calls the internal transform method to send the DOM to the specified
	 * 	OutputStream.
	 *
	 * @param	stream											The OutputStream to which the contents will be sent.
	 * @param	xmlNode											The DOM to send to the OutputStream.
	 * @throws	javax.xml.transform.TransformerException		The XML DOM cannot be transformed to the OutputStream.
	 */
	public XMLDomStreamer( OutputStream stream, Node xmlNode )
								throws TransformerException
	{
		transfer( stream, xmlNode, null, null );
	}

	/** Calls the internal transform method to send the DOM to the specified
	 * 	Writer.
	 * 
	 * @param	writer											The Writer to which the contents will be sent.
	 * @param	xmlNode											The DOM to send to the Writer.
	 * @throws	javax.xml.transform.TransformerException		The XML DOM cannot be transformed to the writer.
	 */
	public XMLDomStreamer( Writer writer, Node xmlNode )
							throws TransformerException
	{
		transfer( writer, xmlNode, null, null );
	}

	/** Calls the internal transform method to send the DOM to the specified
	 * 	OutputStream.
	 * 
	 * @param	stream	The OutputStream to which the contents will be sent.
	 * @param	xmlNode	The DOM to send to the OutputStream.
	 * @param	systemDocType	The system doctype to use for the document. Specify null if none is required.
	 * @throws	javax.xml.transform.TransformerException		The XML DOM cannot be transformed to the writer.
	 */
	public XMLDomStreamer( OutputStream stream, Node xmlNode, String systemDocType )
									throws TransformerException
	{
		transfer( stream, xmlNode, systemDocType, null );
	}


	/** Calls the internal transform method to send the DOM to the specified
	 * 	Writer.
	 * 
	 * @param	writer	The Writer to which the contents will be sent.
	 * @param	xmlNode	The DOM to send to the Writer.
	 * @param	systemDocType	The system doctype to use for the document. Specify null if none is required.
	 * @throws	javax.xml.transform.TransformerException		The XML DOM cannot be transformed to the writer.
	 */
	public XMLDomStreamer( Writer writer, Node xmlNode, String systemDocType )
									throws TransformerException
	{
		transfer( writer, xmlNode, systemDocType, null );
	}


	/** Calls the internal transform method to send the DOM to the specified
	 * 	Writer.
	 * 
	 * @param	writer	The Writer to which the contents will be sent.
	 * @param	xmlNode	The DOM to send to the Writer.
	 * @param	systemDocType	The system doctype to use for the document. Specify null if none is required.
	 * @param	publicDocType	The public doctype to use for the document. This is ignored if systemDocType is null.
	 * @throws	javax.xml.transform.TransformerException		The XML DOM cannot be transformed to the writer.
	 */
	public XMLDomStreamer( Writer writer, Node xmlNode, String systemDocType, String publicDocType )
												throws TransformerException
	{
		transfer( writer, xmlNode, systemDocType, publicDocType );
	}


	/** Calls the internal transform method to send the DOM to the specified
	 * 	OutputStream.
	 * 
	 * @param	stream	The OutputStram to which the contents will be sent.
	 * @param	xmlNode	The DOM to send to the Writer.
	 * @param	systemDocType	The system doctype to use for the document. Specify null if none is required.
	 * @param	publicDocType	The public doctype to use for the document. This is ignored if systemDocType is null.
	 * @throws	javax.xml.transform.TransformerException		The XML DOM cannot be transformed to the writer.
	 */
	public XMLDomStreamer( OutputStream stream, Node xmlNode, String systemDocType, String publicDocType )
												throws TransformerException
	{
		transfer( stream, xmlNode, systemDocType, publicDocType );
	}


	// Do the actual OutputStream work
	private synchronized void transfer(	OutputStream stream, Node xmlNode, String systemDocType, String publicDocType )
				throws TransformerException
	{
		Transformer transformer = initTransformer();

		if( systemDocType != null && systemDocType.length() > 0 )
		{
			// A public doctype is written only together with a system doctype.
			transformer.setOutputProperty("doctype-system", systemDocType);

			if( publicDocType != null && publicDocType.length() > 0 )
			{
				transformer.setOutputProperty("doctype-public", publicDocType);
			}
		}

		DOMSource source = new DOMSource( xmlNode );
		// The stream is neither flushed nor closed here, so the caller owns it.
		StreamResult result = new StreamResult( stream );

		// The work is done entirely in the constructor, so a built instance carries no further
		// state.
		transformer.transform( source, result );

	}

	
	// Does the actual Writer work
	private synchronized void transfer(	Writer writer, Node xmlNode, String systemDocType, String publicDocType )
				throws TransformerException
	{
		Transformer transformer = initTransformer();

		if( systemDocType != null && systemDocType.length()>0 )
		{
			transformer.setOutputProperty( "doctype-system", systemDocType );

			if( publicDocType != null && publicDocType.length() > 0 )
			{
				transformer.setOutputProperty( "doctype-public", publicDocType );
			}
		}

		DOMSource source = new DOMSource( xmlNode );
		// The writer is neither flushed nor closed here, so the caller owns it.
		StreamResult result = new StreamResult( writer );

		transformer.transform( source, result );

	}


	// Does any initial Transformer work
	private static synchronized Transformer initTransformer()
				throws TransformerConfigurationException
	{
		// This lazy creation is synchronized on the class, so instances never share tFactory at
		// once.
		if( tFactory == null )
		{
			tFactory = TransformerFactory.newInstance();
		}

		// A new Transformer is made on each call because transformers are not safe to share
		// between threads.
		Transformer transformer = tFactory.newTransformer();
		// Indentation is requested for every output, so whitespace in the result may differ from
		// the input.
		transformer.setOutputProperty("indent", "yes");

		// Force the XML output method irrespective of document type.
		transformer.setOutputProperty("method", "xml");

		return( transformer );
	}

	
}
