/*
 * Collects query rows into an in-memory list as DefaultDatabaseResultRow objects and answers
 * column questions by passing them to the attached DatabaseQuery. Because of that, setQuery must
 * come before any column method. Rows are read back by a 1-based index, and close empties the
 * list.
 */
package com.gu.utils.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DefaultDatabaseResult implements DatabaseResult
{
  private ArrayList rows;
  private int rowCount;
  private DatabaseQuery query = null;
  private DatabaseResultStream dbResultStream;

  public DefaultDatabaseResult(DatabaseConnection conn)
  {
    rowCount = 0;
    rows = new ArrayList();
    dbResultStream = conn.getDatabaseResultStream();
  }

  /**
   * The rowCount argument is not read; rows are numbered by their place in the list, which follows
   * call order.
   */
  public void setResultRow(int rowCount,ResultSet results) throws SQLException
  {
    DefaultDatabaseResultRow row = new DefaultDatabaseResultRow(this,results);

    rows.add(row);
    this.rowCount++;
  }

  public void setResultsFinished()
  {
    // Called once all rows are in, shrinking the list's storage to its size.
    rows.trimToSize();
  }

  public DatabaseQuery getQuery()
  {
    return query;
  }

  public void setQuery(DatabaseQuery query)
  {
    this.query = query;
  }

  public String getColumnName(int index)
  {
    return query.getColumnName(index);
  }

  public int getColumnType(int index)
  {
    return query.getColumnType(index);
  }

  public int getColumnIndex(String column)
  {
    return query.getColumnIndex(column);
  }

  public int getColumns()
  {
    return query.getColumns();
  }

  public int getRows()
  {
    return rowCount;
  }

  public DatabaseResultRow getRow(int index)
  {
    DatabaseResultRow ret = null;

    // The index is 1-based: with 3 rows, getRow(1) returns the first and getRow(3) the last, while
    // 0 or 4 return null.
    if(index > 0 && index <= rowCount)
      ret = (DatabaseResultRow)rows.get(index - 1);
    return ret;
  }

  public void close()
  {
    finalize();
  }

  protected void finalize()
  {
    if(rows != null)
      rows.clear();
    rows = null;
    query = null;
  }

  public DatabaseResultStream getDatabaseResultStream()
  {
    return dbResultStream;
  }
}
