// Stand-in for the maker's library class org.jfrog.converter.util.PreDefinedConverters.
package org.jfrog.converter.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.jfrog.converter.AbstractDbConverter;
import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;

import static org.jfrog.converter.util.PreDefinedConditions.columnExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.exists;
import static org.jfrog.converter.util.PreDefinedConditions.foreignKeyExists;
import static org.jfrog.converter.util.PreDefinedConditions.indexExists;
import static org.jfrog.converter.util.PreDefinedConditions.indexNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.tableExists;
import static org.jfrog.converter.util.PreDefinedConditions.tableNotExists;

/**
 * Converters of one DDL statement (PostgreSQL DDL; the per-database columns and type definitions the callers pass
 * serve the other databases). Each carries, after the caller's conditions, a guard that its change is still to be
 * made (the index is absent, the column present, ...), so that it is SKIPPED on a schema that already has it.
 */
public final class PreDefinedConverters {

    private static final String HAS_PRIMARY_KEY = "SELECT 1 FROM information_schema.table_constraints WHERE "
            + "table_schema = current_schema() AND table_name = lower(?) AND constraint_type = 'PRIMARY KEY'";
    private static final String SHORTER_COLUMN = "SELECT 1 FROM information_schema.columns WHERE table_schema = "
            + "current_schema() AND table_name = lower(?) AND column_name = lower(?) AND character_maximum_length < ?";

    private PreDefinedConverters() {
    }

    @SafeVarargs
    public static DbConverter createIndex(String table, String index, List<String> columns,
            BiPredicate<Connection, DbType>... conditions) {
        return createIndex(table, index, columns, Map.of(), conditions);
    }

    @SafeVarargs
    public static DbConverter createIndex(String table, String index, List<String> columns,
            Map<DbType, List<String>> columnsPerDb, BiPredicate<Connection, DbType>... conditions) {
        return converter("Create index " + index + " on " + table,
                dbType -> "CREATE INDEX " + index + " ON " + table + " ("
                        + String.join(", ", columnsPerDb.getOrDefault(dbType, columns)) + ")",
                indexNotExists(table, index, columns), conditions);
    }

