/*
 * Builds one database index with a concurrent create, guarding against duplicate, half-built and
 * in-flight indexes. executeConverter runs the steps in order. It optionally waits while another
 * session is still building the same index. It skips if a valid index already exists, or drops an
 * invalid one. It raises the connection's network timeout and turns off the statement timeout. It
 * creates the index from the columns or from a custom query, then confirms the index exists and is
 * valid. Both timeouts are restored in a finally block whatever the outcome, and every failure
 * reaches the caller as a DbConverterExecutionException.
 */
package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.jfrog.converter.AbstractDbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.DbUtils;
import org.jfrog.storage.util.PostgresqlUtils;

@Slf4j
public class SafeIndexConcurrentCreator extends AbstractDbConverter {

    private final String indexName;
    private final String tableName;
    /**
     * Each column is checked on its own by indexExists, and the whole list is used to build the
     * default index.
     */
    private final List<String> columnNames;
    /**
     * Full index statement that is run as is; when blank, the index is built from tableName,
     * indexName and columnNames instead.
     */
    private final String customQuery;

    @SafeVarargs
    public SafeIndexConcurrentCreator(String indexName, String tableName, List<String> columnNames, String customQuery, BiPredicate<Connection, DbType>... conditions) {
        super("Creating index: " + indexName + " concurrently.", conditions);
        this.indexName = indexName;
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.customQuery = customQuery;
    }

    /**
     * Sets customQuery to an empty string, so createIndexConcurrently always takes the path that
     * builds the index from the columns.
     */
    @SafeVarargs
    public SafeIndexConcurrentCreator(String indexName, String tableName, List<String> columnsNames, BiPredicate<Connection, DbType>... conditions) {
        super("Creating index: " + indexName + " concurrently.", conditions);
        this.indexName = indexName;
        this.tableName = tableName;
        this.columnNames = columnsNames;
        this.customQuery = StringUtils.EMPTY;
    }

    /**
     * Returns true only when the named index is found for every column; the first column that
     * misses ends the loop with false. An empty column list returns true without touching the
     * database.
     */
    boolean indexExists(Connection conn, DbType dbType) throws SQLException {
        for (String columnName : columnNames) {
            if (!DbUtils.indexExists(conn, dbType, tableName, columnName, indexName, false)) {
                return false;
            }
        }
        return true;
    }

    boolean isIndexValid(Connection conn) throws SQLException {
        return PostgresqlUtils.isIndexValid(conn, indexName);
    }

    /**
     * A blank customQuery (null, empty or only whitespace) selects the index built over
     * columnNames; any other value is run as the full statement.
     */
    void createIndexConcurrently(Connection conn) throws SQLException {
        log.info("Index not exists, creating index {} concurrently.", indexName);
        if (StringUtils.isBlank(customQuery)) {
            PostgresqlUtils.createIndexConcurrently(conn, tableName, indexName, columnNames);
        } else {
            PostgresqlUtils.createCustomIndexConcurrently(conn, customQuery);
        }
    }

    /**
     * Returns true only when the index exists and is valid, which tells executeConverter to stop.
     * An index that exists but is invalid is dropped here so the create that follows starts fresh,
     * and false is returned; if any column has no index, nothing is dropped.
     */
    boolean checkIndexExistsAndValidBeforeCreation(Connection conn, DbType dbType) throws SQLException {
        // Check if the index already exists and valid
        if (indexExists(conn, dbType)) {
            log.info("Index {} already exists - Checking if is valid.", indexName);
            if (isIndexValid(conn)) {
                log.info("Index {} is valid - Skipping upgrade.", indexName);
                return true;
            } else {
                log.warn("Index {} invalid - Dropping index.", indexName);
                DbUtils.dropIndex(conn, indexName);
            }
        }
        return false;
    }

    /**
     * Runs after the create. A missing index and an invalid one both end in
     * DbConverterExecutionException; an invalid index is dropped first, so no unusable index is
     * left behind.
     */
    void assertIndexExistsAndValidAfterCreation(Connection conn, DbType dbType) throws SQLException, DbConverterExecutionException {
        final String msg = "Could not convert DB: CREATE INDEX CONCURRENTLY " + indexName;
        // Check if the index was created and valid
        if (indexExists(conn, dbType)) {
            if (!isIndexValid(conn)) {
                log.warn("Index {} invalid after concurrent creation - Dropping index.", indexName);
                DbUtils.dropIndex(conn, indexName);
                log.error("{} due to {}.", msg, "Index invalid after creation.");
                throw new DbConverterExecutionException(msg);
            } else {
                log.info("Index {} created successfully.", indexName);
            }
        } else {
            log.error("{} due to {}", msg, "Index not exists after creation.");
            throw new DbConverterExecutionException(msg);
        }
    }

