// Stand-in for the maker's library class com.jfrog.ph.acl.service.migration.RepoMigrationsHistoryPersistence.
package com.jfrog.ph.acl.service.migration;

import java.sql.SQLException;
import java.util.List;

import com.jfrog.ph.acl.model.migration.RepoMigrationHistory;

/**
 * Stores every migration job of the repositories.
 */
public interface RepoMigrationsHistoryPersistence {

    int upsert(RepoMigrationHistory history) throws SQLException;

    RepoMigrationHistory findByJobId(String jobId) throws SQLException;

    List<RepoMigrationHistory> findByRepoName(String repoName) throws SQLException;

    List<RepoMigrationHistory> query(String jobId, String repoName, String status) throws SQLException;
}
