package com.gu.utils.management;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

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

    public void testAnswersDatagramsWithAttributes() throws Exception {
        DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("localhost"));
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("localhost"));
        int port = probe.getLocalPort();
        probe.close();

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
            byte[] request = "stats".getBytes();
            client.setSoTimeout(5000);
            client.send(new DatagramPacket(request, request.length, InetAddress.getByName("localhost"), port));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            client.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength());
            assertTrue(text, text.indexOf("Count = 3\n") >= 0);
            assertTrue(text, text.indexOf("Label = counter\n") >= 0);
            assertEquals(text, 2, text.split("\n").length);
        } finally {
            server.stop();
            client.close();
        }
        try {
            server.start();
            fail();
        } catch (IOException e) {
        }
    }
}
