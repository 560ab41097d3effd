/*
 * Converter whose validity check is a caller-supplied predicate on the JDBC connection, while the
 * connection-and-db-type conditions go unchanged to the base class.
 */
package org.talleto.storage.db.version.converter;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbType;

/**
 * Suspendable converter that can only run in specific conditions.
 * Suspend the check according to a provided condition.
 *
 */
@Slf4j
public class SuspendOnConditionGenericDbConvertor extends SuspendOnConditionDbConvertor  {

    private final Predicate<Connection> condition;
    private static final String EXCEPTION_MESSAGE = "An exception occurred in validity check for converter: Suspendable Converter ";


    @SafeVarargs
    public SuspendOnConditionGenericDbConvertor(String file, Predicate<Connection> condition, BiPredicate<Connection, DbType> ... conditions){
        super(file, conditions);
        this.condition = condition;

    }

    @Override
    @VisibleForTesting
    boolean checkIsValidConversionVersion(Connection con) {
        // The predicate's answer is returned as is, and any exception it throws propagates because
        // nothing here catches it.
        return condition.test(con);
    }

    @Override
    String getExceptionMessage() {
        return EXCEPTION_MESSAGE;
    }
}