    /**
     * Polls until no build of this index is in progress, and does nothing when the in-progress
     * check is switched off. Returns as soon as one check finds no build; otherwise keeps sampling
     * until the maximum wait has passed, then throws.
     */
    void waitWhileIndexCreationInProgress(ChangeLogContext context) throws DbConverterExecutionException, SQLException {
        // Check if another process already started creating the index.
        if (ConstantValues.dbPostgresIndexInProgressCheck.getBoolean()) {
            log.info("Checking if index creation for {} has already started.", indexName);

            final long startTime = System.currentTimeMillis();
            final long maxDuration = ConstantValues.dbPostgresIndexInProgressWaitMaxTimeMillis.getLong();

            // The deadline is only checked between samples, so the last sleep can run past it. For
            // example, a 60000 ms maximum with 25000 ms samples checks at about 0, 25000 and 50000
            // ms, then throws near 75000 ms. A maximum of zero or less throws at once without
            // checking.
            while ((System.currentTimeMillis() - startTime) < maxDuration) {
                try {
                    Connection conn = context.getConnection();
                    if (PostgresqlUtils.isIndexCreationInProgress(conn, indexName)) {
                        log.info("Index creation for {} is in progress...", indexName);
                        Thread.sleep(ConstantValues.dbPostgresIndexInProgressSamplesTimeMillis.getLong());
                    } else {
                        return;
                    }

                } catch (InterruptedException e) {
                    // restore current thread interrupt state.
                    Thread.currentThread().interrupt();
                    // Interruption becomes a converter failure, so executeConverter stops before
                    // creating the index.
                    final String msg = "Failure while checking if index creation of %s is still in progress.";
                    throw new DbConverterExecutionException(String.format(msg, indexName), e);
                }
            }
            final String msg = "Timed out waiting for index %s creation to complete, Please check the index status.";
            throw new DbConverterExecutionException(String.format(msg, indexName));
        }
    }

    /**
     * Connection.setNetworkTimeout needs an Executor, which is taken from the data source of the
     * JdbcHelper bean looked up in the application context.
     */
    private void setNetworkTimeout(Connection connection, int timeoutMs) throws SQLException {
        JdbcHelper jdbcHelper = ContextHelper.get().beanForType(JdbcHelper.class);
        connection.setNetworkTimeout(jdbcHelper.getDataSource().getNetworkTimeoutExecutor(), timeoutMs);
    }

    /**
     * Issues a PostgreSQL SET for the session; a bare number is taken as milliseconds, and 0 turns
     * the limit off.
     */
    private void setStatementTimeout(Connection connection, int timeoutMs) throws SQLException {
        // -1 means the original timeout was never read, so there is nothing to set.
        if (timeoutMs != -1) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("set statement_timeout = " + timeoutMs);
            }
        }
    }

    /**
     * Failures are only logged, because an exception thrown from the finally block in
     * executeConverter would replace the one already in flight. A value of -1 means the timeout
     * was never read, so nothing is set.
     */
    private void restoreDefaultNetworkTimeout(Connection connection, int originalNetworkTimeout) {

        if (originalNetworkTimeout != -1) {
            try {
                log.info("Restoring connection network timeout.");
                setNetworkTimeout(connection, originalNetworkTimeout);
            } catch (Exception e) {
                log.warn("Failed to restore connection network timeout.");
            }
        }
    }

    /**
     * Logs even when there is nothing to restore, since the -1 skip happens inside
     * setStatementTimeout. Failures are only logged, for the same reason as the network restore.
     */
    private void restoreDefaultStatementTimeout(Connection conn, int originalStatementTimeout) {
        log.info("Restoring the connection statement timeout.");

        try {
            setStatementTimeout(conn, originalStatementTimeout);
        } catch (Exception e) {
            log.warn("Failed to restore connection statement timeout.");
        }
    }

    /**
     * Reads the current session value of statement_timeout from pg_settings, where it is in
     * milliseconds; 0, meaning no limit, is also returned when no row comes back.
     */
    private int getStatementTimeout(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("select setting from pg_settings where pg_settings.name = 'statement_timeout'");
             ResultSet rs = statement.executeQuery()) {
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        }
    }

    /**
     * Every exception leaves this method as DbConverterExecutionException: SQL failures from the
     * wait or the build are wrapped, and the checks' own exceptions pass through.
     */
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        // Wait until other threads/processes are done with index creation.
        // When this method call is over, no other index creation is in progress.
        try {
            waitWhileIndexCreationInProgress(context);
        } catch (SQLException e) {
            final String msg = "Failure while checking if index creation of %s is still in progress.";
            throw new DbConverterExecutionException(String.format(msg, indexName), e);
        }

        // -1 marks a timeout as not yet read; if the method returns or fails before reading them,
        // the finally block restores nothing.
        int originalNetworkTimeout = -1;
        int originalStatementTimeout = -1;

        Connection connection = context.getConnection();
        try {
            DbType dbType = context.getDbType();

            // A valid existing index ends the conversion here; the finally block still runs but,
            // with both originals at -1, sets nothing.
            if (checkIndexExistsAndValidBeforeCreation(connection, dbType)) {
                return;
            }

            // Both values are read before being changed so the finally block can put them back.
            originalNetworkTimeout = connection.getNetworkTimeout();
            originalStatementTimeout = getStatementTimeout(connection);

            log.info("Setting the connection timeout to 10 hours to avoid read timeout while index creating.");
            // 60 * 60 * 10 * 1000 = 36,000,000 ms, ten hours, so a long build that sends no reply
            // does not hit a read timeout.
            setNetworkTimeout(connection, 60 * 60 * 10 * 1000);

            // Disable statement timeout for uninterrupted execution.
            log.info("Disabling statement timeout to ensure uninterrupted execution during index creation.");
            setStatementTimeout(connection, 0);

            createIndexConcurrently(connection);

            // A failed check throws DbConverterExecutionException, which is not caught by the
            // SQLException handler and reaches the caller after the finally block runs.
            assertIndexExistsAndValidAfterCreation(connection, dbType);

        } catch (SQLException e) {
            final String msg = "Could not convert DB: CREATE INDEX CONCURRENTLY " + indexName;
            log.error("{} due to {}", msg, e.getMessage(), e);
            throw new DbConverterExecutionException(msg, e);
        } finally {
            // The statement timeout is restored first, while the ten-hour network timeout still
            // covers that SET statement.
            restoreDefaultStatementTimeout(connection, originalStatementTimeout);
            restoreDefaultNetworkTimeout(connection, originalNetworkTimeout);
        }
    }
}
