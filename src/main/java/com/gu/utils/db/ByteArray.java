package com.gu.utils.db;

import java.io.ByteArrayOutputStream;

/**
 * A growable buffer of bytes, used for binary column values.
 */
public class ByteArray extends ByteArrayOutputStream
{
  public ByteArray()
  {
  }

  /**
   * A null array, as getBytes gives for SQL NULL, makes an empty buffer.
   */
  public ByteArray(byte[] bytes)
  {
    if(bytes != null)
      append(bytes, bytes.length);
  }

  /**
   * Writes the first count bytes of the array; a count beyond its length throws, as
   * ByteArrayOutputStream.write does.
   */
  public void append(byte[] bytes, int count)
  {
    write(bytes, 0, count);
  }

  /**
   * @return exactly the bytes held
   */
  public byte[] getBytes()
  {
    return toByteArray();
  }
}
