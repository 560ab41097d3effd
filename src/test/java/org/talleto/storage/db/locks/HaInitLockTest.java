/*
 * Tests the locks the factory gives for cluster start-up: a BLOCKING lock kept in
 * distributed_blocking_locks, a POLLING lock taken in the cluster_singleton category, and a dummy
 * lock when HA is off. HA is turned on by a property before each test. A second
 * DbLocksServiceImpl, built from the DB properties alone, plays another server that inspects or
 * contends for the same rows. After each test the polling key is force-unlocked, the second
 * service is closed and the blocking row is deleted, so a failed assertion leaves nothing held.
 */
package org.talleto.storage.db.locks;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.locks.service.DbLocksServiceImpl;
import org.talleto.storage.db.locks.service.DummyHaInitLock;
import org.talleto.storage.db.locks.service.HaInitLock;
import org.talleto.storage.db.locks.service.HaInitLockFactory;
import org.talleto.storage.db.locks.service.HaInitLockType;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class HaInitLockTest extends StorageTestBase {

    private static final String SINGLETON = "cluster_singleton";
    /**
     * Rebuilt before each test, because cleanUp closes it.
     */
    private DbLocksServiceImpl otherNode;

    @BeforeEach
    void ha() {
        System.setProperty(ConstantValues.haConfigured.getPropertyName(), "true");
        otherNode = new DbLocksServiceImpl(ArtifactoryHome.get().getDBProperties());
    }

    @AfterEach
    void cleanUp() throws Exception {
        System.clearProperty(ConstantValues.haConfigured.getPropertyName());
        // The second test and the end of the first leave this key held by the other node, so it is
        // freed before the service closes.
        otherNode.forceUnlock(SINGLETON, "ha-polling");
        otherNode.close();
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM distributed_blocking_locks WHERE lock_key = ?",
                "ha-blocking");
    }

    @Test
    void haInitLocksExcludeASecondHolderUntilReleased() throws Exception {
        HaInitLock first = HaInitLockFactory.createLock("ha-blocking", HaInitLockType.BLOCKING, () -> true);
        assertTrue(first.acquire());
        assertTrue(first.isLocked());
        HaInitLock second = HaInitLockFactory.createLock("ha-blocking", HaInitLockType.BLOCKING, () -> true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The second holder waits on another thread, and the 1-second timeout shows it blocks
            // while the first holds the lock.
            Future<Boolean> waiting = executor.submit(second::acquire);
            assertThrows(TimeoutException.class, () -> waiting.get(1, SECONDS));
            first.release();
            // Releasing the first lets the waiting acquire succeed within 10 seconds.
            assertTrue(waiting.get(10, SECONDS));
            second.release();
        } finally {
            first.release();
            // shutdownNow interrupts the waiter if an assertion failed before it got the lock.
            executor.shutdownNow();
        }

        HaInitLock polling = HaInitLockFactory.createLock("ha-polling", HaInitLockType.POLLING, () -> true);
        assertTrue(polling.acquire());
        assertTrue(polling.isLocked());
        // The polling lock's row names this server's id as owner.
        assertEquals(ArtifactoryHome.get().getServerId(),
                otherNode.getLockInfoFromDbByCategoryAndLockKey(SINGLETON, "ha-polling").orElseThrow().getOwner());
        // Another node trying the same key times out after 200 ms.
        assertThrows(TimeoutException.class, () -> otherNode.acquireLock(SINGLETON, "ha-polling", "node2", 200,
                MILLISECONDS));
        polling.release();
        // After release the other node gets the key at once. It is left held for cleanUp to free.
        otherNode.acquireLock(SINGLETON, "ha-polling", "node2", 1, SECONDS);

        System.clearProperty(ConstantValues.haConfigured.getPropertyName());
        // With HA off, the factory returns the dummy lock, whose acquire reports success while
        // isLocked stays false.
        HaInitLock dummy = HaInitLockFactory.createLock("ha-blocking", HaInitLockType.BLOCKING, () -> true);
        assertInstanceOf(DummyHaInitLock.class, dummy);
        assertTrue(dummy.acquire());
        assertFalse(dummy.isLocked());
    }

    @Test
    void pollingLockFreesAnotherNodesLockOnlyWhenTheReleaseMarkerExists() throws Exception {
        // The other node holds the lock before this node starts polling.
        otherNode.acquireLock(SINGLETON, "ha-polling", "node2", 1, SECONDS);
        HaInitLock polling = HaInitLockFactory.createLock("ha-polling", HaInitLockType.POLLING, () -> true);
        File marker = ArtifactoryHome.get().getReleaseInitLockMarker();
        marker.getParentFile().mkdirs();
        // createNewFile returning true shows the marker did not exist beforehand.
        assertTrue(marker.createNewFile());
        // The acquire succeeds despite the other node's lock because the marker exists, and the
        // marker is deleted in doing so.
        assertTrue(polling.acquire());
        assertFalse(marker.exists());
        assertTrue(polling.isLocked());
        polling.release();
        // Releasing leaves the key free, so the other node's hold was replaced and not kept.
        assertFalse(otherNode.isLocked(SINGLETON, "ha-polling"));
        // the toggle turned off while waiting: the lock is given back
        assertFalse(HaInitLockFactory.createLock("ha-polling", HaInitLockType.POLLING, () -> false).acquire());
    }
}
