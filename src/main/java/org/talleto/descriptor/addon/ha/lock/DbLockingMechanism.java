package org.talleto.descriptor.addon.ha.lock;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;

/**
 * How the cluster locks are held: rows of table {@code distributed_locks}, the database's own locks, or native once
 * every server of the cluster supports them.
 */
@Slf4j
public enum DbLockingMechanism {
    JFROG_TABLE_BASED,
    NATIVE,
    AUTO;

    private static volatile String unknownValueWarned;

    /**
     * The mechanism of setting {@code artifactory.db.locks.mechanism}; table-based by default and for a value it
     * doesn't know, which is warned of once.
     */
    public static DbLockingMechanism get() {
        String value = ConstantValues.dbLockingMechanism.getString().trim().toUpperCase(Locale.ROOT);
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            if (!value.equals(unknownValueWarned)) {
                unknownValueWarned = value;
                log.warn("Unknown DB locks mechanism '{}'. Falling back to {}.", value, JFROG_TABLE_BASED);
            }
            return JFROG_TABLE_BASED;
        }
    }
}
