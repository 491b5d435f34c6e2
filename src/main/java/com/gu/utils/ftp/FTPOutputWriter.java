package com.gu.utils.ftp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Outputs a character stream to the file name specified which is in the current
 * directory of the remote machine
 */
public class FTPOutputWriter extends Writer {
	
  // This is the encoding used by _all_ FTP output writers
  public static final String STREAM_ENCODING = "UTF8";
	/**
	 * This bounds how long accept() waits for the server to connect in active mode.
	 */
	public static final int PASSIVE_CLIENT_TIMEOUT = 90000; // 90 seconds, hopefully client connects in this time!
	
  private Writer out;
  private Socket data = null;
  private long totalCount;

  private FileTransferReporter callbackReporter = null;
  
  private String remoteFilename;
  private FTPControlSocket control;

  /**
   * Construct a new ftp output writer. Passes the remote file name to be
   * written to.
   * 
   * @param control
   *          connection between client-server
   * @param remoteFilename
   *          the filename for the remote file
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  protected FTPOutputWriter(FTPControlSocket control,
                            String remoteFilename)
      throws IOException, FTPException {
    this.control           = control;
    this.remoteFilename    = remoteFilename;
    this.callbackReporter  = null;
    init();
  }

  /**
   * Construct a new ftp output writer. Passes the remote file name to be
   * written to. Also establishes connection with reporting function for data
   * transfer callbacks.
   * 
   * @param control
   *          connection between client-server
   * @param remoteFilename
   *          the filename for the remote file
   * @param callbackReporter
   *          the FileTransferReporter object used to monitor transfer
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  protected FTPOutputWriter(FTPControlSocket control,
                            String remoteFilename,
                            FileTransferReporter callbackReporter)
      throws IOException, FTPException {
    this.control           = control;
    this.callbackReporter  = callbackReporter;
    this.remoteFilename    = remoteFilename;
    init();
  }


  /**
   * Tries to initialize data communication with the server
   */
  private void init() throws IOException, FTPException {
    // Try the passive server connection first
    try {
      initPassiveServer();
    } catch(ConnectException ce) {
      // Passive server connection failed try the active client connection
      initPassiveClient();
    }  
  }
  
  /**
   * Initialize data communication with the server (passive server mode)
   */
  private void initPassiveServer() throws IOException, FTPException {
    totalCount = 0;

    data = control.createDataSocket();
    // Characters are encoded as UTF-8, so a character may take more than one byte on the wire.
    out = new BufferedWriter(new OutputStreamWriter(data.getOutputStream(), STREAM_ENCODING));
    String reply = control.sendCommand("STOR " + remoteFilename);

    control.validateReply(reply, "1");
  }
  
  /**
   * Initialize data communication with the server (active client mode)
   * NOT USEFUL UNDER MODERN FIREWALLS!!!
   */
  private void initPassiveClient() throws IOException, FTPException {
    ServerSocket srv = control.createPassiveClientDataSocket();
		// Without this timeout, accept() would block forever if the server never connects back.
		srv.setSoTimeout(PASSIVE_CLIENT_TIMEOUT);
    
		// Send STOR request to the control socket
		String reply = control.sendCommand("STOR " + remoteFilename);
		control.validateReply(reply, "1");        
		
		// Grab the data socket
		data = srv.accept();
		out = new BufferedWriter(new OutputStreamWriter(data.getOutputStream(), STREAM_ENCODING));
		srv.close();
  }

  public void write(int c) throws IOException {
    out.write(c);
    totalCount++;
    if (callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
    }
  }

  public void write(char[] cbuf) throws IOException {
    out.write(cbuf);
    totalCount += cbuf.length;
    if(callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
    }
  }

  public void write(char[] cbuf, int off, int len) throws IOException {
    out.write(cbuf, off, len);
    totalCount += len;
    if(callbackReporter != null) {
      callbackReporter.reportTransferProgress(totalCount);
    }      
  }  
  
  public void write(String str) throws IOException {
    out.write(str);
    // The counts here are in characters, not bytes, so with UTF-8 they can be lower than the bytes
    // actually sent.
    totalCount += str.length();
    if(callbackReporter != null) {
      callbackReporter.reportTransferProgress(totalCount);
    }    
  }

  public void write(String str, int off, int len) throws IOException {
    out.write(str, off, len);
    totalCount += len;    
    if(callbackReporter != null) {
      callbackReporter.reportTransferProgress(totalCount);
    }      
  }  
  
  /**
   * Flush internal buffers.
   * 
   * @exception IOException any problems 
   */
  public void flush() throws IOException {
    out.flush();
  }  

  /**
   * Close all output streams
   * 
   * @exception IOException any problems 
   */ 
  public void close() throws IOException {
    out.flush();
    out.close();
    // Closing the data socket ends the upload; the 226 reply is read only after this close.
    data.close();
    
    try {
      String reply = control.readReply();
      control.validateReply(reply, "226");      
    } catch(FTPException ftp) {
      // Protocol failures are rethrown as IOException so that close() keeps the Writer contract.
      throw new IOException(ftp.getMessage());  
    }
  }
}
