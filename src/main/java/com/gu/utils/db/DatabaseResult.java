package com.gu.utils.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for a generic DatabaseResult.
 * A data result provides methods for the caller to process 
 * the data returned by a query.
 */
public interface DatabaseResult {

	/**
	 * Gets the query for the result set.
	 */
	public DatabaseQuery getQuery();
	
	/**
	 * Gets the row result
	 */
	public DatabaseResultRow getRow(int index);
	
	/**
	 * Gets the number of rows 
	 */
	public int getRows();
	
	/**
	 * Populates the given result row with column data from the result set.
	 * @exception SQLException row data could not be read
	 */
	public void setResultRow(int rowIndex, ResultSet results) throws SQLException;
	
	/**
	 * Closes data set, potentially doing some clean up 
	 */
	public void close();

	/**
	 * Sets the query that generates the results.
	 */
	public void setQuery(DatabaseQuery query);
	
	/**
	 * Marks that all the result rows have been set
	 */
	public void setResultsFinished();

} // Interface DatabaseResult
