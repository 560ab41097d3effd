// Stand-in for the maker's library class com.jfrog.ph.acl.service.migration.RepoMigrationsPersistence.
package com.jfrog.ph.acl.service.migration;

import java.sql.SQLException;
import java.util.List;

import com.jfrog.ph.acl.model.migration.RepoMigration;

/**
 * Stores the current migration of each repository.
 */
public interface RepoMigrationsPersistence {

    int upsert(RepoMigration migration) throws SQLException;

    RepoMigration findByJobId(String jobId) throws SQLException;

    RepoMigration findByRepoName(String repoName) throws SQLException;

    List<RepoMigration> query(String packageType, String migrationStatus, Boolean dryRun, String repoName,
            Integer limit, Integer offset) throws SQLException;

    long count(String packageType, String migrationStatus, Boolean dryRun, String repoName) throws SQLException;
}
