// Stand-in for the maker's library class org.jfrog.storage.util.DbUtils.
package org.jfrog.storage.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class DbUtils {

    private DbUtils() {
    }

    /**
     * Closes the result set; null-safe, errors are only logged.
     */
    public static void close(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
            resultSet.close();
        } catch (SQLException e) {
            log.debug("Failed to close result set", e);
        }
    }

    /**
     * Checks the column through the connection's DatabaseMetaData.
     */
    public static boolean columnExists(JdbcHelper jdbcHelper, DbType dbType, String table, String column)
            throws SQLException {
        try (Connection con = jdbcHelper.getDataSource().getConnection();
             ResultSet rs = con.getMetaData().getColumns(null, null, normalize(dbType, table),
                     normalize(dbType, column))) {
            return rs.next();
        }
    }

    private static String normalize(DbType dbType, String name) {
        return switch (dbType) {
            case POSTGRESQL -> name.toLowerCase(Locale.ROOT);
            case DERBY, ORACLE -> name.toUpperCase(Locale.ROOT);
            default -> name;
        };
    }
}
