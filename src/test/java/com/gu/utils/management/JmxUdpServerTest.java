/*
 * Starts JmxUdpServer on a free local UDP port and sends it a datagram, expecting a text reply of
 * "Name = value" lines for the attributes of registered MBeans. The server must be registered with
 * an MBean server before start, which otherwise throws IllegalStateException. The first test uses
 * a private MBean server and an object name pattern, so the reply holds exactly the two Counter
 * attributes. The second uses the platform server, whose own MBeans are reported too.
 */
package com.gu.utils.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import junit.framework.TestCase;

public class JmxUdpServerTest extends TestCase {

    public interface CounterMBean {
        int getCount();
        String getLabel();
    }

    public static class Counter implements CounterMBean {
        public int getCount() {
            return 3;
        }

        public String getLabel() {
            return "counter";
        }
    }

    /**
     * Lets the system pick an unused UDP port, then closes the socket so the server can bind that
     * port.
     */
    private static int freePort() throws IOException {
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("localhost"));
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    /** Sends one datagram to the server and gives its reply. */
    private static String request(int port) throws IOException {
        DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("localhost"));
        try {
            byte[] request = "stats".getBytes();
            // A five-second timeout makes a missing reply fail the test instead of blocking it.
            client.setSoTimeout(5000);
            client.send(new DatagramPacket(request, request.length, InetAddress.getByName("localhost"), port));
            // 65536 bytes covers the largest datagram, so the reply is never cut short.
            DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
            client.receive(reply);
            return new String(reply.getData(), 0, reply.getLength());
        } finally {
            client.close();
        }
    }

    public void testAnswersDatagramsWithAttributes() throws Exception {
        int port = freePort();
        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        JmxUdpServer server = new JmxUdpServer(new ObjectName("test:type=Counter,*"), port);
        try {
            server.start();
            fail();
        } catch (IllegalStateException e) {
        }
        mbeanServer.registerMBean(server, new ObjectName("test:type=UdpServer"));
        mbeanServer.registerMBean(new Counter(), new ObjectName("test:type=Counter,name=one"));
        server.start();
        try {
            String text = request(port);
            assertTrue(text, text.indexOf("Count = 3\n") >= 0);
            assertTrue(text, text.indexOf("Label = counter\n") >= 0);
            // Only two lines, because the UdpServer's own name does not match test:type=Counter,*.
            assertEquals(text, 2, text.split("\n").length);
        } finally {
            server.stop();
        }
        // A stopped server cannot be started again; start then throws IOException.
        try {
            server.start();
            fail();
        } catch (IOException e) {
        }
    }

    public void testPlatformMBeanServerWithUnreadableAttributes() throws Exception {
        int port = freePort();
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        final JmxUdpServer server = new JmxUdpServer(port);
        mbeanServer.registerMBean(server, new ObjectName("test:type=UdpServer"));
        mbeanServer.registerMBean(new Counter(), new ObjectName("test:type=Counter,name=one"));
        server.start();
        // Stop runs in a daemon thread that is joined for at most five seconds, so a stop that
        // never returns fails the isAlive check rather than hanging the test.
        Thread stopper = new Thread() {
            public void run() {
                try {
                    server.stop();
                } catch (SocketException e) {
                }
            }
        };
        stopper.setDaemon(true);
        try {
            // some of the JVM's own MBeans fail to read an attribute; the others are still answered
            String text = request(port);
            assertTrue(text, text.indexOf("Count = 3\n") >= 0);
            assertTrue(text, text.indexOf("Label = counter\n") >= 0);
        } finally {
            stopper.start();
            stopper.join(5000);
        }
        assertFalse(stopper.isAlive());
    }
}
