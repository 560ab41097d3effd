/*
 * Runs the same traffic scenario through the hourly and the daily stats DAO, which share
 * AbstractRepoTrafficStatsDao, and a simpler one through the summary DAO. additiveMerge adds
 * request counts and sizes to the row matching the same time and dimensions, or inserts a new row.
 * Queries filter by actor, origin repo, resolved repo or time range and return the newest rows
 * first. deleteByThresholdTime removes rows strictly older than its threshold, so the cleanup
 * after each test empties all three tables by passing Long.MAX_VALUE.
 */
package org.talleto.storage.db.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.traffic.stats.dao.AbstractRepoTrafficStatsDao;
import org.talleto.storage.db.traffic.stats.dao.RepoTrafficDailyDao;
import org.talleto.storage.db.traffic.stats.dao.RepoTrafficHourlyDao;
import org.talleto.storage.db.traffic.stats.entity.RepoTrafficStatsEntity;
import org.talleto.storage.db.traffic.summary.dao.TrafficSummaryDao;
import org.talleto.storage.db.traffic.summary.entity.TrafficSummaryEntity;

class RepoTrafficTest extends StorageTestBase {

    @AfterEach
    void deleteRows() {
        List.of(bean(RepoTrafficHourlyDao.class), bean(RepoTrafficDailyDao.class))
                .forEach(dao -> dao.deleteByThresholdTime(Long.MAX_VALUE));
        bean(TrafficSummaryDao.class).deleteByThresholdTime(Long.MAX_VALUE);
    }

    /**
     * Builds a download row with fixed repo and package types; only time, actor, redirect target,
     * origin repo, repo and the two counters vary.
     */
    static RepoTrafficStatsEntity traffic(long time, String actor, String redirect, String origin, String repo,
            long requests, long size) {
        return RepoTrafficStatsEntity.builder().updateTime(time).action("download").actor(actor)
                .redirectTarget(redirect).originRepoKey(origin).originRepoType("virtual").originPackageType("maven")
                .repoKey(repo).repoType("remote").packageType("maven").requestCount(requests)
                .totalTransferredSize(size).build();
    }

    @Test
    void storesMergesAndQueriesTraffic() {
        for (AbstractRepoTrafficStatsDao dao : List.of(bean(RepoTrafficHourlyDao.class),
                bean(RepoTrafficDailyDao.class))) {
            // Traced: alice at 100 ends with 3+2=5 requests and 100+50=150 bytes. Bob's two merges
            // with a null redirect land in one row with 2 requests. Alice at 200, with a different
            // origin and repo, gets a row of her own, for three rows in total.
            dao.insert(traffic(100, "alice", "", "virt", "rem", 3, 100));
            dao.additiveMerge(traffic(100, "alice", "", "virt", "rem", 2, 50));
            dao.additiveMerge(traffic(100, "bob", null, "virt", "rem", 1, 10));
            dao.additiveMerge(traffic(100, "bob", null, "virt", "rem", 1, 10));
            dao.additiveMerge(traffic(200, "alice", "", "other", "loc", 1, 1));
            // A null entity is accepted and writes nothing.
            dao.insert(null);

            // The range 100 to 100 includes its bounds.
            RepoTrafficStatsEntity alice = dao.getByActorAndDateRange("alice", 100, 100).get(0);
            assertEquals(List.of(5L, 150L, "virtual", "maven"), List.of(alice.requestCount(),
                    alice.totalTransferredSize(), alice.originRepoType(), alice.packageType()));
            assertEquals(List.of(2L), dao.getByActorAndDateRange("bob", 0, 200).stream()
                    .map(RepoTrafficStatsEntity::requestCount).toList());
            // Origin "virt" matches alice and bob at 100 but not alice at 200, whose origin is
            // "other".
            assertEquals(2, dao.getByOriginRepoKeyAndDateRange("virt", 0, 200).size());
            assertEquals(List.of(200L, 100L, 100L), dao.getByDateRange(0, 200).stream()
                    .map(RepoTrafficStatsEntity::updateTime).toList());
            // The lookup matches the repo key "loc" and returns the row whose origin is "other".
            assertEquals(List.of("other"), dao.getByResolvedRepoKey("loc", 0, 200).stream()
                    .map(RepoTrafficStatsEntity::originRepoKey).toList());
            // The two rows at 100 are removed and the row at exactly 200 stays.
            dao.deleteByThresholdTime(200);
            assertEquals(List.of(200L), dao.getByDateRange(0, 1000).stream()
                    .map(RepoTrafficStatsEntity::updateTime).toList());
        }
    }

    @Test
    void storesTrafficSummaryWithoutHoldingConnections() {
        TrafficSummaryDao dao = bean(TrafficSummaryDao.class);
        // The totals are the sum of upload and download: 4+6=10 requests and 400+600=1000 bytes.
        dao.insert(new TrafficSummaryEntity(0, 100, 10, 4, 6, 1000, 400, 600));
        dao.insert(new TrafficSummaryEntity(0, 200, 1, 1, 0, 5, 5, 0));
        dao.insert(null);
        TrafficSummaryEntity first = dao.getByDateRange(100, 100).get(0);
        assertEquals(List.of(10L, 4L, 6L, 1000L, 400L, 600L), List.of(first.totalRequests(), first.uploadRequests(),
                first.downloadRequests(), first.totalBytes(), first.uploadBytes(), first.downloadBytes()));
        // More reads than the pool has connections: each read gives its connection back.
        for (int i = 0; i < 25; i++) {
            assertEquals(List.of(200L, 100L), dao.getByDateRange(0, 200).stream().map(TrafficSummaryEntity::time).toList());
        }
        // As with the stats tables, the row at 100 goes and the row at exactly 200 is kept.
        dao.deleteByThresholdTime(200);
        assertEquals(List.of(200L), dao.getByDateRange(0, 1000).stream().map(TrafficSummaryEntity::time).toList());
    }
}
