/*
 * Immutable pair of repo key and event category with value-based equals and hashCode.
 */
package org.talleto.storage.db.event.error.model;

import jakarta.annotation.Nonnull;

import lombok.Data;

@Data
public final class RepoAndCategory {
    @Nonnull
    private final String repoKey;
    @Nonnull
    private final String eventCategory;
}
