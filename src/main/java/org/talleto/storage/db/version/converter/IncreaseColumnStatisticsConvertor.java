/*
 * Raises a Postgres column's statistics target only when it is still low: convert reports the
 * outcome and delegates to handleConvertorExecution, which checks the inherited conditions, then
 * asks areStatisticsSet whether pg_attribute already holds a target of at least 1000, and runs the
 * script file only if not. Outcomes are COMPLETED, SKIPPED, FAILED on an SQLException, or
 * SUSPENDED on a DbConverterExecutionException.
 */
package org.talleto.storage.db.version.converter;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbConverterResult;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.storage.DbType;

/**
 * A DB converter that runs its script only when the statistics target of the given table column
 * is below 1000.
 */

@Slf4j
public class IncreaseColumnStatisticsConvertor extends CommonScriptFileDbConverter {
    /**
     * The ?::regclass cast turns the table name into its relation id, so a name Postgres cannot
     * resolve makes the query raise an SQLException rather than return no row.
     */
    private static final String GET_STATICS_QUERY = """
            SELECT attname, attstattarget FROM pg_attribute
            WHERE attrelid = ?::regclass
            AND (attname = ?);
            """;

    private final String tableName;
    private final String attributeName;

    @SafeVarargs
    public IncreaseColumnStatisticsConvertor(String file, String attributeName,
            BiPredicate<Connection, DbType>... conditions) {
        // Shorthand that fixes the table to node_props, so callers give only the column.
        this(file, "node_props", attributeName, conditions);
    }

    @SafeVarargs
    public IncreaseColumnStatisticsConvertor(String file, String tableName, String attributeName, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
        this.tableName = tableName;
        this.attributeName = attributeName;
    }

    @Override
    public DbConverterResult convert(ChangeLogContext context) {
        DbConverterResult result = new DbConverterResult();
        log.info("Starting converter {} with description: \"{}\"", context.getDbVersion(), description());
        try {
            // Test conditions
            handleConvertorExecution(context, result);
        } catch (DbConverterExecutionException e) {
            // Executing error
            result.setStatus(ConverterApplyStatus.SUSPENDED);
            result.setException(e);
        }
        log.info("Converter `{}` is done with status `{}`.", context.getDbVersion().version(), result.getStatus());
        return result;
    }

    /**
     * Two different skips share SKIPPED: a false condition, and a target that is already high
     * enough.
     */
    private void handleConvertorExecution(ChangeLogContext context, DbConverterResult result) throws DbConverterExecutionException {
        if (testConditions(context)) {
            // Converter needs to be applied since all defined conditions are true
            try {
                // The script runs when the target is below 1000 or the column was not found.
                if (!areStatisticsSet(context.getConnection())){
                    executeConverter(context);
                    result.setStatus(ConverterApplyStatus.COMPLETED);
                } else {
                    result.setStatus(ConverterApplyStatus.SKIPPED);
                }
            } catch (SQLException e) {
                // An SQL failure from the statistics check or from the script leaves the converter
                // FAILED rather than SUSPENDED.
                result.setStatus(ConverterApplyStatus.FAILED);
                result.setException(e);
            }
        } else {
            // Converter was not applied because one of its conditions is false (not necessarily an error)
            result.setStatus(ConverterApplyStatus.SKIPPED);
        }
    }

    @VisibleForTesting
    boolean areStatisticsSet(Connection conn) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(GET_STATICS_QUERY)) {
            statement.setString(1, tableName);
            statement.setString(2, attributeName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    int staticValue = resultSet.getInt(2);
                    log.info("Retrieved static value for attribute {}: {}", attributeName, staticValue);
                    // The column's statistics target is compared against 1000: a stored 1200
                    // returns true and the script is skipped, while 100 returns false and the
                    // script runs.
                    return staticValue >= 1000;
                }
                // No matching column row counts as not set, so the script still runs.
                return false;
            }
        }
    }
}
