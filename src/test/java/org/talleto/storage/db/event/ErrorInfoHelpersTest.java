/*
 * Checks pure conversion helpers for node-event errors and cursors. Error info is converted to a
 * database object and back, and to event infos. The factory methods that create, update and reset
 * error records are tested, as is the cursor mapper in both directions, including null input.
 */
package org.talleto.storage.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.event.EventType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.event.entity.DbNodeEventCursor;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;
import org.talleto.storage.db.event.error.factory.NodeEventsErrorInfoFactory;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorsDBO;
import org.talleto.storage.db.event.error.service.ErrorInfoConverter;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.event.service.mapper.NodeEventCursorMapperImpl;

class ErrorInfoHelpersTest extends StorageTestBase {

    @Test
    void converterFactoryAndCursorMapperRoundTrips() {
        NodeEventsErrorInfo info = NodeEventsErrorInfoFactory.create("cat", EventType.props,
                RepoPathFactory.create("libs/a/b.jar"), "op", null, 10, 2, "failed", 5, 20);
        NodeEventsErrorsDBO dbo = ErrorInfoConverter.toDBO(7, info);
        // The database object carries the error id given, the props event type as code 4, and the
        // path as a string.
        assertEquals(List.of(7L, 4, "libs/a/b.jar"), List.of(dbo.getErrorId(), dbo.getEventType(), dbo.getPath()));
        assertEquals(info, ErrorInfoConverter.toErrorInfo(dbo));
        // A missing event id becomes -1 in EventInfo while an explicit 3 is kept; the event time
        // of 10 is carried over unchanged.
        assertEquals(List.of(new EventInfo(-1, 10, EventType.props, "libs/a/b.jar", null),
                        new EventInfo(3, 10, EventType.props, "libs/a/b.jar", null)),
                ErrorInfoConverter.toEventInfos(List.of(info, info.toBuilder().eventId(3L).build())));

        EventInfo event = new EventInfo(3, 10, EventType.delete, "libs/a", null);
        EventAndErrorInfo fresh = NodeEventsErrorInfoFactory.createNew(event, 100);
        // A new record has id 0, count 1, and the error time passed in, here 100, as its first
        // error time.
        assertEquals(List.of(0L, 1, 100L), List.of(fresh.getErrorId(), fresh.getErrorCount(), fresh.getFirstErrorTime()));
        EventAndErrorInfo stored = EventAndErrorInfo.builder().eventInfo(event).errorId(9).errorCount(3)
                .firstErrorTime(50).build();
        // updateExisting raises the count from 3 to 4 and keeps the id and first error time;
        // resetExisting sets the count to 0 and keeps the rest.
        assertEquals(EventAndErrorInfo.builder().eventInfo(event).errorId(9).errorCount(4).firstErrorTime(50).build(),
                NodeEventsErrorInfoFactory.updateExisting(stored));
        assertEquals(EventAndErrorInfo.builder().eventInfo(event).errorId(9).errorCount(0).firstErrorTime(50).build(),
                NodeEventsErrorInfoFactory.resetExisting(stored));

        NodeEventCursorMapperImpl mapper = new NodeEventCursorMapperImpl();
        NodeEventCursor cursor = new NodeEventCursor("libs-federated_replication", 12L,
                NodeEventCursorType.FEDERATED_REPLICATION, NodeEventCursorStatus.OUT_OF_SYNC, 99L);
        DbNodeEventCursor db = mapper.nodeEventCursorToDbNodeEventCursor(cursor);
        // Operator id, marker, status and last-updated time are copied unchanged.
        assertEquals(List.of("libs-federated_replication", 12L, NodeEventCursorStatus.OUT_OF_SYNC, 99L),
                List.of(db.getOperatorId(), db.getEventMarker(), db.getStatus(), db.getLastUpdated()));
        assertEquals(cursor, mapper.dbNodeEventCursorToNodeEventCursor(db));
        // Null maps to null in both directions.
        assertNull(mapper.dbNodeEventCursorToNodeEventCursor(null));
        assertNull(mapper.nodeEventCursorToDbNodeEventCursor(null));
    }
}
