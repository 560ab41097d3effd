/*
 * Spring component that implements LockProvider by forwarding its calls, through Lombok's
 * @Delegate, to a NativeDbLocksProvider. That provider is built from the home's DB properties and
 * from configured settings for acquire sleep times and pool size. The bean is tagged for
 * PostgreSQL and is created only when NativeDbLocksBeanCondition matches.
 */
package org.talleto.storage.db.locks.service;

import lombok.experimental.Delegate;

import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.locks.service.annotation.NativeDbLocksType;
import org.talleto.storage.db.locks.service.condition.NativeDbLocksBeanCondition;
import org.jfrog.storage.DbType;
import org.jfrog.storage.concurrency.LockProvider;
import org.jfrog.storage.concurrency.NativeDbDatasourceConfig;
import org.jfrog.storage.concurrency.NativeDbLocksProvider;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@NativeDbLocksType(DbType.POSTGRESQL)
@Conditional(NativeDbLocksBeanCondition.class)
public class ArtifactoryNativeDbLocksProvider implements LockProvider {
    @Delegate
    private final NativeDbLocksProvider nativeDbLocksProvider;

    public ArtifactoryNativeDbLocksProvider() {
        // The initial and maximum acquire sleep times, in milliseconds, and the pool size are read
        // from ConstantValues once, here, and passed into the datasource config by value.
        this.nativeDbLocksProvider = new NativeDbLocksProvider(
                new NativeDbDatasourceConfig(
                        ArtifactoryHome.get().getDBProperties(),
                        ConstantValues.dbLockNativeInitialAcquireSleepTimeMillis.getLong(),
                        ConstantValues.dbLockNativeMaxAcquireSleepTimeMillis.getLong(),
                        ConstantValues.dbLockNativePoolSize.getInt()
                )
        );
    }
}
