/*
 * Exercises the remote repository statistics DAOs against the test database. The hourly and daily
 * tables share one contract of insert, update, upsert, additive merge, range queries and threshold
 * deletes. The status-code table adds aggregation types and batch inserts. Each test writes rows
 * through the DAOs and reads them back to pin ordering, filtering and merge arithmetic, and an
 * after-each hook empties all three tables so tests don't see each other's rows.
 */
package org.talleto.storage.db.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.jfrog.storage.DbType;
import org.junit.jupiter.api.Test;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.remote.stats.dao.AbstractRemoteRepoStatsDao;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsDailyDao;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsHourlyDao;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsStatusDao;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsStatusEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class RemoteRepoStatsTest extends StorageTestBase {

    @AfterEach
    void deleteRows() {
        // Long.MAX_VALUE is above any update time, and the delete keeps only rows at or past the
        // threshold, so every row is cleared.
        List.of(bean(RemoteRepoStatsHourlyDao.class), bean(RemoteRepoStatsDailyDao.class))
                .forEach(dao -> dao.deleteByThresholdTime(Long.MAX_VALUE));
        bean(RemoteRepoStatsStatusDao.class).deleteByThresholdTime(Long.MAX_VALUE);
    }

    /**
     * Builds a GET row whose 2xx count equals its request count and whose 4xx count is 1, so
     * merged status counts can be checked against request totals; transfer rate starts at 7.
     */
    static RemoteRepoStatsEntity stats(String repo, String pkg, long time, long requests, long timeMs, long max,
            long ttfb, long size) {
        return RemoteRepoStatsEntity.builder().repositoryKey(repo).repoPackageType(pkg).updateTime(time)
                .totalRequestCount(requests).totalResponseTimeMs(timeMs).maxResponseTimeMs(max).ttfbAvg(ttfb)
                .totalResponseSize(size).status2xxCount(requests).status4xxCount(1).httpMethod("GET").transferRate(7)
                .build();
    }

    @Test
    void storesAndQueriesHourlyAndDailyStats() {
        for (AbstractRemoteRepoStatsDao dao : List.of(bean(RemoteRepoStatsHourlyDao.class),
                bean(RemoteRepoStatsDailyDao.class))) {
            dao.insert(stats("r1", "maven", 100, 4, 2000, 50, 100, 3000));
            // Same repository, time and method as the row above, so a plain insert hits the key
            // and fails instead of merging.
            assertThrows(StorageException.class, () -> dao.insert(stats("r1", "maven", 100, 1, 1, 1, 1, 1)));
            dao.update(stats("r1", "maven", 100, 4, 1000, 40, 100, 3000));
            // The first upsert creates the row at 200 and the second replaces it, so the later
            // read sees 2 requests and ttfb 20, not sums.
            dao.upsert(stats("r1", "maven", 200, 1, 10, 10, 10, 10));
            dao.upsert(stats("r1", "maven", 200, 2, 20, 20, 20, 20));
            dao.insert(stats("r2", "npm", 300, 1, 1, 1, 1, 1));
            // A null entity is accepted and writes nothing; the counts below still see three rows.
            dao.insert(null);
            assertTrue(dao.exists("r1", 100, "GET"));
            assertFalse(dao.exists("r1", 100, "PUT"));
            // Both range ends are inclusive, and rows come back newest first.
            assertEquals(List.of(200L, 100L), dao.getByRepositoryKeyAndTimeRange("r1", 100, 200).stream()
                    .map(RemoteRepoStatsEntity::updateTime).toList());
            assertEquals(List.of(2L, 20L), List.of(dao.getByRepositoryKeyAndTimeRange("r1", 200, 200).get(0)
                    .totalRequestCount(), dao.getByRepositoryKeyAndTimeRange("r1", 200, 200).get(0).ttfbAvg()));
            assertEquals(1000L, dao.getByRepositoryKeyAndTimeRange("r1", 100, 100).get(0).totalResponseTimeMs());
            assertEquals(3, dao.getByTimeRange(0, 300).size());
            // A null repository list applies no repository filter, so only the package list
            // narrows the result.
            assertEquals(List.of(300L), dao.getByTimeRange(0, 300, null, List.of("npm")).stream()
                    .map(RemoteRepoStatsEntity::updateTime).toList());
            // Unknown keys in the filter are harmless: r1 matches its two rows and x matches
            // nothing.
            assertEquals(2, dao.getByTimeRange(0, 300, List.of("r1", "x"), List.of("maven", "npm")).size());
            // Rows before the threshold go, and the row at exactly 200 stays.
            dao.deleteByThresholdTime(200);
            assertEquals(List.of(300L, 200L), dao.getByTimeRange(0, 1000).stream()
                    .map(RemoteRepoStatsEntity::updateTime).toList());
        }
    }

    @Test
    void additiveMergeSumsAndWeighsTheRow() {
        RemoteRepoStatsHourlyDao dao = bean(RemoteRepoStatsHourlyDao.class);
        // The three merges land in one row keyed by repository and time. Counts and sizes add up,
        // the max response time takes the larger value, and an empty or null package type leaves
        // the stored one as it is.
        dao.additiveMerge(stats("m", "maven", 100, 4, 2000, 50, 100, 3000));
        dao.additiveMerge(stats("m", "", 100, 1, 500, 80, 200, 2000));
        dao.additiveMerge(stats("m", null, 100, 0, 0, 10, 0, 0));
        RemoteRepoStatsEntity row = dao.getByRepositoryKeyAndTimeRange("m", 100, 100).get(0);
        // ttfb is the request-weighted mean (400 + 200) / 5; transfer rate is 5000 bytes over 2500 ms.
        assertEquals(List.of("maven", 5L, 2500L, 80L, 120L, 5000L, 5L, 3L, 2000L),
                List.of(row.repoPackageType(), row.totalRequestCount(), row.totalResponseTimeMs(),
                        row.maxResponseTimeMs(), row.ttfbAvg(), row.totalResponseSize(), row.status2xxCount(),
                        row.status4xxCount(), row.transferRate()));
        // A non-empty package type does overwrite the stored one, even when every counter is zero.
        dao.additiveMerge(stats("m", "gradle", 100, 0, 0, 0, 0, 0));
        assertEquals("gradle", dao.getByRepositoryKeyAndTimeRange("m", 100, 100).get(0).repoPackageType());
        // With zero requests and zero time the weighted values aren't recomputed: ttfb stays 0 and
        // the transfer rate keeps the given 7.
        dao.additiveMerge(stats("z", "npm", 100, 0, 0, 0, 0, 0));
        assertEquals(List.of(0L, 7L), List.of(dao.getByRepositoryKeyAndTimeRange("z", 0, 100).get(0).ttfbAvg(),
                dao.getByRepositoryKeyAndTimeRange("z", 0, 100).get(0).transferRate()));
    }

    static RemoteRepoStatsStatusEntity status(String repo, String pkg, long time, String agg, int code, long count) {
        return RemoteRepoStatsStatusEntity.builder().repositoryKey(repo).repoPackageType(pkg).updateTime(time)
                .aggregationType(agg).statusCode(code).requestCount(count).httpMethod("GET").build();
    }

    @Test
    void storesAndQueriesStatusBreakdown() {
        RemoteRepoStatsStatusDao dao = bean(RemoteRepoStatsStatusDao.class);
        dao.insert(status("a", "maven", 100, "HOURLY", 200, 3));
        dao.insertBatch(List.of(status("a", "maven", 200, "HOURLY", 404, 1), status("b", "npm", 100, "HOURLY", 200, 2),
                status("a", "maven", 100, "DAILY", 200, 9)));
        assertThrows(StorageException.class, () -> dao.insert(status("a", "maven", 100, "HOURLY", 200, 1)));
        // Merges into the HOURLY 200 row inserted first: 3 + 4 gives 7, and the empty package type
        // keeps maven.
        dao.additiveMerge(status("a", "", 100, "HOURLY", 200, 4));
        dao.additiveMerge(status("a", "maven", 100, "HOURLY", 500, 1));

        // The three rows at 100 are HOURLY 200, HOURLY 500 and DAILY 200, since aggregation type
        // is no filter here.
        assertEquals(List.of(200L, 100L, 100L, 100L), dao.getByRepositoryKeyAndTimeRange("a", 0, 200).stream()
                .map(RemoteRepoStatsStatusEntity::updateTime).toList());
        List<RemoteRepoStatsStatusEntity> hourly = dao.getByAggregationType("a", 100, 100, "HOURLY");
        assertEquals(List.of(200, 500), hourly.stream().map(RemoteRepoStatsStatusEntity::statusCode).sorted().toList());
        RemoteRepoStatsStatusEntity merged = hourly.stream().filter(e -> e.statusCode() == 200).findFirst().orElseThrow();
        assertEquals(List.of("maven", 7L), List.of(merged.repoPackageType(), merged.requestCount()));
        // Four HOURLY rows fall in 0..200, and the three rows for a come back before the one for
        // b.
        assertEquals(List.of("a", "a", "a", "b"), dao.getByTimeRangeAndAggregationType(0, 200, "HOURLY").stream()
                .map(RemoteRepoStatsStatusEntity::repositoryKey).toList());
        assertEquals(List.of(100L, 100L), dao.getByTimeRangeAndAggregationType(0, 150, "HOURLY", List.of("a"),
                List.of("maven")).stream().map(RemoteRepoStatsStatusEntity::updateTime).toList());
        // An empty repository list applies no repository filter, so the npm row of b is found.
        assertEquals(1, dao.getByTimeRangeAndAggregationType(0, 200, "HOURLY", List.of(), List.of("npm")).size());
        dao.deleteByThresholdTime(200);
        assertEquals(List.of(404), dao.getByRepositoryKeyAndTimeRange("a", 0, 1000).stream()
                .map(RemoteRepoStatsStatusEntity::statusCode).toList());
    }

    @Test
    void mergeOnOtherDatabasesAddsOnKeyClashOnly() {
        // Built with a MySQL database type on the shared JDBC helper, so additiveMerge takes its
        // path for other databases, which adds counts only when the insert clashes with an
        // existing key.
        RemoteRepoStatsStatusDao dao = new RemoteRepoStatsStatusDao(bean(ArtifactoryJdbcHelper.class),
                new ArtifactoryDbProperties(DbType.MYSQL, "", "", ""));
        dao.additiveMerge(status("a", "maven", 100, "HOURLY", 200, 3));
        dao.additiveMerge(status("a", "maven", 100, "HOURLY", 200, 4));
        assertEquals(7, dao.getByAggregationType("a", 100, 100, "HOURLY").get(0).requestCount());
        // A value the column can't hold is no key clash: the failure reaches the caller.
        assertThrows(StorageException.class,
                () -> dao.additiveMerge(status("a", "m".repeat(65), 200, "HOURLY", 200, 1)));
    }
}
