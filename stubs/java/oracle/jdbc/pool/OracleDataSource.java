/*
 * STAND-IN for Oracle's data source, which cannot be had here. It is not Oracle's code: it takes a
 * "jdbc:oracle:thin:USER/PASS@HOST:PORT:SID" URL and connects to an H2 TCP server at the same host
 * and port, database mem:SID in Oracle mode (see OracleDriver). Its connections, as Oracle's do,
 * commit pending work when they are closed.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource {

    private String url;

    public void setURL(String url) {
        this.url = url;
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return OracleDriver.commitOnClose(DriverManager.getConnection(OracleDriver.toH2Url(url), user, password));
    }
}
