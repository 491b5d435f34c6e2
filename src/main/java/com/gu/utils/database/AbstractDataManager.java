/*
 * Holds one Oracle JDBC connection per named manager, built from the settings inherited from
 * OracleDataManagerConfig. The constructor chooses, from the connection type, either a plain
 * connection or one wrapped by DynamicJdbcProxy with this manager passed in. makeNewConnection
 * builds further, separate connections and wraps their failures in DataHandlingException. The
 * statement helpers prepare, execute and close calls on the shared connection, and commit and
 * rollback act on that same connection. Auto-commit is off on every connection built here, so
 * changes last only after commit.
 */
package com.gu.utils.database;

import com.gu.utils.database.proxy.DynamicJdbcProxy;
import com.gu.utils.general.InvalidConfigException;
import com.gu.utils.genericlogger.Logger;
import com.gu.utils.lang.SimpleMutex;
import com.gu.utils.password.KeyUnobtainableException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public abstract class AbstractDataManager extends OracleDataManagerConfig implements DataManager, DataManagerConnection
{
	private Connection dbConnection;

	protected final SimpleMutex		connectionMutex = new SimpleMutex();
	private String name;
	private int	connectionType;

	public static final int   CONNECTION_TYPE_SIMPLE	   = 0;
	public static final int CONNECTION_TYPE_RECONNECTING = 1;

	/**
	 * The superclass constructor runs first and loads the database settings that
	 * buildNewConnection reads. Any type other than CONNECTION_TYPE_RECONNECTING, for example 5,
	 * gets a simple connection.
	 */
	public AbstractDataManager( String configPropertyName, String name, int connectionType )  throws InvalidConfigException, SQLException, KeyUnobtainableException
	{
		super(configPropertyName);
		this.name = name;
		this.connectionType = connectionType;
		if( connectionType == CONNECTION_TYPE_RECONNECTING )
		{
			initialiseReconnectingDatabaseConnection();
		}
		else
		{
			initialiseDatabaseConnection();
		}
	}

	public Connection getConnection()
	{
		return dbConnection;
	}

	/**
	 * Each call opens a fresh connection that is separate from the shared one. Both failure kinds
	 * are logged as fatal and rethrown as DataHandlingException.
	 */
	public synchronized Connection makeNewConnection() throws DataHandlingException
	{
		Connection rawConnection = null;

		try
		{
			rawConnection = buildNewConnection( );
		}
		catch( SQLException se )
		{
			Logger.log.fatal("Cannot Register Driver Class oracle.jdbc.driver.OracleDriver",  se);
			throw new DataHandlingException( "Cannot Register Driver Class oracle.jdbc.driver.OracleDriver", se);
		}
		catch( KeyUnobtainableException e )
		{
			Logger.log.fatal("Cannot get key from keyinfo",  e);
			throw new DataHandlingException("Cannot get key from keyinfo", e );
		}

		return rawConnection;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public String getName()
	{
		return name;
	}


	/**
	 * The connection string from getDbConnectionString already carries the user name and password,
	 * and they are also passed to getConnection.
	 */
	protected synchronized Connection buildNewConnection() throws SQLException, KeyUnobtainableException
	{
		String databaseConnectionString = getDbConnectionString();
		String databaseUserName = getDbUserName();
		String databasePassword = getDbPassword();

		OracleDataSource oracleDataSource = new OracleDataSource();
		oracleDataSource.setURL(databaseConnectionString);
		Connection rawConnection = oracleDataSource.getConnection(databaseUserName, databasePassword );
		// Turned off so that statements on this connection take effect only through commit() and
		// can be undone with rollback().
		rawConnection.setAutoCommit(false);

		return rawConnection;
	}


	protected synchronized void initialiseDatabaseConnection() throws SQLException, KeyUnobtainableException
	{
		Logger.log.debug( "Initialising database connection for data manager [" + name + "]");
		dbConnection = buildNewConnection( );
	}


	protected synchronized void initialiseReconnectingDatabaseConnection()
		throws SQLException, KeyUnobtainableException
	{
		Logger.log.debug( "Initialising re-connecting database connection [" + name + "]");
		Connection connection = buildNewConnection( );
		// The proxy receives this manager as well as the raw connection, and it is the proxy that
		// callers get from getConnection.
		dbConnection = DynamicJdbcProxy.newInstance(this, connection);
	}


	/**
	 *  Returns false if db connection is closed or SQL exception is thrown when
	 * getting the status
	 */
	public Boolean isConnected()
	{
		boolean connected = true;

		try
		{
			// A driver SQLException here is not passed on; it counts as disconnected.
			if( dbConnection.isClosed() )
			{
				connected = false;
				Logger.log.warning("Database connetion isClosed() returned false!");
			}
		}
		catch(SQLException e)
		{
			connected = false;
		}

		Logger.log.debug("Database isConnected() " + connected );

		return new Boolean( connected );
	}


	protected void execute( CallableStatement statement ) throws DataHandlingException
	{
		Logger.log.debug("Executing DB statement");

		try
		{
			statement.execute();
		}
		catch( SQLException se )
		{
			Logger.log.error("SQL exception caught during data execution.", se);
			throw new DataHandlingException("Caught SQL exeption during execute", se);
		}
		catch( Exception e )
		{
			Logger.log.error("Unhanded exeption caught during execute()", e);
			throw new DataHandlingException("Unhanded exeption caught during execute()", e);
		}
	}


	/**
	 * The query uses JDBC call escape syntax, for example "{call pkg.proc(?)}". The caller owns
	 * the returned statement and should release it with close(statement).
	 */
	protected CallableStatement  prepareStoredProcQuery( String query ) throws DataHandlingException
	{
		CallableStatement result = null;

		try
		{
			result = dbConnection.prepareCall( query );
		}
		catch( Exception e )
		{
			String errorMessage = "Could not prepare stored procecdure call: " + query;
			Logger.log.fatal(errorMessage);

			throw new DataHandlingException(errorMessage, e );
		}

		return result;
	}


	/**
	 * Closes callable statement
	 */
	public void close( CallableStatement statement ) throws DataHandlingException
	{
		try
		{
			// A null statement is a no-op, so callers can close in a finally block even when
			// preparation failed.
			if(statement != null )
			{
				Logger.log.debug("Closing statement");
				statement.close();
			}
		}
		catch( SQLException se )
		{
			Logger.log.error("SQL exception caught during statement close.", se);
			throw new DataHandlingException( "Could not close statement handle ", se);
		}
	}


	protected Connection getDbConnection()
	{
		return dbConnection;
	}


	public void commit() throws DataHandlingException
	{
		Logger.log.debug( "Attempting database commit" );

		try
		{
			dbConnection.commit();
		}
		catch( SQLException se )
		{
			Logger.log.fatal("SQL exception caught during commit().", se);
			// The SQLException becomes the cause and supplies the message. Other exceptions are
			// wrapped with a fixed message instead.
			throw new DataHandlingException(se);
		}
		catch( Exception e )
		{
			throw new DataHandlingException("Uhandled exeption during commit()", e);
		}
	}


	/**
	 * Tries the rollback at most twice. It returns false only when both attempts throw
	 * SQLException, and it never throws a checked exception itself.
	 */
	public boolean rollback()
	{
		boolean result = false;

		Logger.log.warning("Attempting database rollback.");

		try
		{
			dbConnection.rollback();
			result = true;
		}
		catch( SQLException se )
		{
			// Try again
			Logger.log.error("SQL exception caught during rollback(). Retrying.", se);

			try
			{
				dbConnection.rollback();
				result = true;
			}
			catch( SQLException e )
			{
				Logger.log.fatal("COULD NOT ROLLBACK!!", e);
			}
		}

		return result;
	}
}
