/*
 * A DbLocksService that also offers release operations and reports a supported version. Its
 * release and cleanup operations default to doing nothing.
 */
package org.talleto.storage.db.locks.service;

import jakarta.annotation.Nonnull;

import java.util.Set;

import org.talleto.storage.db.dao.locks.LockInfo;

public interface NativeDbLocksService extends DbLocksService, ReleaseLocksDbLockService {
    String getSupportedVersion();

    @Override
    default void forceRemoveLocks(@Nonnull Set<LockInfo> locks, boolean removeCachedOnly) {
    }

    @Override
    default void forceUnlockAllStuck() {
    }

    /**
     * By default these report 0 and an empty immutable set, so callers see no tracked locks unless
     * an implementation overrides them.
     */
    @Override
    default int lockingMapSize(String category) {
        return 0;
    }

    @Override
    default Set<String> lockingMapKeySet(String category) {
        return Set.of();
    }

    @Override
    default void releaseAllLocksByOwnerExcludingKeys(String owner, Set<String> excludedLockKeys) {
    }

    @Override
    default void releaseOrphanLocksByCategoryExcludingServers(Set<String> excludedServerIds, String category) {
    }

    @Override
    default void releaseOrphanLocksExcludingServersAndCategories(Set<String> excludedServerIds, Set<String> excludedCategories) {
    }
}
