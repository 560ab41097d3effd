/*
 * Implements DbLock on top of the table-based lock service, storing the lock under the
 * CLUSTER_SINGLETON category with this node's server id as owner. acquire touches the DB only when
 * HA is configured. release and isLockedByMe read the stored row and compare its owner with the
 * current server id, so release leaves a lock owned by another node in place. releaseStale, also
 * HA-only, checks for a marker file first: if it exists, the lock is force-unlocked whatever its
 * owner and the file is deleted; otherwise it falls back to the owner-checked release.
 */
package org.talleto.storage.db.locks.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.dao.locks.LockInfo;

import static org.talleto.concurrent.NonStandardLockCategory.CLUSTER_SINGLETON;

/**
 * Represents a polling database lock used in a high-availability setup.
 * The node acquires the lock by registering it in the DB with its node-id as the owner,
 * indicating to other nodes that the lock is held by the current node.
 * When the node finishes its init, it releases (removes) the lock.
 */
@Slf4j
@RequiredArgsConstructor
public class DbPollingLock implements DbLock {

    @Getter
    private final String lockKey;
    private final JFrogTableBasedDbLocksService dbLocksService;
    private final ArtifactoryHome artifactoryHome;

    /**
     * The placeholders are the lock key, the owner found, the current server id, and then the
     * owner again.
     */
    private static final String FOUND_NOT_OWNED_LOCK_LOG_MSG = "Found polling DB lock: {} in the DB, but the owner is the not the current node. Found: '{}', current: '{}'. The lock will not be released to allow '{}' to finish the init phase.";

    @Override
    public boolean acquire() {
        String serverId = artifactoryHome.getServerId();
        // Without HA nothing is written and true is returned, so the caller proceeds as if the
        // lock were held.
        if (artifactoryHome.isHaConfigured()) {
            log.debug("Attempting to acquire polling DB lock: {}, with node-id {}", lockKey, serverId);

            try {
                // Blocks for up to one hour. Only TimeoutException is turned into false; any other
                // exception propagates to the caller.
                dbLocksService.acquireLock(CLUSTER_SINGLETON.getName(), lockKey, serverId, 1, TimeUnit.HOURS);
                log.debug("Acquired polling DB lock: {}", lockKey);
            } catch (TimeoutException e) {
                String message = "Unable to acquire polling DB lock: " + lockKey;
                log.warn(message, e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void release() {
        getLockInfo().ifPresent(lockInfo -> {
            String serverId = artifactoryHome.getServerId();
            // If no row exists, ifPresent skips this block, so releasing an absent lock does
            // nothing.
            if (serverId.equals(lockInfo.getOwner())) {
                log.debug("Found polling DB lock: {} by current node: {}. Removing the lock.", lockKey, lockInfo.getOwner());
                dbLocksService.forceUnlock(CLUSTER_SINGLETON.getName(), lockKey);
            } else {
                log
                        .debug(FOUND_NOT_OWNED_LOCK_LOG_MSG, lockKey, lockInfo.getOwner(), serverId, lockInfo.getOwner());
            }
        });
    }

    @Override
    public void releaseStale() {
        if (artifactoryHome.isHaConfigured()) {
            File releaseInitLockMarkerFile = artifactoryHome.getReleaseInitLockMarker();
            // The marker file decides which path runs: with the marker, the lock is removed
            // regardless of owner; without it, only a lock owned by this node is removed.
            if (releaseInitLockMarkerFile.exists()) {
                releaseInitLockByMarker(releaseInitLockMarkerFile);
            } else {
                release();
            }
        }
    }

    @Override
    public boolean isLockedByMe() {
        // An absent row yields false.
        return getLockInfo().map(lockInfo -> lockInfo.getOwner().equals(artifactoryHome.getServerId())).orElse(false);
    }

    @SneakyThrows
    private void releaseInitLockByMarker(File releaseInitLockMarkerFile) {
        String releaseInitLockMarkerFileAbsolutePath = releaseInitLockMarkerFile.getAbsolutePath();
        log.debug("Found a polling DB lock marker file in: {}", releaseInitLockMarkerFileAbsolutePath);
        try {
            dbLocksService.forceUnlock(CLUSTER_SINGLETON.getName(), lockKey);
        } finally {
            // Runs in finally, so the marker is deleted even if forceUnlock throws. If the delete
            // itself fails, its exception replaces any exception from the unlock.
            Files.delete(Paths.get(releaseInitLockMarkerFileAbsolutePath));
            log.debug("Released a polling DB lock marker file: {} deleted", releaseInitLockMarkerFileAbsolutePath);
        }
    }

    /**
     * Reads the row for this key in the CLUSTER_SINGLETON category.
     */
    private Optional<LockInfo> getLockInfo() {
        return dbLocksService.getLockInfoFromDbByCategoryAndLockKey(
                CLUSTER_SINGLETON.getName(), lockKey);
    }
}
