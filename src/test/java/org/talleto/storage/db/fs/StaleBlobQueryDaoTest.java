/*
 * Tests the queries that find stale blob nodes: blobs in a repository whose created time falls in
 * a window, leaving out folders that hold a manifest, upload folders and names that don't match
 * the blob pattern. Before each test, ten nodes are inserted straight through SQL, and afterwards
 * they are deleted by repository. The streams are closed by try-with-resources before their
 * contents are checked further.
 */
package org.talleto.storage.db.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.OptionalLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.StaleBlobQueryDao;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class StaleBlobQueryDaoTest extends StorageTestBase {

    private static final String REPO = "blob-test";

    @BeforeEach
    void insertNodes() throws Exception {
        // With the window 100 to 200, only nodes 1 and 8 qualify. Node 2 shares a/t2 with
        // manifest.json, node 4 shares a/t3 with list.manifest.json, node 6's name has XY where
        // the pattern has underscores, node 7 is under _uploads, node 9 sits at 200 and node 10 at
        // 90.
        node(1, "a/t1", "sha256__1", 150);
        node(2, "a/t2", "sha256__2", 150);
        node(3, "a/t2", "manifest.json", 150);
        node(4, "a/t3", "sha256__4", 110);
        node(5, "a/t3", "list.manifest.json", 110);
        node(6, "a/t4", "sha256XY6", 120);
        node(7, "a/_uploads", "sha256__7", 120);
        node(8, "a_b/t", "sha256__8", 199);
        // Node 9 meets every other condition, so its absence shows the window's upper bound is
        // exclusive.
        node(9, "axb/t", "sha256__9", 200);
        node(10, "a/t5", "sha256__10", 90);
    }

    @AfterEach
    void deleteRows() throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM nodes WHERE repo = ?", REPO);
    }

    @Test
    void streamsStaleBlobsOfTheWindowAndFindsTheOldest() throws Exception {
        StaleBlobQueryDao dao = bean(StaleBlobQueryDao.class);
        Node blob;
        try (Stream<Node> stale = dao.streamStaleBlobs(REPO, 100, 200, null, "manifest.json", "list.manifest.json")) {
            List<Node> nodes = stale.toList();
            assertEquals(List.of("sha256__1", "sha256__8"), nodes.stream().map(Node::getName).sorted().toList());
            // Node ids are 9900 plus the small id, so 9901 is node 1.
            blob = nodes.stream().filter(n -> n.getNodeId() == 9901).findFirst().orElseThrow();
        }
        // The length is 1 because node() stores the small id in bin_length.
        assertEquals(List.of(REPO, "a/t1", 150L, 1L), List.of(blob.getRepo(), blob.getPath(), blob.getCreated(),
                blob.getLength()));
        // 90 comes from node 10, which lies below the window, so the oldest-blob lookup does not
        // use the window.
        assertEquals(OptionalLong.of(90), dao.getOldestBlobCreated(REPO, null));
    }

    @Test
    void pathPrefixIsLiteralAndCoversSubfoldersOnly() throws Exception {
        StaleBlobQueryDao dao = bean(StaleBlobQueryDao.class);
        assertEquals(List.of("sha256__8"), names(dao, "a_b/"));
        // "a" finds a/t1's blob but not a_b/t's, so the prefix is matched as the folder a and not
        // as the start of a string.
        assertEquals(List.of("sha256__1"), names(dao, "a"));
        // The blob lives directly in a/t1, so the folder named by the prefix is not itself
        // covered, only its subfolders.
        assertEquals(List.of(), names(dao, "a/t1"));
        assertEquals(OptionalLong.of(199), dao.getOldestBlobCreated(REPO, "a_b"));
        assertEquals(OptionalLong.empty(), dao.getOldestBlobCreated(REPO, "c"));
        // An unknown prefix or repository gives an empty OptionalLong, not zero.
        assertEquals(OptionalLong.empty(), dao.getOldestBlobCreated("other-repo", null));
    }

    private static List<String> names(StaleBlobQueryDao dao, String prefix) throws Exception {
        try (Stream<Node> stale = dao.streamStaleBlobs(REPO, 100, 200, prefix, "manifest.json", "list.manifest.json")) {
            return stale.map(Node::getName).sorted().toList();
        }
    }

    /**
     * Every node is a file with modified equal to created, and the id doubles as bin_length so
     * lengths can be traced back to nodes.
     */
    private static void node(int id, String path, String name, long created) throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("INSERT INTO nodes (node_id, node_type, repo, node_path,"
                + " node_name, created, modified, bin_length) VALUES (?, 1, ?, ?, ?, ?, ?, ?)", 9900 + id, REPO, path,
                name, created, created, id);
    }
}
