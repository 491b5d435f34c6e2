package com.gu.utils.db;

import com.gu.utils.xml.XMLAttribute;
import com.gu.utils.xml.XMLNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.driver.OracleDriver;

/**
 * This class holds the connection settings and the named queries for one database, and creates a
 * JDBC connection per transaction.
 */
public class DatabaseConnection {

    public static final char JDBC_HOSTNAME_CHAR  = '@';
    public static final char JDBC_SEPARATOR_CHAR = ':';


    public static final String XML_DB_TYPE               = "TYPE";
    public static final String XML_DB_TYPE_VERSION       = "VERSION";
    public static final String XML_DB_TYPE_DRIVER       = "DRIVER";
    public static final String XML_DB_TYPE_TEXT_ENC      = "TEXTENCODING";
    
    public static final String XML_DB_HOST               = "HOST"; 
    public static final String XML_DB_HOST_PORT          = "PORT";
    public static final String XML_DB_HOST_SID           = "SID";
    
    public static final String XML_DB_USER               = "USER";
    public static final String XML_DB_USER_PASSWORD      = "PASSWORD";
    
    
    public static final String DATABASE_PACKAGE 			= "com.gu.utils.db";
    
	// helper construct attributes
	private static boolean registerDriver = true;

	// presistent data store
	private String name;
	
	private String        dbType;
	private String 		  dbUnicodeEncoding;
	private String 		  dbVersion;
	private String 		  dbDriver = "jdbc:oracle:thin";
	
	private String      dbHost;
	private String      dbPort;		// Not static as it might be changed.
	private String      dbSID;
	private String      dbUserName;
	private String      dbPassword;
	private ArrayList   queries;
	protected DatabaseResultStream dbResultStream;
	private   DatabaseQueryHelper queryHelper;
	
	/**
	 * Constructs a database connection with the given properties on the given host.
	 * @param hostName the name of the host
	 * @param port port number on the host for the connection
	 * @param sid connection sid
	 * @param userName
	 * @param password
	 * @param connectionNode
	 * @throws SQLException
	 */
	public DatabaseConnection( String hostName, String port, String sid,
									 String userName, String password, XMLNode connectionNode )
		throws SQLException
	{
		dbHost 	    = hostName;
		dbPort 		= port;
		dbSID 		= sid;
		dbUserName  = userName;
		dbPassword  = password;
		initConnection( connectionNode );
	}

	private void initConnection( XMLNode connectionNode )
		throws SQLException
	{
		// The static flag means the Oracle driver is registered once per loaded class, not once
		// per instance.
		if ( registerDriver )
		{
			DriverManager.registerDriver(new OracleDriver()); 
			registerDriver = false;
		}

        XMLAttribute attr = connectionNode.getNameAttribute();
		name = attr.value;

		queries = new ArrayList();
		// Type information is optional. Without a TYPE child node, dbType stays unset, the driver
		// stays jdbc:oracle:thin and dbResultStream stays null.
		processDBTypeInfo( connectionNode.getChildNode( XML_DB_TYPE ) );
	}

	protected void setDBUser( String user )
	{
		dbUserName = user;
	}

	protected void setDBPassword( String password )
	{
		dbPassword = password;
	}

	/**
	 * Set the port for this database connection.
	 * @param port the port number
	 */
	protected void setDBPort( String port )
	{
		dbPort = port;
	}

	/**
	 * Set the SID for this database connection.
	 * @param sid the name of the SID
	 */
	protected void setDBSID( String sid )
	{
		dbSID = sid;
	}

	protected void setDBHost( String host )
	{
		dbHost = host;
	}

	/**
	 * Sets the type, version, driver and text encoding from the TYPE node, then creates the result
	 * stream.
	 */
	private void processDBTypeInfo( XMLNode typeInfo )
	{
		if ( typeInfo != null )
		{
			XMLAttribute attr = typeInfo.getNameAttribute();

			if ( attr != null )
			{
				dbType	 = attr.value;
			}

			dbVersion 		  = getAttributeFromInfo( typeInfo, XML_DB_TYPE_VERSION );
			dbDriver 		  = getAttributeFromInfo( typeInfo,	XML_DB_TYPE_DRIVER);
		    dbUnicodeEncoding = getAttributeFromInfo( typeInfo, XML_DB_TYPE_TEXT_ENC );
			dbResultStream = new DatabaseResultStream();

			if (dbUnicodeEncoding != null)
			    dbResultStream.setUnicodeEncodingScheme(dbUnicodeEncoding);
		}
	}

