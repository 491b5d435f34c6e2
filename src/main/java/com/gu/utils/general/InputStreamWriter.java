/*
 * Byte source polled by InputStreamDelegator, which treats a read count of -1 as end of data and 0
 * as no data yet.
 */
package com.gu.utils.general;

public interface InputStreamWriter
{

  public int available();

  public int read(byte[] b);

}
