/*
 * Runs named or given queries on one JDBC connection with auto-commit turned off, so work is
 * committed only when a call asks for it. executeQuery counts each query through newQuery and runs
 * it as a prepared, dynamic or stored-procedure statement. For a select it copies the rows into a
 * DatabaseResult through ProcessDBResult; for any other type it closes the result set. Prepared
 * statements are cached in an array indexed by the query's id and are dropped whenever the
 * connection is swapped or freed. finishTransaction closes the cached statements and the
 * connection, ending use of the object.
 */
package com.gu.utils.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
* Class to act as a transaction within a database connection.
 */
public class DatabaseTransaction
{
  private static final int MAX_QUERY_COUNT = 30;
  /**
   * Queries run since the connection was last replaced; newQuery resets it once it reaches 30.
   */
  private int queryCount;
  private DatabaseConnection dbConnection;
  private Connection con;
  /**
   * Overloads without a commit flag pass this as the flag, so with auto-commit off they never
   * commit on their own.
   */
  public boolean autoCommit;

  /**
   * Indexed by DatabaseQuery.id, so every id used must be below the numberOfQueries given to the
   * constructor.
   */
  protected PreparedStatement[] preparedStatements;
  private boolean processResultsInThread;

  /**
   * Copies every row of one ResultSet into a DatabaseResult, either on the calling thread or on a
   * thread of its own; an SQLException is kept in err and rethrown by waitUntilFinished.
   */
  public class ProcessDBResult implements Runnable
  {
    Thread resThread;
    ResultSet results;
    DatabaseQuery query;
    DatabaseResult dbResult;
    SQLException err;

    public ProcessDBResult(DatabaseQuery query,DatabaseResult dbResult,ResultSet results,boolean processInThread)
    {
      this.query = query;
      this.dbResult = dbResult;
      this.results = results;
      err = null;

      // With a null ResultSet nothing is read and no thread starts, so waitUntilFinished returns
      // at once.
      if(results != null)
      {
        if(processInThread)
        {
          resThread = new Thread(this);
          resThread.start();
        }
        else
          getResults();
      }
      // the worker thread still needs these references while it runs
      if(resThread == null)
      {
        this.query = null;
        this.dbResult = null;
        this.results = null;
      }
    }

    public void waitUntilFinished() throws SQLException
    {
      // If the thread has already ended, no join is needed; an interrupted join ends the wait
      // without an error.
      if(resThread != null && resThread.isAlive())
      {
        try
        {
          resThread.join();
        }
        catch(InterruptedException ie)
        {
        }
      }
      if(err != null)
      {
        // err is cleared before throwing, so a second call does not throw the same exception
        // again.
        SQLException ex = err;
        err = null;
        throw ex;
      }
    }

    public void run()
    {
      getResults();
    }

    private void getResults()
    {
      // Rows are numbered from 1 in the order the ResultSet returns them; metadata goes to the
      // query first so the result's column lookups work.
      int rowCount = 1;

      try
      {
        query.setMetadata(results);
        while(results.next())
        {
          dbResult.setResultRow(rowCount,results);
          rowCount++;
        }
        results.close();
        results = null;
        dbResult.setResultsFinished();
      }
      catch(SQLException se)
      {
        if(results != null)
        {
          try
          {
            results.close();
          }
          catch(SQLException cse)
          {
          }
        }
        results = null;
        // setResultsFinished runs on failure too, so the holder is finished even when only some
        // rows were copied.
        dbResult.setResultsFinished();
        err = se;
      }
    }
  }

  protected DatabaseTransaction(DatabaseConnection dbConnection,Connection con,int numberOfQueries,
                                boolean processResultsInThread)
  {
    initTransaction(dbConnection,con,numberOfQueries,processResultsInThread);
  }

  protected DatabaseTransaction(DatabaseConnection dbConnection,Connection con,int numberOfQueries)
  {
    initTransaction(dbConnection,con,numberOfQueries,false);
  }


  private void initTransaction(DatabaseConnection dbConnection,Connection con,int numberOfQueries,
                               boolean processResultsInThread)
  {
    this.processResultsInThread = processResultsInThread;
    this.con = con;
    queryCount = 0;
    try
    {
      // If the mode can't be read, true is assumed; turning auto-commit off below then sets it
      // false, and if that fails the assumed value stands.
      autoCommit = this.con.getAutoCommit();
    }
    catch(SQLException se)
    {
      autoCommit = true;
    }
    try
    {
      this.con.setAutoCommit(false); // start a new transaction
      autoCommit = false;
    }
    catch(SQLException se)
    {
    }
    this.dbConnection = dbConnection;

    preparedStatements = new PreparedStatement[numberOfQueries];
    for(int i = 0;i < numberOfQueries;i++)
      preparedStatements[i] = null;
  }

