/*
 * Runs the lock service with the mechanism set to NATIVE, restarting the shared context before and
 * after the class so other test classes get the default mode back. On this database the native
 * bean is PostgresDbLocksService. The tests cover the shared facade script, releasing expired
 * locks by category, and the native rules: no re-entry, no unlock from another thread, and a pool
 * of connections that caps how many locks can be held at once. Keys are random, and each finally
 * block force-unlocks every key it used so later tests find the pool free.
 */
package org.talleto.storage.db.locks;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.storage.db.locks.TableDbLocksTest.CATEGORY;
import static org.talleto.storage.db.locks.TableDbLocksTest.inOtherThread;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.locks.service.DbLocksService;
import org.talleto.storage.db.locks.service.NativeDbLocksService;
import org.talleto.storage.db.locks.service.PostgresDbLocksService;

class NativeDbLocksTest extends StorageTestBase {

    @BeforeAll
    static void nativeMode() {
        System.setProperty(ConstantValues.dbLockingMechanism.getPropertyName(), "NATIVE");
        restart();
    }

    @AfterAll
    static void tableMode() {
        System.clearProperty(ConstantValues.dbLockingMechanism.getPropertyName());
        restart();
    }

    @Test
    void clusterLocksThroughTheFacadeNative() throws Exception {
        // false makes the shared script expect native behaviour: no table rows and an empty
        // locking map.
        TableDbLocksTest.exerciseFacade(false);
    }

    @Test
    void expiredLocksAreReleasedByCategory() throws Exception {
        NativeDbLocksService locks = bean(NativeDbLocksService.class);
        String key = "lease-" + UUID.randomUUID();
        try {
            locks.acquireLock("cat-a", key, "owner1", 5, SECONDS);
            locks.acquireLock("cat-b", key, "owner1", 5, SECONDS);
            // An age of 0 frees every expired lock except those in the excluded category cat-a.
            locks.releaseExpiredLocksExcludingCategories(Set.of("cat-a"), 0);
            assertTrue(locks.isLocked("cat-a", key));
            assertFalse(locks.isLocked("cat-b", key));
            // A threshold of 60 leaves the lock taken moments ago, while 0 frees it.
            locks.releaseExpiredLocksByCategory("cat-a", 60);
            assertTrue(locks.isLocked("cat-a", key));
            locks.releaseExpiredLocksByCategory("cat-a", 0);
            assertFalse(locks.isLocked("cat-a", key));
            // freed in the database: another session takes it at once
            assertTrue(inOtherThread(() -> {
                // The lock is taken by another thread, so success shows the release happened in
                // the database and not only in this thread's view.
                locks.acquireLock("cat-a", key, "owner2", 1, SECONDS);
                return locks.unlock("cat-a", key, "owner2");
            }));
        } finally {
            locks.forceUnlock("cat-a", key);
            locks.forceUnlock("cat-b", key);
        }
    }

    @Test
    void nativeLocksRefuseNonOwnersAndReentry() throws Exception {
        DbLocksService locks = bean(DbLocksService.class);
        // The native bean is the PostgreSQL implementation.
        assertTrue(bean(NativeDbLocksService.class) instanceof PostgresDbLocksService);
        String key = "rules-" + UUID.randomUUID();
        String free = key + "-free";
        try {
            locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS);
            // Re-entry by the same owner throws IllegalStateException here, where table mode
            // throws UnsupportedReentrantLockException.
            assertThrows(IllegalStateException.class, () -> locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS));
            // Unlocking from another thread fails even with the right owner name, and the lock
            // stays held.
            assertFalse(inOtherThread(() -> locks.unlock(CATEGORY, key, "owner1")));
            assertTrue(locks.isLocked(CATEGORY, key));
            // with every connection of the native pool holding a lock, a free key waits like a taken one
            for (int i = 1; i < ConstantValues.dbLockNativePoolSize.getInt(); i++) {
                locks.acquireLock(CATEGORY, key + i, "owner1", 5, SECONDS);
            }
            long start = System.nanoTime();
            // Taking the free key times out after its 1 second, and the elapsed time below 5
            // seconds shows the pool wait honours that timeout.
            assertThrows(TimeoutException.class, () -> locks.acquireLock(CATEGORY, free, "owner1", 1, SECONDS));
            assertFalse(locks.isLocked(CATEGORY, free));
            assertTrue(System.nanoTime() - start < SECONDS.toNanos(5));
            // Freeing one key returns a pool connection, so the free key can then be taken.
            assertTrue(locks.unlock(CATEGORY, key, "owner1"));
            locks.acquireLock(CATEGORY, free, "owner1", 1, SECONDS);
        } finally {
            // Mirrors the loop above so every lock taken there is released, and the pool is whole
            // for later tests.
            for (int i = 1; i < ConstantValues.dbLockNativePoolSize.getInt(); i++) {
                locks.forceUnlock(CATEGORY, key + i);
            }
            locks.forceUnlock(CATEGORY, free);
            locks.forceUnlock(CATEGORY, key);
        }
    }
}
