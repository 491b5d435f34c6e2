package com.gu.utils.db;

import com.gu.utils.xml.XMLAttribute;
import com.gu.utils.xml.XMLNode;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Query data value, used within a query (DatabaseQuery).
 */
public class DatabaseQueryParameter implements Cloneable {
	
	/**
	 * Query parameter data tags
	 */
	public static final String XML_DB_PARAMETERS_DATA_TYPE = "TYPE";
	public static final String XML_DB_PARAMETERS_POSITION = "POSITION";
	public static final String XML_DB_PARAMETERS_NAME = "NAME";

	private static final String XML_DB_PARAMETERS_POSITION_DELIMITER_REGEX = ",";

	/**
	 * Maximum number of positions in a query for each parameter
	 */
	private static final int MAX_NUMBER_POSITIONS = 5;

	/**
	 * Possible query parameter data value classes
	 */
	public static final Class DATE_CLASS = Date.class;
	public static final Class NUMERIC_CLASS = Number.class;
	public static final Class STRING_CLASS = String.class;
	public static final Class BOOLEAN_CLASS = Boolean.class;
	public static final Class BYTE_CLASS = Byte.class;
	public static final Class BYTE_ARRAY_CLASS = ByteArray.class;

	/**
	 * Query parameter data type
	 */
	private int type = DatabaseQueryHelper.UNDEFINED_PARAMETER_TYPE;

	/**
	 * Query parameter data type as defined in XML
	 */
	private String typeString;

	/**
	 * Name for parameter
	 */
	private String name;

	/**
	 * Query data value
	 */
	private Object value;

	/** 
	 * Position in SQL
	 */
	private int []position;

	/**
	 *  Number of postions for parameter in query
	 */
	private int positionCount;

	/**
	 * Helper used to format values into dynamic SQL
	 */
	private DatabaseQueryHelper queryHelper;

	/**
	 * Constructs a query parameter, issues exceptions if data is incorrect<br/>
	 * <br/>
	 * <pre>
	 * Element PARAMTER attributes:
	 * 
	 *   POSITION - position in SQL statement,
	 *              a parameter can exist in multiple positions since items 
	 *              such as cursors or vectors may need to be repeated in the query. 
	 *              If more than one POSITION is set then they must be comma deliminated.
	 *   TYPE -     data type.
	 *   NAME -     name of parameter (usually field name in query)
	 *   
	 *  XML Strucutre - DTD
	 *  
	 *  &lt;!ELEMENT PARAMETER EMPTY&gt; 
	 *  &lt;!ATTLIST PARAMETER POSITION CDATA #REQUIRED
	 *                       TYPE     CDATA #IMPLIED
	 *                       NAME     CDATA #IMPLIED&gt;
	 *  
	 * </pre>
	 * 
	 * @param dbQuery Parent DatabaseQuery
	 * @param node XMLNode containing parameter data
	 * @exception UndefinedQueryParameterTypeException parameter type is unknown
	 * @exception QueryParameterPositionException bad parameter position data
	 * @exception DatabaseException couldnt get helper class from db query, some other form of problem
	 */
	protected DatabaseQueryParameter(DatabaseQuery dbQuery, XMLNode node) throws UndefinedQueryParameterTypeException, QueryParameterPositionException, DatabaseException {
		// The name attribute is read again below once the helper has been obtained.
		XMLAttribute attr = node.getNameAttribute();
	
		position = new int[MAX_NUMBER_POSITIONS];
		positionCount = 0;	
				
		// The helper is taken from the parent query's connection so dynamic SQL is formatted for
		// that database.
		queryHelper = dbQuery.getDatabaseQueryHelper();
				
		attr = node.getNameAttribute();
		if (attr != null){
			setParameterName(attr.value);
		}
		else {
			// A parameter without NAME gets a generated name so errors and duplicate checks still
			// have something to report.
			setParameterName("unknown " + node.toString());
		}				
		attr = node.getAttribute(XML_DB_PARAMETERS_DATA_TYPE);
		if (attr != null){
			// Without TYPE the type stays undefined, so any later setParameterValue fails and
			// returns false.
			setParameterType(attr.value);
		}				
		attr = node.getAttribute(XML_DB_PARAMETERS_POSITION);
		if (attr != null){
			// At least one POSITION is required; the values are checked and stored by
			// setQueryPosition.
			setQueryPosition(attr.value);
		}
		else {
			throw new QueryParameterPositionException("DatabaseQueryParameter::constructor No Query Position Data For Attribute " + name );
		}
	} // Constructor

