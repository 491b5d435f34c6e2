package com.gu.utils.database;

/**
 * An exception thrown when there is a failure to handle data. If it's nested
 * a nested database error will also be available.
 */
public class DataHandlingException extends Exception
{
	private Exception innerException;

	public DataHandlingException( String message )
	{
		super( message );
	}

	public DataHandlingException( Exception e )
	{
		super( e.getMessage(), e );
	}

	/**
	 * The cause's toString is appended to the message, and it is kept in innerException, not as
	 * the Throwable cause.
	 */
	public DataHandlingException( String message, Exception sqlException )
	{
		super( message + " " + sqlException.toString() );
		innerException = sqlException;
	}

	public Exception getInnerException()
	{
		return innerException;
	}

}
