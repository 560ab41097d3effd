/*
 * Converter that queries the PostgreSQL server version through the given connection and treats the
 * conversion as valid only when that number reaches the minimum held by the
 * ValidPsqlConversionVersion constant. A missing row or an SQLException while reading the version
 * is logged and reported as not valid rather than propagated.
 */
package org.talleto.storage.db.version.converter;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.version.converter.validconversion.ValidPsqlConversionVersion;
import org.jfrog.storage.DbType;

/**
 * Suspendable converter that can only run in specific psql conditions.
 * Suspend the check according to the db version.
 *
 */
@Slf4j
public class SuspendOnConditionPsqlDbConvertor extends SuspendOnConditionDbConvertor {

    private final ValidPsqlConversionVersion validPsqlConversionVersion;
    private static final String SHOW_VERSION = "SHOW server_version_num";
    private static final String EXCEPTION_MESSAGE = "An exception occurred in version check for converter: " +
            "Suspendable Converter ";


    @SafeVarargs
    public SuspendOnConditionPsqlDbConvertor(String file, ValidPsqlConversionVersion validPsqlConversionVersion,
                                             BiPredicate<Connection, DbType>... conditions){
        super(file, conditions);
        this.validPsqlConversionVersion = validPsqlConversionVersion;
    }

    @Override
    @VisibleForTesting
    boolean checkIsValidConversionVersion(Connection con) {

        // Try-with-resources closes the statement, which under JDBC also closes its result set, on
        // every return path.
        try (PreparedStatement stmt = con.prepareStatement(SHOW_VERSION)) {

            ResultSet resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                long version = resultSet.getLong(1);
                // The comparison is strictly less-than: a server reporting 95000 against a minimum
                // of 100000 is suspended, exactly 100000 passes, and VALID_VERSION's minimum of 0
                // lets any non-negative version through.
                if (version < validPsqlConversionVersion.getDbVersion()) {
                    log.info("Suspending converter {} since the db version {} is not valid for this converter, the " +
                            "db version must be at least: {}",
                            file, version, validPsqlConversionVersion);
                    return false;
                }
            } else {
                log.warn("Version query has not returned a version, suspending converter");
                return false;
            }
        } catch (SQLException e) {
            // The stack trace is logged only at debug level.
            log.debug(getExceptionMessage() + file, e);
            log.error(getExceptionMessage() + file, e.getMessage());

            return false;
        }
        return true;
    }


    @Override
    String getExceptionMessage() {
        return EXCEPTION_MESSAGE;
    }
}
