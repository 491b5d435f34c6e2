package com.gu.utils.db;

/**
 * This exception is thrown if there is a problem with the creation of a dabase object.
 */

public class DatabaseException
	extends Exception
{
	public DatabaseException()
	{
	}

	public DatabaseException( Exception e )
	{
		// Only the message is kept. The original exception is not attached as the cause.
		super( e.getMessage() );
	}

	public DatabaseException( String msg )
	{
		super( msg );
	}

	public DatabaseException( String msg, Exception e )
	{
		// The message becomes msg + "->" + the cause's message. The cause object itself is not
		// retained.
		this( msg + "->" + e.getMessage() );
	}
}
