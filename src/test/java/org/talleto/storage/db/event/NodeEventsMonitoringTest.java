/*
 * Seeds node_event_cursor and node_events, then checks the monitoring queries: status counts for
 * federated cursors, lag per mirror, and pending events per repo split by type. Events are added
 * with the insertEvent helper from NodeEventsErrorsTest. Cleanup empties both tables after each
 * test.
 */
package org.talleto.storage.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.storage.db.event.NodeEventsErrorsTest.insertEvent;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.event.dao.NodeEventsAndNodeEventCursorDao;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.event.EventsTypesStatusInfo;
import org.talleto.storage.event.cursor.RawMirrorLagInfo;

class NodeEventsMonitoringTest extends StorageTestBase {

    /**
     * Hint JSON marking an event as a file delete.
     */
    private static final String FILE_HINT = "{\"deleteHint\":\"file_delete\"}";

    @AfterEach
    void deleteRows() throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM node_event_cursor");
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM node_events");
    }

    private static void insertCursor(String operatorId, long marker, String type, String status) throws Exception {
        bean(ArtifactoryJdbcHelper.class).executeUpdate(
                "INSERT INTO node_event_cursor (operator_id, event_marker, type, status) VALUES (?, ?, ?, ?)",
                operatorId, marker, type, status);
    }

    @Test
    void federatedMirrorMonitoring() throws Exception {
        long now = System.currentTimeMillis();
        // A marker is the last processed event id, so libs at 1 has event 2 as its next event.
        insertCursor("libs-federated_replication", 1, "FEDERATED_REPLICATION", "HEALTHY");
        insertCursor("docs-federated_replication", 5, "FEDERATED_REPLICATION", "HEALTHY");
        insertCursor("old-federated_replication", 0, "FEDERATED_REPLICATION", "STOPPED");
        insertCursor("meta", 0, "METADATA_EVENTS", "HEALTHY");
        insertEvent(1, now - 9000, 1, "libs/done.jar", null, "libs");
        insertEvent(2, now - 5000, 1, "libs/a.jar", null, "libs");
        insertEvent(3, now - 4000, 3, "libs/b.jar", FILE_HINT, "libs");
        insertEvent(4, now - 3000, 4, "libs/c.jar", null, null);
        insertEvent(5, now - 3000, 2, "docs/d.txt", null, "docs");
        NodeEventsAndNodeEventCursorDao dao = bean(NodeEventsAndNodeEventCursorDao.class);

        Map<String, Integer> statuses = dao.getFederatedRepoStatuses();
        // The map has eight status keys and includes statuses with no cursors, such as DISABLED at
        // 0. The METADATA_EVENTS cursor is not counted, so HEALTHY is 2.
        assertEquals(8, statuses.size());
        assertEquals(List.of(2, 1, 0), List.of(statuses.get("HEALTHY"), statuses.get("STOPPED"), statuses.get("DISABLED")));

        List<RawMirrorLagInfo> lags = dao.getMirrorsLag();
        // The STOPPED cursor is absent from the lag list.
        assertEquals(List.of("libs-federated_replication", "docs-federated_replication"),
                lags.stream().map(RawMirrorLagInfo::operatorId).toList());
        // Event 2 at now-5000 is next for libs, and the lag is at least 5000 because it is
        // measured on a later clock.
        assertEquals(now - 5000, lags.get(0).tsNextEvent());
        assertTrue(lags.get(0).lagMs() >= 5000);
        // docs has already processed event 5, its last event, so there is no next event and both
        // values are 0.
        assertEquals(new RawMirrorLagInfo("docs-federated_replication", 0, 0), lags.get(1));

        // Events 2 (type 1) and 3 (type 3 with a file hint) count for libs. Event 4 has a null
        // repo and event 5 belongs to docs, so the type-2 and type-4 counts stay 0. The lag is
        // exactly 5000 because now is passed in.
        List<EventsTypesStatusInfo> pending = dao.getEventsTypesStatus("libs", now);
        assertEquals(1, pending.size());
        EventsTypesStatusInfo libs = pending.get(0);
        assertEquals(List.of("libs-federated_replication", "HEALTHY", 1L, 0L, 1L, 0L, now - 5000, 5000L),
                List.of(libs.operatorId(), libs.status(), libs.type1(), libs.type2(), libs.type3(), libs.type4(),
                        libs.tsNextEvent(), libs.lagMs()));
    }

    @Test
    void lagAndPendingCountsRules() throws Exception {
        long now = System.currentTimeMillis();
        insertCursor("libs-federated_replication", 0, "FEDERATED_REPLICATION", "HEALTHY");
        // Status SYNC is counted in no status bucket and gets no lag entry.
        insertCursor("bad-federated_replication", 0, "FEDERATED_REPLICATION", "SYNC");
        // the next event lies in the future; a folder-delete hint still counts, other hints do not
        insertEvent(1, now + 60_000, 3, "libs/f", "{\"deleteHint\":\"folder_delete\"}", "libs");
        insertEvent(2, now + 60_000, 1, "libs/g", null, "libs");
        insertEvent(3, now - 1000, 1, "libs/h", "{}", "libs");
        NodeEventsAndNodeEventCursorDao dao = bean(NodeEventsAndNodeEventCursorDao.class);

        // The next libs event lies in the future, so the lag entry has zeros.
        assertEquals(List.of(new RawMirrorLagInfo("libs-federated_replication", 0, 0)), dao.getMirrorsLag());
        assertTrue(dao.getFederatedRepoStatuses().values().stream().mapToInt(Integer::intValue).sum() == 1);
        // At now+120000, the future events 1 and 2 count, while event 3 is excluded by its empty
        // hint. The lag is (now+120000) minus (now+60000), which is 60000.
        EventsTypesStatusInfo later = dao.getEventsTypesStatus("libs", now + 120_000).get(0);
        assertEquals(List.of(1L, 1L, now + 60_000, 60_000L),
                List.of(later.type1(), later.type3(), later.tsNextEvent(), later.lagMs()));
        // At now, the future events are not due yet and event 3 is still excluded, so every value
        // is 0.
        EventsTypesStatusInfo before = dao.getEventsTypesStatus("libs", now).get(0);
        assertEquals(List.of(0L, 0L, 0L, 0L), List.of(before.type1(), before.type3(), before.tsNextEvent(), before.lagMs()));
    }
}
