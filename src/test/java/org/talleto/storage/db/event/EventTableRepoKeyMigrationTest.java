/*
 * Drives the node_events repo-key migration step by step: the repo column is dropped, three events
 * are inserted, and the DAO then records a migration marker, adds the column and index, backfills
 * repo in batches and marks the migration finished. The per-test cleanup restores the column and
 * index with IF NOT EXISTS, deletes the events and the migration status, and clears the batch-size
 * property, so other tests see the normal table however far this one got.
 */
package org.talleto.storage.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.EventTableRepoKeyMigrationDao;
import org.talleto.storage.db.event.service.EventsServiceImpl;
import org.talleto.storage.db.init.migration.MarkerMigrationInfoBlob;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.talleto.storage.db.init.migration.service.MigrationStatusStorageService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class EventTableRepoKeyMigrationTest extends StorageTestBase {

    @AfterEach
    void cleanUp() throws Exception {
        System.clearProperty(ConstantValues.eventTableRepoKeyMigrationUpdateBatches.getPropertyName());
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM node_events");
        bean(ArtifactoryJdbcHelper.class).executeUpdate("ALTER TABLE node_events ADD COLUMN IF NOT EXISTS repo varchar(64)");
        bean(ArtifactoryJdbcHelper.class).executeUpdate(
                "CREATE INDEX IF NOT EXISTS node_events_repo_event_id ON node_events (repo, event_id)");
        // Removing the status row means the next run starts with the migration unfinished.
        bean(MigrationStatusStorageService.class).delete(bean(EventsServiceImpl.class).getMonitorMigrationName());
    }

    @Test
    void repoColumnBackfill() throws Exception {
        ArtifactoryJdbcHelper jdbcHelper = bean(ArtifactoryJdbcHelper.class);
        jdbcHelper.executeUpdate("ALTER TABLE node_events DROP COLUMN repo");
        for (String path : List.of("libs/a/b.jar", "docs/c.txt", "bare")) {
            // Each event id is count+1, giving ids 1, 2, 3 in insertion order, which the later
            // ORDER BY event_id relies on.
            jdbcHelper.executeUpdate("INSERT INTO node_events (event_id, timestamp, event_type, path) "
                    + "VALUES ((SELECT count(*) + 1 FROM node_events), 1, 1, ?)", path);
        }
        EventTableRepoKeyMigrationDao dao = bean(EventTableRepoKeyMigrationDao.class);
        String name = bean(EventsServiceImpl.class).getMonitorMigrationName();

        // The first check by node1 reports unfinished and stores node1 as the server id in the
        // marker blob.
        assertFalse(dao.checkIfMigrationFinished("node1"));
        MigrationStatus status = bean(MigrationStatusStorageService.class)
                .findMigrationByIdWithInfoBlob(name, MarkerMigrationInfoBlob.class);
        assertFalse(status.isFinished());
        assertEquals("node1", ((MarkerMigrationInfoBlob) status.getMigrationInfoBlob()).getServerId());
        assertFalse(dao.checkIfMigrationFinished("node2"));
        assertFalse(dao.getIsEventTableRepoKeyMigrationFinished());

        assertFalse(dao.checkIfColumnExist());
        // Both column and index creation are called twice, so each must tolerate the object
        // already existing; the index is expected exactly once.
        dao.handleAddRepoColumn();
        assertTrue(dao.checkIfColumnExist());
        dao.handleAddRepoColumn();
        dao.addIndexOnRepoAndEventId();
        dao.addIndexOnRepoAndEventId();
        assertEquals(1, jdbcHelper.executeSelectCount(
                "SELECT count(*) FROM pg_indexes WHERE indexname = 'node_events_repo_event_id'"));

        // Batch size 2 with three rows forces the backfill to run more than one batch.
        System.setProperty(ConstantValues.eventTableRepoKeyMigrationUpdateBatches.getPropertyName(), "2");
        dao.updateRepoInNodeEvent();
        List<String> repos = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT repo FROM node_events ORDER BY event_id")) {
            while (rs.next()) {
                repos.add(rs.getString(1));
            }
        }
        // Repo is the first path segment; a path with no slash gets an empty string.
        assertEquals(List.of("libs", "docs", ""), repos);

        // After finishing, the stored status, the DAO flag and the per-node check all report
        // finished.
        dao.finishedMigration();
        assertTrue(bean(MigrationStatusStorageService.class).findMigrationById(name).isFinished());
        assertTrue(dao.getIsEventTableRepoKeyMigrationFinished());
        assertTrue(dao.checkIfMigrationFinished("node1"));
    }
}