	/**
	 * Set the version data for the database.
	 * @param version the version name
	 */
	protected void setDBVersion( String version )
	{
		dbVersion	= version;
	}

	/**
	 * Set the vendor data for the driver.
	 * @param driver
	 */
	protected void setDBDriver( String driver )
	{
		dbDriver = driver;
	}

	/**
	 * Set the type name of the driver.
	 * @param type
	 */
	protected void setDBType( String type )
	{
		dbType = type;
	}

	/**
	 * A missing attribute yields an empty string, never null. Fields filled here are therefore
	 * non-null even when the XML omits them.
	 */
	private String getAttributeFromInfo( XMLNode node, String attributeName )
	{
		String str = "";
		XMLAttribute attr = node.getAttribute( attributeName );

		if( attr != null )
		{
			str = attr.value;
		}

		return str;
	}

	/**
	 * @returns the name of this connection.
	 */
	public String getConnectionName()
	{
		return name;
	}

	/**
	 * @returns the type of this database.
	 */
	public String getDBType()
	{
		return dbType;
	}

	/**
	 * @returns the version of this database.
	 */
	public String getDBVersion()
	{
		return dbVersion;
	}

	/**
	 * @returns the vendor specific driver name for this database.
	 */
	public String getDBDriver()
	{
		return dbDriver;
	}

	public String getDBHostName()
	{
		return dbHost;
	}

	/**
	 * @return the port number for this database.
	 */
	public String getDBPort()
	{
		return dbPort;
	}

	/**
	 * @return the database SID for this database.
	 */
	public String getDBSID()
	{
		return dbSID;
	}

	/**
	 * @return the user name for accessing	this database.
	 */
	public String getDBUser()
	{
		return dbUserName;
	}

	/**
	 * @return the password for accessing this database.
	 */
	public String getDBPassword()
	{
		return dbPassword;
	}

	/**
	 * Create a connection identification string suitable for the JDBC,
	 * in the form driver:@host:port:sid.
	 * @return the connection string
	 */
	public String getDBConnectionString()
	{
		// The string takes the form driver:@host:port:sid. For example, driver "jdbc:oracle:thin",
		// host "db1", port "1521" and SID "ORCL" give "jdbc:oracle:thin:@db1:1521:ORCL".
		StringBuffer str = new StringBuffer( getDBDriver() );
		str.append( JDBC_SEPARATOR_CHAR );
		str.append( JDBC_HOSTNAME_CHAR );
		str.append( getDBHostName() );
		str.append( JDBC_SEPARATOR_CHAR );
		str.append( getDBPort() );
		str.append( JDBC_SEPARATOR_CHAR );
		str.append( getDBSID() );

		return str.toString();
	}

	/**
	 * @return a new database transaction, or null if no connection was returned. Each transaction should
	 * handle it's own connection.
	 */
	public synchronized DatabaseTransaction createTransaction()
		throws SQLException
	{
		DatabaseTransaction trans = null;
		// Each transaction gets its own new connection. Nothing is pooled here.
		Connection con            = getDBConnection();

		if( con != null )
		{
			// The current query count is passed, so queries added later are not counted by this
			// transaction.
			trans = new DatabaseTransaction( this, con, getNumberOfQueries() );
		}
		return trans;
	}

	/**
	 * @return a new database connection.
	 */
	public Connection getDBConnection( )
		throws SQLException
	{
		// A fresh connection is opened on every call, using the current host, port, SID and
		// credentials.
		return DriverManager.getConnection( getDBConnectionString(), getDBUser(), getDBPassword() );
	}