	/**
	 * Returns the number of positions within the SQL that binds to this object.
	 */
	protected int getParameterPositions() {
		return positionCount;
	}

	/**
	 * Returns the position array within the order the positions were added.
	 */
	protected int[] getParameterPositionsArray() {
		// Only the first getParameterPositions() entries are meaningful; the array always has
		// MAX_NUMBER_POSITIONS slots.
		return position;
	}

	/**
	 * Set numeric QueryPosition. This method can be called multiple times
	 * because the data value for a particular parameter may occur in multiple
	 * positions within the query.
	 * @exception QueryParameterPositionException parameter position is invalid (must be greater than 0 )
	 */
	protected void setQueryPosition(int pos) throws QueryParameterPositionException {
		// Positions must be at least 1 and at most five per parameter; duplicate positions are not
		// rejected.
		if (pos > 0) {
			if (positionCount < MAX_NUMBER_POSITIONS) {
				position[positionCount] = pos;
				positionCount++;
			}
			else {
				throw new QueryParameterPositionException("DatabaseQueryParameter::setQueryPosition Max Number Of Positions In Query For Attribute " + name + " Exceeds " + MAX_NUMBER_POSITIONS);
			}
		}
		else {
			throw new QueryParameterPositionException("DatabaseQueryParameter::setQueryPosition Position has invalid value " + pos); 
		}
	} // setQueryPosition

	/**
	 * Set list of query position(s) which is a comma deliminated string.
	 */
	protected void setQueryPosition(String posList) throws QueryParameterPositionException {
		// "2,4" gives positions 2 and 4; a non-numeric or space-padded entry is refused.
		String []positions = posList.split(XML_DB_PARAMETERS_POSITION_DELIMITER_REGEX);

		if ((positions != null) &&
				(positions.length >= 1)){
			for (int count=0; count < positions.length ; count++) {
				Integer i;
				try {
					i = new Integer(positions[count]);
				}
				catch (NumberFormatException ne) {
					throw new QueryParameterPositionException("DatabaseQueryParameter::setQueryPosition Position has invalid value " + positions[count]);
				}
				setQueryPosition(i.intValue());		
			}
		}
		else {
			throw new QueryParameterPositionException("DatabaseQueryParameter::setQueryPosition No Query Position Data For Attribute " + name );
		}
	} // setQueryPosition

	/**
	 * Set the name of the parameter
	 */
	protected void setParameterName(String name) {
		this.name = name;
	}	

	/**
	 * Maps the parameter type name to its JDBC type, so there is normalised data values for comparision.
	 */
	protected void setParameterType(String type) throws UndefinedQueryParameterTypeException {
		String match = type.toLowerCase();
	
		this.type = DatabaseQueryHelper.UNDEFINED_PARAMETER_TYPE;
	
		// The first match wins, so "string" maps to CHAR and "double" to FLOAT, never VARCHAR or
		// DOUBLE.
		for (int i=0; (i < DatabaseQueryHelper.PARAMETER_TYPES.length) && (this.type == DatabaseQueryHelper.UNDEFINED_PARAMETER_TYPE); i++) {
			if (match.equals(DatabaseQueryHelper.PARAMETER_TYPES[i])) {
				this.type = DatabaseQueryHelper.JDBC_PARAMETER_TYPES[i];
			}
		}
		// Only a name in PARAMETER_TYPES is accepted; matching ignores case because the input is
		// lowered.
		if (this.type == DatabaseQueryHelper.UNDEFINED_PARAMETER_TYPE) {
			throw new UndefinedQueryParameterTypeException("Unknown parameter type " + type + " for parameter " + name);
		}  // parameter is unknown
	
		// The original spelling is kept for messages.
		typeString = type;
	} // setParameterType

