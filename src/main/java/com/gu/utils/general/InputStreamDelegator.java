package com.gu.utils.general;

import java.io.IOException;
import java.io.InputStream;

/**
 * Presents an InputStreamWriter as an InputStream, buffering single-byte reads in 1024-byte
 * blocks.
 */
public class InputStreamDelegator extends InputStream
{
	private static final int BYTE_BUFFER_SIZE=0x400;
	private InputStreamWriter isWriter;
	private byte[] internalBuffer;
	private int byteCount;
	private int buffSize;
	
	public InputStreamDelegator(InputStreamWriter isWriter)
	{
		this.isWriter=isWriter;
		this.internalBuffer = new byte[BYTE_BUFFER_SIZE];
		// Starting byteCount at the buffer size forces a refill on the first read.
		this.byteCount=BYTE_BUFFER_SIZE;
	}
	
	public int read() throws IOException
	{
		int ret;
		if(isWriter==null) throw new IOException();
		
		if(byteCount>=buffSize)
		{
			// a source with no data yet is asked again, so no stale byte is returned
			do
				buffSize=isWriter.read(internalBuffer);
			while(buffSize==0);
			byteCount=0;
		}
		
		if(buffSize==-1)
			ret=-1;
		else
		{
			// Masked to 0..255 so a byte 0xFF is not mistaken for end of stream.
			ret=internalBuffer[byteCount] & 0xFF;
			byteCount++;
		}
		
		return ret;
	}
	
	/**
	 * Bytes still buffered by read() come first.
	 */
	public int read(byte[] b) throws IOException
	{
		if(isWriter==null) throw new IOException();
		return read(b,0,b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(len<0) throw new IOException("Read Size Is Negative " + len);
		if(len==0) return 0;
		if(byteCount<buffSize)
		{
			int buffered=Math.min(len,buffSize-byteCount);
			System.arraycopy(internalBuffer,byteCount,b,off,buffered);
			byteCount+=buffered;
			return buffered;
		}
		byte[] buff = new byte[len];
		int readBytes=this.isWriter.read(buff);
		
		// Only the bytes read are copied, so the rest of b is left as it was.
		if(readBytes>0)
			System.arraycopy(buff,0,b,off,readBytes);
		
		return readBytes;
	}
	
	public int available() throws IOException
	{
		if(isWriter==null) throw new IOException();
		return isWriter.available();
	}

}
