package com.gu.utils.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wraps an underlying socket connection to an FTP server and provides socket IO 
 * operations for FTP control commands. 
 * <p>
 * 
 * This class also provides <code>protected</code> methods usable by the 
 * {@link FTPClient} for connecting to particular data ports.
 * </p>
 */
public class FTPControlSocket {
  // FTP command endline
	public static final String EOL = "\r\n";

  // PASV FTP command reply splitter
  private static final String PASV_REPLY_DELIMITERS_REGEX = ",";
  // For converting the local host IP to correct form for PORT command
  private static final String HOST_NAME_SPLIT_REGEX = "\\.";
  // Range of local ports used for PORT data connections
  private static final int START_DATA_PORT_NUMBER = 2500;
  /**
   * Ports 2500 to 9999 inclusive are used for active-mode data listeners.
   */
  private static final int END_DATA_PORT_NUMBER   = 9999;
	
  // Size of the socket input reader buffer, this could be tuned under
  // extreme circumstances - Default: 128
  public static final int BUFFERED_READER_SIZE    = 128;
  
  /** Time to wait (in milliseconds) for a control socket read (when server 
  *  doesn't quit first) */
  public static final int SOCKET_READ_TIMEOUT = 90000; // 90 seconds
  
  /**
   * The control connection always goes to port 21.
   */
  private static final int CONTROL_PORT = 21;
	
  // Main FTP socket stuff
  private Socket   controlSock = null;
  private Writer   writer  = null;
  private BufferedReader reader  = null;

  // Manage data port numbers for Active mode passive server connections
  private static int dataPortNumber = START_DATA_PORT_NUMBER;
   
  // Local IP for use with PORT data transfer _only_
  private String ftpHostIP;
  
  /**
   * Constructs an FTPControlSocket for the given remote name
   * 
   * @param remoteHostName
   *          the address for the remote host
   * 
   * @exception IOException
   *              thrown if could not open socket
   * @exception FTPException
   *              thrown if could not init connection (i.e. wrong reply from
   *              server).
   */
  protected FTPControlSocket(String localHostName, String remoteHostName)
      throws IOException, FTPException {
    controlSock = new Socket(remoteHostName, CONTROL_PORT);
    controlSock.setSoTimeout(SOCKET_READ_TIMEOUT);
    // The local name is resolved to a dotted IP address because the PORT command needs its four
    // numbers.
    ftpHostIP = InetAddress.getByName(localHostName).getHostAddress();

    // On a failed greeting the socket is closed before the exception is thrown, so no connection
    // is left open.
    if (!initConnection()) {
      try {
        logout();
      } catch (FTPException f) {
        // Ignore exception
      }
      throw new FTPException("Error Opening FTP Streams");
    }
  }

  /**
   * Constructs an FTPControlSocket for the given remote InetAddress
   * 
   * @param remoteAddr
   *          the InetAddress of the remote host
   * 
   * @exception IOException
   *              thrown if could not open socket
   * @exception FTPException
   *              thrown if could not init connection (i.e. wrong reply from
   *              server).
   */
  protected FTPControlSocket(String localHostName, InetAddress remoteAddr)
      throws IOException, FTPException {
    controlSock = new Socket(remoteAddr, CONTROL_PORT);
    controlSock.setSoTimeout(SOCKET_READ_TIMEOUT);
    ftpHostIP = InetAddress.getByName(localHostName).getHostAddress();
    
    if(!initConnection()) {
      try {  
      logout();
      } catch(FTPException f) {
        // Ignore exception
      }
      throw new FTPException("Error Opening FTP Streams");
    } 
  }
  
  /**
   * Initializes connection to the FTP server. The stream names are left
   * plural to conform to the names of the I/O stream calls.
   * 
   * @returns true or false depending on whether stream initialization
   *          was successful
   */
  private boolean initConnection() {
    boolean ret = false;
    
    try {
      initStreams();
      validateConnection();
      ret = true;
    } catch(IOException e) {
      ret = false;
    } catch(FTPException f) {
      ret = false;
    }
    
    return ret;
  }

  /**
   * Makes sure that the server understands us and playing the game
   */
  private void validateConnection() throws IOException, FTPException {
    String reply = readReply();
    // Any 2xx greeting is accepted.
    validateReply(reply, "2");
  }

