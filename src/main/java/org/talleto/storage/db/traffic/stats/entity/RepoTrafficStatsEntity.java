package org.talleto.storage.db.traffic.stats.entity;

import lombok.Builder;

/**
 * Entity representing a repository traffic statistics record.
 */
@Builder(toBuilder = true)
public record RepoTrafficStatsEntity(
        long id,
        long updateTime,
        String action,
        String actor,
        String redirectTarget,
        String originRepoKey,
        String originRepoType,
        String originPackageType,
        String repoKey,
        String repoType,
        String packageType,
        long requestCount,
        long totalTransferredSize
) {
}