  public DatabaseConnection getDatabaseConnection()
  {
    return dbConnection;
  }

  public DatabaseResultStream getDatabaseResultStream()
  {
    return dbConnection.getDatabaseResultStream();
  }

  /**
   * Garbage collection also closes the statements and the connection if finishTransaction was
   * never called.
   */
  protected void finalize()
  {
    freeResources();
  }

  private void freeResources()
  {
    if(preparedStatements != null)
    {
      try {
        for(int i = 0;i < preparedStatements.length;i++)
        {
          if(preparedStatements[i] != null)
          {
            preparedStatements[i].close();
            preparedStatements[i] = null;
          }
        }
      }catch(SQLException e){}
    }

    try {
      if(con != null)
        con.close();
    }catch(SQLException e){}
  }

  /**
   * Every 30th query closes all cached statements and the connection and takes a fresh connection.
   * Uncommitted work on the old connection is committed first, and the statement cache starts
   * empty again.
   */
  private void newQuery() throws SQLException
  {
    // The first 29 queries take the count from 1 to 29; the 30th reaches 30, so that query runs on
    // the new connection and the count starts over at 0.
    queryCount++;
    if(queryCount >= MAX_QUERY_COUNT)
    {
      if(!autoCommit)
        con.commit();
      freeResources();
      queryCount = 0;
      con = dbConnection.getDBConnection();
      try
      {
        // The new connection gets the same mode as the old one, so a transaction with auto-commit
        // off keeps it off.
        con.setAutoCommit(autoCommit);
      }
      catch(SQLException se)
      {
        autoCommit = !autoCommit;
      }
    }
  }

  public void finishTransaction()
  {
    freeResources();
    preparedStatements = null;
  }

  public DatabaseQuery getDBQuery(String queryName) throws CloneNotSupportedException
  {
    return dbConnection.getDBQuery(queryName);
  }

  public ResultSet executeSQL(String SQL) throws SQLException
  {
    // Runs raw SQL without touching the query count or the statement cache; the caller owns the
    // returned ResultSet and must close it.
    Statement statement = con.createStatement();
    // the statement closes with the results the caller closes
    statement.closeOnCompletion();
    ResultSet results = statement.executeQuery(SQL);
    return results;
  }

  public DatabaseResult executeQuery(String queryName,boolean commit,DatabaseResult holder) throws SQLException,CloneNotSupportedException
  {
    DatabaseQuery query = dbConnection.getDBQuery(queryName);
    return executeQuery(query,commit,holder);
  }

  public DatabaseResult executeQuery(String queryName,boolean commit) throws SQLException,CloneNotSupportedException
  {
    DatabaseQuery query = dbConnection.getDBQuery(queryName);
    return executeQuery(query,commit);
  }

  public DatabaseResult executeQuery(String queryName,DatabaseResult holder) throws SQLException,CloneNotSupportedException
  {
    DatabaseQuery query = dbConnection.getDBQuery(queryName);
    return executeQuery(query,autoCommit,holder);
  }

  public DatabaseResult executeQuery(String queryName) throws SQLException,CloneNotSupportedException
  {
    DatabaseQuery query = dbConnection.getDBQuery(queryName);
    return executeQuery(query,autoCommit);
  }

  public DatabaseResult executeQuery(DatabaseQuery query,DatabaseResult holder) throws SQLException
  {
    return executeQuery(query,autoCommit,holder);
  }

  public DatabaseResult executeQuery(DatabaseQuery query) throws SQLException
  {
    return executeQuery(query,autoCommit);
  }

  public DatabaseResult executeQuery(DatabaseQuery query,boolean commit) throws SQLException
  {
    // A fresh DefaultDatabaseResult is made for each call when no holder is passed.
    DefaultDatabaseResult dbResults = new DefaultDatabaseResult(dbConnection);
    return executeQuery(query,commit,dbResults);
  }

