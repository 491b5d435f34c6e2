package com.gu.utils.db;

/**
 * A growable buffer of bytes, used for binary column values.
 */
public class ByteArray
{
  private byte[] bytes;
  private int length;

  public ByteArray()
  {
    bytes = new byte[0];
  }

  /**
   * A null array, as getBytes gives for SQL NULL, makes an empty buffer.
   */
  public ByteArray(byte[] bytes)
  {
    this();
    if(bytes != null)
      append(bytes, bytes.length);
  }

  public void append(byte[] more, int count)
  {
    if(length + count > bytes.length)
    {
      byte[] grown = new byte[Math.max(bytes.length * 2, length + count)];
      System.arraycopy(bytes, 0, grown, 0, length);
      bytes = grown;
    }
    System.arraycopy(more, 0, bytes, length, count);
    length += count;
  }

  /**
   * @return exactly the bytes held
   */
  public byte[] getBytes()
  {
    byte[] ret = new byte[length];
    System.arraycopy(bytes, 0, ret, 0, length);
    return ret;
  }
}
