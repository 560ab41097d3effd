/*
 * Converts node-event errors between three forms with static methods only: NodeEventsErrorInfo,
 * the stored NodeEventsErrorsDBO row, and EventInfo. The row holds the event type as an int code
 * and the path as a string. EventType.fromCode/code and RepoPathFactory.create/toPath translate
 * these two fields in each direction. The errorId exists only on the row side, so writing needs it
 * from the caller.
 */
package org.talleto.storage.db.event.error.service;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.event.EventType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorsDBO;

public final class ErrorInfoConverter {

    private ErrorInfoConverter() {
    }

    /**
     * errorId is not copied into the result, and a null eventId stays null.
     */
    public static NodeEventsErrorInfo toErrorInfo(NodeEventsErrorsDBO record) {
        return NodeEventsErrorInfo.builder()
                .eventCategory(record.getEventCategory())
                .eventType(EventType.fromCode(record.getEventType()))
                .path(RepoPathFactory.create(record.getPath()))
                .operationKey(record.getOperationKey())
                .eventTime(record.getEventTime())
                .eventId(record.getEventId())
                .errorCount(record.getErrorCount())
                .errorMessage(record.getErrorMessage())
                .firstErrorTime(record.getFirstErrorTime())
                .lastErrorTime(record.getLastErrorTime())
                .build();
    }

    /**
     * errorId is taken from the caller rather than errorInfo; eventType and path must be non-null,
     * since code() and toPath() are called on them.
     */
    public static NodeEventsErrorsDBO toDBO(long errorId, NodeEventsErrorInfo errorInfo) {
        return NodeEventsErrorsDBO.builder()
                .errorId(errorId)
                .eventCategory(errorInfo.getEventCategory())
                .eventType(errorInfo.getEventType().code())
                .path(errorInfo.getPath().toPath())
                .operationKey(errorInfo.getOperationKey())
                .eventTime(errorInfo.getEventTime())
                .eventId(errorInfo.getEventId())
                .errorCount(errorInfo.getErrorCount())
                .errorMessage(errorInfo.getErrorMessage())
                .firstErrorTime(errorInfo.getFirstErrorTime())
                .lastErrorTime(errorInfo.getLastErrorTime())
                .build();
    }

    /**
     * Keeps list order and size, mapping each error to exactly one EventInfo.
     */
    public static List<EventInfo> toEventInfos(List<NodeEventsErrorInfo> errors) {
        return errors.stream().map(ErrorInfoConverter::toEventInfo).collect(Collectors.toList());
    }

    /**
     * Carries only path, event time, type and event id; a null eventId becomes -1L, so an error
     * stored without an event id yields an EventInfo with eventId -1.
     */
    private static EventInfo toEventInfo(NodeEventsErrorInfo errorInfo) {
        return EventInfo.builder()
                .path(errorInfo.getPath().toPath())
                .timestamp(errorInfo.getEventTime())
                .type(errorInfo.getEventType())
                .eventId(errorInfo.getEventId() != null ? errorInfo.getEventId() : -1L)
                .build();
    }
}
