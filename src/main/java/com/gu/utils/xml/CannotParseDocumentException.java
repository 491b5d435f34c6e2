package com.gu.utils.xml;

/**
 * This class indicates that an XML document could not be parsed using the
 * ReadXML class.
 */
public class CannotParseDocumentException
    extends Exception
{
    
    /**
     * The base constructor for the class, building upon the Java Exception class.
     */
    public CannotParseDocumentException()
    {
        super();
    }
    
    /**
     * Constructor for the case that an exception, thrown by an API call used
     * within the class, should be wrapped in this one. The exception message
     * from the wrapped source will be used as the exception message to report.
     * 
     * @param sourceE The exception that caused the failure and is now wrapped
     *                by this one.
     */
    public CannotParseDocumentException( Exception sourceE )
    {
        // Only the message is kept and no cause is attached, so the wrapped stack trace is lost.
        super( sourceE.getMessage() );
    }
    
    /**
     * Constructor for the case that an exception is not being wrapped but a
     * specific message needs exposing.
     * 
     * @param message The message suitable for exposure outside the JVM code in
     *                which the failure occurred.
     */
    public CannotParseDocumentException( String message )
    {
        super( message );
    }
    
    /**
     * Constructor for the case that an exception is being wrapped but a message
     * greater than the exception message itself is required.
     * 
     * @param message A message to prefix to the source exception message.
     * @param sourceE The exception to be wrapped within this one.
     */
    public CannotParseDocumentException( String message, Exception sourceE )
    {
        // The combined message reads "message->source message", and the source exception itself is
        // not kept.
        this( message + "->" + sourceE.getMessage() );
    }
}