    /**
	 * Return a database query.
	 * A cloned database query is returned to support tracking data for operations and different
	 * contexts. I.e eliminating duplication in different threads.
	 * @param queryName the name of the query
	 * @return a cloned database query or null if one does not exist with the specified name
	 */
	public synchronized DatabaseQuery getDBQuery( String queryName )
		throws CloneNotSupportedException
	{
		DatabaseQuery ret = null;

		if ( queryName != null )
		{
			for( int i = 0; i < queries.size() && ret == null; i++ )
			{
				DatabaseQuery query = (DatabaseQuery)queries.get( i );

				// Names are matched ignoring case. The stored query is cloned so callers cannot
				// alter the shared instance.
				if ( queryName.equalsIgnoreCase( query.getName() ))
				{
				    ret = (DatabaseQuery)query.clone();
				}
			}
		}
		return ret;
	}

	/**
	 * @return  the number of queries assicated with this database connection.
	 */
    public int getNumberOfQueries()
	{
		return queries.size();
	}

	protected void addDBQuery( XMLNode queryDetails )
		throws SQLException, UndefinedQueryException, UndefinedQueryParameterTypeException, DatabaseException
	{
		// The query's index is its position in the list, which is the size before it is added.
		DatabaseQuery query    = new DatabaseQuery( this, queryDetails, queries.size() );
		DatabaseQuery duplicateQuery = null;

		try
		{
			// The duplicate check uses the same case-insensitive lookup, so "Find" and "FIND"
			// clash.
			duplicateQuery = getDBQuery( query.getName() );
		}
		catch ( CloneNotSupportedException cns )
		{
			throw new DatabaseException( "All queries must be unique but a duplicate exists, " +
										 "and additionally there were problems attempting to clone the database query " + query.getName() + ": ", cns );
		}

		if ( duplicateQuery != null )
		{
			throw new DatabaseException( "All queries must be unique but a duplicate exists: " + query.getName() );
		}
		queries.add( query );
	}
	/**
	 * Get the database result streamer for this database connector.
	 * @return a pointer to the database result stream or null if no type information was given.
	 */
	public DatabaseResultStream getDatabaseResultStream()
	{
		return dbResultStream;
	}

	/**
	 * Get a suitable database query helper for this database.
	 * @return	a database query helper for this database.
	 * @throws DatabaseException if there is a problem with the database type access.
	 */
	public synchronized DatabaseQueryHelper getDatabaseQueryHelper()
		throws DatabaseException
	{
		// The helper is created once and then cached. A failed lookup is not cached, so it is
		// attempted again on the next call.
		DatabaseQueryHelper ret = queryHelper;
		if ( ret == null )
		{
			if ( dbType != null )
			{
				// Type names of one character or fewer are rejected.
				if ( dbType.length() > 1 )
				{
					// The class name is built from the package, the type with its first letter
					// capitalised, the version, and a suffix. For example, type "oracle" with
					// version "9" gives com.gu.utils.db.Oracle9DatabaseQueryHelper.
					StringBuffer dbTypeName = new StringBuffer( DATABASE_PACKAGE );
					dbTypeName.append( '.' );
					dbTypeName.append( Character.toUpperCase( dbType.charAt( 0 ) ) );
					dbTypeName.append( dbType.substring( 1 ) );
					dbTypeName.append( dbVersion );
					dbTypeName.append( "DatabaseQueryHelper" );
					try
					{
						Class cl = Class.forName( dbTypeName.toString() );
						// The helper class needs an accessible no-argument constructor.
						ret = (DatabaseQueryHelper)cl.newInstance();
						queryHelper = ret;
					}
					catch( ClassNotFoundException cnf )
					{
						throw new DatabaseException( "DatabaseQuery::getDatabaseQueryHelper Failed to find stream class " + dbTypeName + " -> " + cnf );
					}
					catch( IllegalAccessException ia )
					{
						throw new DatabaseException( "DatabaseQuery::getDatabaseQueryHelper Class " + dbTypeName + " is not accessible -> " + ia );
					}
					catch( InstantiationException ie )
					{
						throw new DatabaseException( "DatabaseQuery::getDatabaseQueryHelper Unable to instantiate class " + dbTypeName + " -> " + ie );
					}
				}
				else
				{
					throw new DatabaseException( "DatabaseQuery::getDatabaseQueryHelper The type of database '" + dbType + "' is an invalid name." );
				}
			}
			else
			{
				throw new DatabaseException( "DatabaseQuery::getDatabaseQueryHelper The type of database '" + dbType + "' is an invalid name." );
			}
		}
		return ret;
	}
}
