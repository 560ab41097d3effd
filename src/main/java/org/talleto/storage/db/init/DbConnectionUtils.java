/*
 * Static startup checks for the database connection: getting a connection from the JdbcHelper's
 * data source with fixed retries and pauses, logging an error when the MySQL version is below 5.5,
 * and rejecting any database other than PostgreSQL unless the properties' allow flag is set. The
 * methods share no state and need no call order.
 */
package org.talleto.storage.db.init;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.DbUtils;

/**
 * Helper class for retrying get database connection.
 */
@UtilityClass
@Slf4j
final class DbConnectionUtils {

    /**
     * Get connection from data source. If getting connection fail will retry based on 'timesToRetry'. Before each retry
     * waiting for 'waitTime' seconds will take place.
     */
    static Connection retryGetConnection(JdbcHelper jdbcHelper) throws SQLException {
        int timesToRetry = 2;
        int waitTime = 2;
        // Up to two failed attempts run inside the loop, each followed by a pause. The final
        // attempt after the loop lets its SQLException reach the caller, so there are at most
        // three tries.
        for (int retryCount = 0; retryCount < timesToRetry; retryCount++) {
            try {
                return jdbcHelper.getDataSource().getConnection();
            } catch (SQLException e) {
                log.error("Failed to connect to database: ", e);
                log.warn("Retrying database connection in {} seconds...", waitTime);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    log.warn("Sleep interrupted while getting database connection");
                    log.debug("", ie);
                    // Restores the interrupt flag. While it is set, later sleeps throw at once, so
                    // any remaining retries run without a pause.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return jdbcHelper.getDataSource().getConnection();
    }

    static void checkMySqlMinVersion(Connection con) {
        double mysqlMinVersion = 5.5;
        String mysqlVersionQuery = "SELECT VERSION();";
        ResultSet rs = null;
        log.debug("Checking MySQL version compatibility");
        try (PreparedStatement preparedStatement = con.prepareStatement(mysqlVersionQuery)) {
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                String versionString = rs.getString(1);
                // Keeps only major.minor. For "5.7.33-log" the second dot is at index 3, so "5.7"
                // is parsed. A string with only one dot is used whole.
                int i = StringUtils.ordinalIndexOf(versionString, ".", 2);
                if (-1 == i) {
                    i = versionString.length();
                }
                Double mysqlVersion = Double.valueOf(versionString.substring(0, i));
                if (mysqlMinVersion > mysqlVersion) {
                    log.error("Unsupported MySQL version found [{}]. Minimum version " +
                                    "required is {}. Please follow the requirements on the wiki page.",
                            versionString, mysqlMinVersion);
                }
            }
        } catch (Exception e) {
            // Query and parse failures, such as a non-numeric prefix, are only logged. Like a
            // too-low version, they never stop startup.
            log.error("Could not determine MySQL version due to an exception", e);
        } finally {
            // Try-with-resources closes only the statement, so the result set opened inside it is
            // closed here.
            DbUtils.close(rs);
        }
    }

    static void checkDefaultDbProperties(final ArtifactoryDbProperties dbProps) {
        log.debug("Checking default database properties ...");
        if (dbProps.getDbType() == DbType.POSTGRESQL) {
            log.debug("Database type is PostgreSQL nothing to do ...");
            return;
        }
        // An empty flag counts as false, so a non-PostgreSQL type without explicit permission
        // fails startup.
        if (!dbProps.allowNonPgFlag().orElse(false)) {
            throw new IllegalStateException("Cannot start the application with a database other than PostgreSQL. " +
                    "For more information, see JFrog documentation");
        }
    }
}
