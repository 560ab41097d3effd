package org.talleto.descriptor.addon.ha.lock;

import java.util.Locale;

import org.talleto.common.ConstantValues;

/**
 * How the cluster locks are held: rows of table {@code distributed_locks}, the database's own locks, or native once
 * every server of the cluster supports them.
 */
public enum DbLockingMechanism {
    JFROG_TABLE_BASED,
    NATIVE,
    AUTO;

    /**
     * The mechanism of setting {@code artifactory.db.locks.mechanism}; table-based by default.
     */
    public static DbLockingMechanism get() {
        return valueOf(ConstantValues.dbLockingMechanism.getString().trim().toUpperCase(Locale.ROOT));
    }
}
