/*
 * Exercises AbstractDataManager subclasses against an H2 TCP server started for each test on a
 * free port. setUp writes a properties file that names that port and three keyinfo keys, and
 * points the itemmanager.config system property at it. It then uses a first manager's connection
 * to create the ITEM table and an ADD_ITEM procedure backed by a static method here. The tests
 * commit and roll back through plain and reconnecting managers, force a reconnect through
 * DynamicJdbcProxy, and check how OracleDataManagerConfig merges file values with keyinfo values.
 */
package com.gu.utils.database;

import com.gu.utils.general.InvalidConfigException;
import com.gu.utils.password.KeyUnobtainableException;
import com.gu.utils.password.Keyinfo;

import com.gu.utils.database.proxy.DynamicJdbcProxy;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import junit.framework.TestCase;

import org.h2.tools.Server;

/**
 * Data managers over the Oracle stand-in, with credentials from the keyinfo stand-in
 * (KEYINFO_STORE names src/test/resources/keyinfo-store).
 */
public class AbstractDataManagerTest extends TestCase {

    /**
     * System property whose value is the path of the config file; setUp sets it before any manager
     * is built.
     */
    private static final String CONFIG_PROPERTY = "itemmanager.config";

    /** A caller's data manager, running a stored procedure. */
    static class ItemManager extends AbstractDataManager {
        /**
         * connectionType chooses between the simple and the reconnecting connection for the same
         * config.
         */
        ItemManager(int connectionType) throws Exception {
            super(CONFIG_PROPERTY, "items", connectionType);
        }

        void addItem(int id) throws Exception {
            // The call is neither committed here nor by execute, as checkManager's rollback shows,
            // so the caller decides between commit and rollback.
            CallableStatement call = prepareStoredProcQuery("{CALL ADD_ITEM(?)}");
            call.setInt(1, id);
            execute(call);
            close(call);
        }
    }

    /** Called by H2 for the ADD_ITEM procedure. */
    public static void addItem(Connection connection, int id) throws SQLException {
        // H2 passes in the calling session's connection, so this insert joins the caller's open
        // transaction.
        connection.createStatement().executeUpdate("INSERT INTO ITEM VALUES (" + id + ")");
    }

    private Server server;
    private String port;
    private Connection admin;

    protected void setUp() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = String.valueOf(socket.getLocalPort());
        socket.close();
        // -ifNotExists lets the first connection create the database; -tcpDaemon keeps the server
        // threads from holding up JVM exit.
        server = Server.createTcpServer("-tcpPort", port, "-ifNotExists", "-tcpDaemon").start();

        File config = File.createTempFile("itemmanager", ".properties");
        config.deleteOnExit();
        FileWriter writer = new FileWriter(config);
        // dbNameKey, dbUserNameKey and dbPasswordKey name keyinfo entries rather than holding the
        // values themselves.
        writer.write("keyInfoProjectName=gutest\ndbSid=DMDB\ndbPort=" + port + "\ndbHost=localhost\n"
            + "dbNameKey=dbname\ndbUserNameKey=dbuser\ndbPasswordKey=dbpass\n");
        writer.close();
        System.setProperty(CONFIG_PROPERTY, config.getAbsolutePath());

