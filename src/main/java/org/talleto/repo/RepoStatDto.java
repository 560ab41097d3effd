package org.talleto.repo;

import lombok.Builder;
import lombok.Getter;

/**
 * The last download and upload times of a repository (epoch millis, 0 when unknown) and when they were last changed.
 */
@Builder
@Getter
public class RepoStatDto {
    private final String repoKey;
    private final long lastStatisticsModified;
    private final long lastDownloaded;
    private final long lastUploaded;
}
