/*
 * Tests NodeCleanedStorageService, which records each node handled by a policy run under a policy
 * key and run id and derives size totals, per-package report rows and lead nodes from those rows.
 * The first test builds two runs, changes statuses by checksum, then checks the size sums,
 * grouping, status filtering, lead choice and per-run deletion. The second checks the text arrays
 * CleanedPackage builds for package, archive, restore, release bundle and build reports from its
 * status codes and pipe-separated messages.
 */
package org.talleto.storage.db.policy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.storage.db.policy.cleanup.DeleteArtifactStatus.DELETED;
import static org.talleto.storage.db.policy.cleanup.DeleteArtifactStatus.SKIPPED;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.policy.NodeMetadata;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.policy.cleanup.CleanedNode;
import org.talleto.storage.db.policy.cleanup.CleanedPackage;
import org.talleto.storage.db.policy.cleanup.dao.NodeCleanedDao;
import org.talleto.storage.db.policy.cleanup.service.NodeCleanedStorageService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class NodeCleanedTest extends StorageTestBase {

    /**
     * Fixed creation time; expected dates are formatted from it with the same pattern, so the
     * local zone does not affect the result.
     */
    private static final long CREATED = 1_700_000_000_000L;

    @AfterEach
    void deleteRows() throws SQLException {
        bean(NodeCleanedDao.class).truncateAll();
        // Also removes the nodes row that cleanedNodes inserts.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM nodes WHERE node_id = ?", 900001L);
    }

    @Test
    void cleanedNodes() throws SQLException {
        // s2 is still stored in another repository, so deleting it here frees no space.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("INSERT INTO nodes (node_id, node_type, repo, node_path, "
                + "node_name, created, modified, sha1_actual) VALUES (?, 1, ?, 'x', 'y', 1, 1, ?)", 900001L, "other", "s2");
        NodeCleanedStorageService service = bean(NodeCleanedStorageService.class);
        NodeMetadata metadata = new NodeMetadata(CREATED, 2L, null);
        service.insertCleanedNode(node(1, "pkgA", true, "a", "a-1.0.jar", 100, "s1", 0, null, metadata));
        service.insertCleanedNode(node(1, "pkgA", true, "a", "pkgA-1.0.json", 1, "s5", 0, null, null));
        service.insertCleanedNode(node(1, "pkgA", false, "a", "a-1.0.pom", 10, "s2", 0, null, null));
        service.insertCleanedNode(node(1, "pkgB", true, "b", "b.jar", 50, "s3", 5, null, null));
        service.insertCleanedNode(node(2, "pkgC", true, "", "c.jar", 70, "s4", 1, "MEMBER_UNAVAILABLE", metadata));
        // Marks run-1 rows with checksums s3 and s4 as deleted; s4 lives only in run 2, which
        // stays skipped as checked below.
        service.updateCleanedNodeBySha("k", 1, DELETED.getCode(), List.of("s3", "s4"));

        // Freed size leaves out s2, still referenced by the nodes row in another repo: 100 + 1 +
        // 50 = 151.
        assertEquals(151, service.estimateCleanedBinLengthByPolicyKeyAndRunId("k", 1));
        assertEquals(151, service.estimateProcessedBinLengthByPolicyKeyAndRunId("k", 1, DELETED));
        // The by-status total and the run total count every run-1 node, shared or not: 100 + 1 +
        // 10 + 50 = 161.
        assertEquals(161, service.estimateProcessedBinLengthByPolicyKeyAndRunIdByStatus("k", 1, DELETED));
        assertEquals(161, service.calculateCleanupRunTotalBinSize("k", 1));
        // Only run 2 holds skipped data, 70 bytes; a run with no rows gives 0.
        assertEquals(70, service.calculateVirtualBinarySize("k", 2, SKIPPED));
        assertEquals(0, service.calculateVirtualBinarySize("k", 3, SKIPPED));

        List<CleanedPackage> packages = service.getNodesCleanedRecordsByPolicyKeyAndRunId("k", 1).stream()
                .sorted(Comparator.comparing(CleanedPackage::packageName)).toList();
        // Rows are grouped per package, version and repo: pkgA sums 100 + 1 + 10 = 111, pkgB is
        // its single 50-byte jar.
        assertEquals(List.of(new CleanedPackage("pkgA", "1.0", "libs", 111, 0, null),
                new CleanedPackage("pkgB", "1.0", "libs", 50, 0, null)), packages);
        CleanedNode skipped = service.getCleanedNodesByRunIdAndPolicyKey("k", 2).get(0);
        // An empty node path is reported as a dot.
        assertEquals(List.of(".", 1, "MEMBER_UNAVAILABLE", metadata),
                List.of(skipped.nodePath(), skipped.status(), skipped.message(), skipped.metadata()));
        // The status list and the two int arguments select just the skipped run-2 node here; the
        // next call shows a negative value is accepted.
        assertEquals(List.of(skipped), service.getCleanedNodeByStatus(List.of(0, 1), 2, 4));
        assertEquals(2, service.getCleanedNodeByStatus(List.of(0), 2, -5).size());
        // A lead manifest gives way to another lead of its package.
        Map<String, CleanedNode> leads = service.getLeadMetadataMap("k", 1);
        // Leads are keyed name|version|repo| and keep the metadata of the chosen node; for pkgA
        // that is the jar rather than pkgA-1.0.json.
        assertEquals(Map.of("pkgA|1.0|libs|", "a-1.0.jar", "pkgB|1.0|libs|", "b.jar"),
                Map.of("pkgA|1.0|libs|", leads.get("pkgA|1.0|libs|").nodeName(),
                        "pkgB|1.0|libs|", leads.get("pkgB|1.0|libs|").nodeName()));
        assertEquals(metadata, leads.get("pkgA|1.0|libs|").metadata());

        // Deletion is per run: run 2 keeps its row.
        service.cleanNodesCleanedRecordsByPolicyKeyAndRunId("k", 1);
        assertTrue(service.getCleanedNodesByRunIdAndPolicyKey("k", 1).isEmpty());
        assertEquals(1, service.getCleanedNodesByRunIdAndPolicyKey("k", 2).size());
    }

    @Test
    void reportRows() {
        NodeCleanedStorageService service = bean(NodeCleanedStorageService.class);
        // 1.5 MB is reported as 1.5, and the MEMBER_DISABLED code becomes its readable message.
        service.insertCleanedNode(node(1, "pkgA", true, "a", "a.jar", 3 * CleanedPackage.MB / 2, "s1", 1,
                "MEMBER_DISABLED", null));
        assertArrayEquals(new String[]{"pkgA", "1.0", "1.5", "libs", "LOCAL", "SKIPPED",
                "One or more federation members are disabled."},
                service.getNodesCleanedRecordsByPolicyKeyAndRunId("k", 1).get(0).getData());

        CleanedPackage archived = CleanedPackage.builder().packageName("pkgA").packageVersion("1.0").repo("libs")
                .binLength(0).status(4).repoType("LOCAL").nodePath("a/b").nodeName("a.jar")
                .nodeMetadata(new NodeMetadata(CREATED, 0L, null)).build();
        // Archive and restore rows add the full repo path and the created time taken from the node
        // metadata.
        String created = DateFormatUtils.format(CREATED, "yyyy-MM-dd HH:mm:ss");
        assertArrayEquals(new String[]{"pkgA", "1.0", "0", "libs", "LOCAL", "ARCHIVED",
                "Package was successfully archived", "libs/a/b/a.jar", created, "", ""}, archived.getDataWithMetadata());
        // Restore status 10 with a node path of a dot gives libs/a.jar with no middle segment.
        assertArrayEquals(new String[]{"pkgA", "1.0", "0", "libs", "LOCAL", "RESTORED",
                "Package was successfully restored", "libs/a.jar", created, ""},
                archived.toBuilder().status(10).nodePath(".").build().getRestoreDataWithMetadata());

        String date = DateFormatUtils.format(CREATED, "yyyy-MM-dd HH:mm:ss Z");
        // Release bundle messages are a reason code, time, user and environment joined by pipes;
        // the time becomes the formatted date.
        CleanedPackage bundle = new CleanedPackage("rb", "2", "rbs", 0, 1,
                "VERSION_ALREADY_DISTRIBUTED|" + CREATED + "|alice|PROD");
        assertArrayEquals(new String[]{"rb", "2", date, "alice", "PROD", "SKIPPED",
                "Release bundle version is already distributed to one or more edge nodes."}, bundle.getReleaseBundleData());
        // A message without pipes falls back to the generic failure text.
        assertEquals("Unable to delete the release bundle version. For more details see artifactory-service.log",
                bundle.toBuilder().message("no-pipes").build().getReleaseBundleData()[6]);
        // Build message fields after the reason are time, user, artifact total, deleted count and
        // bundle name; 2048 bytes prints as 2 KB.
        CleanedPackage build = new CleanedPackage("build", "42", "builds", 2048, 0, "X|" + CREATED + "|bob|10|7|rb1");
        assertArrayEquals(new String[]{"build", "42", date, "bob", "10", "2 KB", "rb1", "DELETED",
                "Build number was successfully deleted"}, build.getBuildData());
        // Status 1 with ASSOCIATED_TO_RELEASE_BUNDLE and status 11 with FAILURE_ARTIFACTS each
        // pick their own text; the latter fills in 7 of 10 from the message fields.
        assertEquals("Deletion of build number was skipped due to an associated release bundle. Set a release bundle "
                + "retention policy first.", build.toBuilder().status(1)
                .message("ASSOCIATED_TO_RELEASE_BUNDLE|1|bob|10|7|rb1").build().getBuildData()[8]);
        assertEquals("Build artifacts were partially deleted. 7 of 10 artifacts deleted successfully. Please check the "
                + "remaining artifacts.", build.toBuilder().status(11)
                .message("FAILURE_ARTIFACTS|1|bob|10|7|rb1").build().getBuildData()[8]);
    }

    /**
     * Fixes policy key k, version 1.0 and repo libs, so rows group by package name alone.
     */
    private static CleanedNode node(int runId, String name, boolean lead, String path, String nodeName, long size,
            String sha1, int status, String message, NodeMetadata metadata) {
        return new CleanedNode("k", runId, name, "1.0", lead, "libs", path, nodeName, size, sha1, status, message,
                metadata);
    }
}
