// Stand-in for the maker's library class org.jfrog.storage.util.DbUtils.
package org.jfrog.storage.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
     * Closes the connection; null-safe, errors are only logged.
     */
    public static void close(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log.debug("Failed to close connection", e);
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

    /**
     * Whether the table has an index of that name (matched by name; the column may carry an operator class or be
     * an expression); with {@code unique} the index must also be unique.
     */
    public static boolean indexExists(Connection conn, DbType dbType, String table, String column, String index,
            boolean unique) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement("SELECT 1 FROM pg_index i "
                + "JOIN pg_class c ON c.oid = i.indexrelid JOIN pg_class t ON t.oid = i.indrelid "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = current_schema() "
                + "AND c.relname = ? AND t.relname = ? AND (i.indisunique OR NOT ?)")) {
            statement.setString(1, normalize(dbType, index));
            statement.setString(2, normalize(dbType, table));
            statement.setBoolean(3, unique);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    public static void dropIndex(Connection conn, String index) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            statement.execute("DROP INDEX IF EXISTS " + index);
        }
    }

    public static boolean sequenceExists(Connection conn, DbType dbType, String sequence) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement("SELECT 1 FROM pg_class c "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = current_schema() "
                + "AND c.relkind = 'S' AND c.relname = ?")) {
            statement.setString(1, normalize(dbType, sequence));
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }
}
