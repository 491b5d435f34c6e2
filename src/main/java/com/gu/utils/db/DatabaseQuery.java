package com.gu.utils.db;

import com.gu.utils.xml.XMLAttribute;
import com.gu.utils.xml.XMLNode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Hold the query data plus parameter values for an SQL query, provide for results returned to be processed. 
 * Its usually maintained within a query data set that groups together its results.<br/>
 * <br/>
 * Queries can be prepared, stored procedures or dynamic. Dynamic queries have their parameter values 
 * substituted into the SQL text through the PARAMETER child nodes.
 */
public class DatabaseQuery implements Cloneable {

	/**
	 * XML Tag that defines the SQL
	 */
	public static final String XML_DB_SQL = "SQL";
	/**
	 * Query statement type attribute
	 */
	public static final String XML_DB_QUERY_TYPE = "TYPE";
	/**
	 * Query type is prepared SQL values
	 */
	public static final String XML_DB_QUERY_TYPE_PREPARED = "prepared";
	/**
	 * Query type is dynamic SQL values
	 */
	public static final String XML_DB_QUERY_TYPE_DYNAMIC = "dynamic";
	/**
	 * Delimiter for each SQL parameter in the SQL
	 */
	public static final char XML_SQL_PARAMETER = '?';
	/**
	 * Query type is a stored procedure
	 */
	public static final String XML_DB_QUERY_TYPE_STORED_PROC = "procedure";
	/**
	 * Attribute giving the kind of query execution
	 */
	public static final String XML_DB_QUERY_RETURN_TYPE = "QUERY";
	/**
	 * Execution kind for update queries
	 */
	public static final String XML_DB_QUERY_RETURN_TYPE_UPDATE = "update";
	/**
	 * Execution kind for delete queries
	 */
	public static final String XML_DB_QUERY_RETURN_TYPE_DELETE = "delete";
	/**
	 * Execution kind for insert queries
	 */
	public static final String XML_DB_QUERY_RETURN_TYPE_INSERT = "insert";
	/**
	 * Execution kind for select queries
	 */
	public static final String XML_DB_QUERY_RETURN_TYPE_SELECT = "select";	
	/**
	 * XML tags for parameters data
	 */
	public static final String XML_DB_PARAMETERS = "PARAMETER";
	/**
	 * Statement Type UNDEFINED
	 */
	public static final int UNDEFINED_STATEMENT = 0;
	/**
	 * Statement Type PREPARED
	 */
	public static final int PREPARED_STATEMENT = 1;
	/**
	 * Statement Type DYNAMIC
	 */
	public static final int DYNAMIC_STATEMENT = 2;
	/**
	 * Statement Type STORED_PROCEDURE
	 */
	public static final int STORED_PROCEDURE_STATEMENT = 3;
	/**
	 * Delete statement type
	 */
	public static final int EXECUTE_DELETE = 1;
	/**
	 * Select statement type
	 */
	public static final int EXECUTE_SELECT = 2;
	/**
	 * Update statement type
	 */
	public static final int EXECUTE_UPDATE = 3;
	/**
	 * Insert statement type
	 */
	public static final int EXECUTE_INSERT = 4;
	/**
	 * None - used when the QUERY attribute has an unknown value
	 */
	public static final int EXECUTE_NONE = 0;
	
	/** 
	 * SQL statement for this query
	 */
	private String SQL;
	/**
	 * Construct a suitable name for the query
	 */
	private String name = "undefined"; 
	/** 
	 * Define SQL statement type
	 */
	private int statementType = UNDEFINED_STATEMENT;
	/**
	 * Reference to parent connection used by this query 
	 */
	private DatabaseConnection con;
	/** 
	 * List of the queries parameters 
	 */
	protected ArrayList parameters;
	/**
	 * Type of the query - e.g. is it update, insert or select etc.
	 */
	private int executionType = EXECUTE_SELECT;	
	/** 
	 * identifier for query data set
	 */
	protected int id;	
	/**
	 * Query metadata if initialised for queries returning rows of data
	 */
	private int numColumns;
	/** 
	 * Array of column result types
	 */
	private int[] columnTypes;
	/**
	 * Array of column result names to position
	 */
	private String[] columnNames;
	/**
	 * When using dynamically created SQL, the parameter cues are stored in this array of integers. The string index of each parameter cue is stored
	 * in each array element
	 */
	private int[] sqlParameterCues;

