package org.talleto.repo.event;

import org.talleto.event.EventType;
import org.talleto.storage.db.event.entity.EventRecordHints;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A node event: what happened to which path ({@code <repoKey>/<path>}) and when.
 */
@Value
@Builder
@AllArgsConstructor
public class EventInfo {
    long eventId;
    long timestamp;
    EventType type;
    String path;
    EventRecordHints hints;
}
