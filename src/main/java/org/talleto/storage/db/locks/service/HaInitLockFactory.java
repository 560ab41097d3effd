/*
 * Builds the HaInitLock for a lock key. Non-HA setups get a DummyHaInitLock. Otherwise the lock
 * type comes from the caller or from configuration, a Derby database forces POLLING, and the type
 * decides whether a DbBlockingLock or a DbPollingLock is wrapped.
 */
package org.talleto.storage.db.locks.service;

import java.util.function.BooleanSupplier;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.jfrog.storage.DbType;

@Slf4j
@UtilityClass
public final class HaInitLockFactory {
    public static HaInitLock createLock(String lockKey, BooleanSupplier shouldAcquireInitLockSupplier) {
        // The configured string is parsed by HaInitLockType.fromString, so an unknown value
        // becomes BLOCKING.
        HaInitLockType defaultHaInitLockType = HaInitLockType.fromString(ConstantValues.haInitLockDefaultType.getString());
        return createLock(lockKey, defaultHaInitLockType, shouldAcquireInitLockSupplier);
    }

    public static HaInitLock createLock(String lockKey, HaInitLockType lockType, BooleanSupplier shouldAcquireInitLockSupplier) {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        // Returns before the DB properties are read, and the requested lockType is ignored.
        if (!artifactoryHome.isHaConfigured()) {
            return new DummyHaInitLock();
        }

        ArtifactoryDbProperties dbProperties = artifactoryHome.getDBProperties();
        // Derby overrides whatever type the caller asked for.
        if (dbProperties.getDbType() == DbType.DERBY) {
            log.info("Derby database detected, using POLLING lock type for HA init lock.");
            lockType = HaInitLockType.POLLING;
        }
        DbLock dbLock = switch (lockType) {
            case BLOCKING -> {
                log.info("Creating HA init lock of type: BLOCKING for lock key: {}", lockKey);
                yield new DbBlockingLock(lockKey, dbProperties);
            }
            case POLLING -> {
                log.info("Creating HA init lock of type: POLLING for lock key: {}", lockKey);
                // Each polling lock gets its own new DbLocksServiceImpl rather than the service
                // chosen by DbLocksServiceFacade.
                yield new DbPollingLock(lockKey, new DbLocksServiceImpl(dbProperties), artifactoryHome);
            }
        };
        return new HaInitLock(dbLock, artifactoryHome.getServerId(), shouldAcquireInitLockSupplier);
    }
}