	/**
	 * Constructs a DatabaseQuery object, defined by XML data, issues exceptions if data is incorrect.<br/>
	 * <br/>
	 * <pre>
	 * Element SQL attributes:
	 * 
	 *   NAME     - name for query 
	 *   TYPE -     type of SQL (prepared, dynamic, procedure). If type = procedure then 
	 *                name must reference a stored procedure (used as name attribute) and the 
	 *                parameters define the procedure parameters to call the stored procedure
	 *   QUERY -    defines the executable query type (delete, update, insert, select), default select
	 *                
	 *  Element SQL can have:
	 *  
	 *   PCDATA        - SQL string for the query
	 *   PARAMETER     - the values for the SQL parameters, bound to the ? data placeholders in the SQL 
	 *                    by their positions
	 *                    
	 *  XML Structure
	 *  
	 *   &lt;!ELEMENT SQL (#PCDATA|PARAMETER)*&gt;
	 *   &lt;!ATTLIST SQL NAME             CDATA #IMPLIED
	 *                  TYPE             (prepared|procedure|dynamic)
	 *                  QUERY            (delete|select|update|insert)&gt;
	 *   
	 * </pre>
	 * 
	 * 
	 * @param con DatabaseConnection used with query
	 * @param xmlData XML settings for query
	 * @param id of query
	 * @exception DatabaseException data is incorrect 
	 */
	public DatabaseQuery(DatabaseConnection con, XMLNode xmlData, int id) throws SQLException, UndefinedQueryException, UndefinedQueryParameterTypeException, DatabaseException {
		int paramCount;

		this.id = id;
		numColumns = 0;
		columnTypes = null;
		columnNames = null;
		sqlParameterCues = null;
		this.con = con;
		
		// Process basic query attributes
		
		processXMLQueryData(xmlData);
		
		// Process parameter data
		
		paramCount = processXMLParameterData(xmlData.getChildNodes(XML_DB_PARAMETERS));

		// If we have SQL data set it

		XMLNode node = xmlData.getChildNode(XML_DB_SQL);
		// A node with no text data is treated like a missing SQL body, so a procedure query may
		// then omit it; any other query type with such a node is not rejected here and keeps SQL
		// null.
		if ((node != null) && (node.dataType != XMLNode.DATA_TYPE_NONE)) {
			SQL = node.data;
		
			// Sanity check for number of parameters & set up all metadata stuff if necessary
			
			switch (statementType) {
			case PREPARED_STATEMENT:
				// A prepared query must declare exactly as many parameter positions as there are ?
				// marks, counting each listed POSITION once; a parameter with POSITION "1,3"
				// counts as two.
				if (countSQLParameters(SQL) != paramCount) {
					throw new SQLException("Query " + name + " has imbalance in number of defined parameters (" + paramCount + ") from those defined in the SQL (" + countSQLParameters(SQL) + ") " + SQL);
				}
				break;
			case DYNAMIC_STATEMENT:
				// Cues can only be computed once SQL is set, so this must stay after the
				// assignment above.
				calculateSQLParameterCues();
				break;
			case STORED_PROCEDURE_STATEMENT:
				// Nothing to check
				break;
			default:
				// An absent or unrecognised TYPE leaves the statement type undefined, which ends
				// up here when SQL is present.
				throw new DatabaseException("Unknown database statement type " + statementType);
			} // Switch
		} // If we have SQL
		else {
			// Only stored procedures may omit SQL, since their call text is built from the query
			// name and parameter count.
			if ((node == null) &&
				(statementType != STORED_PROCEDURE_STATEMENT)) {
				throw new UndefinedQueryException("No SQL Exists For Query " + name);
			}
		}
	} // Constructor
	
	/**
	 * Counts number of SQL parameters in passed SQL
	 */
	public static int countSQLParameters(String SQL) {
	    // Every ? is counted, including any inside quoted literals or comments, so such text skews
	    // the count; "a=? and b=?" gives 2.
	    int ret = 0;
	    int currentPos = 0;
	    int lastPos = 0;

	    while ((currentPos = SQL.indexOf(XML_SQL_PARAMETER,lastPos)) != -1) {
	        ret++;
	        lastPos = currentPos+1;
	    }
	    
	    return ret;
	}
	
