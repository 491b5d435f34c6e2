/*
 * STAND-IN for Oracle's thin JDBC driver, which cannot be had here. It is not Oracle's code: it
 * takes "jdbc:oracle:thin:[USER/PASS]@HOST:PORT:SID" URLs and hands each connection on to an H2
 * TCP server at the same host and port, database mem:SID in Oracle mode, same user and password.
 * As Oracle's connections do, a connection closed with auto-commit off commits its pending work
 * first; H2 would roll it back.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";

    /**
     * @return the H2 URL for an Oracle thin URL: HOST:PORT:SID after its '@'
     */
    public static String toH2Url(String url) {
        // Any USER/PASS before '@' is dropped, so only credentials in info reach H2. Oracle's thin
        // driver also takes the user and password from the URL.
        String[] hostPortSid = url.substring(url.indexOf('@') + 1).split(":");
        return "jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/mem:" + hostPortSid[2]
            + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    }

    /**
     * @return the H2 connection behind a proxy that commits pending work when it is closed
     */
    public static Connection commitOnClose(final Connection connection) {
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
            new Class[] { Connection.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("close") && !connection.isClosed() && !connection.getAutoCommit()) {
                        connection.commit();
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            });
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return commitOnClose(DriverManager.getConnection(toH2Url(url), info));
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 8;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
