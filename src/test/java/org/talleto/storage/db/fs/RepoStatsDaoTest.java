/*
 * Tests the DAO that keeps, per repository key, a last-download time, a last-upload time and a
 * statistics-modified stamp, run against the shared storage from StorageTestBase. The first test
 * covers save, get, exists, upsert and the getAllByDelta query. The second pins the clock through
 * setCurrentTimeSupplier so it can check exact stamps, including that older or equal times leave a
 * row unchanged. Rows are deleted after each test, so the delta counts see only this test's rows.
 */
package org.talleto.storage.db.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.repo.RepoStatDto;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.RepoStatsDao;

class RepoStatsDaoTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        bean(RepoStatsDao.class).deleteAll();
    }

    @Test
    void savesReadsAndUpserts() throws Exception {
        RepoStatsDao dao = bean(RepoStatsDao.class);
        // One millisecond is taken off, so a stamp written in the same millisecond as the save
        // still counts as greater than before.
        long before = System.currentTimeMillis() - 1;
        dao.save("r1", stat(100, 200));
        RepoStatDto saved = dao.get("r1");
        assertEquals(List.of("r1", 100L, 200L), List.of(saved.getRepoKey(), saved.getLastDownloaded(), saved.getLastUploaded()));
        assertTrue(saved.getLastStatisticsModified() > before);
        assertTrue(dao.exists("r1"));
        assertFalse(dao.exists("r2"));
        // An unknown key gives null rather than an exception.
        assertNull(dao.get("r2"));

        dao.upsert("r2", stat(5, 0));
        dao.upsert("r1", stat(300, 400));
        assertEquals(List.of(300L, 400L), downUp(dao.get("r1")));
        assertEquals(List.of(5L, 0L), downUp(dao.get("r2")));
        // Both rows were written after before, and the table was emptied after the previous test,
        // so the count is exactly 2.
        assertEquals(2, dao.getAllByDelta(before).size());
    }

    @Test
    void updatesMoveForwardOnlyAndDeltaIsStrict() throws Exception {
        RepoStatsDao dao = bean(RepoStatsDao.class);
        // The DAO is a shared bean, so the fixed clock is put back to the system clock in the
        // finally block, even when an assertion fails.
        dao.setCurrentTimeSupplier(() -> 1000L);
        try {
            dao.save("r1", stat(100, 200));
            dao.setCurrentTimeSupplier(() -> 2000L);
            dao.update("r1", stat(50, 200));
            // an older download and an equal upload change nothing, not even the stamp
            assertEquals(List.of(100L, 200L), downUp(dao.get("r1")));
            assertEquals(1000L, dao.get("r1").getLastStatisticsModified());
            // The row's stamp is exactly 1000, so an empty result shows the delta comparison is
            // strictly greater.
            assertEquals(List.of(), dao.getAllByDelta(1000L));

            dao.update("r1", stat(0, 300));
            assertEquals(List.of(100L, 300L), downUp(dao.get("r1")));
            // The upload rising from 200 to 300 moves the stamp to 2000, which a delta since 1999
            // finds. The download stays 100 because 0 is older.
            assertEquals(List.of("r1"), dao.getAllByDelta(1999L).stream().map(RepoStatDto::getRepoKey).toList());
        } finally {
            dao.setCurrentTimeSupplier(System::currentTimeMillis);
        }
    }

    private static RepoStatDto stat(long downloaded, long uploaded) {
        return RepoStatDto.builder().lastDownloaded(downloaded).lastUploaded(uploaded).build();
    }

    private static List<Long> downUp(RepoStatDto stat) {
        return List.of(stat.getLastDownloaded(), stat.getLastUploaded());
    }
}
