/*
 * Copies the current row of a JDBC ResultSet into an in-memory array when constructed, then serves
 * typed reads from that copy. The owning DefaultDatabaseResult supplies the column count, each
 * column's java.sql.Types code, name-to-index lookup and the reader used for long text and binary
 * columns. The type code decides both how a column is first read and which typed getters will
 * later convert it. Every by-name getter resolves the name to a 1-based index and delegates to its
 * by-index overload, which checks the index against the column count and the column's type code
 * before reading the array.
 */
package com.gu.utils.db;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public class DefaultDatabaseResultRow implements DatabaseResultRow {
    /**
     * One slot per column, with column i at slot i - 1; each slot holds the boxed type its
     * setResult method stores, or null where a reference-returning getter read SQL NULL.
     */
    private Object[] rowData;
    /**
     * Source of the column count, type codes, name lookup and stream helper; it is consulted on
     * every access rather than copied.
     */
    private DefaultDatabaseResult dbResult;

    /**
     * Must be called while the ResultSet cursor is on the row to copy; the array is sized before
     * reading, and an SQLException from any column aborts construction.
     */
    protected DefaultDatabaseResultRow(DefaultDatabaseResult dbResult, ResultSet result) throws SQLException {
        rowData = new Object[dbResult.getColumns()];

        this.dbResult = dbResult;
        processRowResult(result);
    }

    /**
     * Walks columns 1 through getColumns() because JDBC column indexes start at 1; each value
     * lands at slot index - 1.
     */
    private void processRowResult(ResultSet result) throws SQLException {
        for (int i = 1; i <= dbResult.getColumns(); i++)
            setResultObject(result, i, dbResult.getColumnType(i));
    }

    /**
     * default sits above case TINYINT with no break between, so any type code not listed falls
     * through, is read with getByte and is stored as a Byte. CHAR uses plain getString while
     * VARCHAR and LONGVARCHAR go through the stream helper; FLOAT is stored as Double and REAL as
     * Float.
     */
    private void setResultObject(ResultSet result, int index, int columnType) throws SQLException {
        // Recover object depending on column type

        switch (columnType) {
            case Types.BIGINT:
                setResultLong(result, index);
                break;
            case Types.DATE:
                setResultDate(result, index);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                setResultBytes(result, index);
                break;
            case Types.BIT:
                setResultBoolean(result, index);
                break;
            case Types.CHAR:
                setResultString(result, index);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                setResultBigDecimal(result, index);
                break;
            case Types.REAL:
                setResultFloat(result, index);
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
                setResultDouble(result, index);
                break;
            case Types.INTEGER:
                setResultInteger(result, index);
                break;
            case Types.SMALLINT:
                setResultShort(result, index);
                break;
            case Types.TIMESTAMP:
                setResultTimestamp(result, index);
                break;
            case Types.TIME:
                setResultTime(result, index);
                break;
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                setResultStringStream(result, index);
                break;
            case Types.LONGVARBINARY:
                setResultBytesStream(result, index);
                break;
            default:
            case Types.TINYINT:
                setResultByte(result, index);
        }
    }

    /**
     * Primitive JDBC getters return 0 for SQL NULL, so this reader and the int, long, float,
     * double, boolean and byte readers store 0 or false rather than null, and the typed getters
     * cannot tell NULL from zero.
     */
    private void setResultShort(ResultSet result, int index) throws SQLException {
        Short s = new Short(result.getShort(index));
        rowData[index - 1] = s;
    }

    private void setResultInteger(ResultSet result, int index) throws SQLException {
        Integer i = new Integer(result.getInt(index));
        rowData[index - 1] = i;
    }

    private void setResultLong(ResultSet result, int index) throws SQLException {
        Long l = new Long(result.getLong(index));
        rowData[index - 1] = l;
    }

    private void setResultFloat(ResultSet result, int index) throws SQLException {
        Float f = new Float(result.getFloat(index));
        rowData[index - 1] = f;
    }

    private void setResultDouble(ResultSet result, int index) throws SQLException {
        Double d = new Double(result.getDouble(index));
        rowData[index - 1] = d;
    }

    /**
     * getBigDecimal returns null for SQL NULL, so DECIMAL and NUMERIC slots can be null.
     */
    private void setResultBigDecimal(ResultSet result, int index) throws SQLException {
        BigDecimal d = result.getBigDecimal(index);
        rowData[index - 1] = d;
    }

    private void setResultBoolean(ResultSet result, int index) throws SQLException {
        Boolean b = new Boolean(result.getBoolean(index));
        rowData[index - 1] = b;
    }

    private void setResultString(ResultSet result, int index) throws SQLException {
        String s = result.getString(index);
        rowData[index - 1] = s;
    }

    /**
     * VARCHAR and LONGVARCHAR values are read by dbResult's stream helper rather than getString,
     * whatever their length.
     */
    private void setResultStringStream(ResultSet result, int index) throws SQLException {
        String s = dbResult.getDatabaseResultStream().getResultAsStreamedString(result, index);
        rowData[index - 1] = s;
    }

    /**
     * The getBytes array is wrapped in a ByteArray, the type getResultAsByteArray casts to.
     */
    private void setResultBytes(ResultSet result, int index) throws SQLException {
        ByteArray b = new ByteArray(result.getBytes(index));
        rowData[index - 1] = b;
    }

    private void setResultBytesStream(ResultSet result, int index) throws SQLException {
        ByteArray b = dbResult.getDatabaseResultStream().getResultAsStreamedBytes(result, index);
        rowData[index - 1] = b;
    }

    /**
     * DATE columns are read with getTimestamp, not getDate, so the stored value is a Timestamp
     * that keeps any time of day the driver supplies.
     */
    private void setResultDate(ResultSet result, int index) throws SQLException {
        Date d = result.getTimestamp(index);
        rowData[index - 1] = d;
    }

    private void setResultTimestamp(ResultSet result, int index) throws SQLException {
        Date d = result.getTimestamp(index);
        rowData[index - 1] = d;
    }

    /**
     * TIME columns store a java.sql.Time, which getResultAsDate does not return because it accepts
     * only DATE and TIMESTAMP.
     */
    private void setResultTime(ResultSet result, int index) throws SQLException {
        Date d = result.getTime(index);
        rowData[index - 1] = d;
    }

    private void setResultByte(ResultSet result, int index) throws SQLException {
        Byte b = new Byte(result.getByte(index));
        rowData[index - 1] = b;
    }

    /**
     * Valid indexes are 1 through the column count: with 3 columns, 1 to 3 pass and 0 or 4 fail.
     */
    public boolean isValidColumn(int index) {
        boolean ret = false;

        if (dbResult.getColumns() != 0 && index > 0  && index <= dbResult.getColumns())
            ret = true;

        return ret;
    }

    /**
     * Relies on getColumnIndex answering -1 for a name it does not know.
     */
    public boolean isValidColumn(String column) {
        return dbResult.getColumnIndex(column) != -1;
    }

    /**
     * Passes the index straight through with no range check.
     */
    public int getColumnType(int index) {
        return dbResult.getColumnType(index);
    }

    /**
     * An unknown name yields Types.NULL instead of a type lookup with index -1.
     */
    public int getColumnType(String column) {
        int ret = Types.NULL;
        int index = dbResult.getColumnIndex(column);

        if (index != -1)
            ret = dbResult.getColumnType(index);

        return ret;
    }

    /**
     * A name that resolves to -1 is passed on to the index overload unchanged.
     */
    public Date getResultAsDate(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsDate(index);
    }

    /**
     * Only DATE and TIMESTAMP columns qualify; a TIME column returns null even though its slot
     * holds a Date subclass.
     */
    public Date getResultAsDate(int index) {
        Date ret = null;
        int colType = dbResult.getColumnType(index);

        if (index > 0 && index <= dbResult.getColumns() && (colType == Types.DATE || colType == Types.TIMESTAMP))
            ret = (Date)rowData[index - 1];

        return ret;
    }

    public Long getResultAsLong(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsLong(index);
    }

    /**
     * BIGINT slots are returned as stored; DECIMAL, NUMERIC, INTEGER and SMALLINT go through
     * longValue, which drops any fraction, so a NUMERIC 12.9 gives 12. Floating-point and all
     * other columns give null.
     */
    public Long getResultAsLong(int index) {
        Long ret = null;

        // A null slot, SQL NULL read through an object getter, gives null.
        if (index > 0  && index <= dbResult.getColumns() && rowData[index - 1] != null) {
            int colType = dbResult.getColumnType(index);
            switch (colType) {
                case Types.BIGINT:
                    ret = (Long)rowData[index - 1];
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.SMALLINT:
                    Number num = (Number)rowData[index - 1];
                    ret = new Long(num.longValue());
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    public Integer getResultAsInteger(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsInteger(index);
    }

    /**
     * BIGINT and decimal values narrow with intValue, which keeps only the low 32 bits: a BIGINT
     * of 4294967297 gives 1. Floating-point columns give null.
     */
    public Integer getResultAsInteger(int index) {
        Integer ret = null;

        if (index > 0  && index <= dbResult.getColumns()) {
            int colType = dbResult.getColumnType(index);
            if (rowData[index - 1] != null) {
                switch (colType) {
                    case Types.INTEGER:
                        ret = (Integer)rowData[index - 1];
                        break;
                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.SMALLINT:
                        Number num = (Number)rowData[index - 1];
                        ret = new Integer(num.intValue());
                        break;
                    default:
                        break;
                }
            }
        }

        return ret;
    }

    public Short getResultAsShort(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsShort(index);
    }

    /**
     * Wider values narrow with shortValue, keeping the low 16 bits: an INTEGER of 70000 gives
     * 4464.
     */
    public Short getResultAsShort(int index) {
        Short ret = null;

        if (index > 0  && index <= dbResult.getColumns() && rowData[index - 1] != null) {
            int colType = dbResult.getColumnType(index);
            switch (colType) {
                case Types.SMALLINT:
                    ret = (Short)rowData[index - 1];
                    break;
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.INTEGER:
                    Number num = (Number)rowData[index - 1];
                    ret = new Short(num.shortValue());
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    public BigDecimal getResultAsBigDecimal(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsBigDecimal(index);
    }

    /**
     * Non-decimal numbers go through doubleValue and new BigDecimal(double), which keeps the exact
     * binary value: a REAL of 0.1f gives 0.100000001490116119384765625, and BIGINT values above
     * 2^53 can lose digits.
     */
    public BigDecimal getResultAsBigDecimal(int index) {
        BigDecimal ret = null;

        if (index > 0  && index <= dbResult.getColumns() && rowData[index - 1] != null) {
            int colType = dbResult.getColumnType(index);
            switch (colType) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                    ret = (BigDecimal)rowData[index - 1];
                    break;
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.REAL:
                    Number num = (Number)rowData[index - 1];
                    ret = new BigDecimal(num.doubleValue());
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    public Float getResultAsFloat(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsFloat(index);
    }

    /**
     * REAL slots already hold a Float; FLOAT and DOUBLE slots hold a Double and, like the integer
     * and decimal types, are narrowed with floatValue.
     */
    public Float getResultAsFloat(int index) {
        Float ret = null;

        if (index > 0  && index <= dbResult.getColumns() && rowData[index - 1] != null) {
            int colType = dbResult.getColumnType(index);
            switch (colType) {
                case Types.REAL:
                    ret = (Float)rowData[index - 1];
                    break;
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    Number num = (Number)rowData[index - 1];
                    ret = new Float(num.floatValue());
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    public Double getResultAsDouble(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsDouble(index);
    }

    /**
     * FLOAT columns are cast directly because setResultObject stores them as Double, the same as
     * DOUBLE.
     */
    public Double getResultAsDouble(int index) {
        Double ret = null;

        if (index > 0  && index <= dbResult.getColumns() && rowData[index - 1] != null) {
            int colType = dbResult.getColumnType(index);
            switch (colType) {
                case Types.DOUBLE:
                case Types.FLOAT:
                    ret = (Double)rowData[index - 1];
                    break;
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.REAL:
                    Number num = (Number)rowData[index - 1];
                    ret = new Double(num.doubleValue());
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    public String getResultAsString(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsString(index);
    }

    /**
     * CHAR, VARCHAR and LONGVARCHAR slots are returned as stored; an INTEGER 42 comes back as "42"
     * through the branch below.
     */
    public String getResultAsString(int index) {
        String ret = null;

        if (index > 0  && index <= dbResult.getColumns() && rowData[index - 1] != null) {
            int colType = dbResult.getColumnType(index);
            switch (colType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                    ret = (String)rowData[index - 1];
                    break;
                default:
                    // Non-character columns are turned into text with toString.
                    Object obj = rowData[index - 1];
                    ret = obj.toString();
                    break;
            }
        }

        return ret;
    }

    public ByteArray getResultAsByteArray(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsByteArray(index);
    }

    /**
     * Only BINARY, VARBINARY and LONGVARBINARY columns qualify, and the slot is returned as
     * stored, without the null-slot check the numeric getters make.
     */
    public ByteArray getResultAsByteArray(int index) {
        ByteArray ret = null;

        int colType = dbResult.getColumnType(index);
        if (index > 0  && index <= dbResult.getColumns() &&
            (colType == Types.BINARY || colType == Types.VARBINARY || colType == Types.LONGVARBINARY))
            ret = (ByteArray)rowData[index - 1];

        return ret;
    }

    public Boolean getResultAsBoolean(String column) {
        int index = dbResult.getColumnIndex(column);
        return getResultAsBoolean(index);
    }

    /**
     * Only BIT columns qualify, and since getBoolean maps SQL NULL to false, the result for a
     * valid BIT index is never null.
     */
    public Boolean getResultAsBoolean(int index) {
        Boolean ret = null;

        if (index > 0  && index <= dbResult.getColumns() && dbResult.getColumnType(index) == Types.BIT)
            ret = (Boolean)rowData[index - 1];

        return ret;
    }

    /**
     * Drops the array reference when the garbage collector finalizes the row.
     */
    @Override
    protected void finalize() {
        rowData = null;
    }
}
