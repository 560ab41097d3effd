// Stand-in for the maker's library class org.jfrog.converter.util.PreDefinedConditions.
package org.jfrog.converter.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.jfrog.converter.DbConverterRuntimeException;
import org.jfrog.storage.DbType;

/**
 * Conditions of the converters, read from the PostgreSQL catalog of the current schema. Names are folded to lower
 * case as PostgreSQL folds unquoted names; a missing table has no columns, indexes or keys. Indexes are matched by
 * name (the columns, which may carry operator classes or be expressions, are not compared).
 */
public final class PreDefinedConditions {

    private static final String TABLE = "SELECT 1 FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE n.nspname = current_schema() AND c.relname = lower(?) AND c.relkind IN ('r', 'p')";
    private static final String COLUMN = "SELECT 1 FROM information_schema.columns WHERE table_schema = "
            + "current_schema() AND table_name = lower(?) AND column_name = lower(?)";
    private static final String COLUMN_SIZE_NOT = "SELECT 1 FROM information_schema.columns WHERE table_schema = "
            + "current_schema() AND table_name = lower(?) AND column_name = lower(?) "
            + "AND character_maximum_length IS DISTINCT FROM ?";
    private static final String INDEX = "SELECT 1 FROM pg_indexes WHERE schemaname = current_schema() "
            + "AND tablename = lower(?) AND indexname = lower(?)";
    private static final String INDEX_VALID = "SELECT 1 FROM pg_index i JOIN pg_class c ON c.oid = i.indexrelid "
            + "JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = current_schema() "
            + "AND c.relname = lower(?) AND i.indisvalid";
    private static final String INDEX_INVALID = "SELECT 1 FROM pg_index i JOIN pg_class c ON c.oid = i.indexrelid "
            + "JOIN pg_class t ON t.oid = i.indrelid JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE n.nspname = current_schema() AND c.relname = lower(?) AND t.relname = lower(?) "
            + "AND NOT i.indisvalid";
    private static final String CONSTRAINT = "SELECT 1 FROM information_schema.table_constraints WHERE "
            + "table_schema = current_schema() AND table_name = lower(?) AND constraint_name = lower(?) "
            + "AND constraint_type = ?";
    private static final String EXTENSION = "SELECT 1 FROM pg_extension WHERE extname = ?";
    private static final String VIEW = "SELECT 1 FROM information_schema.views WHERE table_schema = current_schema() "
            + "AND table_name = lower(?)";
    private static final String MSSQL_ENTERPRISE = "SELECT 1 WHERE SERVERPROPERTY('EngineEdition') = 3";

    private PreDefinedConditions() {
    }

    public static BiPredicate<Connection, DbType> executeUnconditional() {
        return (connection, dbType) -> true;
    }

    public static BiPredicate<Connection, DbType> dbSpecific(DbType... dbTypes) {
        Set<DbType> types = Set.of(dbTypes);
        return (connection, dbType) -> types.contains(dbType);
    }

    public static BiPredicate<Connection, DbType> tableExists(String table) {
        return (connection, dbType) -> exists(connection, TABLE, table);
    }

    public static BiPredicate<Connection, DbType> tableNotExists(String table) {
        return tableExists(table).negate();
    }

    public static BiPredicate<Connection, DbType> columnExists(String table, String column) {
        return (connection, dbType) -> exists(connection, COLUMN, table, column);
    }

    public static BiPredicate<Connection, DbType> columnNotExists(String table, String column) {
        return columnExists(table, column).negate();
    }

    /**
     * The column exists and its declared length is not {@code size}.
     */
    public static BiPredicate<Connection, DbType> columnSizeNotMatch(String table, String column, int size) {
        return (connection, dbType) -> exists(connection, COLUMN_SIZE_NOT, table, column, size);
    }

    public static BiPredicate<Connection, DbType> indexExists(String table, String index, List<String> columns) {
        return (connection, dbType) -> exists(connection, INDEX, table, index);
    }

    public static BiPredicate<Connection, DbType> indexNotExists(String table, String index, List<String> columns) {
        return indexExists(table, index, columns).negate();
    }

    public static BiPredicate<Connection, DbType> indexValid(String index) {
        return (connection, dbType) -> exists(connection, INDEX_VALID, index);
    }

    /**
     * The index exists on the table but is invalid (what a failed concurrent build leaves).
     */
    public static BiPredicate<Connection, DbType> indexExistsAndInValid(String index, String table,
            List<String> columns) {
        return (connection, dbType) -> exists(connection, INDEX_INVALID, index, table);
    }

    public static BiPredicate<Connection, DbType> primaryKeyExists(String table, String primaryKey) {
        return (connection, dbType) -> exists(connection, CONSTRAINT, table, primaryKey, "PRIMARY KEY");
    }

    public static BiPredicate<Connection, DbType> primaryKeyNotExists(String table, String primaryKey) {
        return primaryKeyExists(table, primaryKey).negate();
    }

    public static BiPredicate<Connection, DbType> foreignKeyExists(String table, String foreignKey) {
        return (connection, dbType) -> exists(connection, CONSTRAINT, table, foreignKey, "FOREIGN KEY");
    }

    public static BiPredicate<Connection, DbType> extensionExists(String extension) {
        return (connection, dbType) -> exists(connection, EXTENSION, extension);
    }

    public static BiPredicate<Connection, DbType> extensionNotExists(String extension) {
        return extensionExists(extension).negate();
    }

    public static BiPredicate<Connection, DbType> viewExists(String view) {
        return (connection, dbType) -> exists(connection, VIEW, view);
    }

    public static BiPredicate<Connection, DbType> viewNotExists(String view) {
        return viewExists(view).negate();
    }

    /**
     * An MSSQL Enterprise edition; false on every other database.
     */
    public static BiPredicate<Connection, DbType> enterpriseEdition() {
        return (connection, dbType) -> dbType == DbType.MSSQL && exists(connection, MSSQL_ENTERPRISE);
    }

    static boolean exists(Connection connection, String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new DbConverterRuntimeException("Condition query failed: " + e.getMessage(), e);
        }
    }
}
