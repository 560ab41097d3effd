/*
 * Exercises the storage event DAO against the test database: events are written singly and in
 * bulk, read back in insertion order with cursor paging, counted, looked up as the latest row per
 * sha1, and removed by sha1, by cursor and all at once. After each test the bulk-size property and
 * every event row are cleared, so each test starts with an empty table and default batching.
 */
package org.talleto.storage.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.event.dao.StorageEventsDao;
import org.talleto.storage.event.StorageEventInfo;

class StorageEventsTest extends StorageTestBase {

    /**
     * Three distinct 40-character sha1 values; A is written twice in the first test, so the
     * per-sha1 lookups and deletes have an older and a newer row to tell apart.
     */
    private static final String A = "a".repeat(40);
    private static final String B = "b".repeat(40);
    private static final String C = "c".repeat(40);

    @AfterEach
    void deleteRows() throws Exception {
        // Without this, the bulk size of 2 set in batchesAndMissingData would stay in force for
        // later tests in the same JVM.
        System.clearProperty(ConstantValues.dbOperationsBulkSize.getPropertyName());
        bean(StorageEventsDao.class).deleteAll();
    }

    /**
     * The size doubles as the row's marker and its path ("a/10" for size 10), so every assertion
     * can identify rows by size alone.
     */
    private static StorageEventInfo event(String sha1, long size) {
        return new StorageEventInfo(0, 1, EventType.delete, sha1, "f".repeat(64), size,
                new StorageEventInfo.Data("libs", "a/" + size));
    }

    private static List<Long> sizes(List<StorageEventInfo> events) {
        return events.stream().map(StorageEventInfo::size).toList();
    }

    @Test
    void storageEventQueue() throws Exception {
        StorageEventsDao dao = bean(StorageEventsDao.class);
        long before = System.currentTimeMillis();
        dao.create(event(A, 10));
        dao.createBulk(List.of(event(B, 20), event(A, 30), event(C, 40)));
        assertEquals(4, dao.getEventsCount());

        // A cursor of 0 returns every event; the single create precedes the bulk insert, so
        // insertion order gives sizes 10, 20, 30, 40.
        List<StorageEventInfo> all = dao.loadEventsByParams(0, 10);
        assertEquals(List.of(10L, 20L, 30L, 40L), sizes(all));
        StorageEventInfo first = all.get(0);
        assertEquals(List.of(EventType.delete, A, "f".repeat(64), new StorageEventInfo.Data("libs", "a/10")),
                List.of(first.type(), first.sha1(), first.sha256(), first.data()));
        assertTrue(first.timestamp() >= before);
        // Passing the first event's id as cursor returns only later events, excluding the cursor
        // row itself, and the limit of 2 cuts 20, 30, 40 down to 20 and 30.
        assertEquals(List.of(20L, 30L), sizes(dao.loadEventsByParams(first.eventId(), 2)));
        assertEquals(3, dao.countEventsByParams(first.eventId()));
        // One row per sha1 that exists: A's newer event (30) instead of 10, B's only event (20),
        // and nothing for "none"; the sort is there because the result order is not asserted.
        assertEquals(List.of(20L, 30L), sizes(dao.getLatestEventsBySHA1(List.of(A, B, "none")).stream()
                .sorted(Comparator.comparing(StorageEventInfo::size)).toList()));

        // Removes only the older A event (size 10) and keeps the newest one (30), so exactly one
        // row is deleted.
        assertEquals(1, dao.deleteAllPreviousBySHA1(A));
        assertEquals(List.of(20L, 30L, 40L), sizes(dao.loadEventsByParams(0, 10)));
        // all.get(2) is the size-30 event; afterwards only 40 is left, so rows up to and including
        // the cursor id are removed.
        dao.deleteByCursor(all.get(2).eventId());
        assertEquals(List.of(40L), sizes(dao.loadEventsByParams(0, 10)));
        // B is already gone at this point, so a sha1 with no rows is accepted and only C's event
        // is removed.
        dao.deleteEventsBySha1(List.of(C, B));
        assertEquals(0, dao.getEventsCount());
        dao.create(event(A, 50));
        dao.deleteAll();
        assertEquals(0, dao.getEventsCount());
    }

    @Test
    void batchesAndMissingData() throws Exception {
        // With a bulk size of 2, the five events below are written in batches of 2, 2 and 1, and
        // their order still comes back intact.
        System.setProperty(ConstantValues.dbOperationsBulkSize.getPropertyName(), "2");
        StorageEventsDao dao = bean(StorageEventsDao.class);
        dao.createBulk(List.of(event(A, 1), event(B, 2), event(C, 3), event(A, 4), event(B, 5)));
        dao.createBulk(List.of());
        // A null sha256 and null data are both accepted, and the data reads back as null.
        dao.create(new StorageEventInfo(0, 0, EventType.create, C, null, 6, null));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), sizes(dao.loadEventsByParams(0, 100)));
        assertEquals(null, dao.loadEventsByParams(0, 100).get(5).data());
        // The latest per sha1 is C's size-6 create (after its bulk row 3), B's 5 and A's 4.
        assertEquals(List.of(4L, 5L, 6L), sizes(dao.getLatestEventsBySHA1(List.of(C, B, A)).stream()
                .sorted(Comparator.comparing(StorageEventInfo::size)).toList()));
        assertEquals(List.of(), dao.getLatestEventsBySHA1(List.of()));
        dao.deleteEventsBySha1(List.of(A, B, C));
        assertEquals(0, dao.getEventsCount());
    }
}
