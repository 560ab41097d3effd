package org.talleto.storage.db.locks.service;

/**
 * Interface for HA blocking lock
 *
 */
public interface DbLock {

    /**
     * Acquires a DB lock.
     *
     * @return true on lock acquired, false in case of exception
     */
    boolean acquire();

    /**
     * Releases the DB lock.
     */
    void release();

    /**
     * Releases stale locks, if any.
     */
    void releaseStale();

    /**
     * Key of the locked resource; DbBlockingLock rejects null or blank keys.
     */
    String getLockKey();

    /**
     * Returns true if the lock is held by me
     */
    boolean isLockedByMe();
}
