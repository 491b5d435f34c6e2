package com.gu.utils.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Implements an FTP client capable of transferring files in binary or ASCII
 * mode to and from a remote host. For most operations the FTPClient uses
 * "passive" transfer mode. 
 * <p>
 * Infact there is no real need to use the Active FTP/Client mode anymore with
 * a more modern firewall. 
 * <p>
 * There is no support for SSL FTP.
 * <p>
 * Example:
 * <p>
 * String externPassword = "mypassword";
 * String localHostName  = "mylocalhost.example";
 * String remoteHostName = "remotehostname.example";
 * String localPath      = "/my/local/path";
 * String remotePath     = "/remote/path";
 * String externUser     = "myremoteusername";
 * String fileName       = "myfile";
 * 
 * try {
 *   // Create client from default host name
 *   FTPClient client = new FTPClient(localHostName, remoteHostName);
 *
 *   // Login to server
 *   client.login(externUser, externPassword);
 * 
 *   // Set type to binary
 *   client.setType(FTPTransferType.BINARY);
 * 
 *   // Change directory
 *   client.chdir(remotePath);
 * 
 *   // Download a file
 *   client.get(localPath + File.separator + fileName, fileName);
 * 
 *   // Upload a file
 *   client.put(localPath + File.separator + fileName, fileName);
 * 
 *   // Close this connection and associated resources
 *   client.quit();
 * } catch(Exception e) {
 *   // Problem with transfers
 * }
 * </p />
 */
public class FTPClient {
  // STOR / RETR / write buffer size
  public static final int CHUNKSIZE = 4096;

  // Reply codes we care about
  public static final String[] USER_COMMAND_REPLY_CODES = { "331", "230" };

  private FTPControlSocket control = null;
  private Socket data = null;

  private FTPTransferType transferType = null;

  private FileTransferReporter callbackReporter = null;

  private byte[] buf = new byte[CHUNKSIZE];

  /**
   * Creates a new FTPClient and opens a connection to the specified server.
   * 
   * @param localHostName
   *          the DNS name of the local host we're calling from
   * @param remoteHostName
   *          the DNS name of the remote host we're connecting to
   * 
   * @exception IOException
   *          if there were problems opening the sockets
   */
  public FTPClient(String localHostName, String remoteHostName)
      throws IOException, FTPException {
    control = new FTPControlSocket(localHostName, remoteHostName);
  }

  /**
   * Creates a new FTPClient and opens a connection to the specified server.
   * 
   * @param localHostName
   *          the DNS name of the local host we're calling from
   * @param remoteAddr
   *          the InetAddress of the remote host we're connecting to
   * 
   * @exception IOException
   *          if there were problems opening the sockets
   */
  public FTPClient(String localHostName, InetAddress remoteAddr)
      throws IOException, FTPException {
    control = new FTPControlSocket(localHostName, remoteAddr);
  }

  /**
   * Sets the given FileTransferReporter to be used as the transfer callback
   * mechanism
   */
  public void setTransferCallback(FileTransferReporter reporter) {
    callbackReporter = reporter;
  }

  /**
   * Logs in to the server with the specified String parameters
   */
  public synchronized void login(String user, String password)
      throws IOException, FTPException {
    String response = control.sendCommand("USER " + user);
    control.validateReply(response, USER_COMMAND_REPLY_CODES);
    response = control.sendCommand("PASS " + password);
    control.validateReply(response, "230");
  }

