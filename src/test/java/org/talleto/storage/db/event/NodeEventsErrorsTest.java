/*
 * Tests the node-event error store against node_events_errors and node_events. It covers adding
 * errors, reading them with or without an operation-key filter, updating by key or id, deleting by
 * id, record, path, time or key, counting per key, argument checks, and the join that loads errors
 * with their events. insertEvent and error are package-visible so the monitoring test can reuse
 * them. Cleanup deletes errors before events, because errors can point at events.
 */
package org.talleto.storage.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.event.EventType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.event.error.dao.EventAndErrorInfoDao;
import org.talleto.storage.db.event.error.dao.NodeEventsErrorsDAO;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.model.RepoAndCategory;
import org.talleto.storage.db.event.error.service.NodeEventsErrorsStorageService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.event.EventErrorStatusInfo;

class NodeEventsErrorsTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM node_events_errors");
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM node_events");
    }

    /**
     * Raw insert with every column; hints is a JSON string or null, and repo may be null.
     */
    static void insertEvent(long id, long timestamp, int type, String path, String hints, String repo)
            throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("INSERT INTO node_events "
                + "(event_id, timestamp, event_type, path, hints, repo) VALUES (?, ?, ?, ?, ?, ?)",
                id, timestamp, type, path, hints, repo);
    }

    /**
     * Builds an error in category "cat" with count 1 and message "failed"; its first and last
     * error times equal the event time.
     */
    static NodeEventsErrorInfo error(EventType type, String path, String opKey, Long eventId, long time) {
        return NodeEventsErrorInfo.builder().eventCategory("cat").eventType(type).path(RepoPathFactory.create(path))
                .operationKey(opKey).eventId(eventId).eventTime(time).errorCount(1).errorMessage("failed")
                .firstErrorTime(time).lastErrorTime(time).build();
    }

    /**
     * Error info carries no generated id, so the stored row is looked up by category, type and
     * path.
     */
    private static long idOf(NodeEventsErrorInfo error) throws Exception {
        return bean(NodeEventsErrorsDAO.class).select("cat", error.getEventType(), error.getPath().toPath())
                .getErrorId();
    }

    @Test
    void errorStore() throws Exception {
        NodeEventsErrorsStorageService service = bean(NodeEventsErrorsStorageService.class);
        insertEvent(1, 100, 1, "libs/a.jar", null, "libs");
        NodeEventsErrorInfo a = error(EventType.create, "libs/a.jar", "op1", 1L, 100);
        NodeEventsErrorInfo b = error(EventType.delete, "docs/b.txt", "op2", null, 50);
        NodeEventsErrorInfo c = error(EventType.update, "libs/c.jar", "op1", null, 150);
        service.add(a);
        service.add(b);
        service.add(c);

        // Errors come back ordered by event time: b at 50, a at 100, c at 150.
        assertEquals(List.of(b, a, c), service.getErrors("cat"));
        assertEquals(List.of(a, c), service.getErrors("cat", "op1"));
        // The third argument caps the result at one error.
        assertEquals(1, service.getErrors("cat", "op1", 1).size());
        assertEquals(a, service.getError("cat", EventType.create, "libs/a.jar", "op1").orElseThrow());
        assertTrue(service.getError("cat", EventType.create, "libs/a.jar", "op2").isEmpty());
        // docs is absent although b's path starts with docs, so b, which has no event id,
        // contributes no repo.
        assertEquals(Set.of(new RepoAndCategory("libs", "cat")), service.getErroneousRepos());
        // Only a has an event id, so its time of 100 is the earliest.
        assertEquals(100, service.getFirstEventErrorTimestampWithEventId());

        NodeEventsErrorInfo again = a.toBuilder().errorCount(2).errorMessage("again").lastErrorTime(300).build();
        // The update matches one row and replaces its count, message and last error time.
        assertEquals(1, service.update(again));
        assertEquals(again, service.getError("cat", EventType.create, "libs/a.jar").orElseThrow());
        NodeEventsErrorInfo third = again.toBuilder().errorCount(3).build();
        // Updates by the generated id found through idOf.
        assertEquals(1, service.updateById(third, idOf(a)));
        assertEquals(third, service.getError("cat", EventType.create, "libs/a.jar").orElseThrow());

        assertTrue(service.delete(idOf(c)));
        assertTrue(service.delete(b));
        // b was already removed on the line above, so deleting it by path finds nothing and
        // returns false.
        assertFalse(service.delete("cat", EventType.delete, "docs/b.txt"));
        // The cutoff compares event time with a strict less-than: a at 100 survives cutoff 100 and
        // is removed by 101.
        assertEquals(0, service.deleteBeforeWithEventId(100));
        assertEquals(1, service.deleteBeforeWithEventId(101));
        service.add(a);
        service.add(c);
        // Adding the type narrows the delete to c; the key alone then removes a.
        assertEquals(1, service.deleteAll("cat", EventType.update, "op1"));
        assertEquals(1, service.deleteAll("cat", "op1"));
        assertTrue(service.getErrors("cat").isEmpty());
    }

    @Test
    void countErrorsPerOperationKeyWithThreeKeys() throws Exception {
        NodeEventsErrorsStorageService service = bean(NodeEventsErrorsStorageService.class);
        // Key k1 has two errors with counts 2 and 3, which sum to 5.
        service.add(error(EventType.create, "r/1", "k1", null, 10).toBuilder().errorCount(2).build());
        service.add(error(EventType.create, "r/2", "k1", null, 20).toBuilder().errorCount(3).build());
        service.add(error(EventType.create, "r/3", "k2", null, 10));
        service.add(error(EventType.create, "r/4", "k3", null, 99));
        service.add(error(EventType.create, "r/5", "k4", null, 10));

        NodeEventsErrorsDAO dao = bean(NodeEventsErrorsDAO.class);
        // Time bound 50 drops k3, whose only error is at 99, so k3 has no entry at all; k4 is not
        // requested. The map values have no fixed order, so they are sorted by key first.
        assertEquals(List.of(new EventErrorStatusInfo("k1", 5), new EventErrorStatusInfo("k2", 1)),
                dao.countEventErrorsByOperationKey(List.of("k1", "k2", "k3"), 50L).values().stream()
                        .sorted((x, y) -> x.getCursor().compareTo(y.getCursor())).toList());
        // An empty key list gives an empty map.
        assertTrue(dao.countEventErrorsByOperationKey(List.of(), 50L).isEmpty());
    }

    @Test
    void argumentChecksFiltersAndFailures() throws Exception {
        NodeEventsErrorsStorageService service = bean(NodeEventsErrorsStorageService.class);
        // Rejected before any write: a blank category, id 0, an empty key, a negative event id and
        // an empty message.
        assertThrows(IllegalArgumentException.class, () -> service.getErrors(" "));
        assertThrows(IllegalArgumentException.class, () -> service.delete(0));
        assertThrows(IllegalArgumentException.class, () -> service.deleteAll("cat", ""));
        assertThrows(IllegalArgumentException.class,
                () -> service.add(error(EventType.create, "r/a", "k", -1L, 1)));
        assertThrows(IllegalArgumentException.class,
                () -> service.add(error(EventType.create, "r/a", "k", null, 1).toBuilder().errorMessage("").build()));
        // an error tied to an event that is not in node_events
        assertThrows(StorageException.class, () -> service.add(error(EventType.create, "r/a", "k", 42L, 1)));

        NodeEventsErrorInfo x = error(EventType.create, "r/x", "k1", null, 1);
        service.add(x);
        // Two errors on the same path and type that differ only in operation key.
        service.add(error(EventType.create, "r/x", "k2", null, 2));
        // a blank key drops the key filter on reads; on deletes any non-null key filters
        assertTrue(service.getError("cat", EventType.create, "r/x", "").isPresent());
        assertFalse(service.delete("cat", EventType.create, "r/x", ""));
        // a null key updates every error of the path
        assertEquals(2, service.update(x.toBuilder().operationKey(null).errorMessage("both").build()));
        assertTrue(service.getErrors("cat").stream().allMatch(e -> e.getErrorMessage().equals("both")));
        // Deleting without a key removes both errors of the path.
        assertTrue(service.delete("cat", EventType.create, "r/x"));
    }

    @Test
    void errorEventsJoinedWithTheirEvents() throws Exception {
        // Event 1 is a delete with a file-delete hint, and event 2 is a create.
        insertEvent(1, 100, 3, "libs/a.jar", "{\"deleteHint\":\"file_delete\"}", "libs");
        insertEvent(2, 200, 1, "libs/b.jar", null, "libs");
        NodeEventsErrorsStorageService service = bean(NodeEventsErrorsStorageService.class);
        service.add(error(EventType.create, "libs/b.jar", "op", 2L, 200));
        service.add(error(EventType.delete, "libs/a.jar", "op", 1L, 100).toBuilder().errorCount(4).build());
        service.add(error(EventType.delete, "libs/a.jar", "other", 1L, 100));
        service.add(error(EventType.create, "libs/c.jar", "op", null, 100));

        EventAndErrorInfoDao dao = bean(EventAndErrorInfoDao.class);
        // Only errors with key op and an event id are loaded, ordered by event id. The "other" key
        // and c, which has no event id, are left out.
        List<EventAndErrorInfo> all = dao.loadErrorEvents("cat", "op", 0);
        assertEquals(List.of(1L, 2L), all.stream().map(e -> e.getEventInfo().getEventId()).toList());
        EventAndErrorInfo first = all.get(0);
        // The hint JSON surfaces as an enum named File, and the count 4 comes from the stored
        // error.
        assertEquals(List.of(EventType.delete, "libs/a.jar", "File", 4, 100L),
                List.of(first.getEventInfo().getType(), first.getEventInfo().getPath(),
                        first.getEventInfo().getHints().getDeleteHint().name(), first.getErrorCount(),
                        first.getFirstErrorTime()));
        assertTrue(first.getErrorId() > 0);
        // Raising the third argument from 0 to 1 leaves one row.
        assertEquals(1, dao.loadErrorEvents("cat", "op", 1).size());
        // Three op errors exist, but c has no event id and is not counted, which gives 2.
        assertEquals(2, dao.getErrorCount("cat", "op"));
    }
}
