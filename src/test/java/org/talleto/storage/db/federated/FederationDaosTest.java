/*
 * Tests four small DAOs against the test database: grid topologies, the mirrors-metadata cache,
 * deferred dangling virtual-repo references and file-list tasks. Each test writes through its DAO
 * and sometimes through raw SQL, then checks what the DAO reads back. After each test every row of
 * the four backing tables is deleted, so the tests do not see each other's data.
 */
package org.talleto.storage.db.federated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.federation.DeferredDanglingRefCleanupDao;
import org.talleto.federation.DeferredDanglingRefCleanupDao.DeferredDanglingRefEntry;
import org.talleto.model.GridTopology;
import org.talleto.model.GridTopology.TopologyType;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.federated.gridtopology.GridTopologyDao;
import org.talleto.storage.db.federated.mirrors.FederatedMirrorsMetadataDao;
import org.talleto.storage.db.federated.mirrors.MirrorsMetadataModule;
import org.talleto.storage.db.filelist.FileListInfo;
import org.talleto.storage.db.filelist.FileListTasksDao;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class FederationDaosTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        // The table names are fixed literals; concatenating them into the DELETE is only needed
        // because a table name cannot be a bind parameter.
        for (String table : List.of("grid_topology", "mirrors_metadata", "virtual_repo_dangling_refs", "file_list_tasks")) {
            bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM " + table);
        }
    }

    @Test
    void gridTopologies() throws Exception {
        GridTopologyDao dao = bean(GridTopologyDao.class);
        dao.createTopology(GridTopology.builder().gridTopologyId("g1").topologyType(TopologyType.FULL_MESH)
                .additionalSites(List.of("s1", "s2")).creationDate(1).modificationDate(2).build());
        // The update sends a new type and creation date as well, but the assertion below shows
        // that only the site list and modification date change: the type stays FULL_MESH and the
        // creation date stays 1.
        dao.updateTopology(GridTopology.builder().gridTopologyId("g1").topologyType(TopologyType.HUB_AND_SPOKE)
                .additionalSites(List.of("s3")).creationDate(9).modificationDate(5).build());
        assertEquals(GridTopology.builder().gridTopologyId("g1").topologyType(TopologyType.FULL_MESH)
                .additionalSites(List.of("s3")).creationDate(1).modificationDate(5).build(), dao.getTopologyById("g1"));
        // an unreadable site list reads as empty; the row is still returned
        bean(ArtifactoryJdbcHelper.class).executeUpdate("INSERT INTO grid_topology VALUES (?, ?, ?, ?, ?)",
                "g2", "FULL_MESH", "not json".getBytes(StandardCharsets.UTF_8), 1L, 1L);
        assertEquals(List.of(), dao.getTopologyById("g2").getAdditionalSites());
        // Both rows are listed, including g2 with its unreadable site list.
        assertEquals(2, dao.getAllTopologies().size());
        dao.deleteTopology("g1");
        // A deleted or unknown id reads as null rather than throwing.
        assertNull(dao.getTopologyById("g1"));
    }

    @Test
    void mirrorsMetadataCache() throws Exception {
        FederatedMirrorsMetadataDao dao = bean(FederatedMirrorsMetadataDao.class);
        dao.addMetadataForMember("repos", "http://m1", 100, new byte[]{1, 2});
        // A null blob is accepted, and the member still shows up in getAllMembers.
        dao.addMetadataForMember("repos", "http://m2", 100, null);
        // The cache entry is looked up by type, member URL and cache time together.
        MirrorsMetadataModule cached = dao.getDbCacheForType("repos", "http://m1", 100);
        assertEquals(List.of("repos", "http://m1", 100L), List.of(cached.getType(), cached.getUrl(), cached.getCacheTime()));
        assertArrayEquals(new byte[]{1, 2}, cached.getBlob());
        // With a cache time that does not match (101 instead of 100), the result is not null but
        // an object whose type is null.
        assertNull(dao.getDbCacheForType("repos", "http://m1", 101).getType());
        // Only m1's entry is removed, which leaves m2 as the only member.
        dao.deleteCacheByTypeAndMember("repos", "http://m1");
        assertEquals(List.of("http://m2"), dao.getAllMembers().stream().map(MirrorsMetadataModule::getUrl).toList());
        dao.deleteAllMembers();
        assertTrue(dao.getAllMembers().isEmpty());
    }

    @Test
    void deferredDanglingReferences() throws Exception {
        DeferredDanglingRefCleanupDao dao = bean(DeferredDanglingRefCleanupDao.class);
        dao.upsert("virt", "child");
        // Both timestamps are forced to 1, so the next upsert's effect on each one is visible.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("UPDATE virtual_repo_dangling_refs SET created = 1, modified = 1");
        // Upserting an existing (virt, child) pair keeps created at 1 and moves modified forward,
        // as checked below.
        dao.upsert("virt", "child");
        dao.upsert("virt", "other");
        try (ResultSet rs = bean(ArtifactoryJdbcHelper.class).executeSelect(
                "SELECT created, modified FROM virtual_repo_dangling_refs WHERE child_repo_key = 'child'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getLong(1));
            assertTrue(rs.getLong(2) > 1);
        }
        dao.delete("virt", "other");
        assertEquals(List.of(new DeferredDanglingRefEntry("virt", "child")), dao.findAll());
    }

    @Test
    void fileListTasks() throws Exception {
        FileListTasksDao dao = bean(FileListTasksDao.class);
        // A null heartbeat is stored as 0, as the retrieve below shows.
        dao.create(new FileListInfo("libs", "out/libs.list", null));
        dao.create(new FileListInfo("docs", "out/docs.list", null));
        assertEquals(new FileListInfo("libs", "out/libs.list", 0L), dao.retrieveFileListTask("libs"));
        long now = System.currentTimeMillis();
        // A heartbeat of 0 counts as inactive, so the first claim updates 1 row; the claim
        // refreshes the heartbeat, so a second claim at now + 1 updates none.
        assertEquals(1, dao.updateInactiveTask("libs", now));
        assertEquals(0, dao.updateInactiveTask("libs", now + 1));
        // a heartbeat of a minute ago is within the expiry (5 minutes by default)
        assertEquals(1, dao.update("docs", now - 60_000));
        assertEquals(0, dao.updateInactiveTask("docs", now));
        assertEquals(2, dao.getActiveTasksCount());
        assertTrue(dao.getInactiveTasks().isEmpty());

        // Six minutes ago is past the expiry, so docs now counts as inactive and drops out of the
        // active count.
        dao.update("docs", now - 6 * 60_000);
        assertEquals(List.of(new FileListInfo("docs", "out/docs.list", now - 6 * 60_000)), dao.getInactiveTasks());
        assertEquals(1, dao.getActiveTasksCount());
        // The inactive docs task can be claimed again, which updates 1 row.
        assertEquals(1, dao.updateInactiveTask("docs", now));
        dao.delete("libs");
        assertNull(dao.retrieveFileListTask("libs"));
        // Updating a deleted task changes no rows.
        assertEquals(0, dao.update("libs", now));
    }
}