	/**
	 * Get the type of the parameter, is normalized by setParameterType
	 */
	protected int getParameterType() {
		return type;
	}

	/**
	 * Get the type of the parameter as a string
	 */
	protected String getParameterTypeAsString() {
		return typeString;
	}

	/**
	 * Makes a parameter uninitialised
	 */
	public void resetParameterValue() {
		value = null;
	} // resetParameterValue

	/**
	 * Get the name of the parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * Checks if object is an instance of the class defined by the data type, otherwise
	 * throws an InconsistentQueryParameterTypeException
	 * @param instanceClass class required by the data type
	 * @param value value to check
	 */
	private void checkValueInstance(Class instanceClass, Object value) throws InconsistentQueryParameterTypeException {
		if (value == null) {
			throw new InconsistentQueryParameterTypeException("Cannot set parameter value as it is null, no value has been set");
		}

		if (instanceClass.isInstance(value)) {													
			// All ok
		}
		else {
			throw new InconsistentQueryParameterTypeException("Inconsistent parameter value type " + value.getClass().getName() + " must be an instance/subclass of " + instanceClass.getName());
		}
	} // checkValueInstance
	
	/**
	 * Sets the query parameters value, checks if class type matches the parameter type. Returns false 
	 * if the class doesnt match the parameter type, it assumes the user will correct. This 
	 * prevents the hassle of try / catch logic in the caller.
	 */
	public boolean setParameterValue(Object value) {
		boolean ret = true;
		
		try {
			switch (type) {
				case Types.BIT: {
					checkValueInstance(BOOLEAN_CLASS, value);
					break;
				}
				case Types.TINYINT: {
					checkValueInstance(BYTE_CLASS, value);
					break;
				}
				case Types.BIGINT:
				case Types.NUMERIC: 
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE: {
					checkValueInstance(NUMERIC_CLASS, value);					
					break;
				}
				case Types.LONGVARBINARY: 
				case Types.VARBINARY: 
				case Types.BINARY: {
					checkValueInstance(BYTE_ARRAY_CLASS, value);					
					break;
				}
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR: {
					checkValueInstance(STRING_CLASS, value);
					break;
				}
				case Types.DATE: {
					checkValueInstance(DATE_CLASS, value);
					break;
				}
				case Types.TIME: {
					checkValueInstance(DATE_CLASS, value);
					break;	
				}
				case Types.TIMESTAMP: {
					checkValueInstance(DATE_CLASS, value);
					break;				
				}
				default: 
					throw new InconsistentQueryParameterTypeException("Unknown SQL parameter type " + type);
			}

			// The value is only replaced after it passes the class check; on failure the previous
			// value remains.
			this.value = value;
		}
		catch (InconsistentQueryParameterTypeException iqp) {
			ret = false;
		}

		return ret;
	} // setParameterValue

	/**
	 * Gets the query parameter's value
	 */
	public Object getParameterValue() {
		return value;
	} // getParameterValue

