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
 * DB converter that alters node_props statistics on demand. If statistics are already set at the
 * value, then the DB converter is skipped. Otherwise, it will run the sql file (alter statistics).
 */
@Slf4j
public class IncreaseNodePropsStaticsConvertor extends CommonScriptFileDbConverter {

    /**
     * Reads the per-column statistics target of node_props from the PostgreSQL catalog. The column
     * name is bound as a parameter, and the table name resolves through regclass.
     */
    private static final String GET_STATICS_QUERY = """
            SELECT attname, attstattarget FROM pg_attribute
            WHERE attrelid = 'node_props'::regclass
            AND (attname = ?);
            """;

    private final String attributeName;

    @SafeVarargs
    public IncreaseNodePropsStaticsConvertor(String file, String attributeName, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
        this.attributeName = attributeName;
    }

    @Override
    public DbConverterResult convert(ChangeLogContext context) {
        DbConverterResult result = new DbConverterResult();
        log.info("Starting converter {} with description: \"{}\"", context.getDbVersion(), description());
        try {
            handleConvertorExecution(context, result);
        } catch (DbConverterExecutionException e) {
            // Execution errors suspend the converter rather than fail it, and the cause is kept on
            // the result.
            result.setStatus(ConverterApplyStatus.SUSPENDED);
            result.setException(e);
        }
        log.info("Converter `{}` is done with status `{}`.", context.getDbVersion().version(), result.getStatus());

        return result;
    }

    private void handleConvertorExecution(ChangeLogContext context, DbConverterResult result) throws DbConverterExecutionException {
        // Test preconditions. If not met, skip the conversion.
        if (testConditions(context)) {
            try {
                // Any SQLException in this block gives FAILED, and the exception is stored on the
                // result. A DbConverterExecutionException instead reaches convert and gives
                // SUSPENDED.
                if (!areStatisticsSet(context.getConnection())) {
                    executeConverter(context);
                    // COMPLETED is set only after the script returns normally.
                    result.setStatus(ConverterApplyStatus.COMPLETED);
                } else {
                    // statistics are already set to value - skip conversion
                    result.setStatus(ConverterApplyStatus.SKIPPED);
                }
            } catch (SQLException e) {
                result.setStatus(ConverterApplyStatus.FAILED);
                result.setException(e);
            }
        } else {
            result.setStatus(ConverterApplyStatus.SKIPPED);
        }
    }

    /**
     * Checks if the statistics are already set to value and it does not need to be set again.
     *
     * @param conn - db connection
     * @return true if the statistics are already set as values, false otherwise
     * @throws SQLException on failure
     */
    @VisibleForTesting
    boolean areStatisticsSet(Connection conn) throws SQLException {
        // No row for the column means not set, so the script runs.
        try (PreparedStatement statement = conn.prepareStatement(GET_STATICS_QUERY)) {
            statement.setString(1, attributeName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    int staticValue = resultSet.getInt(2);
                    log.info("Retrieved static value for attribute {}: {}", attributeName, staticValue);
                    // A target of 1000 or more counts as already set, so a higher value is never
                    // lowered. A NULL target reads as 0 through getInt, and a negative one also
                    // falls below, so both run the script.
                    return staticValue >= 1000;
                }
            }
        }
        return false;
    }

}
