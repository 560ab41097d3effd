package org.talleto.storage.db.locks.service;

/**
 * Thrown to indicate that a reentrant lock cannot be used
 */
public class UnsupportedReentrantLockException extends IllegalStateException {

    public UnsupportedReentrantLockException() {
        super("Reentrant lock is not supported");
    }
}
