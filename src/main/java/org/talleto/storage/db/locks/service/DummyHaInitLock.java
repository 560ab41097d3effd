package org.talleto.storage.db.locks.service;

import com.google.common.annotations.VisibleForTesting;

import lombok.extern.slf4j.Slf4j;

/**
 * A dummy HaInitLock that does nothing. This is used in context of a non-HA setup where the init lock is not needed.
 */
@Slf4j
public class DummyHaInitLock extends HaInitLock {

    /**
     * The placeholder server id only needs to pass the parent's non-blank check. The toggle is
     * always false.
     */
    public DummyHaInitLock() {
        super(new DummyDbLock(), "serverID", () -> false);
    }

    @Override
    public void release() {
    }

    @Override
    public boolean acquire() {
        // This always reports success so a non-HA node goes on with init, while isLocked stays
        // false.
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @VisibleForTesting
    static class DummyDbLock implements DbLock {
        @Override
        public String getLockKey() {
            return "dummy_lock";
        }

        @Override
        public boolean isLockedByMe() {
            // This reports true, so a premature release detector watching this lock would never
            // shut the server down.
            return true;
        }

        @Override
        public boolean acquire() {
            return true;
        }

        @Override
        public void release() {

        }

        @Override
        public void releaseStale() {

        }
    }
}
