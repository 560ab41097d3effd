// Stand-in for the maker's library class com.jfrog.ph.acl.model.migration.RepoMigrationHistory.
package com.jfrog.ph.acl.model.migration;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Getter;

/**
 * One migration job of a repository, as history keeps it.
 */
@Builder
@Getter
public class RepoMigrationHistory {
    private final String jobId;
    private final String repoName;
    private final String targetRepo;
    private final MigrationStatus migrationStatus;
    private final Timestamp startTime;
    private final Timestamp endTime;
}
