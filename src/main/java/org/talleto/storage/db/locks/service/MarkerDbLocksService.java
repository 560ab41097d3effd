/*
 * Adds a check for held locks by key prefix, excluding one owner.
 */
package org.talleto.storage.db.locks.service;

public interface MarkerDbLocksService extends DbLocksService {
    boolean isLockedByPrefixExcluding(String category, String keyPrefix, String lockOwner, boolean cachedOnly);
}