	/**
	 * Sets up the metadata positional cues to save search time later 
	 */
	private void calculateSQLParameterCues() throws SQLException {
	    int currentPos = 0;
	    int numParams = countSQLParameters(SQL);
	    
	    // Dynamic queries may have fewer parameter objects than marks, as one parameter can fill
	    // several positions, but never more; having parameters with zero marks is allowed.
	    if (((parameters == null) &&
	         (numParams > 0)) ||
	        ((parameters != null) &&
	         (parameters.size() > numParams))) {
	        throw new SQLException("Query " + name + " has imbalance in number of defined parameters (" + numParams + ") from those defined in the SQL");  
	    }
	 
	    // Each element holds the string index of one ? in order, so for "x=? or y=?" the cues are
	    // 2 and 9.
	    sqlParameterCues = new int[numParams];
	    
	    for (int i=0; i < numParams; i++) {
            currentPos = SQL.indexOf(XML_SQL_PARAMETER,currentPos);
            sqlParameterCues[i] = currentPos;
            // Searching resumes one past the found mark so the same ? is not returned again.
            currentPos++;
	    }
	}
	
	/**
	 * Process XML data for query 
	 */
	private void processXMLQueryData(XMLNode xmlData) {
		XMLAttribute attr;
		
		// Set up query data

		attr = xmlData.getNameAttribute();
		if (attr != null) {
			name = attr.value;
		}
		attr = xmlData.getAttribute(XML_DB_QUERY_TYPE);
		if (attr != null) {
			if (attr.value.equalsIgnoreCase(XML_DB_QUERY_TYPE_PREPARED)) {
				statementType = PREPARED_STATEMENT; 
			}
			else {
				if (attr.value.equalsIgnoreCase(XML_DB_QUERY_TYPE_DYNAMIC)) {
					statementType = DYNAMIC_STATEMENT; 			
				}
				else {
					if (attr.value.equalsIgnoreCase(XML_DB_QUERY_TYPE_STORED_PROC)) {
						statementType = STORED_PROCEDURE_STATEMENT; 	
					}
					else {
						// An unrecognised TYPE value resets to undefined, which the constructor
						// later rejects if SQL is present.
						statementType = UNDEFINED_STATEMENT;
					}
				}
			}
		} // If there is type data

		attr = xmlData.getAttribute(XML_DB_QUERY_RETURN_TYPE);
		if (attr != null) {
			if (attr.value.equalsIgnoreCase(XML_DB_QUERY_RETURN_TYPE_UPDATE)) {
				executionType = EXECUTE_UPDATE;
			}
			else {
				if (attr.value.equalsIgnoreCase(XML_DB_QUERY_RETURN_TYPE_INSERT)) {
					executionType = EXECUTE_INSERT;
				}
				else {
					if (attr.value.equalsIgnoreCase(XML_DB_QUERY_RETURN_TYPE_SELECT)) {
						executionType = EXECUTE_SELECT;		
					}
					else {
						if (attr.value.equalsIgnoreCase(XML_DB_QUERY_RETURN_TYPE_DELETE)) {
							executionType = EXECUTE_DELETE;				
						}
						else {
							// An unrecognised QUERY value maps to EXECUTE_NONE rather than
							// failing.
							executionType = EXECUTE_NONE;
						}
					}
				}
			}
		}
	} // processXMLQueryData
	
	/**
	 * Process XML data for parameters. If there are errors in processing the parameters, it throws
	 * and exception. Returns number of parameter positions in query.
	 */
	private int processXMLParameterData(Iterator xmlParameters) throws UndefinedQueryParameterTypeException, DatabaseException {
		int paramCount = 0;
		
		// The list stays null when there are no PARAMETER nodes; other methods test for null
		// rather than for an empty list.
		if (xmlParameters.hasNext()) {
			parameters = new ArrayList();
		}
		else {
			parameters = null;
		}
		while (xmlParameters.hasNext()) {
			XMLNode node = (XMLNode)xmlParameters.next();
			DatabaseQueryParameter queryParam = new DatabaseQueryParameter(this,node);
			// Names are compared case-insensitively, so "Id" and "ID" count as duplicates.
			DatabaseQueryParameter existingParam = getQueryParameter(queryParam.getName());
			
			if (existingParam != null) {
				throw new DatabaseException("Duplicate Query Parameter " + queryParam.getName() + " Exists In Query " + name);
			}
			parameters.add(queryParam);
			// The return is the sum of positions, not the number of parameter objects.
			paramCount += queryParam.getParameterPositions();
		} // for each parameter
		
		return paramCount;
	} // processXMLParameterData
	
