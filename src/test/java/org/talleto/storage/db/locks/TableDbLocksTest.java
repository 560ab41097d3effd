/*
 * Tests the default table-based lock mechanism, and holds the helpers that the AUTO and NATIVE
 * test classes reuse: exerciseFacade, inOtherThread and rows. exerciseFacade runs one script
 * through the DbLocksService facade. Its flag decides whether rows in distributed_locks and
 * entries in the locking map are expected. inOtherThread runs a call on a new thread so that
 * per-thread ownership can be checked. The misspelt-mechanism test restarts the shared context and
 * clears the property again, so only that context uses it.
 */
package org.talleto.storage.db.locks;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.locks.service.DbLocksService;
import org.talleto.storage.db.locks.service.DbLocksServiceFacade;
import org.talleto.storage.db.locks.service.DbLocksServiceImpl;
import org.talleto.storage.db.locks.service.UnsupportedReentrantLockException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class TableDbLocksTest extends StorageTestBase {

    static final String CATEGORY = "test-locks";

    /**
     * The cluster-lock job through the facade; tableBased tells which mechanism the facade must have chosen.
     */
    static void exerciseFacade(boolean tableBased) throws Exception {
        DbLocksService locks = bean(DbLocksService.class);
        // The bean must be the facade, which delegates to whichever mechanism the context chose.
        assertInstanceOf(DbLocksServiceFacade.class, locks);
        String key = "key-" + UUID.randomUUID();
        try {
            locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS);
            assertTrue(locks.isLocked(CATEGORY, key));
            assertTrue(locks.isLockedByMe(CATEGORY, key));
            // The lock belongs to this thread, so another thread is not its holder.
            assertFalse(inOtherThread(() -> locks.isLockedByMe(CATEGORY, key)));
            // Table mode writes one row and one map entry for the key, while native mode writes
            // neither.
            assertEquals(tableBased ? 1 : 0, rows(key));
            assertEquals(tableBased ? Set.of(key) : Set.of(), locks.lockingMapKeySet(CATEGORY));
            assertEquals(tableBased ? 1 : 0, locks.lockingMapSize(CATEGORY));
            // owner2 times out after 300 ms. The failure reaches this thread as an
            // ExecutionException whose cause is the TimeoutException.
            ExecutionException e = assertThrows(ExecutionException.class, () -> inOtherThread(() -> {
                locks.acquireLock(CATEGORY, key, "owner2", 300, MILLISECONDS);
                return null;
            }));
            assertInstanceOf(TimeoutException.class, e.getCause());
            assertTrue(locks.unlock(CATEGORY, key, "owner1"));
            assertFalse(locks.isLocked(CATEGORY, key));

            locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS);
            // forceUnlock frees the lock without naming an owner.
            assertTrue(locks.forceUnlock(CATEGORY, key));
            assertFalse(locks.isLocked(CATEGORY, key));

            locks.acquireLock(CATEGORY, key + "-a", "owner1", 5, SECONDS);
            locks.acquireLock(CATEGORY, key + "-b", "owner1", 5, SECONDS);
            // In table mode the owner's locks are freed except the excluded key. In native mode
            // key-a is expected to stay locked.
            locks.releaseAllLocksByOwnerExcludingKeys("owner1", Set.of(key + "-b"));
            assertEquals(!tableBased, locks.isLocked(CATEGORY, key + "-a"));
            assertTrue(locks.isLocked(CATEGORY, key + "-b"));
        } finally {
            // Every key the script may have locked is force-unlocked, even after a failed
            // assertion.
            for (String k : new String[]{key, key + "-a", key + "-b"}) {
                locks.forceUnlock(CATEGORY, k);
            }
        }
    }

    static <T> T inOtherThread(java.util.concurrent.Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // A new thread, not a pooled one, guarantees a thread identity different from the
        // caller's.
        Thread thread = new Thread(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        thread.start();
        // The 30-second cap makes a stuck call fail the test instead of hanging it. A thrown
        // failure surfaces as an ExecutionException wrapping the original.
        T value = result.get(30, SECONDS);
        // Joining lets the thread end before the caller goes on.
        thread.join();
        return value;
    }

    static int rows(String key) throws Exception {
        return bean(ArtifactoryJdbcHelper.class).executeSelectCount(
                "SELECT count(*) FROM distributed_locks WHERE lock_key = ?", key);
    }

    @Test
    void clusterLocksThroughTheFacadeTableBased() throws Exception {
        // a misspelt mechanism starts table-based
        System.setProperty(ConstantValues.dbLockingMechanism.getPropertyName(), "NATIVEE");
        try {
            // The property is cleared right after the restart, so the context built here keeps the
            // value while later contexts don't see it.
            restart();
        } finally {
            System.clearProperty(ConstantValues.dbLockingMechanism.getPropertyName());
        }
        exerciseFacade(true);
    }

    @Test
    void tableLocksRefuseNonOwnersAndReentryAndSeeOtherInstances() throws Exception {
        DbLocksService locks = bean(DbLocksService.class);
        String key = "rules-" + UUID.randomUUID();
        // A second instance built from the DB properties alone, standing for another server.
        DbLocksServiceImpl otherInstance = new DbLocksServiceImpl(ArtifactoryHome.get().getDBProperties());
        try {
            locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS);
            // The same owner on the same thread cannot take the lock again.
            assertThrows(UnsupportedReentrantLockException.class,
                    () -> locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS));
            // the same owner in another thread waits like any other holder
            ExecutionException e = assertThrows(ExecutionException.class, () -> inOtherThread(() -> {
                locks.acquireLock(CATEGORY, key, "owner1", 100, MILLISECONDS);
                return null;
            }));
            assertInstanceOf(TimeoutException.class, e.getCause());
            // An unlock naming the wrong owner returns false and leaves the lock held.
            assertFalse(locks.unlock(CATEGORY, key, "owner2"));
            assertTrue(locks.isLocked(CATEGORY, key));
            // an instance built from the settings alone sees the lock and its owner
            assertTrue(otherInstance.isLocked(CATEGORY, key));
            assertFalse(otherInstance.isLockedByMe(CATEGORY, key));
            assertEquals("owner1", otherInstance.getLockInfoFromDbByCategoryAndLockKey(CATEGORY, key)
                    .orElseThrow().getOwner());
            assertTrue(locks.unlock(CATEGORY, key, "owner1"));
            // After the owner unlocks, the row is gone, so the other instance finds no lock info.
            assertTrue(otherInstance.getLockInfoFromDbByCategoryAndLockKey(CATEGORY, key).isEmpty());
        } finally {
            locks.forceUnlock(CATEGORY, key);
            // Closed in finally so its resources are freed even when an assertion fails.
            otherInstance.close();
        }
    }
}
