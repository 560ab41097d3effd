/*
 * Interface for a per-node cached model that can be fetched, re-versioned, checked for updates and
 * destroyed.
 */
package org.talleto.storage.db.security.service;

/**
 * Enables per-node state invalidation
 */
public interface VersionCache<T extends BasicCacheModel> {
    T get();

    int promoteVersion();

    void destroy();

    boolean hasNewVersion();
}
