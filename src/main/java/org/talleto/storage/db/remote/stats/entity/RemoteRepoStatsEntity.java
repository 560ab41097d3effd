package org.talleto.storage.db.remote.stats.entity;

import lombok.Builder;

/**
 * Entity representing a remote repository statistics summary record.
 */
@Builder(toBuilder = true)
public record RemoteRepoStatsEntity(
    long id,
    String repositoryKey,
    String repoPackageType,
    long updateTime,
    long totalRequestCount,
    long totalResponseTimeMs,
    long maxResponseTimeMs,
    long ttfbAvg,
    long totalResponseSize,
    long status2xxCount,
    long status3xxCount,
    long status4xxCount,
    long status5xxCount,
    String httpMethod,
    long transferRate
) {
}
