/*
 * Runs a SQL script converter whose execution failure can be recorded as SKIPPED rather than
 * FAILED. convert calls handleConvertorExecution, which runs the script only when the run
 * conditions pass. A DbConverterExecutionException from the script is caught in convert, given its
 * status by handleConvertorFailure according to the skipOnFail flag, and stored on the result.
 */
package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbConverterResult;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.storage.DbType;

@Slf4j
public class SkipOnFailsDBConvertor extends CommonScriptFileDbConverter {
    /**
     * Set once at construction; true turns any DbConverterExecutionException into SKIPPED.
     */
    private final boolean skipOnFail;

    @SafeVarargs
    public SkipOnFailsDBConvertor(String file, boolean skipOnFail, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
        this.skipOnFail = skipOnFail;
    }

    @Override
    public DbConverterResult convert(ChangeLogContext context) {
        DbConverterResult result = new DbConverterResult();
        log.info("Starting converter {} with description: \"{}\"", context.getDbVersion(), description());
        try {
            handleConvertorExecution(context, result);
        } catch (DbConverterExecutionException e) {
            handleConvertorFailure(result);
            // The exception is stored in both cases, so a SKIPPED result caused by a failure can
            // be told apart from one whose conditions were not met.
            result.setException(e);
        }
        log.info("Converter `{}` is done with status `{}`.", context.getDbVersion().version(), result.getStatus());

        return result;
    }

    /**
     * COMPLETED is set only after executeConverter returns without throwing; if it throws, the
     * status is left for convert to decide.
     */
    private void handleConvertorExecution(ChangeLogContext context, DbConverterResult result) throws DbConverterExecutionException {
        // Test preconditions. If not met, skip the conversion.
        if (testConditions(context)) {
            executeConverter(context);
            result.setStatus(ConverterApplyStatus.COMPLETED);
        } else {
            result.setStatus(ConverterApplyStatus.SKIPPED);
        }
    }

    /**
     * Handle the converter failure.
     * If the converter is set to skip on failure, set the status to SKIPPED.
     * Otherwise, set the status to FAILED.
     * @param result - The result of the converter execution.
     */
    private void handleConvertorFailure(DbConverterResult result) {
        if (skipOnFail) {
            result.setStatus(ConverterApplyStatus.SKIPPED);
        } else {
            result.setStatus(ConverterApplyStatus.FAILED);
        }
    }
}
