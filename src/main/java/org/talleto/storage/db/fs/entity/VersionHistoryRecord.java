package org.talleto.storage.db.fs.entity;

import lombok.Builder;

/**
 * Represent a version history record
 *
 */
@Builder
public record VersionHistoryRecord(int id, String version, int configVersionId, boolean backwardCompatible,
        boolean active) {
}
