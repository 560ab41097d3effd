/*
 * Converter whose validity check ignores the connection and reads a boolean configuration value
 * tied to the given ValidOracleConversionVersion constant; the connection-and-db-type conditions
 * are forwarded to the base class.
 */
package org.talleto.storage.db.version.converter;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.version.converter.validconversion.ValidOracleConversionVersion;
import org.jfrog.storage.DbType;

/**
 * Suspendable converter that can only run in specific oracle conditions.
 * Suspend the check according to a provided condition.
 *
 */
@Slf4j
public class SuspendOnConditionOracleConvertor extends SuspendOnConditionDbConvertor {

    private final ValidOracleConversionVersion validOracleConversionVersion;
    private static final String EXCEPTION_MESSAGE = "An exception occurred in validity check for converter: Suspendable Converter ";


    @SafeVarargs
    public SuspendOnConditionOracleConvertor(String file, ValidOracleConversionVersion validOracleConversionVersion, BiPredicate<Connection, DbType>... conditions){
        super(file, conditions);
        this.validOracleConversionVersion = validOracleConversionVersion;
    }

    @Override
    @VisibleForTesting
    boolean checkIsValidConversionVersion(Connection con) {
        // The boolean is looked up on every check rather than stored at construction, and the
        // connection plays no part, so no database query is made.
        return this.validOracleConversionVersion.getValue().getBoolean();
    }

    @Override
    String getExceptionMessage() {
        return EXCEPTION_MESSAGE;
    }
}
