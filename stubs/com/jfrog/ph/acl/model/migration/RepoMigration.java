// Stand-in for the maker's library class com.jfrog.ph.acl.model.migration.RepoMigration.
package com.jfrog.ph.acl.model.migration;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Getter;

/**
 * The current migration of one repository.
 */
@Builder
@Getter
public class RepoMigration {
    private final String repoName;
    private final String packageType;
    private final String targetRepo;
    private final String jobId;
    private final String repositoryType;
    private final Timestamp startTime;
    private final Timestamp endTime;
    private final Timestamp scheduledTime;
    private final Boolean dryRun;
    private final MigrationStatus migrationStatus;
}
