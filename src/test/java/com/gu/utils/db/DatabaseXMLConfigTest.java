/*
 * Tests DatabaseXMLConfig end to end against an H2 server started for each test on a free port.
 * Each config writes a DATABASE XML file with one CONNECTION and a set of named STATEMENT
 * definitions. The tests then run those statements by name through a shared DatabaseTransaction.
 * Prepared, dynamic (values written into the SQL text) and procedure statements are covered, each
 * with typed parameters bound by position. Results are read back through DatabaseResultRow's typed
 * getters by column name or index, and commit, rollback, connection replacement, null columns and
 * config errors are also checked.
 */
package com.gu.utils.db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;

import org.h2.tools.Server;

/**
 * XML-defined queries run through DatabaseConnection and DatabaseTransaction, over the Oracle
 * stand-in, against an H2 server started here.
 */
public class DatabaseXMLConfigTest extends TestCase {

    /**
     * testNullColumnsAndConnectionWithoutType shows that a CONNECTION with no TYPE element also
     * yields a working transaction.
     */
    private static final String CONNECTION = "<CONNECTION NAME=\"main\"><TYPE NAME=\"oracle\" VERSION=\"8\" DRIVER=\"jdbc:oracle:thin\"/></CONNECTION>";

    /**
     * Each PARAMETER's POSITION is its placeholder index in the SQL. ADD_ITEM has no SQL element,
     * and its name matches the H2 alias created in setUp. In the dynamic statements, findItem and
     * countItems, values are inlined into the text rather than bound.
     */
    private static final String STATEMENTS =
        "<STATEMENT NAME=\"insertItem\" TYPE=\"prepared\" QUERY=\"insert\">"
        + "<SQL>INSERT INTO ITEM (ID, NAME, PRICE, MADE, STAMP, DATA) VALUES (?, ?, ?, ?, ?, ?)</SQL>"
        + "<PARAMETER NAME=\"id\" TYPE=\"int\" POSITION=\"1\"/><PARAMETER NAME=\"name\" TYPE=\"string\" POSITION=\"2\"/>"
        + "<PARAMETER NAME=\"price\" TYPE=\"bigdecimal\" POSITION=\"3\"/><PARAMETER NAME=\"made\" TYPE=\"date\" POSITION=\"4\"/>"
        + "<PARAMETER NAME=\"stamp\" TYPE=\"timestamp\" POSITION=\"5\"/><PARAMETER NAME=\"data\" TYPE=\"byte[]\" POSITION=\"6\"/></STATEMENT>"
        + "<STATEMENT NAME=\"selectItem\" TYPE=\"prepared\" QUERY=\"select\">"
        + "<SQL>SELECT ID, NAME, PRICE, MADE, STAMP, DATA FROM ITEM WHERE ID = ?</SQL>"
        + "<PARAMETER NAME=\"id\" TYPE=\"int\" POSITION=\"1\"/></STATEMENT>"
        + "<STATEMENT NAME=\"findItem\" TYPE=\"dynamic\" QUERY=\"select\">"
        + "<SQL>SELECT ID FROM ITEM WHERE NAME = ? AND MADE = ?</SQL>"
        + "<PARAMETER NAME=\"name\" TYPE=\"string\" POSITION=\"1\"/><PARAMETER NAME=\"made\" TYPE=\"date\" POSITION=\"2\"/></STATEMENT>"
        + "<STATEMENT NAME=\"ADD_ITEM\" TYPE=\"procedure\" QUERY=\"insert\">"
        + "<PARAMETER NAME=\"id\" TYPE=\"int\" POSITION=\"1\"/><PARAMETER NAME=\"name\" TYPE=\"string\" POSITION=\"2\"/></STATEMENT>"
        + "<STATEMENT NAME=\"renameItem\" TYPE=\"prepared\" QUERY=\"update\">"
        + "<SQL>UPDATE ITEM SET NAME = ? WHERE ID = ?</SQL>"
        + "<PARAMETER NAME=\"name\" TYPE=\"string\" POSITION=\"1\"/><PARAMETER NAME=\"id\" TYPE=\"int\" POSITION=\"2\"/></STATEMENT>"
        + "<STATEMENT NAME=\"deleteItem\" TYPE=\"prepared\" QUERY=\"delete\">"
        + "<SQL>DELETE FROM ITEM WHERE ID = ?</SQL><PARAMETER NAME=\"id\" TYPE=\"int\" POSITION=\"1\"/></STATEMENT>"
        + "<STATEMENT NAME=\"countItems\" TYPE=\"dynamic\" QUERY=\"select\"><SQL>SELECT COUNT(*) FROM ITEM</SQL></STATEMENT>";

