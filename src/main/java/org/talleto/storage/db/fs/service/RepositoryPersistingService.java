package org.talleto.storage.db.fs.service;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps whether the stored repository configs changed since the repositories were last loaded.
 */
@Slf4j
@Service
public class RepositoryPersistingService {

    private final AtomicBoolean dirty = new AtomicBoolean();

    /**
     * Records that the stored repository configs changed.
     */
    public void markDirty() {
        if (!dirty.getAndSet(true)) {
            log.debug("Repository configs changed");
        }
    }
}
