package com.gu.utils.ftp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Outputs a byte stream to the file name specified which is in the current
 * directory of the remote machine
 */
public class FTPOutputStream extends OutputStream {

  private DataOutputStream out;
  private Socket data = null;
  private long totalCount;

  private FileTransferReporter callbackReporter = null;
  
  private String remoteFilename;
  private FTPControlSocket control;
  
  /**
   * Construct a new ftp output stream.  Passes ByteStream to be
   * sent and remote file name.  Also establishes connection with 
   * reporting function for data transfer callbacks.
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
  protected FTPOutputStream(FTPControlSocket control,
                            String remoteFilename,
                            FileTransferReporter callbackReporter)
      throws IOException, FTPException {
    this.control           = control;
    this.callbackReporter  = callbackReporter;
    this.remoteFilename    = remoteFilename;
    init();
  }

  /**
   * Construct a new ftp output stream.  Passes ByteStream to be
   * sent and remote file name.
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
  protected FTPOutputStream(FTPControlSocket control,
                            String remoteFilename)
      throws IOException, FTPException {
    this.control           = control;
    this.remoteFilename    = remoteFilename;
    this.callbackReporter  = null;
    init();
  }

  /**
   * Tries to initialize data communication with the server
   */
  private void init() throws IOException, FTPException {
    // Try the passive server connection first
    try {
      // Only a ConnectException, meaning the PASV data connection was refused, falls back to
      // active mode; any other failure propagates.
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

    // The data socket is opened before STOR, because the server waits on the port it announced in
    // the PASV reply.
    data = control.createDataSocket();

    out = new DataOutputStream(new BufferedOutputStream(data.getOutputStream()));
    String reply = control.sendCommand("STOR " + remoteFilename);

    control.validateReply(reply, "1");
  }
  
  /**
   * Initialize data communication with the server (active client mode)
   * NOT USEFUL UNDER MODERN FIREWALLS!!!
   */
  private void initPassiveClient() throws IOException, FTPException {
    // Active mode sends PORT and then STOR; the server connects back to us only after STOR is
    // accepted.
    ServerSocket srv = control.createPassiveClientDataSocket();
    
    // Send STOR request to the control socket
    String reply = control.sendCommand("STOR " + remoteFilename);
    control.validateReply(reply, "1");        
      
    // Grab the data socket
    data = srv.accept();
    out = new DataOutputStream(new BufferedOutputStream(data.getOutputStream()));
    // Only the listening socket is closed here; the accepted data socket stays open until close().
    srv.close();
  }  

  public void write(int b) throws IOException {
    out.write(b);
    totalCount++;  
    if(callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
    } 
  }

  public void write(byte[] b) throws IOException {
    out.write(b);
    // A null array throws NullPointerException in out.write before the count is updated.
    totalCount += b.length;
    if(callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
    }    
  }
  
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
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
    // Closing the data socket ends the remote file; the 226 reply can only be read after this
    // close.
    data.close();
    
    try {
      String reply = control.readReply();
      control.validateReply(reply, "226");      
    } catch(FTPException ftp) {
      // Protocol failures are rethrown as IOException so that close() keeps the OutputStream
      // contract.
      throw new IOException(ftp.getMessage());  
    }
  }
}