	/**
	 * Append the parameter's value to the given string buffer, it fails with an 
	 * UnavailableQueryParameterTypeException for types that cannot be written into dynamic SQL.
	 * @exception SQLException the value is not set
	 */
	protected void setParameter(StringBuffer str) throws SQLException, UnavailableQueryParameterTypeException, DatabaseException {			

		if (value == null) {
			throw new SQLException("Query Parameter Value Is Null For " + name);
		}

		switch (type) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.LONGVARBINARY: 				
			case Types.VARBINARY: 
			case Types.BINARY:
			// These types cannot be written into dynamic SQL because the helper has no formatter
			// for them.
			case Types.LONGVARCHAR: {
				throw new UnavailableQueryParameterTypeException("Unavailable query parameter type " + typeString + " for dynamic SQL - use a prepared statement for this type");
			}
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:                 
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE: {
				queryHelper.formatSQLNumber(str,(Number)value);
				break;
			}
			case Types.CHAR:
			case Types.VARCHAR: {
				queryHelper.formatSQLString(str,(String)value);
				break;
			}									
			case Types.DATE: {
				// DATE writes only the date part, TIME only the time, TIMESTAMP both.
				queryHelper.formatSQLDate(str,(Date)value,true,false);
				break;
			}	
			case Types.TIME: {
				queryHelper.formatSQLDate(str,(Date)value,false,true);
				break;
			}
			case Types.TIMESTAMP: {
				queryHelper.formatSQLDate(str,(Date)value,true,true);
				break;
			}
			default: 
				throw new UnavailableQueryParameterTypeException("Unknown SQL parameter type " + type);
		} 
	} // setParameter

	/*
	 * Set the parameter on a prepared statement for all the positions that the single parameter exists
	 * @exception SQLException - exception to hold underlying SQL or parameter error
	 */
	protected void setParameter(PreparedStatement statement) throws SQLException {

		if (value == null) {
			throw new SQLException("Query Parameter Value Is Null For " + name);
		}
		
		// A parameter with several positions is bound once at each of them.
		for (int i=0; i < positionCount; i++) {
			try {				
				if ((type == Types.TIMESTAMP) &&
					(DatabaseQueryParameter.DATE_CLASS.isAssignableFrom(value.getClass()))) {
				    // A java.util.Date is converted to Timestamp and stored back in value, so
				    // later positions and later calls reuse the converted object.
				    value = new Timestamp(((Date)value).getTime());			
				}
				// Drivers bind the bytes of a binary value, not the ByteArray holding them.
				Object boundValue = (value instanceof ByteArray) ? ((ByteArray)value).getBytes() : value;
				statement.setObject(position[i],boundValue,type);		
			}
			catch(SQLException se) {
				throw new SQLException("Error Setting Parameter " + name + " at " + position[i] +  " to " + value + "; " + se.getMessage());
			}
			catch(ClassCastException ce) {
				throw new SQLException("Cannot Set Parameter, Different Type From Defined Type " + typeString + "; " + ce);
			} 
		} // For each position
	} // setParameter	

	/**
	 * Set the parameter on a callable statement for all the positions that the single parameter exists
	 */
	protected void setParameter(CallableStatement statement) throws SQLException {
		
		if (value == null) {
			throw new SQLException("Query Parameter Value Is Null For " + name);
		}

		for (int i=0; i < positionCount; i++) {
			try {			
				if ((type == Types.TIMESTAMP) &&
					(DatabaseQueryParameter.DATE_CLASS.isAssignableFrom(value.getClass()))) {
				    value = new Timestamp(((Date)value).getTime());			
				}
				// Drivers bind the bytes of a binary value, not the ByteArray holding them.
				Object boundValue = (value instanceof ByteArray) ? ((ByteArray)value).getBytes() : value;
				statement.setObject(position[i],boundValue,type);			
			}
			catch(SQLException se) {
				throw new SQLException("Error Setting Parameter " + name + " at " + position[i] +  " to " + value + "; " + se.getMessage());
			}
			catch(ClassCastException ce) {
				throw new SQLException("Cannot Set Parameter, Different Type From Defined Type " + typeString + "; " + ce);
			} 
		} // For each position

	} // setParameter

	/**
	 * Clone the parameter - the clone starts without a value, the position data is shared.
	 */
	protected Object clone() throws CloneNotSupportedException {
		DatabaseQueryParameter param = (DatabaseQueryParameter)super.clone();
		// The clone has no value, while the position array and helper remain shared with the
		// original.
		param.value = null;

		return param;
	}

} // DatabaseQueryParameter
