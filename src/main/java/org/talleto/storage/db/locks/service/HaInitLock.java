package org.talleto.storage.db.locks.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.home.ArtifactoryHome;

/**
 * Route DbLock operations via this class rather than directly on the {@link DbLock} interface.
 * It guards a cluster-wide init process and detects a premature release of the lock.
 */
@Slf4j
public class HaInitLock {
    private final DbLock dbLock;
    private final String serverId;
    /**
     * This is read both before and after acquiring; see acquire.
     */
    private final BooleanSupplier shouldAcquireLockToggle;

    private final PrematureLockReleaseDetector prematureLockReleaseDetector;
    @VisibleForTesting
    @Setter(AccessLevel.PACKAGE)
    private ScheduledExecutorService detectorExecutor;

    @VisibleForTesting
    static final String PREMATURE_LOCK_DETECTOR_INTERVAL_PROP_KEY = "artifactory.ha.init.lock.detectorInterval.ms";
    /**
     * The detector delay comes from a system property and defaults to 100 ms. A non-numeric value
     * fails class initialization.
     */
    private static final int PREMATURE_LOCK_RELEASE_DETECTOR_INTERVAL_MS =
            Integer.parseInt(System.getProperty(PREMATURE_LOCK_DETECTOR_INTERVAL_PROP_KEY, "100"));
    /**
     * The grace period is three intervals, for example 3 * 100 = 300 ms with the default.
     */
    private static final int PREMATURE_LOCK_RELEASE_GRACE_MS =
            PREMATURE_LOCK_RELEASE_DETECTOR_INTERVAL_MS * 3;

