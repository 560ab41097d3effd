package org.talleto.storage.db.binstore.service.cleanup;

import lombok.experimental.UtilityClass;

import org.talleto.storage.GCCandidate;

/**
 * Helpers for recognizing GC candidates that live in the trashcan repository.
 */
@UtilityClass
public final class TrashUtil {
    /**
     * Returns false when the repo path is null. Otherwise true only for the repo key
     * "auto-trashcan".
     */
    public static boolean isTrashItem(GCCandidate gcCandidate) {
        return gcCandidate.repoPath() != null && "auto-trashcan".equals(gcCandidate.repoPath().getRepoKey());
    }
}
