package org.talleto.storage.db.event.entity;

import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;

import lombok.Builder;
import lombok.Value;

/**
 * A row of {@code node_event_cursor}: the last node event its operator has processed.
 */
@Value
@Builder(builderClassName = "Builder")
public class DbNodeEventCursor {
    String operatorId;
    Long eventMarker;
    NodeEventCursorType type;
    NodeEventCursorStatus status;
    Long lastUpdated;
}
