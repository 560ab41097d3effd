/*
 * Lock on a single key that blocks until the DAO obtains the DB lock, and reports failures through
 * return values and logs instead of exceptions. acquire returns false and closes the DAO on any
 * exception. release only logs its errors, and isLockedByMe treats a SQLException as "not held".
 * The key and the DAO are checked once, at construction.
 */
package org.talleto.storage.db.locks.service;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.fs.dao.BlockingLockDao;

/**
 * DbLock implementation that uses blocking DB lock mechanism to acquire and release locks on resources.
 */
@Slf4j
public class DbBlockingLock implements DbLock {

    @Getter
    private final String lockKey;
    private final BlockingLockDao blockingLockDao;

    /**
     * The public constructor builds its own DAO for the key; the package-private one accepts an
     * injected DAO for tests.
     */
    public DbBlockingLock(String lockKey, ArtifactoryDbProperties dbProperties) {
        this(lockKey, new BlockingLockDao(lockKey, dbProperties));
    }

    @VisibleForTesting
    DbBlockingLock(String lockKey, BlockingLockDao blockingLockDao) {
        // Null, empty or whitespace-only keys, such as "  ", fail with IllegalArgumentException
        // before any field is set.
        validate(lockKey);
        validate(blockingLockDao);
        this.blockingLockDao = blockingLockDao;
        this.lockKey = lockKey;
    }

    @Override
    public boolean acquire() {
        try {
            log.debug("Attempting to acquire blocking DB lock: {}", lockKey);
            blockingLockDao.lockBlocking();
            log.debug("Acquired blocking DB lock: {}", lockKey);
        } catch (Exception e) {
            String errMsg = "Unexpected error while acquiring HA blocking lock: '%s'".formatted(lockKey);
            log.error(errMsg, e);
            // On failure the DAO is closed before false is returned; the exception is logged but
            // not rethrown.
            blockingLockDao.close();
            return false;
        }
        return true;
    }

    @Override
    public void release() {
        try {
            log.debug("Attempting to release blocking DB lock: {}", lockKey);
            blockingLockDao.releaseLock();
            log.debug("Released blocking DB lock: {}", lockKey);
        } catch (Exception e) {
            log.error("Unexpected error while releasing HA blocking lock: '{}'", lockKey, e);
        }
    }

    @Override
    public void releaseStale() {
        // No need to implement this for HA blocking lock
    }

    @Override
    public boolean isLockedByMe() {
        try {
            // Ownership is decided by the DAO's isValid result; this class keeps no flag of its
            // own.
            return blockingLockDao.isValid();
        } catch (SQLException e) {
            log.error("Unexpected error while checking if HA blocking lock: '{}' is held by me", lockKey, e);
            return false;
        }
    }

    private void validate(String lockKey) {
        if (StringUtils.isBlank(lockKey)) {
            throw new IllegalArgumentException("Lock key must not be null or empty");
        }
    }

    private void validate(BlockingLockDao blockingLockDao) {
        if (blockingLockDao == null) {
            throw new IllegalArgumentException("HaBlockingLockDao must not be null");
        }
    }
}
