package org.talleto.storage.db.fs.entity;

import lombok.Builder;

/**
 * @param id           primary key
 */
@Builder
public record ConfigHistoryRecord(
        int id,
        String configData,
        String repoConfigData,
        String logConfigData
) {
}
