/*
 * Checks that SiteAccessor.getSitesForSearch returns the names of sites whose INDEX_FOR_SEARCH is
 * 1, without duplicates, and that it closes the statement it creates. The test fills a CSITE table
 * on an H2 server started on a free port. It then gives SiteAccessor a proxy connection that
 * records the value each Connection call returns.
 */
package com.gu.utils.endeca;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import junit.framework.TestCase;

import oracle.jdbc.driver.OracleDriver;

import org.h2.tools.Server;

public class SiteAccessorTest extends TestCase {

    public void testSitesFlaggedForSearch() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        Server server = Server.createTcpServer("-tcpPort", port, "-ifNotExists", "-tcpDaemon").start();
        try {
            DriverManager.registerDriver(new OracleDriver());
            Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + port + ":SITES", "cms", "secret");
            Statement statement = connection.createStatement();
            statement.execute("CREATE TABLE CSITE (NAME VARCHAR2(30), INDEX_FOR_SEARCH NUMBER(1))");
            // news is flagged twice and archive is flagged 0, so the expected result is only news
            // and sport, compared as a set.
            statement.execute("INSERT INTO CSITE VALUES ('news', 1), ('sport', 1), ('news', 1), ('archive', 0)");

            final Connection database = connection;
            final List statements = new ArrayList();
            Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // Each call goes to the real connection and its result is kept, so the
                        // first entry is the Statement SiteAccessor created.
                        Object result = method.invoke(database, args);
                        statements.add(result);
                        return result;
                    }
                });
            assertEquals(new HashSet(Arrays.asList(new String[] { "news", "sport" })), SiteAccessor.getSitesForSearch(recording));
            // SiteAccessor must have closed that statement before returning.
            assertTrue(((Statement) statements.get(0)).isClosed());
            connection.close();
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }
}
