package com.gu.utils.endeca;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;

/**
 * SiteAccessor provides access to the names of the sites which are flagged
 * for search indexing.
 * 
 */
public class SiteAccessor {

    /**
     * Site names go into a HashSet, so a name that appears on several rows comes back once and the
     * order is not kept; no matching rows gives an empty collection.
     */
    public static Collection getSitesForSearch(Connection connection) throws SQLException {

        Collection result = new HashSet();
        Statement stmt = connection.createStatement();
        try {
            String queryString = "select name from CSITE where index_for_search = 1";
            ResultSet resultSet = stmt.executeQuery(queryString);
            while (resultSet.next()) {
                String siteName = resultSet.getString(1);
                result.add(siteName);
            }
        } finally {
            // closing the statement closes its result set too
            stmt.close();
        }

        return result;
    }

}
