package com.gu.utils.database;

import com.gu.utils.general.ConfigAccessor;

/**
 * Base interface for data managers.
 * Includes support for connection related methods.
 */
public interface DataManager extends ConfigAccessor
{
	/**
	 * @return true if there's a connection to some data source
	 */
	Boolean isConnected();

	/**
	 * @throws DataHandlingException if commit operation fails
	 */
	void commit() throws DataHandlingException;

	/**
	 * @return true on a successful rollback
	 */
	boolean rollback();
}
