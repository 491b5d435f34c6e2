package com.gu.utils.management;

import com.gu.utils.genericlogger.Logger;
import com.gu.utils.lang.ThreadUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;

/**
 * Implementation of a UDP JMX server - should be compatible
 * with the Foglight(tm) application management system
 */
public class JmxUdpServer extends JMXConnectorServer {
	/**
	 * Volatile because the server thread reads these flags while stop and start write them from
	 * other threads.
	 */
	private volatile boolean isActive = false;
	private volatile boolean hasStopped = false;
	
	// Default pattern to query mbeans with
	private final ObjectName filterPattern;
	
	private final JmxUdpServerThread serverThread;
	final InetSocketAddress serverAdrress;

	// Protocol of the service URL
	private final String PROTOCOL = "udp";

	public JmxUdpServer(int portNumber){
		// The pattern "*:*" matches every MBean registered in the server.
		this(makeNewCatchAllObjectName(), portNumber);
	}


	private static ObjectName makeNewCatchAllObjectName() {
		try {
			return new ObjectName("*:*");
		} catch (MalformedObjectNameException e) {
			// This should never occur as the objectName is valid
			throw new AssertionError("Programming error: Generic JMX" +
					" object name malformed");
		}
	}


	public JmxUdpServer(ObjectName filterPattern, int portNumber){
		this.filterPattern = filterPattern;			
		serverThread = new JmxUdpServerThread(this);
		InetAddress localHost = null;
		try {
			localHost = InetAddress.getByName("localhost");
		} catch (UnknownHostException e) {
			Logger.log.error("Couldn't create serverAddress for JmxUdpServer", e);
		}
		if (localHost != null) {
			// When localhost cannot be resolved the address stays null, and start and getAddress
			// then throw NullPointerException.
			serverAdrress = new InetSocketAddress(localHost, portNumber);
		} else {
			serverAdrress =  null;
		}
	}

	/**
	 * Write mbeans (that match the filterpattern) to a string.
	 * @return String of listed mbeans readable by fogLight
	 */
	String mbeansToFoglightString(){
		String foglightString = new String();
		MBeanServer mbeanServer = getMBeanServer();

		// Every readable attribute of every matching MBean goes into one reply, which may outgrow
		// a single datagram.
		Set mbeans = mbeanServer.queryMBeans(filterPattern, null);
		Iterator mbeanIt = mbeans.iterator();
		while(mbeanIt.hasNext()){
			ObjectInstance oi = (ObjectInstance) mbeanIt.next();
			ObjectName oname = oi.getObjectName();
			foglightString = foglightString.concat(
					mbeanAttributesToString(mbeanServer, oname));
		}
		return foglightString;
	}

	String mbeanAttributesToString(MBeanServer server, ObjectName oname){
		String mbeanAttributesString = new String();
		try{
			MBeanAttributeInfo[] attrs = 
				server.getMBeanInfo(oname).getAttributes();
			for (int i = 0; i < attrs.length; i++) {
				MBeanAttributeInfo attr = attrs[i];
				// Extract attribute name and value:
				String attr_name = attr.getName();
				if (attr.isReadable()) {
					Object attr_value = server.getAttribute(oname, attr_name);
					mbeanAttributesString = mbeanAttributesString.concat(
							attr_name + " = " + attr_value + "\n");			
				}
			}
		} catch (JMException | JMRuntimeException e) {
			// A getter failing at run time comes as a JMRuntimeException. The exception is wrapped
			// and logged, not thrown, so attributes read before the failure are still returned.
			IOException ioe = new IOException();
			ioe.initCause(e);
			Logger.log.error("Could not read the attributes of " + oname, ioe);
		}
		return mbeanAttributesString;
	}

	InetSocketAddress getServerAddress(){
		return serverAdrress;
	}

	/* -------------------------------------------------
		JMXConnectorServer implementation
	   -------------------------------------------------*/

	/**
	 * Return the JMXServiceURL
	 */
	public JMXServiceURL getAddress() {
		JMXServiceURL address;
		try {
			// Throws NullPointerException when no server address could be made.
			address = new JMXServiceURL(
					PROTOCOL,
					serverAdrress.getHostName(),
					serverAdrress.getPort());
		} catch (MalformedURLException e) {
			Logger.log.error("Could not create a service URL for JmxUdpServer",
					e);
			address = null;
		}
		return address;
	}

	/**
	 * Returns an unmodifiable Map with two KEY,VALUE pairs:
	 * 			- "filterPattern",filterPattern(pattern to search in mbeans)
	 * 			- "serverAdrress", serverAdrress (communication address)
	 */
	public Map getAttributes(){
		Map attributes = new HashMap();
		attributes.put("filterPattern", filterPattern);
		attributes.put("serverAdrress", serverAdrress);
		return Collections.unmodifiableMap(attributes);
	}

	public boolean isActive(){
		return isActive;
	}