	/**
	 * Set the value of a query parameter.
	 * Returns true if its set okay.
	 */
	public boolean setQueryParameterValue(String parameterName, Object value) throws UndefinedQueryParameterException {
		boolean ret = false;
		DatabaseQueryParameter param = getQueryParameter(parameterName);
		
		if (param != null) {
			// A value of the wrong class is not stored and gives false instead of an exception; an
			// unknown name throws.
			ret = param.setParameterValue(value);
		}
		else {
			throw new UndefinedQueryParameterException("DatabaseQuery::setQueryParameterValue Cannot Find Parameter " + parameterName + " In Query " + name);
		}
		
		return ret;
	} // setQueryParameterValue
	
	/**
	 * Returns the type of query execution to undertake (delete,update,insert or select)
	 */	
	public int getExecutionType() {
		return executionType;
	}

	/**
	 * Returns the type of database statement, either prepared, dynamic or procedure.
	 */	
	public int getStatementType() {
		return statementType;
	}
	
	/**
	 * Gets a reference to a prepared statement object, which the caller is
	 * responsible for closing once used. Returns null if no connection is given.
	 * If this query is not a prepared statement then the method throws
	 * an SQLException.
	 */
	protected PreparedStatement getPreparedStatement(Connection con) throws SQLException {
		PreparedStatement ret = null;

		// The type check comes before the connection check, so a wrong type throws even when con
		// is null.
		if (statementType != PREPARED_STATEMENT) {
			throw new SQLException("Query " + name + " is not a prepared statement type");
		}
		if (con != null) {
		    ret = con.prepareStatement(SQL);		
		}

		return ret;
	} // getPreparedStatement
	
	/**
	 * Gets a reference to a dynamic statement object, which the caller is
	 * responsible for closing once used. Returns null if no connection is given.
	 * @exception SQLException query is not a dynamic statement
	 */
	protected Statement getSQLStatement(Connection con) throws SQLException {
		Statement ret = null;

		if (statementType != DYNAMIC_STATEMENT) {
			throw new SQLException("Query " + name + " is not a dynamic statement type");
		}
		if (con != null) {
		    ret = con.createStatement();		
		}

		return ret;
	} // getSQLStatement
	
	/*
	 * Returns a callable statement object used for calling stored procedures, with its parameters set.
	 */
	protected CallableStatement getStoredProcedureStatement(Connection con) throws SQLException {
		CallableStatement ret = null;

		if (statementType != STORED_PROCEDURE_STATEMENT) {
			throw new SQLException("Query " + name + " is not a stored procedure call");
		}
		if (con != null) {
			// With two parameters and name "p" the call text is "{CALL p(?,?)}"; the number of
			// marks equals the number of parameter objects, not their positions.
			StringBuffer procCall = new StringBuffer("{CALL "); 
			
			procCall.append(name);
			procCall.append('(');
			
			if (parameters != null) {
				for (int i=0; i < parameters.size(); i++) {
					if (i == 0) {
						procCall.append(XML_SQL_PARAMETER);
					}
					else {
						procCall.append(',');
						procCall.append(XML_SQL_PARAMETER);
					}
				} // For each param 
			}

			procCall.append(")}");
		    ret = con.prepareCall(procCall.toString());		
			
			// Values are bound as part of building the statement, so all of them must be set
			// before this call; the statement is closed when binding fails.
			try {
				setParameters(ret);
			}
			catch (SQLException se) {
				ret.close();
				throw se;
			}
		}		
		
		return ret;
	} // getStoredProcedureStatement
	
	/*
	 * Sets the parameter values on a prepared call object
	 */
	protected boolean setParameters(CallableStatement statement) throws SQLException {
		boolean ret = true;
		
		if (parameters != null) {
			for (int i=0; i < parameters.size(); i++) {
				DatabaseQueryParameter param = (DatabaseQueryParameter)parameters.get(i);					
				param.setParameter(statement);					
			}
		}
		
		return ret;
	} // setParameters
	
	/**
	 * Gets the query's parameter object from the given case insensitive name. If there is no 
	 * such parameter it will return null.
	 */
	public DatabaseQueryParameter getQueryParameter(String parameterName) {
		DatabaseQueryParameter ret = null; 
		
		if (parameters != null) {
			// Stops at the first case-insensitive match; duplicates are rejected on load so at
			// most one can match.
			for (int i=0; (i < parameters.size()) && (ret == null); i++) {
				DatabaseQueryParameter param = (DatabaseQueryParameter)parameters.get(i);					
				if (param.getName().equalsIgnoreCase(parameterName)) {
					ret = param;
				}
			}
		}
		
		return ret;
	} // getQueryParameter
	
