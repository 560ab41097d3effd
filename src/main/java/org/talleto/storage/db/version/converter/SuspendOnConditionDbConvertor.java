/*
 * Base for script converters that suspend rather than fail when the database is not at a version
 * they can convert. convert calls handleConvertorExecution, which opens a connection, tests the
 * run conditions, asks the subclass's checkIsValidConversionVersion, and only then runs the
 * script. A failed version check is thrown and turned into SUSPENDED by convert.
 */
package org.talleto.storage.db.version.converter;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbConverterResult;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.storage.DbType;

@Slf4j
public abstract class SuspendOnConditionDbConvertor extends CommonScriptFileDbConverter {

    @SafeVarargs
    protected SuspendOnConditionDbConvertor(String file, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
    }

    @Override
    public DbConverterResult convert(ChangeLogContext context) {
        DbConverterResult result = new DbConverterResult();
        log.info("Starting converter {} with description: \"{}\"", context.getDbVersion(), description());
        try {
            handleConvertorExecution(context, result);
        } catch (DbConverterExecutionException e) {
            // Any DbConverterExecutionException ends as SUSPENDED, whether it comes from the
            // version check or from the script itself.
            result.setStatus(ConverterApplyStatus.SUSPENDED);
            result.setException(e);
        }
        log.info("Converter `{}` is done with status `{}`.", context.getDbVersion().version(), result.getStatus());

        return result;
    }

    @VisibleForTesting
    void handleConvertorExecution(ChangeLogContext context, DbConverterResult result) throws DbConverterExecutionException {
        // The connection from the context is closed when this block ends, because it is opened in
        // try-with-resources.
        try (Connection con = context.getConnection()) {
            // Test preconditions. If not met, skip the conversion.
            if (testConditions(context)) {
                if (!checkIsValidConversionVersion(con)) {
                    log.debug("The converter has been suspended due to: ", result.getException());
                    throw new DbConverterExecutionException("Failed to run converter due to incompatible db version");
                }
                executeConverter(context);
                result.setStatus(ConverterApplyStatus.COMPLETED);
            } else {
                result.setStatus(ConverterApplyStatus.SKIPPED);
            }
        } catch (SQLException e) {
            // An SQLException, including one from getting or closing the connection, gives FAILED
            // without storing the exception on the result.
            log.debug(getExceptionMessage() + file, e);
            log.error(getExceptionMessage() + file, e.getMessage());
            result.setStatus(ConverterApplyStatus.FAILED);
        }
    }

    /**
     * Subclasses supply the log text placed before the script file name on an SQL failure.
     */
    abstract String getExceptionMessage();

    /**
     * Subclasses decide from the open connection whether the database version allows this script;
     * false suspends the converter.
     */
    abstract boolean checkIsValidConversionVersion(Connection conn);
}