	/**
	 * Start the JMX UDP server: opens the datagram socket and starts
	 * the serverThread that listens for incoming client requests.
	 * @throws IOException if problems occur starting the server.  Once
	 * stopped it will not be able to be restarted.
	 * @throws IllegalStateException if startup is attempted before it is
	 * attatched to an MBean server.
	 */
	public void start() throws IOException{
		// A stopped server cannot be restarted
		if(hasStopped){
			throw new IOException("JmxUdpServer has been stopped and cannot be " +
					"restarted");
		}
		// Don't start when it's not attatched to an mbean Server.
		if(getMBeanServer() == null){
			throw new IllegalStateException("JmxUdpServer cannot be started " +
					"while not attatched to MBeanServer");
		}
		// Opening the socket before setting isActive means a bind failure leaves the server
		// inactive and able to retry start.
		if(!isActive()){
			serverThread.openSocket();
			isActive = true;
			serverThread.start();
		}	
	}

	/**
	 * Stops the server and halts the serverThread. See serverThread method 
	 * halt() for details.  Once called the server will not be able to 
	 * be started once again.
	 * @throws SocketException 
	 */
	public void stop() throws SocketException{
		// Stop this first so that it gets the closed socket exception
		// and can tell that it is shutting down.
		Logger.log.info("Stopping JMX UDP server");
		if(isActive()){
			// Must be cleared before halt so the thread treats the socket-closed exception as
			// shutdown rather than an error.
			isActive = false; // sets (tells) server thread to stop
			// Closes socket and close interrupts datagram socket.receive
			serverThread.halt();
			// wait until termination is complete
			if(!serverThread.isTerminationComplete()){
				waitForTermination();
			}
		}
		// Set even if the server was never started, so a server stopped before starting can never
		// start.
		hasStopped = true;
	}

	/**
	 * Waits indefintely for thread termination to complete
	 */
	private void waitForTermination(){
		Logger.log.info("Waiting for thread termination");
		// Polls every 2 ms until the thread has closed its socket. It blocks forever if the thread
		// died without setting the flag.
		while(!serverThread.isTerminationComplete()){
			ThreadUtils.sleep(2);
		}
	}

	/**
	 * Encapsulates the thread that handles UDP Communication
	 * All communication should be done in this thread as it 
	 * communicates with the server object as well.
	 */
	class JmxUdpServerThread extends Thread {
		JmxUdpServer server;
		private DatagramSocket socket;
		private volatile boolean  terminationComplete = false;

		JmxUdpServerThread(final JmxUdpServer server){
			this.server = server;
		}

		/**
		 * opens the serverAddress for the encapsulating server. This 
		 * method assumes that the serverAddress variable on the server
		 * is not null as a null value will cause an exception to be 
		 * thrown.
		 * @throws SocketException 
		 *
		 */
		public void openSocket() throws SocketException{
			try {
				InetSocketAddress serverAddress =
					server.getServerAddress();
				Logger.log.info("Creating Foglight UDP Server on port:"+ 
						serverAddress.getPort());
				socket = new DatagramSocket(serverAddress);
			} catch (SocketException e) {
				Logger.log.error("Could not create datagram socket for " +
						"Foglight UDP Server", e);
				// rethrow to be caught by starting context
				throw e; 
			}
		}

		public void run(){
			Logger.log.debug("Starting FoglightUDPServer");
			// Each incoming datagram, whatever its content, triggers one full MBean dump sent back
			// to its sender.
			while(server.isActive()){
				try {
					// Receive a request from the network
					byte[] buf = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buf,buf.length);
					socket.receive(packet); // can be interrupted or closed
					long recieveTime = System.currentTimeMillis();

					// generate response
					String foglightString = server.mbeansToFoglightString();
					long sendTime = System.currentTimeMillis();

					// Send a response
					buf =  foglightString.getBytes();
					InetAddress address = packet.getAddress();
					int port = packet.getPort();
					packet = new DatagramPacket(
							buf, buf.length, address, port);
					socket.send(packet);
					Logger.log.debug("Sent packet to Foglight UDP client in " +
							(sendTime - recieveTime) +"ms");

				} catch (SocketException se) {
					if(server.isActive()){
						Logger.log.error("Socket exception caught in UDP server",
								se);
					}
					// if inactive then the socket was closed during shutdown
				} catch (InterruptedIOException ioe){
					if(server.isActive()){
						Logger.log.error("Interrupted exception when server active!",
								ioe);
					}
					// and if we're not active we don't really care as this indicates thread shutdown
				} catch (IOException e) {
					Logger.log.error("Error during Foglight UDP Communication",
							e);
				}
			}
			Logger.log.info("Attempting to close Foglight UDP socket on port:"
					+ serverAdrress.getPort());
			socket.close();
			// Set last so that stop returns only after the socket is closed.
			setTerminationComplete(true);
		}

		/**
		 * Closes the socket thereby stopping any network IO and kicks the listening
		 * thread out of its while loop (isActive should be cleared before calling halt)
		 */
		protected void halt() {
			// Closing the socket is what unblocks receive, since DatagramSocket.receive does not
			// respond to thread interrupts.
			this.interrupt();
			socket.close();
		}

		public boolean isTerminationComplete() {
			return terminationComplete;
		}

		/**
		 * Sets the termination flag and notifies any thread waiting on this one.
		 */
		public synchronized void setTerminationComplete(
				boolean threadTerminationComplete) {
			terminationComplete = threadTerminationComplete;
			// notify needs this object's monitor, hence synchronized. waitForTermination polls
			// instead of waiting.
			notify();
		}
	}

}
