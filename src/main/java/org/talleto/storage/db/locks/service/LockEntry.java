package org.talleto.storage.db.locks.service;

/**
 * Snapshot of a held lock: its category and key, since when it is held and by which thread.
 */
public record LockEntry(
    String category,
    String key,
    long lockedSinceMs,
    long threadId,
    String threadName
) {}
