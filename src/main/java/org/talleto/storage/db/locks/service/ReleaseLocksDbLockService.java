package org.talleto.storage.db.locks.service;

import java.util.Set;

/**
 * Provide DB locking services that should be available on every node.
 * Those are services related to releasing locks
 *
 */
public interface ReleaseLocksDbLockService extends DbLocksService {

    /**
     * Executes an unlock operation for the specified category and owning server exclude.
     *
     * @param owningServerIdsToExclude - The IDs of the owning servers whose locks should be exempted from unlocking.
     * @param category                 - The category of the lock to be released.
     */
    void releaseOrphanLocksByCategoryExcludingServers(Set<String> owningServerIdsToExclude, String category);

    /**
     * Releases orphaned locks (locks previously held by unavailable/dead application nodes) across all categories
     * - as long as they don't belong to provided {@code owningServerIdsToExclude} and
     * their category is not in {@code excludedCategories}.
     *
     * @param owningServerIdsToExclude serverIDs whose locks must not be forcefully unlocked, regardless of category
     * @param excludedCategories       lock categories whose locks won't be released, regardless of who holds them
     */
    void releaseOrphanLocksExcludingServersAndCategories(Set<String> owningServerIdsToExclude,
                                                         Set<String> excludedCategories);

    /**
     * Releases any locks that have expired (meaning the release delay has passed since lock expiration).
     *
     * @param excludedCategories      Exempt lock categories that should not be force unlocked
     * @param maxLockLeaseTimeMinutes Maximum number of minutes that a lock can be held before its DB entry is expired.
     */
    void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long maxLockLeaseTimeMinutes);

    /**
     * Releases expired locks with a given category from the database based on the maximum lease time.
     * Locks are considered expired if they were locked before the specified max lease time minutes ago.
     *
     * @param category                The category of the locks to be released. Must not be null.
     * @param maxLockLeaseTimeMinutes The maximum time in minutes that a lock can be held before it is considered expired.
     */
    void releaseExpiredLocksByCategory(
            final String category,
            final int maxLockLeaseTimeMinutes);
}