  /**
   * Uploads the local file to the remote server.
   * 
   * @param localFile
   *          the absolute path of the local file
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @returns the total number of bytes transferred
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public long put(String localFile, String remoteFile) throws IOException,
      FTPException {
    long ret = -1;

    FileInputStream input = new FileInputStream(localFile);
    ret = put(input, remoteFile);
    input.close();

    return ret;
  }

  /**
   * Stores the input stream as the remote file.
   * 
   * @param input
   *          the input stream of bytes to transmit
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @returns the total number of bytes transferred
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public long put(InputStream input, String remoteFile) throws IOException,
      FTPException {
    int count = 0;
    long totalCount = 0;

    data = control.createDataSocket();
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(data
        .getOutputStream()));

    // The data socket is opened by PASV before STOR is sent, because the server expects the
    // connection on the port it just announced.
    String reply = control.sendCommand("STOR " + remoteFile);
    // Any 1xx preliminary reply is accepted here, which covers both 125 and 150.
    control.validateReply(reply, "1");

    // The loop stops on a read of 0 as well as on -1 at end of stream.
    while ((count = input.read(buf)) > 0) {
      out.write(buf, 0, count);
      totalCount += count;
      if (callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
      }
    }

    // Closing the data socket is what marks end of file for STOR, so the final 226 reply can only
    // be read after this close.
    out.flush();
    out.close();
    data.close();

    // This reads the completion reply left over from STOR; skipping it would leave it queued and
    // the next command would read it as its own reply.
    reply = control.readReply();
    control.validateReply(reply, "226");

    return totalCount;
  }

  /**
   * Stores the byte array as the remote file.
   * 
   * @param bytes
   *          the bytes to be transferred
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @returns the total number of bytes transferred
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public long put(byte[] bytes, String remoteFile) throws IOException,
      FTPException {
    data = control.createDataSocket();
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(data
        .getOutputStream()));

    String reply = control.sendCommand("STOR " + remoteFile);
    control.validateReply(reply, "1");

    int blen = bytes.length;

    // The array goes out in CHUNKSIZE slices, the last one shorter; for example, 10000 bytes are
    // sent as 4096, 4096 and 1808.
    for (int byteCount = 0; byteCount < blen;) {
      int bytesSent = CHUNKSIZE;
      if (byteCount + bytesSent > blen) {
        bytesSent = blen - byteCount;
      }
      out.write(bytes, byteCount, bytesSent);
      byteCount += bytesSent;
    }

    out.flush();
    out.close();
    data.close();

    reply = control.readReply();
    control.validateReply(reply, "226");

    // An empty array sends no data but still creates the remote file and returns 0.
    return bytes.length;
  }

  /**
   * Opens a putbinary stream for the provided file name for passing to a
   * decorating stream
   * 
   * The receiving code MUST call stream.close() as soon as data transfer is
   * finished
   * 
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public synchronized FTPOutputStream putToStream(String remoteFile)
      throws IOException, FTPException {
    if (transferType != FTPTransferType.BINARY) {
      setType(FTPTransferType.BINARY);
    }

    // The stream owns the data connection and reads the 226 reply on close(), so no other control
    // command may be sent until the stream is closed.
    return new FTPOutputStream(control, remoteFile, callbackReporter);
  }

  /**
   * Opens a putbinary stream for the provided file name for passing to a
   * decorating stream
   * 
   * The receiving code MUST call stream.close() as soon as data transfer is
   * finished
   * 
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public synchronized FTPOutputWriter newOutputWriter(String remoteFile)
      throws IOException, FTPException {
    if (transferType != FTPTransferType.BINARY) {
      setType(FTPTransferType.BINARY);
    }

    return new FTPOutputWriter(control, remoteFile, callbackReporter);
  }

  /**
   * Reads the specified file from the remote server to the specified local file
   * 
   * @param localFile
   *          the absolute path of the local file
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public void get(String localFile, String remoteFile) throws IOException,
      FTPException {
    data = control.createDataSocket();
    DataInputStream in = new DataInputStream(data.getInputStream());
    BufferedInputStream bIn = new BufferedInputStream(in);

    String reply = control.sendCommand("RETR " + remoteFile);
    control.validateReply(reply, "1");

    int chunksize = CHUNKSIZE;
    byte[] chunk = new byte[chunksize];
    int count = 0;

    long totalCount = 0;

    // The local file is opened only after RETR is accepted, and it is overwritten rather than
    // appended to.
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(localFile, false));

    // Unlike put, this loop keeps going on a read of 0 and stops only at -1.
    while ((count = bIn.read(chunk, 0, chunksize)) >= 0) {
      out.write(chunk, 0, count);
      totalCount += count;
      if (callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
      }
    }

    out.close();
    bIn.close();
    in.close();
    data.close();

    reply = control.readReply();
    control.validateReply(reply, "226");
  }

  /**
   * Reads and returns the specified file from the remote server
   * 
   * Note: Clearly this is not recommended for large files... risk of blowing
   * out the heap (out of memory errors)
   * 
   * @param remoteFile
   *          the filename for the remote file
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public byte[] get(String remoteFile) throws IOException, FTPException {
    data = control.createDataSocket();
    DataInputStream in = new DataInputStream(data.getInputStream());
    BufferedInputStream bIn = new BufferedInputStream(in);

    String reply = control.sendCommand("RETR " + remoteFile);
    control.validateReply(reply, "1");

    // Re-uses buf

    int count = 0;
    byte[] resultBuf = new byte[0];
    byte[] temp = null;

    int bufsize = 0;
    long totalCount = 0;
    // The whole file is gathered by copying into a new array on every chunk, so the cost grows
    // with the square of the file size.
    while ((count = bIn.read(buf, 0, CHUNKSIZE)) >= 0) {
      // This grows the result by exactly count bytes; for example, chunks of 4096 and then 100
      // give arrays of 4096 and then 4196.
      temp = new byte[bufsize + count];
      System.arraycopy(resultBuf, 0, temp, 0, bufsize);
      System.arraycopy(buf, 0, temp, bufsize, count);
      resultBuf = temp;
      bufsize += count;

      totalCount += count;
      if (callbackReporter != null) {
        callbackReporter.reportTransferProgress(totalCount);
      }
    }

    bIn.close();
    in.close();
    data.close();

    reply = control.readReply();
    control.validateReply(reply, "226");

    return resultBuf;
  }

  /**
   * Returns a directory listing for the current directory
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public StringBuffer list() throws IOException, FTPException {
    return list(null);
  }

  /**
   * Returns a directory listing for the specified remote directory
   * 
   * @param pathName
   *          the directory name to be listed
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public StringBuffer list(String pathName) throws IOException, FTPException {
    StringBuffer resultBuf = new StringBuffer();
    data = control.createDataSocket();
    DataInputStream in = new DataInputStream(data.getInputStream());
    BufferedInputStream bIn = new BufferedInputStream(in);

    StringBuffer cmd = new StringBuffer("LIST");

    // A null or empty path sends a bare LIST for the current directory.
    if (pathName != null && pathName.length() > 0) {
      cmd.append(' ');
      cmd.append(pathName);
    }

    String reply = control.sendCommand(cmd.toString());
    control.validateReply(reply, "1");

    // Re-uses buf

    int count = 0;

    while ((count = bIn.read(buf, 0, CHUNKSIZE)) >= 0) {
      // Bytes are decoded with the platform default charset, chunk by chunk.
      String temp = new String(buf, 0, count);
      resultBuf.append(temp);
    }

    bIn.close();
    in.close();
    data.close();

    reply = control.readReply();
    control.validateReply(reply, "226");

    return resultBuf;
  }

  /**
   * Returns the current transfer type.
   * 
   * @see FTPTransferType class
   */
  public FTPTransferType getType() {
    return transferType;
  }