  /**
   * Initializes I/O streams on the control socket.
   * 
   * Note: The stream names are left plural to conform to the names of the I/O
   * stream calls.
   */
  private void initStreams() throws IOException {
    reader = new BufferedReader(new InputStreamReader(controlSock.getInputStream()), BUFFERED_READER_SIZE);
    writer = new OutputStreamWriter(controlSock.getOutputStream());
  }
  
  /**
   * Destroys the read and write buffers of socket stream.
   */
  public void logout() throws FTPException {
    IOException err = null;
    
    try {
      writer.close();
    } catch(IOException e) {
      err = e;
    }
    
    try {
      reader.close();
    } catch(IOException e) {
      err = e;
    }
    
    try {
      controlSock.close();
    } catch(IOException e) {
      err = e;
    }
    
    controlSock = null;
    
    if(err != null) {
      throw new FTPException("Error Logging Out From Server ", err);
    }
  }

  /**
   * Opens a port for data transfer. 
   * 
   * @returns the Socket for data transfer
   * 
   * @exception FTPException on protocol level exceptions
   * @exception IOException on IO exceptions
   */
  protected Socket createDataSocket() throws IOException, FTPException {
    int port = 0;
    String ipAddress = null;

    // A PASV reply looks like "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)".
    String reply = sendCommand("PASV");
    validateReply(reply, "227");

    // If the reply has no parentheses, indexOf gives -1 and substring throws
    // StringIndexOutOfBoundsException, which is not caught below.
    String[] splitData = reply.substring(reply.indexOf('(') + 1,
        reply.indexOf(')')).split(PASV_REPLY_DELIMITERS_REGEX);

    if (splitData.length != 6) {
      throw new FTPException("Malformed PASV reply: " + reply);
    }

    try {
      // The first four split elements make up the IP address
      ipAddress = splitData[0] + '.' + splitData[1] + '.' + splitData[2] + '.'
          + splitData[3];

      // The last two split elements make up the 16-bit port address
      Integer temp = new Integer(splitData[4]);
      // The port is p1*256+p2; for example, (…,19,137) gives 19*256+137 = 5001.
      port = temp.intValue() << 8;
      temp = new Integer(splitData[5]);
      port += temp.intValue();
    } catch (ArrayIndexOutOfBoundsException abe) {
      throw new FTPException("Malformed PASV reply: " + reply);
    } catch (NumberFormatException nfe) {
      throw new FTPException("Malformed PASV reply: " + reply);
    }

    return new Socket(ipAddress, port);
  } 

  /**
   * Creates a new ServerSocket for communication with an FTP server and uses
   * it to send and accept back a connection, using the PORT command.
   */
  protected ServerSocket createPassiveClientDataSocket() throws IOException, FTPException {
    ServerSocket dataSocket = null;
    int dataPort = 0;

    // An IPv4 address splits into four parts; an IPv6 address does not split on dots, so the PORT
    // command would come out wrong.
    String[] ipAddress = ftpHostIP.split(HOST_NAME_SPLIT_REGEX);
    StringBuffer portCommand = new StringBuffer();

    // The first four elements of the PORT command are the local host
    // IP address
    portCommand.append("PORT ");
    for (int i = 0; i < ipAddress.length; i++) {
      portCommand.append(ipAddress[i]);
      portCommand.append(FTPControlSocket.PASV_REPLY_DELIMITERS_REGEX);
    }

    // Ports already in use are skipped. The loop never ends if every port in the range fails to
    // bind.
    while (dataSocket == null) {
      try {
        dataPort = getNextDataPort();
        dataSocket = new ServerSocket(dataPort);
      } catch (BindException be) {
        // Port in use, try the next one
      }
    }

    // The last two elements are the high and low order bytes
    int highAddress = dataPort >> 8;

    portCommand.append(highAddress);
    portCommand.append(PASV_REPLY_DELIMITERS_REGEX);
    portCommand.append(dataPort - (highAddress * 256));
    
    String reply = sendCommand(portCommand.toString());
    validateReply(reply, "200");    
    
    return dataSocket;
  }