    private Server server;
    private String port;
    private DatabaseTransaction transaction;
    private Connection connection;

    /** Called by H2 for the ADD_ITEM procedure. */
    public static void addItem(Connection connection, int id, String name) throws SQLException {
        Statement statement = connection.createStatement();
        statement.executeUpdate("INSERT INTO ITEM (ID, NAME) VALUES (" + id + ", '" + name + "')");
        statement.close();
    }

    protected void setUp() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = String.valueOf(socket.getLocalPort());
        socket.close();
        server = Server.createTcpServer("-tcpPort", port, "-ifNotExists", "-tcpDaemon").start();
        DatabaseXMLConfig config = config(STATEMENTS);
        assertEquals("test", config.getDatabaseName());

        // This separate connection to the same database holds the schema work and is used in
        // tearDown to drop everything.
        connection = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + port + ":TESTDB", "scott", "tiger");
        Statement statement = connection.createStatement();
        statement.execute("CREATE TABLE ITEM (ID NUMBER(10), NAME VARCHAR2(50), PRICE NUMBER(10,2), MADE DATE, STAMP TIMESTAMP, DATA RAW(16))");
        statement.execute("CREATE ALIAS ADD_ITEM FOR '" + getClass().getName() + ".addItem'");
        // All tests share this transaction field; testManyQueriesInOneTransaction and
        // testNullColumnsAndConnectionWithoutType replace it, and tearDown finishes whichever one
        // is current.
        transaction = config.getDatabaseConnection().createTransaction();
    }

    protected void tearDown() throws SQLException {
        // The transaction is finished before the drop, so it no longer works with ITEM when ITEM
        // is dropped.
        transaction.finishTransaction();
        connection.createStatement().execute("DROP ALL OBJECTS");
        connection.close();
        server.stop();
    }

    private DatabaseXMLConfig config(String statements) throws Exception {
        return config(CONNECTION, statements);
    }

    private DatabaseXMLConfig config(String connection, String statements) throws Exception {
        File file = File.createTempFile("queries", ".xml");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("<DATABASE NAME=\"test\">" + connection + statements + "</DATABASE>");
        writer.close();
        // Host, port, database name and credentials are passed here, so the file holds only the
        // connection type and the statements.
        return new DatabaseXMLConfig(file.getAbsolutePath(), "localhost", port, "TESTDB", "scott", "tiger");
    }

    /**
     * Names and values are paired by index. Each set must return true, so a value the parameter's
     * type refuses fails the test, with the parameter's name as the message.
     */
    private DatabaseQuery query(String name, String[] parameterNames, Object[] values) throws Exception {
        DatabaseQuery query = transaction.getDBQuery(name);
        for (int i = 0; i < parameterNames.length; i++) {
            assertTrue(parameterNames[i], query.setQueryParameterValue(parameterNames[i], values[i]));
        }
        return query;
    }

    private long countItems() throws Exception {
        // Rows and columns are numbered from 1, and the count is read back as a Long.
        return transaction.executeQuery("countItems").getRow(1).getResultAsLong(1).longValue();
    }

    private void insert(int id, String name, Date made) throws Exception {
        // The trailing true commits at once, as the rollback test shows. Only id, name and made
        // vary, and data must be a ByteArray because a plain byte[] is refused.
        transaction.executeQuery(query("insertItem", new String[] { "id", "name", "price", "made", "stamp", "data" },
            new Object[] { new Integer(id), name, new BigDecimal("12.50"), made, new Date(1700000000123L),
                new ByteArray(new byte[] { 1, 2, (byte) 0xFF }) }), true);
    }

    public void testPreparedInsertAndSelect() throws Exception {
        Date made = new GregorianCalendar(2024, Calendar.MARCH, 12).getTime();
        insert(7, "O'Brien", made);

        DatabaseResult result = transaction.executeQuery(query("selectItem", new String[] { "id" }, new Object[] { new Integer(7) }));
        assertEquals(1, result.getRows());
        DatabaseResultRow row = result.getRow(1);
        assertEquals(new Integer(7), row.getResultAsInteger("id"));
        assertEquals("O'Brien", row.getResultAsString("name"));
        assertEquals(new BigDecimal("12.50"), row.getResultAsBigDecimal("price"));
        // The DATE column returns the same instant that was stored, compared in milliseconds.
        assertEquals(made.getTime(), row.getResultAsDate("made").getTime());
        // The TIMESTAMP column keeps the milliseconds and is read through getResultAsDate as well.
        assertEquals(1700000000123L, row.getResultAsDate("stamp").getTime());
        // getResultAsByteArray returns a ByteArray whose getBytes gives exactly the three stored
        // bytes, compared by content.
        assertTrue(Arrays.equals(new byte[] { 1, 2, (byte) 0xFF }, row.getResultAsByteArray("data").getBytes()));
    }

    public void testDynamicProcedureUpdateDeleteAndRollback() throws Exception {
        Date made = new GregorianCalendar(2024, Calendar.MARCH, 12).getTime();
        insert(1, "O'Brien", made);
        DatabaseQuery find = query("findItem", new String[] { "name", "made" }, new Object[] { "O'Brien", made });
        // The dynamic SQL inlines each value: the string is quoted with its apostrophe doubled,
        // and the date becomes a TO_DATE call with a DD MM YYYY pattern.
        assertEquals("SELECT ID FROM ITEM WHERE NAME = 'O''Brien' AND MADE = TO_DATE('12 03 2024', 'DD MM YYYY')", find.setSQLParameters());
        DatabaseResult found = transaction.executeQuery(find);
        assertEquals(1, found.getRows());
        assertEquals(new Integer(1), found.getRow(1).getResultAsInteger(1));

        // Runs as a call to the ADD_ITEM alias, that is, addItem above, and is committed at once.
        transaction.executeQuery(query("ADD_ITEM", new String[] { "id", "name" }, new Object[] { new Integer(2), "two" }), true);
        transaction.executeQuery(query("renameItem", new String[] { "name", "id" }, new Object[] { "second", new Integer(2) }), true);
        DatabaseResult renamed = transaction.executeQuery(query("selectItem", new String[] { "id" }, new Object[] { new Integer(2) }));
        assertEquals("second", renamed.getRow(1).getResultAsString("name"));
        assertEquals(2, countItems());

        // With false, the delete stays uncommitted but is visible to this transaction's count, so
        // the rollback brings the row back. With true, the second delete is committed, and the
        // rollback after it changes nothing.
        transaction.executeQuery(query("deleteItem", new String[] { "id" }, new Object[] { new Integer(2) }), false);
        assertEquals(1, countItems());
        transaction.rollback();
        assertEquals(2, countItems());
        transaction.executeQuery(query("deleteItem", new String[] { "id" }, new Object[] { new Integer(2) }), true);
        transaction.rollback();
        assertEquals(1, countItems());
    }

    public void testManyQueriesInOneTransaction() throws Exception {
        // the 30th query replaces the connection and keeps the old one's uncommitted rows, also
        // where the first connection, as H2's own, rolls back when it is closed
        transaction.finishTransaction();
        DatabaseConnection database = transaction.getDatabaseConnection();
        // The replacement is built on an H2 URL to the same in-memory database and takes the
        // configured number of queries per connection, so the replacement happens on an H2
        // connection.
        transaction = new DatabaseTransaction(database, DriverManager.getConnection(
            "jdbc:h2:tcp://localhost:" + port + "/mem:TESTDB;MODE=Oracle", "scott", "tiger"), database.getNumberOfQueries());
        // Thirty-five uncommitted inserts cross the replacement point, and the single commit
        // afterwards must keep every one of them.
        for (int i = 0; i < 35; i++) {
            transaction.executeQuery(query("ADD_ITEM", new String[] { "id", "name" }, new Object[] { new Integer(i), "item" }), false);
        }
        transaction.commit();
        assertEquals(35, countItems());
    }

    public void testNullColumnsAndConnectionWithoutType() throws Exception {
        transaction.executeQuery(query("ADD_ITEM", new String[] { "id", "name" }, new Object[] { new Integer(3), "bare" }), true);
        DatabaseResultRow row = transaction.executeQuery(query("selectItem", new String[] { "id" }, new Object[] { new Integer(3) })).getRow(1);
        // Each typed getter returns null for a NULL column, not zero or an empty string.
        assertNull(row.getResultAsShort("price"));
        assertNull(row.getResultAsFloat("price"));
        assertNull(row.getResultAsDouble("price"));
        assertNull(row.getResultAsBigDecimal("price"));
        assertNull(row.getResultAsString("price"));
        assertNull(row.getResultAsString("made"));

        ResultSet blob = connection.createStatement().executeQuery("SELECT CAST(NULL AS BLOB) FROM DUAL");
        blob.next();
        // A NULL BLOB read through DatabaseResultStream gives null rather than an empty result.
        assertNull(new DatabaseResultStream().getResultAsStreamedBytes(blob, 1));

        transaction.finishTransaction();
        // The bare CONNECTION config reaches the same database and sees the one row committed
        // above.
        transaction = config("<CONNECTION NAME=\"main\"/>", "<STATEMENT NAME=\"countItems\" TYPE=\"dynamic\" QUERY=\"select\">"
            + "<SQL>SELECT COUNT(*) FROM ITEM</SQL></STATEMENT>").getDatabaseConnection().createTransaction();
        assertEquals(1, countItems());
    }

    public void testErrors() throws Exception {
        DatabaseQuery insert = transaction.getDBQuery("insertItem");
        // A value of the wrong Java type is refused with false rather than an exception; for the
        // byte[] parameter only a ByteArray is accepted.
        assertFalse(insert.setQueryParameterValue("id", "not a number"));
        assertFalse(insert.setQueryParameterValue("data", new byte[] { 1 }));
        try {
            // Unlike a bad value, an unknown parameter name throws
            // UndefinedQueryParameterException.
            insert.setQueryParameterValue("nothing", "x");
            fail();
        } catch (UndefinedQueryParameterException e) {
        }
        try {
            transaction.executeQuery("noSuchQuery");
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            // Two STATEMENT elements with the same NAME make building the config throw a
            // DatabaseException whose message mentions the duplicate.
            config(STATEMENTS + "<STATEMENT NAME=\"countItems\" TYPE=\"dynamic\"><SQL>SELECT 1 FROM DUAL</SQL></STATEMENT>");
            fail();
        } catch (DatabaseException e) {
            assertTrue(e.getMessage().indexOf("duplicate") > 0);
        }
        try {
            // Two placeholders with only one PARAMETER are rejected while the config is built,
            // with an SQLException reporting the imbalance.
            config("<STATEMENT NAME=\"bad\" TYPE=\"prepared\"><SQL>SELECT ? FROM DUAL WHERE 1 = ?</SQL>"
                + "<PARAMETER NAME=\"id\" TYPE=\"int\" POSITION=\"1\"/></STATEMENT>");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().indexOf("imbalance") > 0);
        }
    }
}