        // This must come after setProperty, because the manager is handed only the property name
        // for finding its config file.
        admin = new ItemManager(AbstractDataManager.CONNECTION_TYPE_SIMPLE).getConnection();
        Statement statement = admin.createStatement();
        statement.execute("CREATE TABLE ITEM (ID NUMBER(10))");
        statement.execute("CREATE ALIAS ADD_ITEM FOR '" + getClass().getName() + ".addItem'");
    }

    protected void tearDown() throws SQLException {
        // Clearing all objects keeps the next test's CREATE TABLE and CREATE ALIAS from meeting
        // leftovers.
        admin.createStatement().execute("DROP ALL OBJECTS");
        admin.close();
        server.stop();
        // Removes the override set in testSettingsFromConfigAndKeyinfo so later configs are built
        // without it.
        System.clearProperty("keyinfoProject");
    }

    private static int count(Connection connection) throws SQLException {
        ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM ITEM");
        result.next();
        return result.getInt(1);
    }

    /**
     * The second connection from makeNewConnection sees only committed rows, so count(other) tells
     * commit from rollback. Closing the manager's own connection must then turn isConnected false.
     */
    private void checkManager(int connectionType) throws Exception {
        ItemManager manager = new ItemManager(connectionType);
        assertTrue(manager.isConnected().booleanValue());
        Connection other = manager.makeNewConnection();
        assertNotSame(manager.getConnection(), other);

        manager.addItem(1);
        manager.commit();
        assertEquals(1, count(other));
        manager.addItem(2);
        assertTrue(manager.rollback());
        assertEquals(1, count(other));
        other.close();

        manager.getConnection().close();
        assertFalse(manager.isConnected().booleanValue());
    }

    public void testPlainManager() throws Exception {
        checkManager(AbstractDataManager.CONNECTION_TYPE_SIMPLE);
    }

    public void testReconnectingManager() throws Exception {
        checkManager(AbstractDataManager.CONNECTION_TYPE_RECONNECTING);
    }

    /**
     * Every call on the wrapped connection fails, close included, so DynamicJdbcProxy has to
     * abandon it and take a fresh connection from the manager; the insert then runs on that new
     * connection.
     */
    public void testReconnectWhenTheLostConnectionFailsToClose() throws Exception {
        InvocationHandler lost = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
                if (method.getName().equals("close")) {
                    // the retry's wait is over: the new connection is made on a thread no longer interrupted
                    Thread.interrupted();
                }
                throw new SQLException("connection lost");
            }
        };
        Connection connection = DynamicJdbcProxy.newInstance(new ItemManager(AbstractDataManager.CONNECTION_TYPE_SIMPLE),
            (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, lost));
        // an interrupted thread does not wait out the retry interval
        Thread.currentThread().interrupt();
        connection.prepareStatement("INSERT INTO ITEM VALUES (5)").executeUpdate();
        // The count goes through the proxy too, so it reads the replacement connection, which
        // still holds the uncommitted row.
        assertEquals(1, count(connection));
    }

    public void testSettingsFromConfigAndKeyinfo() throws Exception {
        // The connection string in the config entries leaves out the credentials that
        // getDbConnectionString includes.
        OracleDataManagerConfig config = new OracleDataManagerConfig(CONFIG_PROPERTY);
        assertEquals("TESTDB", config.getDbName());
        assertEquals("scott", config.getDbUserName());
        assertEquals("jdbc:oracle:thin:scott/tiger@localhost:" + port + ":DMDB", config.getDbConnectionString());
        assertEquals("jdbc:oracle:thin:@localhost:" + port + ":DMDB", config.getConfigEntries().get("Databse connectionString"));

        // With keyinfoProject set, the SID and port come from keyinfo project kiproj, while
        // getKeyInfoProjectName still reports the file's value.
        System.setProperty("keyinfoProject", "kiproj");
        config = new OracleDataManagerConfig(CONFIG_PROPERTY);
        assertEquals("gutest", config.getKeyInfoProjectName());
        assertEquals("KIDB", config.getDbSid());
        assertEquals("1599", config.getDbPort());
        assertEquals("TESTDB", config.getDbName());
        assertEquals("jdbc:oracle:thin:scott/tiger@localhost:1599:KIDB", config.getDbConnectionString());

        // A keyinfo project missing a needed key makes the constructor wrap the
        // KeyUnobtainableException in an InvalidConfigException.
        System.setProperty("keyinfoProject", "incomplete");
        try {
            new OracleDataManagerConfig(CONFIG_PROPERTY);
            fail();
        } catch (InvalidConfigException e) {
            assertTrue(e.getCause() instanceof KeyUnobtainableException);
        }
        try {
            // KeyUnobtainableException carries the name of the key that could not be found.
            Keyinfo.keyinfo("gutest", "nokey");
            fail();
        } catch (KeyUnobtainableException e) {
            assertEquals("nokey", e.getKey());
        }
    }
}
