/*
 * Runs the lock facade with the locking mechanism set to AUTO, restarting the shared context
 * before and after the class so other test classes get the default mode back. In AUTO, the choice
 * between native locks and table rows depends on the version in artifactory.debug.runningVersion
 * and on a force flag. lockRows shows which one was picked by counting the lock's rows in
 * distributed_locks. The properties are cleared after each test, so one case's settings can't leak
 * into the next.
 */
package org.talleto.storage.db.locks;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.storage.db.locks.TableDbLocksTest.CATEGORY;
import static org.talleto.storage.db.locks.TableDbLocksTest.rows;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.locks.service.DbLocksService;

class AutoDbLocksTest extends StorageTestBase {

    private static final String SUPPORTED_VERSION = "artifactory.debug.runningVersion";

    @BeforeAll
    static void autoMode() {
        System.setProperty(ConstantValues.dbLockingMechanism.getPropertyName(), "AUTO");
        restart();
    }

    @AfterAll
    static void tableMode() {
        System.clearProperty(ConstantValues.dbLockingMechanism.getPropertyName());
        restart();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty(SUPPORTED_VERSION);
        System.clearProperty(ConstantValues.dbLockForceNativeInAutoMode.getPropertyName());
    }

    @Test
    void clusterLocksThroughTheFacadeInAutoMode() throws Exception {
        System.setProperty(SUPPORTED_VERSION, "7.40.0");
        // With the supported version at 7.40.0, the facade is expected to lock natively and write
        // no rows.
        TableDbLocksTest.exerciseFacade(false);
    }

    @Test
    void autoModeGoesNativeOnlyWhenEveryServerSupportsItOrWhenForced() throws Exception {
        // One row means table-based and none means native. Native is chosen only when the servers
        // reach the given version (7.46.0-m001) or when forced. An unset version, or one newer
        // than the servers (7.50.0), stays table-based.
        assertEquals(1, lockRows(null, false), "unknown supported version: table-based");
        assertEquals(1, lockRows("7.50.0", false), "supported version newer than the servers: table-based");
        assertEquals(0, lockRows("7.46.0-m001", false), "all servers at the supported version: native");
        assertEquals(0, lockRows(null, true), "forced: native");
    }

    /**
     * Takes a lock through the facade with the given settings and counts its rows in distributed_locks.
     */
    private static int lockRows(String supportedVersion, boolean force) throws Exception {
        if (supportedVersion == null) {
            System.clearProperty(SUPPORTED_VERSION);
        } else {
            System.setProperty(SUPPORTED_VERSION, supportedVersion);
        }
        // The force flag is written on every call, as "true" or "false", so no earlier case
        // decides it.
        System.setProperty(ConstantValues.dbLockForceNativeInAutoMode.getPropertyName(), String.valueOf(force));
        DbLocksService locks = bean(DbLocksService.class);
        // A random key keeps the count from including rows left by other locks.
        String key = "auto-" + UUID.randomUUID();
        locks.acquireLock(CATEGORY, key, "owner1", 5, SECONDS);
        try {
            // Rows are counted while the lock is held. The finally block then checks that the
            // owner can free it, whichever mechanism was chosen.
            return rows(key);
        } finally {
            assertTrue(locks.unlock(CATEGORY, key, "owner1"));
        }
    }
}