    @SafeVarargs
    public static DbConverter createUniqueIndex(String table, String index, List<String> columns,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Create unique index " + index + " on " + table,
                dbType -> "CREATE UNIQUE INDEX " + index + " ON " + table + " (" + String.join(", ", columns) + ")",
                indexNotExists(table, index, columns), conditions);
    }

    @SafeVarargs
    public static DbConverter dropIndex(String table, String index, List<String> columns,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Drop index " + index + " of " + table,
                dbType -> dbType == DbType.MYSQL || dbType == DbType.MARIADB || dbType == DbType.MSSQL
                        ? "DROP INDEX " + index + " ON " + table : "DROP INDEX " + index,
                indexExists(table, index, columns), conditions);
    }

    @SafeVarargs
    public static DbConverter dropConstraint(String table, String constraint,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Drop constraint " + constraint + " of " + table,
                dbType -> "ALTER TABLE " + table + " DROP CONSTRAINT " + constraint, null, conditions);
    }

    @SafeVarargs
    public static DbConverter addConstraintPrimaryKey(String table, String primaryKey, String column,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Add primary key " + primaryKey + " to " + table,
                dbType -> "ALTER TABLE " + table + " ADD CONSTRAINT " + primaryKey + " PRIMARY KEY (" + column + ")",
                (connection, dbType) -> !exists(connection, HAS_PRIMARY_KEY, table), conditions);
    }

    @SafeVarargs
    public static DbConverter addConstraintForeignKey(String table, String foreignKey, String column,
            String referencedTable, String referencedColumn, BiPredicate<Connection, DbType>... conditions) {
        return converter("Add foreign key " + foreignKey + " to " + table,
                dbType -> "ALTER TABLE " + table + " ADD CONSTRAINT " + foreignKey + " FOREIGN KEY (" + column
                        + ") REFERENCES " + referencedTable + " (" + referencedColumn + ")",
                foreignKeyExists(table, foreignKey).negate(), conditions);
    }

    @SafeVarargs
    public static DbConverter alterColumnNullability(String table, String column, String typeDefinition,
            boolean nullable, BiPredicate<Connection, DbType>... conditions) {
        return converter("Set " + table + "." + column + (nullable ? " nullable" : " not null"),
                dbType -> switch (dbType) {
                    case POSTGRESQL -> "ALTER TABLE " + table + " ALTER COLUMN " + column
                            + (nullable ? " DROP NOT NULL" : " SET NOT NULL");
                    case MYSQL, MARIADB -> "ALTER TABLE " + table + " MODIFY " + column + " " + typeDefinition
                            + (nullable ? " NULL" : " NOT NULL");
                    default -> "ALTER TABLE " + table + " ALTER COLUMN " + column + " " + typeDefinition
                            + (nullable ? " NULL" : " NOT NULL");
                },
                columnExists(table, column), conditions);
    }

    /**
     * Widens a varchar column; a column already that long or longer is left as it is.
     */
    @SafeVarargs
    public static DbConverter alterColumnSize(String table, String column, int size,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Set the size of " + table + "." + column + " to " + size,
                dbType -> "ALTER TABLE " + table + " ALTER COLUMN " + column + " TYPE VARCHAR(" + size + ")",
                (connection, dbType) -> exists(connection, SHORTER_COLUMN, table, column, size), conditions);
    }

    @SafeVarargs
    public static DbConverter addColumn(ColumnDefinition column, BiPredicate<Connection, DbType>... conditions) {
        return converter("Add column " + column.getTableName() + "." + column.getColumnName(),
                dbType -> "ALTER TABLE " + column.getTableName() + " ADD COLUMN " + column.getColumnName() + " "
                        + switch (column.getType()) {
                            case VARCHAR -> "VARCHAR(" + column.getSize() + ")";
                            case CHAR -> "CHAR(" + column.getSize() + ")";
                            case BIGINT -> "BIGINT";
                            case SMALLINT -> "SMALLINT";
                            case BLOB -> "BYTEA";
                        }
                        + (column.getDefaultValue() == null ? "" : " DEFAULT " + literal(column.getDefaultValue()))
                        + (column.isNotNull() ? " NOT NULL" : ""),
                columnNotExists(column.getTableName(), column.getColumnName()), conditions);
    }

    @SafeVarargs
    public static DbConverter addColumnDefaultValue(String table, String column, String defaultLiteral,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Set the default of " + table + "." + column,
                dbType -> "ALTER TABLE " + table + " ALTER COLUMN " + column + " SET DEFAULT " + defaultLiteral,
                columnExists(table, column), conditions);
    }

    @SafeVarargs
    public static DbConverter dropDefault(String table, String column,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Drop the default of " + table + "." + column,
                dbType -> "ALTER TABLE " + table + " ALTER COLUMN " + column + " DROP DEFAULT",
                columnExists(table, column), conditions);
    }

    @SafeVarargs
    public static DbConverter dropTable(String table, BiPredicate<Connection, DbType>... conditions) {
        return converter("Drop table " + table, dbType -> "DROP TABLE " + table, tableExists(table), conditions);
    }

    @SafeVarargs
    public static DbConverter renameColumn(String table, String oldName, String newName, String typeDefinition,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Rename column " + table + "." + oldName + " to " + newName,
                dbType -> "ALTER TABLE " + table + " RENAME COLUMN " + oldName + " TO " + newName,
                columnExists(table, oldName).and(columnNotExists(table, newName)), conditions);
    }

    @SafeVarargs
    public static DbConverter renameTable(String oldName, String newName,
            BiPredicate<Connection, DbType>... conditions) {
        return converter("Rename table " + oldName + " to " + newName,
                dbType -> "ALTER TABLE " + oldName + " RENAME TO " + newName,
                tableExists(oldName).and(tableNotExists(newName)), conditions);
    }

    private static String literal(Object value) {
        return value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
    }

    private static DbConverter converter(String description, Function<DbType, String> sql,
            BiPredicate<Connection, DbType> guard, BiPredicate<Connection, DbType>[] conditions) {
        BiPredicate<Connection, DbType>[] all = conditions;
        if (guard != null) {
            all = Arrays.copyOf(conditions, conditions.length + 1);
            all[conditions.length] = guard;
        }
        return new StatementConverter(description, sql, all);
    }

    private static class StatementConverter extends AbstractDbConverter {
        private final Function<DbType, String> sql;

        StatementConverter(String description, Function<DbType, String> sql,
                BiPredicate<Connection, DbType>[] conditions) {
            super(description, conditions);
            this.sql = sql;
        }

        @Override
        protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
            String statementSql = sql.apply(context.getDbType());
            try (Statement statement = context.getConnection().createStatement()) {
                statement.execute(statementSql);
            } catch (SQLException e) {
                throw new DbConverterExecutionException("Statement failed: " + statementSql + ": " + e.getMessage(),
                        e);
            }
        }
    }
}
