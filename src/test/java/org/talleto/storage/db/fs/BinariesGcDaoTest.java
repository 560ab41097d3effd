/*
 * Tests the garbage-collection query that finds binaries no node references. Before each test it
 * inserts four binaries with known sizes, a "##temp" row and a node that points at d; afterwards
 * it deletes those rows and clears the batch-size property. The results show ordering by size
 * (largest first) or by sha1, paging past a given sha1, and a batch-size limit; neither d nor
 * "##temp" is ever returned.
 */
package org.talleto.storage.db.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.BinariesGcDao;
import org.talleto.storage.db.fs.dao.BinariesGcDao.BinaryEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class BinariesGcDaoTest extends StorageTestBase {

    @BeforeEach
    void insertBinaries() throws Exception {
        ArtifactoryJdbcHelper jdbc = bean(ArtifactoryJdbcHelper.class);
        // Each row holds a character code and a length; the single letter becomes the sha1, which
        // gives a=10, b=30, c=20 and d=40 bytes.
        long[][] rows = {{'a', 10}, {'b', 30}, {'c', 20}, {'d', 40}};
        for (long[] row : rows) {
            String sha1 = String.valueOf((char) row[0]);
            jdbc.executeUpdate("INSERT INTO binaries (sha1, sha256, md5, bin_length) VALUES (?, ?, ?, ?)",
                    sha1, sha1 + "-256", sha1 + "-md5", row[1]);
        }
        // This row has no sha256 or md5, and it does not appear in any result asserted below.
        jdbc.executeUpdate("INSERT INTO binaries (sha1, bin_length) VALUES ('##temp', 99)");
        // d is referenced by a node, so it is no candidate
        jdbc.executeUpdate("INSERT INTO nodes (node_id, node_type, repo, node_path, node_name, created, modified,"
                + " sha1_actual) VALUES (9001, 1, 'gc-repo', 'p', 'f', 1, 1, 'd')");
    }

    @AfterEach
    void deleteRows() throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM nodes WHERE node_id = 9001");
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM binaries WHERE sha1 IN ('a', 'b', 'c', 'd', '##temp')");
        // The batch size set in pagesBySha1OnlyWhenOrderedBySha1 would otherwise carry over to the
        // other test.
        System.clearProperty(ConstantValues.gcBinariesToDeleteBatchSize.getPropertyName());
    }

    @Test
    void findsUnreferencedBinariesLargestFirst() throws Exception {
        // With no sha1 filter the candidates come back by descending size: b 30, c 20, a 10; d is
        // excluded because the node references it.
        Collection<BinaryEntity> found = bean(BinariesGcDao.class).findPotentialDeletion(null);
        assertEquals(List.of(new BinaryEntity("b", "b-256", "b-md5", 30), new BinaryEntity("c", "c-256", "c-md5", 20),
                new BinaryEntity("a", "a-256", "a-md5", 10)), List.copyOf(found));
    }

    @Test
    void pagesBySha1OnlyWhenOrderedBySha1() throws Exception {
        BinariesGcDao dao = bean(BinariesGcDao.class);
        // When ordered by sha1, only sha1 values after "a" are returned, so b and c; a null filter
        // gives all three in sha1 order.
        assertEquals(List.of("b", "c"), sha1s(dao.findPotentialDeletion("a", true, false)));
        assertEquals(List.of("a", "b", "c"), sha1s(dao.findPotentialDeletion(null, true, false)));
        // ordered by size, the sha1 filter would skip candidates: it is not applied
        assertEquals(List.of("b", "c", "a"), sha1s(dao.findPotentialDeletion("b", false, false)));
        // without optimization there is no order and no filter
        assertEquals(3, dao.findPotentialDeletion("b", true, true).size());

        // With a batch size of 0 the query still returns one row, the first sha1 after the empty
        // string.
        System.setProperty(ConstantValues.gcBinariesToDeleteBatchSize.getPropertyName(), "0");
        assertEquals(List.of("a"), sha1s(dao.findPotentialDeletion("", true, false)));
    }

    private static List<String> sha1s(Collection<BinaryEntity> found) {
        return found.stream().map(BinaryEntity::sha1).toList();
    }
}
