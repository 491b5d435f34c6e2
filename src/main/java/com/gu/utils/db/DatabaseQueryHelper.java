package com.gu.utils.db;

import java.sql.Types;
import java.util.Date;

/**
 * Interface to a database query helper
 */
public interface DatabaseQueryHelper {
	
	/**
	 * Parameter data type names, each matching the JDBC type at the same index
	 */
	static final String []PARAMETER_TYPES = {"undefined","string","string","string","bigdecimal","bigdecimal","boolean","byte","short","int","long","float","double","double","byte[]","byte[]","byte[]","date","time","timestamp"};
	
	/**
	 * The JDBC types exactly as required by setObject
	 */
	static final int []JDBC_PARAMETER_TYPES = {Types.OTHER,Types.CHAR,Types.VARCHAR,Types.LONGVARCHAR,Types.NUMERIC,Types.DECIMAL,Types.BIT,Types.TINYINT,Types.SMALLINT,Types.INTEGER,Types.BIGINT,Types.REAL,Types.FLOAT,Types.DOUBLE,Types.BINARY,Types.VARBINARY,Types.LONGVARBINARY,Types.DATE,Types.TIME,Types.TIMESTAMP};

	/**
	 * Undefined
	 */
	static final int UNDEFINED_PARAMETER_TYPE = 0;
	
	/**
	 * Formats Number into proper SQL depending on strategy for database in helper.
	 * @param sql output
	 * @param parameter number
	 */
	public void formatSQLNumber(StringBuffer sql,Number parameter);
	
	/**
	 * Formats String into proper SQL depending on strategy for database in helper.
	 * @param sql output
	 * @param parameter string
	 */
	public void formatSQLString(StringBuffer sql,String parameter);
	
	/**
	 * Formats Date into proper SQL depending on strategy for database in helper.
	 * @param sql output
	 * @param parameter date
	 * @param isDate include the date part
	 * @param isTime include the time part
	 */
	public void formatSQLDate(StringBuffer sql,Date parameter,boolean isDate,boolean isTime);

} // Interface DatabaseQueryHelper
