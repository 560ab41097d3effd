/*
 * Static helpers that build error records. One copies event and error details into a
 * NodeEventsErrorInfo. The others start, bump or zero the error count of an EventAndErrorInfo
 * while keeping its event and first error time.
 */
package org.talleto.storage.db.event.error.factory;

import jakarta.annotation.Nullable;

import org.talleto.event.EventType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;

public final class NodeEventsErrorInfoFactory {
    private NodeEventsErrorInfoFactory() {
        // Hide the utility class constructor
    }

    /**
     * Copies each argument into the field of the same name, except that errMsg becomes
     * errorMessage and repoPath becomes path; eventId may be null.
     */
    public static NodeEventsErrorInfo create(String eventCategory, EventType eventType, RepoPath repoPath,
            String operationKey, @Nullable Long eventId, long eventTime, int errorCount, String errMsg, long firstErrorTime,
            long lastErrorTime) {
        return NodeEventsErrorInfo.builder()
                .eventCategory(eventCategory)
                .errorCount(errorCount)
                .errorMessage(errMsg)
                .operationKey(operationKey)
                .firstErrorTime(firstErrorTime)
                .lastErrorTime(lastErrorTime)
                .eventType(eventType)
                .eventTime(eventTime)
                .eventId(eventId)
                .path(repoPath)
                .build();
    }

    /**
     * Starts a record at one error; errorId is never set here, so the builder leaves it at 0.
     */
    public static EventAndErrorInfo createNew(EventInfo eventInfo, long currentTime) {
        return EventAndErrorInfo.builder().eventInfo(eventInfo)
                .firstErrorTime(currentTime)
                .errorCount(1)
                .build();
    }


    /**
     * Returns a new record and leaves the argument unchanged, keeping its event, id and first
     * error time; a count of 3 comes back as 4.
     */
    public static EventAndErrorInfo updateExisting(EventAndErrorInfo error) {
        return EventAndErrorInfo.builder().eventInfo(error.getEventInfo())
                .errorId(error.getErrorId())
                .firstErrorTime(error.getFirstErrorTime())
                .errorCount(error.getErrorCount() + 1)
                .build();
    }

    /**
     * Keeps the same event, id and first error time but sets the count to 0.
     */
    public static EventAndErrorInfo resetExisting(EventAndErrorInfo error) {
        return EventAndErrorInfo.builder().eventInfo(error.getEventInfo())
                .errorId(error.getErrorId())
                .firstErrorTime(error.getFirstErrorTime())
                .errorCount(0)
                .build();
    }
}
