// Stand-in for the maker's library class org.jfrog.storage.util.PostgresqlUtils.
package org.jfrog.storage.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * PostgreSQL index helpers. The concurrent builds must run in auto-commit.
 */
public final class PostgresqlUtils {

    private PostgresqlUtils() {
    }

    /**
     * True when the index exists and PostgreSQL marks it valid (a failed concurrent build leaves it invalid).
     */
    public static boolean isIndexValid(Connection conn, String index) throws SQLException {
        return exists(conn, "SELECT 1 FROM pg_index i JOIN pg_class c ON c.oid = i.indexrelid "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = current_schema() "
                + "AND c.relname = lower(?) AND i.indisvalid", index);
    }

    public static void createIndexConcurrently(Connection conn, String table, String index, List<String> columns)
            throws SQLException {
        createCustomIndexConcurrently(conn,
                "CREATE INDEX CONCURRENTLY " + index + " ON " + table + " (" + String.join(", ", columns) + ")");
    }

    public static void createCustomIndexConcurrently(Connection conn, String sql) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * True while another session is running a concurrent build of the index.
     */
    public static boolean isIndexCreationInProgress(Connection conn, String index) throws SQLException {
        return exists(conn, "SELECT 1 FROM pg_stat_activity WHERE pid <> pg_backend_pid() AND state <> 'idle' "
                + "AND query ILIKE '%create%index%concurrently%' || ? || '%'", index);
    }

    private static boolean exists(Connection conn, String sql, String param) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, param);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }
}