	/**
	 * Gets the query's parameter object from the given parameter position. If there is no 
	 * such parameter it will return null.
	 */
	private DatabaseQueryParameter getQueryParameter(int parameterPosition) {
		DatabaseQueryParameter ret = null;
		int[]queryPositions;
		int queryPosLen;
		
		// Callers must ensure parameters is non-null.
		for (int queryParameter=0; (queryParameter < parameters.size()) && (ret == null); queryParameter++) {
			DatabaseQueryParameter param = (DatabaseQueryParameter)parameters.get(queryParameter);
			queryPositions = param.getParameterPositionsArray();
			queryPosLen = param.getParameterPositions();
			for (int pos=0; (pos < queryPosLen) && (ret == null); pos++) {
				// Positions are 1-based, matching the ? order in the SQL.
				if (queryPositions[pos] == parameterPosition) {
					ret = param;
				}
			}
		}
		
		return ret;
	} // getQueryParameter position
	
	/**
	 * Returns the dynamic SQL statement with all its parameters substituted. This method simply replaces all the ? placeholders with
	 * their value. 
	 * @exception SQLException exception to hold underlying SQL, parameter or database error 
	 */
	public String setSQLParameters() throws SQLException {
		StringBuffer ret = new StringBuffer(SQL.length());
				
		if (statementType == DYNAMIC_STATEMENT) {
			if (parameters != null) {
				int lastStrPosition = 0;
				
				for (int parameter=0; parameter < sqlParameterCues.length; parameter++) {
                    // Copies the text between the previous mark and this one, then skips the ?
                    // itself.
                    ret.append(SQL.substring(lastStrPosition, sqlParameterCues[parameter]));
                    lastStrPosition = sqlParameterCues[parameter] + 1;
					// Cue indexes are 0-based while declared positions are 1-based, hence the +1.
					DatabaseQueryParameter param = getQueryParameter(parameter+1);
					if (param != null) {
						try {
							param.setParameter(ret);
						}
						catch(SQLException se) {
							throw new SQLException("DatabaseQuery::setSQLParameters Error In Query " + name + ", " + se.getMessage());
						}
						catch(InconsistentQueryParameterTypeException iqp) {
							throw new SQLException("DatabaseQuery::setSQLParameters Error In Query " + name + ", " + iqp.getMessage());
						}
						catch(UnavailableQueryParameterTypeException uqp) {
							throw new SQLException("DatabaseQuery::setSQLParameters Error In Query " + name + ", " + uqp.getMessage());
						}
						catch(DatabaseException dbx) {
							throw new SQLException("DatabaseQuery::setSQLParameters Error In Query " + name + ", " + dbx.getMessage());
						}
					}
					else {
						// Every ? must be claimed by some parameter position, otherwise the SQL
						// cannot be completed.
						throw new SQLException("DatabaseQuery::setSQLParameters Error In Query " + name + " - No parameter exists in position " + parameter);
					}
				}
                // Appends whatever follows the last mark.
                ret.append(SQL.substring(lastStrPosition));
			} // If there are parameters
			else {
				// With no parameters the SQL is returned unchanged, which the constructor only
				// allows when it has no marks.
				ret = new StringBuffer(SQL);
			}
		}
		else { 
			throw new SQLException("DatabaseQuery::setSQLParameters Cannot set parameters for query " + name + " as if it was normal SQL"); 
		}
		
		return ret.toString();
	} // setSQLParameters
	
	/**
	 * Sets all parameters to undefined
	 */
	protected void resetParameters() {				
		if (parameters != null) {
			for (int i=0; i < parameters.size(); i++) {
				DatabaseQueryParameter param = (DatabaseQueryParameter)parameters.get(i);					
				param.resetParameterValue();
			}
		}
	} // resetParameters
	
