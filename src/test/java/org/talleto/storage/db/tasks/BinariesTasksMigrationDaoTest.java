/*
 * Tests the DAO that keeps binary tasks in binaries_tasks: batch creation, listing and deletion by
 * ids. After each test every row is removed with a plain DELETE through the JDBC helper. The
 * second test shows which other columns createTasks fills in, that getTasks returns no more than
 * 500 rows, and that inserting an id already present fails.
 */
package org.talleto.storage.db.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.jfrog.storage.binstore.providers.base.PersistedRemoteTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class BinariesTasksMigrationDaoTest extends StorageTestBase {

    @AfterEach
    void cleanUp() throws SQLException {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM binaries_tasks");
    }

    @Test
    void createsReadsAndDeletesTasks() throws SQLException {
        BinariesTasksMigrationDao dao = bean(BinariesTasksMigrationDao.class);
        dao.createTasks(List.of(new PersistedRemoteTask(1, "sha-a", "repo-a"), new PersistedRemoteTask(2, "sha-b", "repo-b")));
        List<PersistedRemoteTask> tasks = dao.getTasks();
        assertEquals(Set.of("1 sha-a repo-a", "2 sha-b repo-b"), tasks.stream()
                .map(t -> t.getId() + " " + t.getSha1() + " " + t.getRepoKey()).collect(Collectors.toSet()));
        // Id 3 has no row, so the count is 2, the rows actually removed.
        assertEquals(2, dao.deleteTasksByIds(Set.of(1L, 2L, 3L)));
        assertTrue(dao.getTasks().isEmpty());
    }

    @Test
    void newRowsBatchLimitAndDuplicateIds() throws SQLException {
        BinariesTasksMigrationDao dao = bean(BinariesTasksMigrationDao.class);
        // The clock is read before the insert so the stored time can be checked as no earlier than
        // this.
        long before = System.currentTimeMillis();
        dao.createTasks(LongStream.rangeClosed(1, 501).mapToObj(id -> new PersistedRemoteTask(id, "s" + id, "r"))
                .toList());
        try (ResultSet rs = bean(ArtifactoryJdbcHelper.class)
                .executeSelect("SELECT time, count, start_time, server_id FROM binaries_tasks WHERE id = ?", 1L)) {
            assertTrue(rs.next());
            // A new row gets the insert time, a count of 0, and null start_time and server_id.
            assertTrue(rs.getLong(1) >= before);
            assertEquals(0, rs.getInt(2));
            assertNull(rs.getObject(3));
            assertNull(rs.getObject(4));
        }
        assertEquals(500, dao.getTasks().size());
        // Id 1 already exists, so the insert throws instead of being skipped.
        assertThrows(SQLException.class, () -> dao.createTasks(List.of(new PersistedRemoteTask(1, "x", "r"))));
    }
}
