/*
 * Loads the Oracle connection settings for a data manager from one of two sources. If the
 * keyinfoProject system property is set, each setting is read from Keyinfo under that project.
 * Otherwise the settings come from the Config superclass, which is given the value of the system
 * property named by configPropertyName. Only the names of the user name, password and database
 * keys are stored. Their values are looked up through Keyinfo on each call to the getters. The
 * connection string and the map of settings are each built on first use and then reused.
 */
package com.gu.utils.database;

import com.gu.utils.general.Config;
import com.gu.utils.general.ConfigAccessor;
import com.gu.utils.general.InvalidConfigException;
import com.gu.utils.genericlogger.Logger;
import com.gu.utils.password.KeyUnobtainableException;
import com.gu.utils.password.Keyinfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Common config handling for DataManagers
 *
 */
public class OracleDataManagerConfig extends Config implements ConfigAccessor
{
	private Object configMutex = new Object();

	/**
	 * These hold the keys under which Keyinfo stores the values, not the values themselves.
	 */
	private String dbNameKey;
	private String dbUserNameKey;
	private String dbPasswordKey;

	private String keyInfoProjectName;

	private String dbPort;
	private String dbSid;
	private String dbHost;
	private String dbDriver = "jdbc:oracle:thin";

	/**
	 * Null until the first getDbConnectionString call builds it.
	 */
	private String dbConnectionString;

	private Map configMap;
	private String configPropertyName;

	public OracleDataManagerConfig( String configPropertyName ) throws InvalidConfigException
	{
		super(System.getProperty(configPropertyName) );

		// Whether this system property is set decides which of the two sources every setting below
		// is read from.
		String keyinfoProjectName = System.getProperty("keyinfoProject");

		if( keyinfoProjectName == null )
		{
			this.configPropertyName = configPropertyName;
			keyInfoProjectName = getProperty("keyInfoProjectName");
			dbSid = getProperty("dbSid");
			dbPort = getProperty("dbPort");
			dbNameKey = getProperty("dbNameKey");
			dbPasswordKey = getProperty("dbPasswordKey");
			dbUserNameKey = getProperty("dbUserNameKey");
			dbHost = getProperty("dbHost");
		}
		else
		{
			try
			{
				this.configPropertyName = configPropertyName;
				// The field keyInfoProjectName is read from Keyinfo, while the settings that
				// follow are read under the project named by the system property.
				keyInfoProjectName = Keyinfo.readKeyinfo(keyinfoProjectName, "keyInfoProjectName");
				dbSid = Keyinfo.readKeyinfo( keyinfoProjectName, "dbSid" );
				dbPort = Keyinfo.readKeyinfo( keyinfoProjectName, "dbPort" );
				dbNameKey = Keyinfo.readKeyinfo( keyinfoProjectName, "dbNameKey" );
				dbPasswordKey = Keyinfo.readKeyinfo( keyinfoProjectName, "dbPasswordKey" );
				dbUserNameKey = Keyinfo.readKeyinfo( keyinfoProjectName, "dbUserNameKey" );
				dbHost = Keyinfo.readKeyinfo( keyinfoProjectName, "dbHost" );
			}
			catch( KeyUnobtainableException e )
			{
				Logger.log.error( "Could not read keyinfo key " + e.getProject() + " " + e.getKey());
				// The project and key come from the exception, and the caller sees only
				// InvalidConfigException.
				throw new InvalidConfigException( e );
			}
		}
	}


	/**
	 * Built once and cached as driver:user/password@host:port:sid, for example
	 * jdbc:oracle:thin:u/p@h:1521:S; later credential changes are not seen.
	 */
	public String getDbConnectionString() throws KeyUnobtainableException
	{
		if( dbConnectionString == null )
		{
			// If getDbUserName or getDbPassword throws, the cache stays null and the next call
			// tries again.
			StringBuffer connectionStr = new StringBuffer(dbDriver);

			connectionStr.append(':');
			connectionStr.append(getDbUserName());
			connectionStr.append("/");
			connectionStr.append(getDbPassword());
			connectionStr.append("@");
			connectionStr.append(dbHost);
			connectionStr.append(":");
			connectionStr.append(dbPort);
			connectionStr.append(":");
			connectionStr.append(dbSid);

			dbConnectionString = connectionStr.toString();
		}

		return dbConnectionString;
	}


	public String getDbUserName() throws KeyUnobtainableException
	{
		// Nothing is cached here, so each call goes back to Keyinfo.
		return Keyinfo.keyinfo(keyInfoProjectName, dbUserNameKey);
	}


	protected String getDbPassword() throws KeyUnobtainableException
	{
		return Keyinfo.keyinfo(keyInfoProjectName, dbPasswordKey);
	}


	public String getDbName() throws KeyUnobtainableException
	{
		return Keyinfo.keyinfo(keyInfoProjectName, dbNameKey);
	}


	/**
	 * Built once, under the lock, so values changed later are not reflected. The connection string
	 * shown leaves out the user name and password.
	 */
	public Map getConfigEntries()
	{
		synchronized (configMutex)
		{
			if( configMap == null )
			{
				configMap = new HashMap();
				configMap.put( "Databse connectionString", dbDriver + ":@" + dbHost + ":" + dbPort + ":" + dbSid );
				configMap.put( "Database username key", dbUserNameKey );
				configMap.put( "Database name key", dbNameKey );
				configMap.put( "Database port", dbPort );
				configMap.put( "Database host", dbHost );
				configMap.put( "Database driver", dbDriver );
				configMap.put( "Database sid", dbSid );
				configMap.put( "Database keyinfo project name", keyInfoProjectName );
				configMap.put( "Database config file", configPropertyName );
				// Both entries hold the property name, not the value it points to.
				configMap.put( "Database config property", configPropertyName );
	
				// The config object itself is also placed in the map, under the key "config".
				configMap.put("config", this);
			}
		}

		return configMap;
	}


	public String getConfigProperyName()
	{
		return configPropertyName;
	}


	public String getDbDriver()
	{
		return dbDriver;
	}


	public String getDbHost()
	{
		return dbHost;
	}


	public String getDbPort()
	{
		return dbPort;
	}


	public String getDbSid()
	{
		return dbSid;
	}


	public String getKeyInfoProjectName()
	{
		return keyInfoProjectName;
	}

}