    /**
     * Construct the HaInitLock with the given DbLock and server ID
     *
     * @param dbLock                    The DbLock to use for acquiring and releasing the lock
     * @param serverId                  The server ID of the current node
     * @param shouldAcquireLockToggle   The toggle that indicates whether to acquire the lock
     */
    HaInitLock(DbLock dbLock, String serverId, BooleanSupplier shouldAcquireLockToggle) {
        validate(dbLock);
        validate(shouldAcquireLockToggle);
        validate(serverId);
        this.dbLock = dbLock;
        this.serverId = serverId;
        this.shouldAcquireLockToggle = shouldAcquireLockToggle;

        this.prematureLockReleaseDetector = new PrematureLockReleaseDetector(dbLock);
        // Single thread, named per lock key. Only the periodic detector is scheduled on it.
        this.detectorExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat("HaInitLock-PrematureLockReleaseDetector-" + dbLock.getLockKey()).build());
    }

    /**
     * Release the initialization lock represented this class and log the event.
     * This also marks releasing of the lock on the prematureLockReleaseDetector so it can adjust behavior accordingly.
     *
     * @see org.talleto.storage.db.locks.service.DbLock
     */
    @SneakyThrows
    public void release() {
        log.info("Server id: '{}' attempting to release high-availability init lock: '{}'",
                serverId, dbLock.getLockKey());

        // This will prevent the prematureLockReleaseDetector from assuming a premature release process is under way
        // and purposely shutting down the server.
        prematureLockReleaseDetector.markRelease();

        // Actual lock release
        dbLock.release();
        // With the default executor policy, shutdown cancels the periodic detector. A run already
        // under way finds properlyReleased set and ends quietly.
        detectorExecutor.shutdown();
        log.info("Server id: '{}' released high-availability init lock: '{}'", serverId, dbLock.getLockKey());
    }

    /**
     * 1.  Return immediately if the lock should not be acquired, otherwise acquire the init lock.
     * 2.  Release and return immediately
     *     if the acquired lock is no longer under the duty to be acquired. In this scenario,
     *     this will only happen if the upgrade was finished in the cluster by another node while
     *     this node was trying to acquire the lock.
     * 3.  Start up prematureLockReleaseDetector and return true
     *
     * @return true if the lock was acquired and is kept by this node, false otherwise
     * @see org.talleto.storage.db.locks.service.DbLock
     */
    public boolean acquire() {
        if (!shouldAcquireLockToggle.getAsBoolean()) {
            return false;
        }
        // This throws IllegalStateException when the DB lock cannot be taken, so a failure never
        // returns false here.
        acquireLock();
        // A second check catches the case where another node finished the work while this node
        // waited for the lock.
        if (!shouldAcquireLockToggle.getAsBoolean()) {
            log.info("Server id: '{}' releasing init lock: '{}' to allow other nodes to continue the init process (upgrade already performed by other node)",
                    serverId, dbLock.getLockKey());
            release();
            return false;
        }
        // With defaults the first ownership check happens about 300 + 100 = 400 ms after acquisition. An
        // interrupt cuts the wait short and leaves the interrupt flag set.
        gracefulWait();
        // The detector runs every interval, so ownership is checked until the lock is released.
        detectorExecutor.scheduleWithFixedDelay(prematureLockReleaseDetector, PREMATURE_LOCK_RELEASE_DETECTOR_INTERVAL_MS,
                PREMATURE_LOCK_RELEASE_DETECTOR_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Determine if the lock is currently owned by this particular node
     *
     * @return true if the lock is owned by the current node, false otherwise
     */
    public boolean isLocked() {
        return dbLock.isLockedByMe();
    }

    /**
     * Wait a grace period before the premature release detector is scheduled.
     */
    private static void gracefulWait() {
        try {
            Thread.sleep(PREMATURE_LOCK_RELEASE_GRACE_MS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Log the lock acquisition event and fail fast on db acquisition lock fail
     */
    private void acquireLock() {
        log.info("Server id: '{}' attempting to acquire a high-availability init lock: '{}'",
                serverId, dbLock.getLockKey());
        // A stale lock is cleared before acquiring. For a polling lock this may remove this node's
        // leftover lock, or any lock when a marker file is present.
        dbLock.releaseStale();
        boolean acquiredLock = this.dbLock.acquire();
        if (!acquiredLock) {
            throw new IllegalStateException("Server id: '%s' failed to acquire high-availability init lock: '%s'".formatted(serverId, dbLock.getLockKey()));
        }
        log.info("Server id: '{}' acquired high-availability init lock: '{}'", serverId, dbLock.getLockKey());
    }

    private void validate(String serverId) {
        // Null, empty and whitespace-only ids are all rejected.
        if (StringUtils.isBlank(serverId)) {
            throw new IllegalArgumentException("Server ID cannot be null or empty");
        }
    }

    private void validate(DbLock dbLock) {
        if (dbLock == null) {
            throw new IllegalArgumentException("dbLock cannot be null");
        }
    }

    private void validate(BooleanSupplier shouldAcquireLockToggle) {
        if (shouldAcquireLockToggle == null) {
            throw new IllegalArgumentException("BooleanSupplier for shouldAcquireLockToggle cannot be null");
        }
    }

    /**
     * Watches a given DbLock for premature release and shuts the server down when one is detected.
     */
    @Slf4j
    static class PrematureLockReleaseDetector implements Runnable {
        private final DbLock dbLock;
        /**
         * This is set before the DB lock is released, so the detector can tell this node's own
         * release from a loss of the lock.
         */
        private final AtomicBoolean properlyReleased;

        PrematureLockReleaseDetector(DbLock dbLock) {
            this.properlyReleased = new AtomicBoolean(false);
            this.dbLock = dbLock;
        }

        /**
         * If the lock is no longer held by this node and was not properly released,
         * shuts down the server as a premature release was detected.
         */
        @Override
        public void run() {
            log.debug("Starting premature lock release detector for lock: '{}'", dbLock.getLockKey());
            // The id is read from ArtifactoryHome, not from HaInitLock, and is used only in log
            // messages.
            String serverId = ArtifactoryHome.get().getServerId();

            // If the lock is still held, the run ends without doing anything until the next
            // interval.
            if (!dbLock.isLockedByMe()) {
                if (properlyReleased.get()) {
                    log.info("Premature lock release detector on server ID: '{}' for lock: '{}' ending as lock was properly released",
                            serverId, dbLock.getLockKey());
                } else {
                    log.error("HA init lock: '{}' on server ID: '{}' premature release detected!" +
                            "\nAnother node may have started initialization while this node is still initializing." +
                            "\nPurposely shutting down now!\n", dbLock.getLockKey(), serverId);
                    systemExit();
                }
            }
        }

        @VisibleForTesting
        void systemExit() {
            System.exit(-1);
        }

        public void markRelease() {
            properlyReleased.set(true);
        }
    }
}