  /**
   * Returns the next port we are allowed to use to open a data stream on. The
   * next call to this method will return a number one greater than that
   * returned. Also cycles port numbers if boundaries are reached.
   * 
   * @return the next data port #
   */
  private int getNextDataPort() {
    // The counter wraps back to the start after END_DATA_PORT_NUMBER: once 10000 is reached, this
    // call returns 2500 and the next returns 2501.
    int dataPort = dataPortNumber++;

    if (dataPort > END_DATA_PORT_NUMBER) {
      dataPort = START_DATA_PORT_NUMBER;
      dataPortNumber = START_DATA_PORT_NUMBER + 1;
    }

    return dataPort;
  }
  
	
  /**
   * Return value is the resulting control reply text.
   * 
   * @return reply from server to command
   * 
   * @exception IOException
   *              any io exception on read/write
   */
  protected String sendCommand(String command) throws IOException {
    writer.write(command + EOL);
    writer.flush();
    return readReply();
  }

	
  /**
   * Blocks until a full multi line or simple one line reply from the server has
   * arrived on the control socket.
   * 
   * Return value is the resulting control reply text.
   * 
   * @return reply from the server
   * @exception IOException
   *              any io exception on read/write
   */
  protected String readReply() throws IOException {
    String reply     = readValidReply();
    boolean complete = false;
    
    // A dash after the code marks a multi-line reply; it ends at the first line that has the same
    // code followed by a space. Only the first line is returned. A bare three-digit line throws
    // StringIndexOutOfBoundsException here.
    if (reply.charAt(3) == '-') {
      String replyCode = reply.substring(0,3);
      
      while (!complete) {
        String line = readValidReply();
        complete    = line.substring(0,3).equals(replyCode) && line.charAt(3) == ' ';
      }
    }
    
    return reply;
  }
  
  /**
   * Returns only lines that have a first 3 chars as digits
   * 
   * @return valid line only
   * @exception IOException
   *              any io exception on read/write or read timeout
   */
  private String readValidReply() throws IOException {
    // Lines that do not start with three digits, such as the middle lines of a multi-line reply,
    // are skipped.
    String reply = reader.readLine();    
    long startedReadTime = System.currentTimeMillis();
    
    while(true) {
      if(reply        != null &&
         reply.length() >= 3      &&
         Character.isDigit(reply.charAt(0)) &&
         Character.isDigit(reply.charAt(1)) &&
         Character.isDigit(reply.charAt(2))) {
        break;
      } else {
        reply = reader.readLine();
        // The timeout is checked only after another line has been read; each readLine is also
        // bounded by the socket SO_TIMEOUT.
        if((System.currentTimeMillis() - startedReadTime) > SOCKET_READ_TIMEOUT) {
          throw new IOException("FTP control socket read timed out after " + SOCKET_READ_TIMEOUT + "ms. -> " + reply);
        }
      }
    }
    
    return reply;
  }
	
  /**
   * Compares the reply start with the validStart String. If they are not equal
   * throws an FTPException.
   * 
   * @param reply
   * @param validStart
   * @throws FTPException
   */
  protected void validateReply(String reply, String validStart)
      throws FTPException {
    // Only a prefix is matched, so "1" accepts any 1xx reply and "2" any 2xx reply.
    if (reply == null || validStart.length() > reply.length()) {
      throw new FTPException(reply);
    }

    String prefix = reply.substring(0, validStart.length());
    if (!prefix.equals(validStart)) {
      throw new FTPException(reply);
    }
  }

  /**
   * Checks that the reply starts with one of the given valid starts. Throws an
   * FTPException if it does not, or if the reply is null or shorter than 3
   * characters.
   * 
   * @param reply
   * @param validStart
   * @throws FTPException
   */
  protected void validateReply(String reply, String validStart[])
      throws FTPException {
    boolean ok = false;
    if (reply == null || reply.length() < 3) {
      throw new FTPException(reply);
    }

    // The reply must have a prefix of one of the elements in the validStart[]
    // array.

    String prefix;

    for (int i = 0; i < validStart.length && !ok; i++) {
      // Each code must be no longer than the reply, or substring throws; every code must have at
      // most 3 characters, since the reply is only checked for length 3.
      prefix = reply.substring(0, validStart[i].length());
      ok = prefix.equals(validStart[i]);
    }

    if (!ok) {
      throw new FTPException(reply);
    }
  }
}