  /**
   * Sets the transfer type
   * 
   * @see FTPTransferType class
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public synchronized void setType(FTPTransferType type) throws IOException,
      FTPException {
    String typeStr;
    // Any type that is not BINARY is sent as ASCII.
    if (type.equals(FTPTransferType.BINARY)) {
      typeStr = FTPTransferType.BINARY_CHAR;
    } else {
      typeStr = FTPTransferType.ASCII_CHAR;
    }

    String reply = control.sendCommand("TYPE " + typeStr);
    control.validateReply(reply, "200");

    // The cached type changes only after the server has accepted it with 200.
    transferType = type;
  }

  /**
   * Deletes the specified file from the remote server
   * 
   * @param remoteFile
   *          the filename of the file to be deleted
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public void delete(String remoteFile) throws IOException, FTPException {
    String reply = control.sendCommand("DELE " + remoteFile);
    control.validateReply(reply, "250");
  }

  /**
   * Removes the directory from the remote server (if it is empty)
   * 
   * @param dir
   *          the directory name to be removed
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public void rmdir(String dir) throws IOException, FTPException {
    String reply = control.sendCommand("RMD " + dir);
    control.validateReply(reply, "250");
  }

  /**
   * Makes a new directory on the remote server
   * 
   * @param dir
   *          the directory name to be added
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public void mkdir(String dir) throws IOException, FTPException {
    String reply = control.sendCommand("MKD " + dir);
    control.validateReply(reply, "257");
  }

  /**
   * Changes the working directory on the remote server
   * 
   * @param dir
   *          the directory name to go to
   * 
   * @exception IOException
   *              any exception thrown during transfer
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public void chdir(String dir) throws IOException, FTPException {
    String reply = control.sendCommand("CWD " + dir);
    control.validateReply(reply, "250");
  }

  /**
   * Sends a quit command to the FTP server, disconnects streams and do heaps of
   * clean up
   * 
   * @exception FTPException
   *              any exception thrown during protocol level
   */
  public void quit() throws FTPException {
    FTPException ftperr = null;
    IOException ioerr = null;

    try {
      // sendCommand appends EOL itself, so QUIT goes out followed by two line endings.
      String reply = control.sendCommand("QUIT" + FTPControlSocket.EOL);
      control.validateReply(reply, "221");
    } catch (IOException e) {
      ioerr = e;
    } catch (FTPException f) {
      ftperr = f;
    }

    // The streams are torn down even when QUIT failed; the errors are saved and rethrown
    // afterwards.
    try {
      control.logout();
    } catch (FTPException f) {
      ftperr = f;
    }

    // After quit the client cannot be used again, because any further command would fail on a null
    // control socket.
    control = null;

    // Report cached exceptions

    if (ioerr != null) {
      throw new FTPException(ioerr);
    }

    if (ftperr != null) {
      throw new FTPException(ftperr);
    }
  }

}
