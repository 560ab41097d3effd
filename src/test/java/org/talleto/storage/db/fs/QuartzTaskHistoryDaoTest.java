/*
 * Tests the task-history DAO: inserts that return increasing run ids, full and partial updates,
 * status-only updates, soft and hard deletes, lookups by external id or status, and bulk status
 * changes. The DAO's time supplier can be swapped so a soft delete stamps a known time. After each
 * test deleteAll empties the table.
 */
package org.talleto.storage.db.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.quartz.task.history.QuartzTaskHistoryInfo.Status.FAILED;
import static org.talleto.quartz.task.history.QuartzTaskHistoryInfo.Status.FINISHED;
import static org.talleto.quartz.task.history.QuartzTaskHistoryInfo.Status.RUNNING;
import static org.talleto.quartz.task.history.QuartzTaskHistoryInfo.Status.SCHEDULED;
import static org.talleto.quartz.task.history.QuartzTaskHistoryInfo.Status.STOPPED;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.QuartzTaskHistoryDao;
import org.talleto.storage.db.fs.entity.QuartzTaskHistoryRecord;

class QuartzTaskHistoryDaoTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        bean(QuartzTaskHistoryDao.class).deleteAll();
    }

    @Test
    void recordsTheRunsOfTasks() throws Exception {
        QuartzTaskHistoryDao dao = bean(QuartzTaskHistoryDao.class);
        // This constructor sets no finished date, and it reads back as -1; the record is also
        // stored as not deleted.
        int first = dao.insert(new QuartzTaskHistoryRecord("ext-1", "GC", RUNNING, "task-1", "server-1", true, "admin"));
        int second = dao.insert(QuartzTaskHistoryRecord.builder().externalId("ext-2").taskType("GC").status(SCHEDULED)
                .startedDate(10).lastModifiedDate(20).build());
        assertTrue(second > first);
        QuartzTaskHistoryRecord stored = dao.get(first);
        assertEquals(List.of("ext-1", "GC", RUNNING, "task-1", "server-1", "admin", -1L),
                List.of(stored.externalId(), stored.taskType(), stored.status(), stored.taskId(), stored.serverId(),
                        stored.username(), stored.finishedDate()));
        assertTrue(stored.manualTrigger());
        assertFalse(stored.deleted());

        assertTrue(dao.update(stored.toBuilder().finishedDate(500).lastModifiedDate(600).status(FINISHED)
                .statusMessage("done").build()));
        assertEquals(List.of(500L, 600L, FINISHED, "done"), dateStatusMessage(dao.get(first)));
        // The two-argument updateStatus changes only the status, so "boom" from this call remains
        // after the switch to STOPPED.
        assertTrue(dao.updateStatus(second, FAILED, "boom"));
        assertTrue(dao.updateStatus(second, STOPPED));
        assertEquals(List.of(STOPPED, "boom"), List.of(dao.get(second).status(), dao.get(second).statusMessage()));
        // A run id that does not exist reports false instead of throwing.
        assertFalse(dao.updateStatus(-5, STOPPED));
        assertEquals(Set.of(first, second), runIds(dao.getAllNonDeleted()));
        // Returns the record whose status is one of the given statuses, or null if no record
        // matches.
        assertEquals(first, dao.findByExternalIdAndStatusIsOneOf("ext-1", Set.of(FINISHED, FAILED)).runId());
        assertNull(dao.findByExternalIdAndStatusIsOneOf("ext-1", Set.of(RUNNING)));

        // A soft-deleted row is left out of getAllNonDeleted, but get still returns it with
        // deleted set.
        assertTrue(dao.softDelete(first));
        assertEquals(Set.of(second), runIds(dao.getAllNonDeleted()));
        assertTrue(dao.get(first).deleted());
        // A hard delete removes the row, so a second hard delete of the same id returns false.
        assertTrue(dao.hardDelete(second));
        assertNull(dao.get(second));
        assertFalse(dao.hardDelete(second));

        int third = dao.insert(new QuartzTaskHistoryRecord("ext-3", "GC", RUNNING, "t", "s", false, "u"));
        // Only the third run is RUNNING (the first is FINISHED, the second is gone), so exactly
        // one row becomes STOPPED.
        assertEquals(1, dao.updateToStatusWhereStatus(STOPPED, RUNNING));
        // The soft-deleted first run is updated too, and findByStatuses below still returns it.
        assertEquals(2, dao.updateStatusWhereRunIdIn(FAILED, Set.of(first, third)));
        assertEquals(Set.of(first, third), runIds(dao.findByStatuses(Set.of(FAILED, RUNNING))));
    }

    @Test
    void partialUpdatesDeletedRowsAndTheInclusiveCutoff() throws Exception {
        QuartzTaskHistoryDao dao = bean(QuartzTaskHistoryDao.class);
        int runId = dao.insert(QuartzTaskHistoryRecord.builder().externalId("e").status(RUNNING).startedDate(1)
                .finishedDate(2).lastModifiedDate(100).statusMessage("m").build());
        // -1 dates and a null status or message leave the columns as they are
        assertTrue(dao.update(QuartzTaskHistoryRecord.builder().runId(runId).startedDate(-1).lastModifiedDate(150)
                .build()));
        // startedDate stays 1 and finishedDate stays 2 because -1 was sent; only lastModifiedDate
        // changes, to 150.
        QuartzTaskHistoryRecord kept = dao.get(runId);
        assertEquals(List.of(1L, 2L, 150L, RUNNING, "m"), List.of(kept.startedDate(), kept.finishedDate(),
                kept.lastModifiedDate(), kept.status(), kept.statusMessage()));
        // A null message keeps "m", while the new status replaces RUNNING.
        assertTrue(dao.update(kept.toBuilder().status(SCHEDULED).statusMessage(null).build()));
        assertEquals(List.of(2L, 150L, SCHEDULED, "m"), dateStatusMessage(dao.get(runId)));

        int other = dao.insert(QuartzTaskHistoryRecord.builder().externalId("e").status(SCHEDULED)
                .lastModifiedDate(151).build());
        // A fixed clock of 150 pins the soft delete's timestamp; the finally block puts the real
        // clock back so later code is not affected.
        dao.setTimeSupplier(() -> 150L);
        try {
            dao.softDelete(runId);
        } finally {
            dao.setTimeSupplier(System::currentTimeMillis);
        }
        // a soft-deleted row is hidden from the external-id lookup but still changed by bulk updates
        assertEquals(other, dao.findByExternalIdAndStatusIsOneOf("e", Set.of(SCHEDULED)).runId());
        // The cutoff is inclusive: runId, last modified at 150, becomes FAILED, and other, at 151,
        // stays SCHEDULED.
        assertEquals(1, dao.updateToStatusWhereInStatusesAndLastModifiedBefore(FAILED, Set.of(SCHEDULED), 150));
        assertEquals(FAILED, dao.get(runId).status());
        assertEquals(SCHEDULED, dao.get(other).status());
    }

    private static List<Object> dateStatusMessage(QuartzTaskHistoryRecord record) {
        return List.of(record.finishedDate(), record.lastModifiedDate(), record.status(), record.statusMessage());
    }

    private static Set<Integer> runIds(Collection<QuartzTaskHistoryRecord> records) {
        return records.stream().map(QuartzTaskHistoryRecord::runId).collect(Collectors.toSet());
    }
}
