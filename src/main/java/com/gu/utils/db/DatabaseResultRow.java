/*
 * Declares read access to one row of a query result. Each typed getter comes in two forms, one
 * taking a column label and one a column index. Each getter returns an object type such as Long or
 * Boolean rather than a primitive.
 */
package com.gu.utils.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of results from a query
 */

public interface DatabaseResultRow
{
  public static final int BIG_DECIMAL_PRECISION = 10;

  /**
   * Lets a caller test a column index or name, and read its type, before calling one of the
   * getters below.
   */
  public boolean isValidColumn(int columnIndex);
  public boolean isValidColumn(String columnName);
  public int getColumnType(int columnIndex);
  public int getColumnType(String colLabel);


  public Date getResultAsDate(String colLabel);

  public Date getResultAsDate(int colIndex);

  public Long getResultAsLong(String colLabel);

  public Long getResultAsLong(int colIndex);

  public Integer getResultAsInteger(String colLabel);

  public Integer getResultAsInteger(int colIndex);

  public Short getResultAsShort(String colLabel);

  public Short getResultAsShort(int colIndex);

  public BigDecimal getResultAsBigDecimal(String colLabel);

  public BigDecimal getResultAsBigDecimal(int colIndex);

  public Float getResultAsFloat(String colLabel);

  public Float getResultAsFloat(int colIndex);

  public Double getResultAsDouble(String colLabel);

  public Double getResultAsDouble(int colIndex);

  public String getResultAsString(String colLabel);

  public String getResultAsString(int colIndex);

  public ByteArray getResultAsByteArray(String colLabel);

  public ByteArray getResultAsByteArray(int colIndex);

  public Boolean getResultAsBoolean(String colLabel);

  public Boolean getResultAsBoolean(int colIndex);
}
