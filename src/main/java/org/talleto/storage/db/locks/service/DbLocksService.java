package org.talleto.storage.db.locks.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.talleto.storage.db.dao.locks.LockInfo;

/**
 * Cluster-wide locks, each named by a category and a key.
 */
public interface DbLocksService {

    /**
     * Waits until the lock is free and takes it for the owner.
     *
     * @throws TimeoutException when the lock is still held by another holder after the timeout
     */
    void acquireLock(String category, String key, String owner, long timeout, TimeUnit timeUnit)
            throws TimeoutException;

    boolean isLocked(String category, String key);

    /**
     * True when the calling thread holds the lock through this service.
     */
    boolean isLockedByMe(String category, String key);

    /**
     * Frees the lock if the owner holds it; false otherwise.
     */
    boolean unlock(String category, String key, String owner);

    /**
     * Frees the lock whoever holds it.
     */
    boolean forceUnlock(String category, String key);

    /**
     * Forgets the given locks held through this service, and frees them too unless removeCachedOnly.
     */
    void forceRemoveLocks(Set<LockInfo> locks, boolean removeCachedOnly);

    /**
     * Frees the locks held through this service by threads that no longer run.
     */
    void forceUnlockAllStuck();

    /**
     * Number of locks of the category held through this service.
     */
    int lockingMapSize(String category);

    /**
     * Keys of the locks of the category held through this service.
     */
    Set<String> lockingMapKeySet(String category);

    void releaseAllLocksByOwnerExcludingKeys(String owner, Set<String> excludedLockKeys);
}
