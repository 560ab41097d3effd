/*
 * Tests two persistence stores: the current migration per repository and a history per job.
 * Migrations are upserted by repo name and queried with optional filters, paging and
 * newest-start-first order; history rows are upserted by job id. The helpers derive times from a
 * second count (start = second × 1000 ms, the next time one second later) and name the target repo
 * after the source. After each test both tables are emptied.
 */
package org.talleto.storage.db.fs;

import static com.jfrog.ph.acl.model.migration.MigrationStatus.COMPLETED;
import static com.jfrog.ph.acl.model.migration.MigrationStatus.FAILED;
import static com.jfrog.ph.acl.model.migration.MigrationStatus.RUNNING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.RepoMigrationsDaoImpl;
import org.talleto.storage.db.fs.dao.RepoMigrationsHistoryDaoImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

import com.jfrog.ph.acl.model.migration.MigrationStatus;
import com.jfrog.ph.acl.model.migration.RepoMigration;
import com.jfrog.ph.acl.model.migration.RepoMigrationHistory;
import com.jfrog.ph.acl.service.migration.RepoMigrationsHistoryPersistence;
import com.jfrog.ph.acl.service.migration.RepoMigrationsPersistence;

class RepoMigrationsDaoTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM repo_migrations");
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM repo_migrations_history");
    }

    @Test
    void storesAndQueriesMigrations() throws Exception {
        RepoMigrationsPersistence dao = bean(RepoMigrationsDaoImpl.class);
        // The seconds 3, 2, 1 give start times of 3000, 2000 and 1000 ms, which fix the
        // newest-first order below.
        dao.upsert(migration("npm-a", "job-1", "npm", RUNNING, true, 3));
        dao.upsert(migration("npm-b", "job-2", "npm", COMPLETED, false, 2));
        dao.upsert(migration("maven-c", "job-3", "maven", FAILED, false, 1));
        RepoMigration found = dao.findByJobId("job-1");
        assertEquals(List.of("npm-a", "npm", "npm-a-target", "local", new Timestamp(3000), new Timestamp(4000)),
                List.of(found.getRepoName(), found.getPackageType(), found.getTargetRepo(), found.getRepositoryType(),
                        found.getStartTime(), found.getScheduledTime()));
        assertEquals(List.of(true, RUNNING), List.of(found.getDryRun(), found.getMigrationStatus()));
        assertEquals("job-3", dao.findByRepoName("maven-c").getJobId());

        // newest start first, paged
        assertEquals(List.of("npm-a", "npm-b", "maven-c"), repos(dao.query(null, null, null, null, null, null)));
        // Empty strings act as no filter; a page of one row that skips one returns the second
        // newest, npm-b.
        assertEquals(List.of("npm-b"), repos(dao.query("", "", null, "", 1, 1)));
        // Package type npm and dryRun false leave only npm-b, since npm-a is a dry run.
        assertEquals(List.of("npm-b"), repos(dao.query("npm", null, false, null, 10, 0)));
        // The statuses are a comma-separated list with spaces; 0 and -1 apply no paging, so every
        // match comes back.
        assertEquals(List.of("npm-a", "maven-c"), repos(dao.query(null, "RUNNING, FAILED", null, null, 0, -1)));
        assertEquals(2, dao.count("npm", null, null, null));
        // The fourth argument filters by repo name.
        assertEquals(1, dao.count(null, "COMPLETED", false, "npm-b"));
    }

    @Test
    void upsertKeysOnTheRepoNameAndKeepsNullStatus() throws Exception {
        RepoMigrationsPersistence dao = bean(RepoMigrationsDaoImpl.class);
        dao.upsert(migration("npm-a", "job-1", "npm", RUNNING, true, 1));
        // Same repo name, so this replaces the first row: job-1 is no longer found, a null status
        // stays null and a null dryRun reads back as false.
        dao.upsert(migration("npm-a", "job-2", "npm", null, null, 2));
        assertNull(dao.findByJobId("job-1"));
        RepoMigration current = dao.findByJobId("job-2");
        assertNull(current.getMigrationStatus());
        assertFalse(current.getDryRun());
        assertEquals(1, dao.count(null, null, null, null));
    }

    @Test
    void keepsTheHistoryOfEveryJob() throws Exception {
        RepoMigrationsHistoryPersistence dao = bean(RepoMigrationsHistoryDaoImpl.class);
        dao.upsert(history("job-1", "npm-a", RUNNING, 1));
        dao.upsert(history("job-2", "npm-a", FAILED, 2));
        dao.upsert(history("job-3", "npm-b", FAILED, 3));
        // History is keyed on the job id, so this replaces job-1's RUNNING row with COMPLETED.
        dao.upsert(history("job-1", "npm-a", COMPLETED, 1));
        RepoMigrationHistory job1 = dao.findByJobId("job-1");
        assertEquals(List.of("npm-a", "npm-a-target", COMPLETED, new Timestamp(1000), new Timestamp(2000)),
                List.of(job1.getRepoName(), job1.getTargetRepo(), job1.getMigrationStatus(), job1.getStartTime(),
                        job1.getEndTime()));
        assertNull(dao.findByJobId("job-9"));
        // Newest start first: job-2 started at 2 s and job-1 at 1 s.
        assertEquals(List.of("job-2", "job-1"), jobs(dao.findByRepoName("npm-a")));
        // An empty repo name applies no filter; the two FAILED jobs come back newest first, job-3
        // then job-2.
        assertEquals(List.of("job-3", "job-2"), jobs(dao.query(null, "", "FAILED")));
        assertEquals(List.of("job-2"), jobs(dao.query("job-2", "npm-a", null)));
        // The status filter is case-sensitive: "failed" matches nothing.
        assertEquals(List.of(), jobs(dao.query(null, null, "failed")));
    }

    private static RepoMigration migration(String repo, String job, String type, MigrationStatus status,
            Boolean dryRun, long second) {
        return RepoMigration.builder().repoName(repo).jobId(job).packageType(type).migrationStatus(status)
                .dryRun(dryRun).targetRepo(repo + "-target").repositoryType("local")
                .startTime(new Timestamp(second * 1000)).scheduledTime(new Timestamp(second * 1000 + 1000)).build();
    }

    private static RepoMigrationHistory history(String job, String repo, MigrationStatus status, long second) {
        return RepoMigrationHistory.builder().jobId(job).repoName(repo).targetRepo(repo + "-target")
                .migrationStatus(status).startTime(new Timestamp(second * 1000))
                .endTime(new Timestamp(second * 1000 + 1000)).build();
    }

    private static List<String> repos(List<RepoMigration> migrations) {
        return migrations.stream().map(RepoMigration::getRepoName).toList();
    }

    private static List<String> jobs(List<RepoMigrationHistory> history) {
        return history.stream().map(RepoMigrationHistory::getJobId).toList();
    }
}
