/*
 * Loads key/value pairs from a file or stream into one Properties object and offers typed getters
 * that parse the stored text on every call. Several of these getters log at debug level when a key
 * is absent. setPropertiesForObject turns each loaded key into a setter name, looks up the public
 * method with that name, and reads the value with the getter matching the method's single
 * parameter type. It then invokes the setter by reflection. Loading by file name checks the path,
 * clears earlier values and hands a buffered stream to the stream loader, which closes it.
 */
package com.gu.utils.general;

import com.gu.utils.genericlogger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Config
{
	/**
	 * String.split treats this as a regex and drops trailing empty pieces, so "1,2," yields two
	 * entries. Spaces are kept, so " 2" reaches the number parsers unchanged and fails there.
	 */
	public static final String SPLIT_LIST_DATA_REGEX = ",";
	
	/**
	 * Loading from a file clears this first, while loading from a stream adds to what is already
	 * held.
	 */
	private Properties properties = new Properties();
	
	/**
	 * Lets subclasses build an instance without loading anything; the properties stay empty until
	 * a readConfig call.
	 */
	protected Config()
	{
	}

    public Config(String filename) throws InvalidConfigException
	{
		this.readConfig(filename);
	}

    public Config(InputStream is) throws InvalidConfigException
	{
		// The stream is closed by readConfig whether or not loading succeeds, and an I/O failure
		// reaches the caller as InvalidConfigException.
		try
		{
			readConfig(is);
		}
		catch(IOException io)
		{
			throw new InvalidConfigException("There was an I/O problem reading properties from the stream",io); 
		}
	}

	protected void readConfig(String fileName) throws InvalidConfigException
	{
        if(fileName==null)
			throw new InvalidConfigException("No config file name passed in!");
		
		FileInputStream inputStream=null;
		BufferedInputStream bufferedInputStream=null;
        File file=new File(fileName);
        // A missing path or a directory is rejected before anything is cleared, so the earlier
        // values survive a bad name.
        if(!file.exists() || !file.isFile())
        	throw new InvalidConfigException("Cannot Load Main Config File " + fileName);
        
		// Clearing makes a reload replace the old keys instead of merging with them.
		properties.clear();
		try
		{
			inputStream = new FileInputStream(file);
			bufferedInputStream = new BufferedInputStream(inputStream);
			// Closing the buffered stream inside readConfig also closes the file stream beneath
			// it.
			this.readConfig(bufferedInputStream);
		}
		catch(IOException ioEx)
		{
			throw new InvalidConfigException("A Fatal Error Occurred Reading Config File "+ fileName,ioEx);
		}
	}
	
	/**
	 * Closes the stream it is given, also when loading fails, so callers must not reuse it
	 * afterwards.
	 */
	protected void readConfig(InputStream is) throws IOException
	{
		try
		{
			properties.load(is);
		}
		finally
		{
			is.close();
		}
	}
	
	/**
	 * Returns the live object, so changes made by the caller show up in every later lookup.
	 */
	public Properties getProperties()
	{
		return properties;
	}
		
	public String getProperty(String property)
	{
		String ret = properties.getProperty(property);
		if(ret==null)
			printNullPropertyError(property);
		return ret;
	}

	private void printNullPropertyError(String property)
	{
		// Logger.log is still null while the logger's own settings are read in its set-up.
		if(Logger.log!=null)
			Logger.log.debug("Config property '" + property + "' error, value is null");
	}

	/**
	 * Lets a subclass that declares setters for its own keys fill itself from the loaded file.
	 */
	public void setProperties()
	{
		this.setPropertiesForObject(this);
	}
	
	public void setPropertiesForObject(Object object)
	{
		Class objClass = object.getClass();
		Method methods[] = objClass.getMethods();
		// Keyed by name only, so when overloads share a name, only the one getMethods lists last
		// is kept.
		Map methodMap=new HashMap();
		for(int i=0;i<methods.length;i++)
		{
			Method method = methods[i];
			methodMap.put(method.getName(),method);
		}
		
		// A key with no matching setter is logged as a warning and skipped. Unlike the debug path,
		// this warning assumes Logger.log is already set.
		for(Iterator iter = properties.keySet().iterator();iter.hasNext();)
		{
			String rawName = (String)iter.next();
			// Key " maxSize" becomes "setMaxSize", but its value is still read with the untrimmed
			// key.
			String propertyName = makeSetPropertyName(rawName);
			Method targetMethod=(Method)methodMap.get(propertyName);

			if(targetMethod!=null)
				setPropertyValueDynamically(targetMethod,rawName,object);
			else
			{
				Logger.log.warning("Could not automatically set property:" + propertyName);
			}
		}
	}
	
	/**
	 * An empty or blank key makes substring(0,1) throw StringIndexOutOfBoundsException. For
	 * example, "port" gives "setPort".
	 */
	public static String makeSetPropertyName(String rawName)
	{
		String propertyRawName = rawName.trim();
		StringBuffer propertyName=new StringBuffer("set");
		String first=propertyRawName.substring(0,1);
		propertyName.append(first.toUpperCase());
		propertyName.append(propertyRawName.substring(1));
		return propertyName.toString();
	}
	
	/**
	 * Unlike makeSetPropertyName, this does not trim, so " port" gives "get port".
	 */
	public static String makeGetPropertyName(String rawName)
	{
		StringBuffer propertyName=new StringBuffer("get");
		String first=rawName.substring(0,1);
		propertyName.append(first.toUpperCase());
		propertyName.append(rawName.substring(1));
		
		return propertyName.toString();

	}
	
	/**
	 * Calls the setter with the key's value, read by the getter for the setter's parameter type;
	 * other parameter types, and setters that throw, are logged as warnings and skipped.
	 */
	private void setPropertyValueDynamically(Method targetMethod,String key,Object object)
	{
		Class[] types = targetMethod.getParameterTypes();
		// Setters with zero or several parameters get a null type and fall through to the
		// unsupported branch.
		Class type = types.length==1 ? types[0] : null;
		Object value;
		// Parsing happens outside the try below, so a value like "abc" for an int setter throws
		// NumberFormatException out of setPropertiesForObject instead of being logged.
		if(type==String.class)
			value = getProperty(key);
		else if(type==int.class || type==Integer.class)
			value = getPropertyAsInteger(key);
		else if(type==long.class || type==Long.class)
			value = getPropertyAsLong(key);
		else if(type==boolean.class || type==Boolean.class)
			value = getPropertyAsBoolean(key);
		else if(type==char.class)
			value = new Character(getPropertyAsChar(key));
		else if(type==char[].class)
			value = getPropertyAsCharArray(key);
		else if(type==String[].class)
			value = getPropertyAsStringArray(key);
		else if(type==int[].class)
			value = getPropertyAsIntArray(key);
		else if(type==Integer[].class)
			value = getPropertyAsIntegerArray(key);
		else if(type==long[].class)
			value = getPropertyAsLongArray(key);
		else
		{
			Logger.log.warning("Could not automatically set property " + key + ", unsupported setter " + targetMethod);
			return;
		}
		// An exception thrown by the setter arrives wrapped in InvocationTargetException and, like
		// other reflection failures, is logged as a warning.
		try
		{
			targetMethod.invoke(object,new Object[]{value});
		}
		catch(Exception e)
		{
			Logger.log.warning("Could not automatically set property " + key, e);
		}
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for text like "12a"; only a missing key gives
	 * null.
	 */
	public Integer getPropertyAsInteger(String property)
	{
		String prop=properties.getProperty(property);
		Integer ret=null;
		if(prop!=null)
			ret = Integer.valueOf(prop);

		if(ret==null)
			printNullPropertyError(property);
		return ret;
	}
	
	/**
	 * Unboxing a missing key's null throws NullPointerException, so callers must be sure the key
	 * exists.
	 */
	public int getPropertyAsIntegerPrimitive(String property)
	{
		Integer ret = getPropertyAsInteger(property);
		return ret.intValue();
	}
	
	public Long getPropertyAsLong(String property)
	{
		String prop=properties.getProperty(property);
		Long ret=null;
		if(prop!=null)
			ret = Long.valueOf(prop);
		
		if(ret==null)
			printNullPropertyError(property);
			
		return ret;
	}

	/**
	 * "a,b,,c" gives four elements including one empty string.
	 */
	public String[] getPropertyAsStringArray(String property)
	{
		String[] ret=null;
		String prop = properties.getProperty(property);
		if(prop != null)
			ret = prop.split(SPLIT_LIST_DATA_REGEX);
		if(ret==null)
			printNullPropertyError(property);
		return ret;
	}

	public Boolean getPropertyAsBoolean(String property)
	{
		String prop=properties.getProperty(property);
		Boolean ret=null;
		if(prop!=null)
			ret = Boolean.valueOf(prop);
		if(ret==null)
			printNullPropertyError(property);
		
		return ret;
	}

	/**
	 * A missing key gives false, and any text other than "true" in any letter case also gives
	 * false.
	 */
	public boolean getPropertyAsBooleanPrimitive(String property)
	{
		Boolean prop=getPropertyAsBoolean(property);
		if(prop==null)
			return false;
		else
			return prop.booleanValue();
	}

	public char getPropertyAsChar(String property)
	{
		String prop=properties.getProperty(property);
		// A missing or empty key returns the zero char; longer values keep only the first char and
		// log a warning.
		char ret=0x0;

		if(prop!=null && prop.length()>0)
		{
			ret = prop.charAt(0);
			if(prop.length()>1)
				Logger.log.warning("Error Casting Config Property " + property + " As 'char'");
		}
		return ret;
	}

	/**
	 * Needs the key to exist, because a missing key leaves prop null; an empty value gives an
	 * empty array.
	 */
	public char[] getPropertyAsCharArray(String property)
	{
		String prop=properties.getProperty(property);
		char[] ret = new char[prop.length()];
		for(int i=0;i<ret.length;i++)
			ret[i] = prop.charAt(i);
		
		return ret;
	}
	
	/**
	 * "1,2,3" gives {1,2,3}. A missing key returns null without a log, and an empty value splits
	 * to one empty piece that fails to parse.
	 */
	public int[] getPropertyAsIntArray(String property) throws NumberFormatException
	{
		String prop=properties.getProperty(property);
		int[] ret = null;
		if(prop!=null)
		{
			String[] split = prop.split(SPLIT_LIST_DATA_REGEX);
			if(split.length>0)
			{
				ret = new int[split.length];
				for(int i=0;i<split.length;i++)
				{
					Integer val = new Integer(split[i]);
					ret[i] = val.intValue();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same parsing as getPropertyAsIntArray, but it keeps boxed values.
	 */
	public Integer[] getPropertyAsIntegerArray(String property) throws NumberFormatException
	{
		String prop=properties.getProperty(property);
		Integer[] ret = null;
		if(prop!=null)
		{
			String[] split = prop.split(SPLIT_LIST_DATA_REGEX);
			if(split.length>0)
			{
				ret = new Integer[split.length];
				for(int i=0;i<split.length;i++)
					ret[i] = new Integer(split[i]);
			}
		}
		return ret;
	}

	/**
	 * Same splitting rules as the int version; each piece must fit in a long.
	 */
	public long[] getPropertyAsLongArray(String property) throws NumberFormatException
	{
		String prop=properties.getProperty(property);
		long[] ret = null;
		
		if(prop!=null)
		{
			String[] split = prop.split(SPLIT_LIST_DATA_REGEX);
			if(split.length>0)
			{
				ret = new long[split.length];
				for(int i=0;i<split.length;i++)
				{
					Long val = new Long(split[i]);
					ret[i] = val.longValue();
				}
			}
		}
		return ret;
	}

	public String toString()
	{
		return properties.toString();
	}
}
