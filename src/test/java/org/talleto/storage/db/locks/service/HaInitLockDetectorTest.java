/*
 * Checks that an acquired HaInitLock keeps polling its database lock's isLockedByMe while it is
 * held and stops once released, counting the polls through a stub lock that always reports
 * ownership.
 */
package org.talleto.storage.db.locks.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;

class HaInitLockDetectorTest extends StorageTestBase {

    @Test
    void ownershipIsCheckedAgainUntilRelease() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        HaInitLock lock = new HaInitLock(new DummyHaInitLock.DummyDbLock() {
            @Override
            public boolean isLockedByMe() {
                checks.incrementAndGet();
                return true;
            }
        }, "node1", () -> true);
        assertTrue(lock.acquire());
        // Holding for one second must produce at least three polls; the last check allows one poll
        // that lands just after release.
        Thread.sleep(1000);
        assertTrue(checks.get() >= 3, "ownership checked " + checks.get() + " times");
        lock.release();
        int atRelease = checks.get();
        Thread.sleep(300);
        assertTrue(checks.get() <= atRelease + 1, "checked after release");
    }
}
