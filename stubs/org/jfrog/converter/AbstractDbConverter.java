// Stand-in for the maker's library class org.jfrog.converter.AbstractDbConverter.
package org.jfrog.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.storage.DbType;

import lombok.extern.slf4j.Slf4j;

/**
 * A converter that runs only when all its conditions hold (SKIPPED otherwise).
 */
@Slf4j
public abstract class AbstractDbConverter implements DbConverter {

    private final String description;
    private final BiPredicate<Connection, DbType>[] conditions;

    @SafeVarargs
    protected AbstractDbConverter(String description, BiPredicate<Connection, DbType>... conditions) {
        this.description = description;
        this.conditions = conditions;
    }

    @Override
    public String description() {
        return description;
    }

    public BiPredicate<Connection, DbType>[] conditions() {
        return conditions;
    }

    /**
     * True when every condition holds on the context's connection, evaluated in order.
     */
    public boolean testConditions(ChangeLogContext context) {
        for (BiPredicate<Connection, DbType> condition : conditions) {
            if (!condition.test(context.getConnection(), context.getDbType())) {
                return false;
            }
        }
        return true;
    }

    protected abstract void executeConverter(ChangeLogContext context) throws DbConverterExecutionException;

    @Override
    public DbConverterResult convert(ChangeLogContext context) {
        DbConverterResult result = new DbConverterResult();
        log.info("Starting converter {} with description: \"{}\"", context.getDbVersion().version(), description);
        try {
            if (testConditions(context)) {
                executeConverter(context);
                result.setStatus(ConverterApplyStatus.COMPLETED);
            } else {
                result.setStatus(ConverterApplyStatus.SKIPPED);
            }
        } catch (Exception e) {
            result.setStatus(ConverterApplyStatus.FAILED);
            result.setException(e);
        }
        log.info("Converter `{}` is done with status `{}`.", context.getDbVersion().version(), result.getStatus());
        return result;
    }
}
