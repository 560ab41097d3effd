package org.talleto.storage.db.fs.dao;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.init.CommonDataSourceFactory;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.storage.DbType;

/**
 * Thread-unsafe class creates an entry in the distributed_blocking_locks table and locks it blocking locks that can be
 * used between different instances of Artifactory.
 *
 */
@NotThreadSafe
@Slf4j
public class BlockingLockDao {
    public static final String TABLE_DISTRIBUTED_BLOCKING_LOCKS = "distributed_blocking_locks";

    /**
     * Locking works on one row per lock_key in this table. The row must exist before it can be
     * locked.
     */
    private static final String INSERT_LOCK_ENTRY = "INSERT INTO %s (lock_key) VALUES (?)".formatted(TABLE_DISTRIBUTED_BLOCKING_LOCKS);
    private static final String SELECT_LOCK_ENTRY = "SELECT lock_key FROM %s WHERE lock_key=?".formatted(TABLE_DISTRIBUTED_BLOCKING_LOCKS);
    private static final String SELECT_FOR_UPDATE = "SELECT 1 FROM %s WHERE lock_key=? FOR UPDATE".formatted(TABLE_DISTRIBUTED_BLOCKING_LOCKS);
    private static final String SELECT_FOR_UPDATE_MSSQL = "SELECT 1 FROM %s WITH (HOLDLOCK, ROWLOCK) WHERE lock_key=?".formatted(TABLE_DISTRIBUTED_BLOCKING_LOCKS);

    private static final int VALID_CONN_CHECK_TIMEOUT_SECONDS = 10;

    private final String lockKey;
    @Getter
    private final ArtifactoryDbProperties dbProperties;
    private ArtifactoryJdbcHelper jdbcHelper;
    private Connection connection;

    /**
     * Sets the lock key. Lock key cannot be null or empty.
     *
     * @param lockKey
     */
    public BlockingLockDao(String lockKey, ArtifactoryDbProperties dbProperties) {
        validate(lockKey);
        validate(dbProperties);
        this.lockKey = lockKey;
        this.dbProperties = dbProperties;
    }

    /**
     * Locks this lock blocking. If this lock cannot be obtained previous calls must be released by either releaseLock or
     * close methods.
     *
     * @throws SQLException
     */
    public void lockBlocking() throws SQLException {
        jdbcHelper = getJdbcHelper();
        // SELECT ... FOR UPDATE locks only rows that already exist, so the entry is inserted
        // first; with no row the select would block nobody.
        createLockEntryIfNotExists();
        connection = jdbcHelper.getDataSource().getConnection();
        // With auto-commit on, the row lock would end right after the select. Here it is held
        // until releaseLock commits.
        connection.setAutoCommit(false);
        PreparedStatement preparedStatement = createPreparedStatement();
        preparedStatement.setString(1, lockKey);
        // This call blocks while another holder keeps the row locked. Closing the result set
        // leaves the transaction, and so the lock, open.
        ResultSet resultSet = preparedStatement.executeQuery();
        resultSet.close();
    }

    /**
     * Commits and resets the lock. A new call to lockBlocking must be made to obtain this lock. No modification can be
     * made when the lock is released.
     *
     * @throws SQLException
     */
    public void releaseLock() throws SQLException {
        // A null connection means lockBlocking never ran on this instance.
        if (connection == null) {
            log.warn("Attempted to release HA blocking lock: '{}', but it was never acquired.", lockKey);
            return;
        }

        try {
            // Commit is skipped on a connection that fails the validity check, but close() runs
            // even when commit throws.
            if (isValid()) {
                connection.commit();
            }
        } finally {
            close();
        }
    }

    /**
     * Has the connection been closed due to an error
     *
     * @return
     */
    public boolean isValid() throws SQLException {
        // This may wait up to VALID_CONN_CHECK_TIMEOUT_SECONDS (10) for the database to answer.
        return connection != null && connection.isValid(VALID_CONN_CHECK_TIMEOUT_SECONDS);
    }

    /**
     * Closes the lock
     */
    public void close() {
        if (jdbcHelper != null) {
            try {
                jdbcHelper.close();
            } catch (IOException e) {
                log.error("Failed to close JDBC Helper", e);
            }
        }
    }

    private void createLockEntryIfNotExists() throws SQLException {
        try {
            // The insert fails when the row already exists, for example when another instance
            // created it first. The error is swallowed only if the row is then found; otherwise it
            // is rethrown.
            jdbcHelper.executeUpdate(INSERT_LOCK_ENTRY, lockKey);
        } catch (SQLException e) {
            // Guess error is because entry exist already
            if (!exists()) {
                throw e;
            }
        }
    }

    private boolean exists() throws SQLException {
        ResultSet resultSet = jdbcHelper.executeSelect(SELECT_LOCK_ENTRY, lockKey);
        boolean exists = resultSet.next();
        resultSet.close();
        return exists;
    }

    private PreparedStatement createPreparedStatement() throws SQLException {
        PreparedStatement preparedStatement;
        /*
         * SQL Server has no SELECT ... FOR UPDATE: the WITH (HOLDLOCK, ROWLOCK) hint forces the row lock, which is
         * held until commit because auto-commit is off on the connection.
         */
        if (isMSSqlDB()) {
            preparedStatement = connection.prepareStatement(SELECT_FOR_UPDATE_MSSQL);
        } else {
            preparedStatement = connection.prepareStatement(SELECT_FOR_UPDATE);
        }
        return preparedStatement;
    }

    /**
     * The database type is read from the global ArtifactoryHome, not from the dbProperties given
     * to the constructor.
     */
    private static boolean isMSSqlDB() {
        return ArtifactoryHome.get().getDBProperties().getDbType() == DbType.MSSQL;
    }

    private ArtifactoryJdbcHelper getJdbcHelper() {
        // Closes any helper left from an earlier lockBlocking call before a new one is created.
        close();
        return createJdbcHelper();
    }

    @VisibleForTesting
    ArtifactoryJdbcHelper createJdbcHelper() {
        return new ArtifactoryJdbcHelper(CommonDataSourceFactory.createDataSource(dbProperties, true));
    }

    private void validate(String lockKey) {
        if (StringUtils.isBlank(lockKey)) {
            throw new IllegalArgumentException("lockKey cannot be null or empty");
        }
    }

    private void validate(ArtifactoryDbProperties dbProperties) {
        if (dbProperties == null) {
            throw new IllegalArgumentException("dbProperties cannot be null");
        }
    }
}
