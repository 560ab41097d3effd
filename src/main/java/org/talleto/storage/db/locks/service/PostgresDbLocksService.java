/*
 * Implements native DB locking for PostgreSQL by handing every operation to the injected native
 * locks provider. Spring creates the bean only when the condition finds a PostgreSQL setup and a
 * NATIVE or AUTO locking mechanism, and reloads it with the locks facade after the access service.
 * Acquire, check and unlock calls name the holder by the current thread's ID instead of the owner
 * string, so only the thread that took a lock unlocks it through this class.
 */
package org.talleto.storage.db.locks.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.locks.service.annotation.NativeDbLocksType;
import org.talleto.storage.db.locks.service.condition.NativeDbLocksBeanCondition;
import org.jfrog.storage.DbType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * @see NativeDbLocksService
 * @see DbLocksService
 * @see DbLockingMechanism
 */
@Slf4j
@Service
@NativeDbLocksType(DbType.POSTGRESQL)
@Conditional(NativeDbLocksBeanCondition.class)
@Reloadable(beanClass = DbLocksServiceFacade.class, initAfter = AccessService.class)
public class PostgresDbLocksService implements NativeDbLocksService {

    /**
     * The only state; every method delegates to it and no other state is kept here.
     */
    private final ArtifactoryNativeDbLocksProvider nativeDbLocksProvider;

    @Autowired
    public PostgresDbLocksService(ArtifactoryNativeDbLocksProvider nativeDbLocksProvider) {
        this.nativeDbLocksProvider = nativeDbLocksProvider;
    }

    /**
     * Passes the caller's timeout and unit to the provider; a TimeoutException or any other
     * failure reaches the caller unchanged, and the trace line is written only once the lock is
     * held.
     */
    @Override
    public void acquireLock(String category, String key, String owner, long timeout, TimeUnit timeUnit)
            throws TimeoutException {
        try {
            nativeDbLocksProvider.tryToLock(category, key, Thread.currentThread().getId(), timeout, timeUnit);
            log.trace("Acquired lock with category: '{}' and key: '{}' by thread ID: '{}'",
                    category, key, Thread.currentThread().getId());
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public boolean isLocked(String category, String key) {
        // The thread ID is passed along with the key, so the provider can tell a lock held by this
        // thread from one held elsewhere.
        return nativeDbLocksProvider.isLocked(category, key, Thread.currentThread().getId());
    }

    @Override
    public boolean isLockedByMe(String category, String key) {
        return nativeDbLocksProvider.isLockedByMe(category, key, Thread.currentThread().getId());
    }

    /**
     * The owner argument is ignored; an IllegalStateException from the provider for a lock this
     * thread does not hold is logged as a warning and turned into false rather than thrown.
     */
    @Override
    public boolean unlock(String category, String key, String owner) {
        try {
            log.trace("Unlocking lock with category: '{}' and key: '{}' by thread ID: '{}'",
                    category, key, Thread.currentThread().getId());
            return nativeDbLocksProvider.unlock(category, key, Thread.currentThread().getId());
        } catch (IllegalStateException e) {
            log.warn("Attempted to unlock unowned lock with category: '{}' and key: '{}'", category, key, e);
        }
        return false;
    }

    /**
     * No thread ID is passed here, so the lock is released whoever holds it.
     */
    @Override
    public boolean forceUnlock(String category, String key) {
        log.trace("Force unlocking lock with category: '{}' and key: '{}'", category, key);
        return nativeDbLocksProvider.forceUnlock(category, key);
    }

    /**
     * Reads the running version from a JVM system property and returns an empty string when it is
     * unset.
     */
    @Override
    public String getSupportedVersion() {
        return System.getProperty("artifactory.debug.runningVersion", "");
    }

    /**
     * Both expiry sweeps go straight to the provider; this one takes a long lease limit, while the
     * per-category one takes an int, as the interface declares.
     */
    @Override
    public void releaseExpiredLocksExcludingCategories(
            final Set<String> excludedCategories,
            final long maxLockLeaseTimeMinutes) {
        nativeDbLocksProvider.releaseExpiredLocksExcludingCategories(excludedCategories, maxLockLeaseTimeMinutes);
    }

    @Override
    public void releaseExpiredLocksByCategory(
            final String category,
            final int maxLockLeaseTimeMinutes) {
        nativeDbLocksProvider.releaseExpiredLocksByCategory(category, maxLockLeaseTimeMinutes);
    }
}
