package com.gu.utils.database;

import java.sql.Connection;

/**
 * Gives access to a data manager's underlying connection.
 */
public interface DataManagerConnection
{
	Connection getConnection();

	/**
	 * Each call gives a new, separate connection.
	 */
	Connection makeNewConnection() throws DataHandlingException;
}
