// Stand-in for the maker's library class org.jfrog.storage.concurrency.LockProvider.
package org.jfrog.storage.concurrency;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Locks named by a category and a key, held per thread. Closing the provider frees its locks.
 */
public interface LockProvider extends Closeable {

    /**
     * Waits until the lock is taken for the thread.
     *
     * @throws TimeoutException      when it is still held elsewhere after the timeout
     * @throws IllegalStateException when the thread holds it already (no re-entrant locking)
     */
    void tryToLock(String category, String key, long threadId, long timeout, TimeUnit timeUnit)
            throws TimeoutException;

    boolean isLocked(String category, String key, long threadId);

    boolean isLockedByMe(String category, String key, long threadId);

    /**
     * @throws IllegalStateException when the thread does not hold the lock
     */
    boolean unlock(String category, String key, long threadId);

    /**
     * Frees a lock this provider holds, whichever thread took it.
     */
    boolean forceUnlock(String category, String key);

    @Override
    void close();
}
