package org.talleto.storage.db.util;

import java.sql.SQLException;

/**
 * Base of the DAOs: holds the JDBC helper and the small helpers they share.
 */
public abstract class BaseDao {

    protected final ArtifactoryJdbcHelper jdbcHelper;

    protected BaseDao(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * True when the exception, or one of its causes, is a unique-key violation: SQLState 23505 (PostgreSQL, H2),
     * or error code 1062 (MySQL, MariaDB), 1 (Oracle), 2627 or 2601 (SQL Server).
     */
    public static boolean isUniqueConstraintViolation(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException sqlEx) {
                int code = sqlEx.getErrorCode();
                if ("23505".equals(sqlEx.getSQLState()) || code == 1062 || code == 1 || code == 2627 || code == 2601) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String dotIfNullOrEmpty(String value) {
        return value == null || value.isEmpty() ? "." : value;
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