	/*
	 * Sets the parameter values on a prepared statement object, returns false if the query has no parameters
	 * @exception SQLException - exception to hold underlying SQL or parameter error 
	 */
	protected boolean setParameters(PreparedStatement statement) throws SQLException {
		boolean ret = true;
		
		if (statementType == PREPARED_STATEMENT) {
			if (parameters != null) {		
				for (int i=0; i < parameters.size(); i++) {
					DatabaseQueryParameter param = (DatabaseQueryParameter)parameters.get(i);
					try {
						param.setParameter(statement);
					}
					catch(SQLException se) {
						throw new SQLException("DatabaseQuery::setParameters Error In Query " + name + ", " + se.getMessage());
					}
				}
			} // If there are parameters
			else {
				// A prepared query with no parameters returns false but is still usable.
				ret = false;
			}
		}
		else { 
			throw new SQLException("DatabaseQuery::setParameters Cannot set parameters for query " + name + " as if it was a prepared statement type"); 
		}
		
		return ret;
	} // setParameters
	
	/**
	 * Associate this query with a result set to initialise the query metadata
	 * @exception SQLException a valid result set object must be used, only really used with select statements 
	 */
	protected void setMetadata(ResultSet results) throws SQLException {		

		// if metadata is null then initialise it

		if ((columnTypes == null) && 
			(results != null) &&
			(executionType == EXECUTE_SELECT)) {
			ResultSetMetaData metadata = results.getMetaData();

			numColumns = metadata.getColumnCount();		
			columnTypes = new int[numColumns];
			columnNames = new String[numColumns];

			for (int i=1; i <= numColumns; i++) {
				columnTypes[i-1] = metadata.getColumnType(i);
				// Names are stored in lower case so getColumnIndex can match without regard to
				// case.
				columnNames[i-1] = metadata.getColumnName(i).toLowerCase();
			}
		}
	} // setMetadata
	
	/**
	 * Checks if there is metadata for the query
	 */
	public boolean isMetadataAvailable() {
		return (columnTypes != null);
	}
	
	/**
	 * Get the column name from the given column position
	 */
	public String getColumnName(int index) {
		String ret = null;
		
		// Indexes are 1-based as in JDBC; out of range gives null, or 0 for the type.
		if ((index > 0) && (index <= numColumns)) {
			ret = columnNames[index-1];
		}
		
		return ret;
	} // getColumnName

	/**
	 * Get the column type from the given column position
	 */
	public int getColumnType(int index) {
		int ret = 0;
		
		if ((index > 0) && (index <= numColumns)) {
			ret = columnTypes[index-1];
		}
		
		return ret;		
	} // getColumnType
	
	/**
	 * Get the query column index from the given column 
	 */
	public int getColumnIndex(String column) {
		int ret = -1;
		int counter;		
		// Returns a 1-based index or -1 when not found; column must not be null.
		String colCompare = column.toLowerCase();

		for (counter=0; (counter < numColumns) && (ret == -1); counter++) {
			if (colCompare.equals(columnNames[counter])) ret = counter+1;
		}
		
		return ret;
	} // getColumnIndex
	
	/**
	 * Get the number of columns for the query
	 */
	public int getColumns() {
		return numColumns;
	}
	
	/**
	 * Gets the SQL for the query. If statement type is dynamic, the query contains parameter data placeholders.
	 * returns the SQL to process. <br/>
	 */
	public String getSQL() {
		return SQL;
	}
	
	/**
	 * Get the name of the query
	 */
	public String getName() {
		return name;
	} // getName

	/**
	 * Get reference to current DatabaseQueryHelper
	 */
	public DatabaseQueryHelper getDatabaseQueryHelper() throws DatabaseException {
		return con.getDatabaseQueryHelper();
	} // getDatabaseQueryHelper
	
	/**
	 * clone the query - the parameters are cloned, the DatabaseConnection reference is shared.
	 */
	protected Object clone() throws CloneNotSupportedException {
		DatabaseQuery cl = (DatabaseQuery)super.clone();
		
		if (parameters != null) {
			// Each parameter is cloned so clones hold separate values; metadata arrays and cues
			// stay shared with the original.
			cl.parameters = new ArrayList(parameters.size());
			for (int i=0; i < parameters.size(); i++) {
				DatabaseQueryParameter param = (DatabaseQueryParameter)parameters.get(i);
				cl.parameters.add(param.clone());
			}
		}

		return cl;
	} // clone	

	/**
	 * Free memory when destroyed
	 */
	protected void finalize() {	
		if (parameters != null) {
			parameters.clear();
		}
		columnTypes = null;
		columnNames = null;
		parameters = null;		
	} // finalize
} // class DatabaseQuery
