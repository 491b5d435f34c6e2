/*
 * Copies a binary or character column of a JDBC ResultSet fully into memory by reading its stream
 * in chunks. Both methods reuse buffers held by the instance, so the instance keeps state between
 * calls. A SQL NULL column gives null. An IOException while reading becomes an SQLException
 * carrying its message, while a failure to close the stream is ignored.
 */
package com.gu.utils.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* Get a result as a byte stream
 */
public class DatabaseResultStream
{
  public static final String DEFAULT_UNICODE_STREAM_ENCODING = "Unicode";
  private static final int BYTE_STREAM_MAX = 2048;
  private static final int STRING_STREAM_MAX = 8192;

  /**
   * Byte buffer of 2048 reused by every binary read; each read's byte count decides how much of it
   * is appended.
   */
  private byte[] readStream;
  private char[] readChars;
  /**
   * This value is only stored and returned here; neither stream method reads it.
   */
  private String textEncoding = DEFAULT_UNICODE_STREAM_ENCODING;

  public DatabaseResultStream()
  {
    readStream = new byte[BYTE_STREAM_MAX];
    // The char buffer also gets 2048 entries, matching the count passed to each read in
    // getResultAsStreamedString.
    readChars = new char[BYTE_STREAM_MAX];
  }

  public void setUnicodeEncodingScheme(String unicodeScheme)
  {
    textEncoding = unicodeScheme;
  }

  public String getUnicodeEncodingScheme()
  {
    return textEncoding;
  }

  /**
   * Reads the whole binary column into memory in 2048-byte chunks, or returns null for a SQL NULL
   * column. The shared buffer means one instance must not be used by two threads at once.
   */
  public ByteArray getResultAsStreamedBytes(ResultSet result,int index) throws SQLException
  {
    ByteArray ret = new ByteArray();
    InputStream is;
    int readBytes;

    is = result.getBinaryStream(index);
    if(is == null)
      return null;
    try
    {
      while((readBytes = is.read(readStream)) != -1)
        ret.append(readStream,readBytes);
    }
    catch(IOException io)
    {
      throw new SQLException(io.getMessage());
    }
    try
    {
      is.close();
    }
    catch(IOException io)
    {
    }
    return ret;
  }

  public String getResultAsStreamedString(ResultSet result,int index) throws SQLException
  {
    String ret = null;
    Reader is = result.getCharacterStream(index);
    BufferedReader isr;
    // Starts with room for 8192 chars and grows as needed; for example, a 20000-char column comes
    // back in ten reads of up to 2048 before read returns -1.
    StringBuffer stream = new StringBuffer(STRING_STREAM_MAX);
    int readBytes;

    if(is != null)
    {
      stream.setLength(0);
      try
      {
        isr = new BufferedReader(is);
        while((readBytes = isr.read(readChars,0,BYTE_STREAM_MAX)) != -1)
          stream.append(readChars,0,readBytes);
      }
      catch(IOException io)
      {
        throw new SQLException(io.getMessage());
      }
      try
      {
        isr.close();
      }
      catch(IOException io)
      {
      }
      ret = stream.toString();
    }
    return ret;
  }
}