  public DatabaseResult executeQuery(DatabaseQuery query,boolean commit,DatabaseResult dbResults) throws SQLException,IllegalArgumentException
  {
    ResultSet results = null;

    if(query == null)
      throw new IllegalArgumentException("No query was specified");

    // Counted before the statement runs, so a connection swap happens before this query and never
    // partway through it.
    newQuery();
    // The query is attached first so the holder's column methods can reach its metadata.
    dbResults.setQuery(query);

    try
    {
      switch(query.getStatementType())
      {
        case DatabaseQuery.PREPARED_STATEMENT:
          results = executePreparedStatement(query);
          break;
        case DatabaseQuery.DYNAMIC_STATEMENT:
          results = executeDynamicSQLStatement(query);
          break;
        case DatabaseQuery.STORED_PROCEDURE_STATEMENT:
          results = executeStoredProcedure(query);
          break;
        default:
          throw new IllegalArgumentException("Unknown statement type " + query.getStatementType());
      }
      // Parameters are cleared after every run, so each call must set them again.
      query.resetParameters();
    }
    catch(SQLException se)
    {
      query.resetParameters();  // make sure the parameters are cleared on error
      throw se;
    }

    // Select queries return rows; the other types only need the result set closed
    switch(query.getExecutionType())
    {
      case DatabaseQuery.EXECUTE_SELECT:
      {
        // waitUntilFinished is called straight away, so even with thread processing the caller
        // gets back a fully filled result or the row-copy SQLException.
        ProcessDBResult res = new ProcessDBResult(query,dbResults,results,processResultsInThread);
        res.waitUntilFinished();
        break;
      }
      case DatabaseQuery.EXECUTE_DELETE:
      case DatabaseQuery.EXECUTE_UPDATE:
      case DatabaseQuery.EXECUTE_INSERT:
        if(results != null)
          results.close();
        break;
      default:
        throw new SQLException("Query type for query " + query.getName() + " is undefined");
    }

    // Selects are never committed here; for other types a true commit flag commits all work done
    // so far on this connection.
    if(query != null && query.getExecutionType() != DatabaseQuery.EXECUTE_SELECT && commit)
      commit();

    return dbResults;
  }


  public ResultSet executePreparedStatement(DatabaseQuery query) throws SQLException
  {
    // Prepared statements are cached per query id
    PreparedStatement preparedStatement = getPreparedStatement(query);
    ResultSet rs = null;

    if(preparedStatement != null)
    {
      query.setParameters(preparedStatement);
      // Only a select returns a ResultSet; any other type runs as an update and returns null.
      if(query.getExecutionType() == DatabaseQuery.EXECUTE_SELECT)
        rs = preparedStatement.executeQuery();
      else
        preparedStatement.executeUpdate();
    }
    else
      throw new SQLException ("Error preparing statement for query " + query.getName());
    return rs;
  }

  public ResultSet executeDynamicSQLStatement(DatabaseQuery query) throws SQLException
  {
    // The query builds its own Statement from the connection and then its SQL text with parameters
    // filled in; a null statement or empty SQL is an error.
    Statement stmt = query.getSQLStatement(con);
    ResultSet rs = null;
    String SQL = query.setSQLParameters();

    if(stmt != null && SQL != null && SQL.length() > 0)
    {
      if(query.getExecutionType() == DatabaseQuery.EXECUTE_SELECT)
        rs = stmt.executeQuery(SQL);
      else
        stmt.executeUpdate(SQL);
    }
    else
      throw new SQLException ("Database error trying to execute SQL statement: " + SQL);
    return rs;
  }


  public ResultSet executeStoredProcedure(DatabaseQuery query) throws SQLException
  {
    // Stored procedures always run through executeQuery, whatever their execution type.
    CallableStatement call = query.getStoredProcedureStatement(con);
    ResultSet rs = null;

    if(call != null)
      rs = call.executeQuery();
    else
      throw new SQLException ("Database error trying to execute stored procedure " + query.getName());
    return rs;
  }

  private PreparedStatement getPreparedStatement(DatabaseQuery query) throws SQLException
  {
    // A cache hit returns the statement prepared earlier for this id; a miss prepares one on the
    // current connection and stores it, and a null is stored too and retried on the next call.
    PreparedStatement preparedStatement = preparedStatements[query.id];

    if(preparedStatement == null)
    {
      preparedStatement = query.getPreparedStatement(con);
      preparedStatements[query.id] = preparedStatement;
    }
    return preparedStatement;
  }

  public void commit() throws SQLException
  {
    // Acts on the current connection only; work already committed by newQuery's connection swap
    // can no longer be rolled back.
    con.commit();
  }

  public void rollback() throws SQLException
  {
    con.rollback();
  }
}
