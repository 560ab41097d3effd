package org.talleto.storage.db.remote.stats.entity;

import lombok.Builder;

/**
 * Entity representing a status-code aggregation record in the {@code remote_repo_stats_status}
 * table. Includes {@code http_method} for granular status-code verb breakdown.
 */
@Builder(toBuilder = true)
public record RemoteRepoStatsStatusEntity(
    long id,
    String repositoryKey,
    String repoPackageType,
    long updateTime,
    String aggregationType,
    int statusCode,
    long requestCount,
    String httpMethod
) {
}
