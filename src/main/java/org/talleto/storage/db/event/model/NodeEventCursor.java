/*
 * A mutable Lombok data holder for a cursor's operator id, event marker, type, status and
 * last-updated time, with a builder, an all-arguments constructor and an empty constructor.
 */
package org.talleto.storage.db.event.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NodeEventCursor {

    private String operatorId;
    private Long eventMarker;
    private NodeEventCursorType type;
    private NodeEventCursorStatus status;
    private Long lastUpdated;

    public NodeEventCursor(@NonNull String operatorId, @NonNull Long eventMarker, @NonNull NodeEventCursorType type) {
        this.operatorId = operatorId;
        this.eventMarker = eventMarker;
        this.type = type;
    }
}
