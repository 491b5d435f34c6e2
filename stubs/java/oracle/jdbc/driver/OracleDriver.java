/*
 * STAND-IN for Oracle's thin JDBC driver, which cannot be had here. It is not Oracle's code: it
 * takes "jdbc:oracle:thin:[USER/PASS]@HOST:PORT:SID" URLs and hands each connection on to an H2
 * TCP server at the same host and port, database mem:SID in Oracle mode, same user and password.
 */
package oracle.jdbc.driver;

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
        String[] hostPortSid = url.substring(url.indexOf('@') + 1).split(":");
        return "jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/mem:" + hostPortSid[2]
            + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return DriverManager.getConnection(toH2Url(url), info);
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
