/*
 * Immutable stored row for one node-event error, built by a Lombok builder whose toBuilder copies
 * it; eventId alone may be null.
 */
package org.talleto.storage.db.event.error.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder", toBuilder = true)
public class NodeEventsErrorsDBO {
    long errorId;
    String eventCategory;
    int eventType;
    String path;
    String operationKey;
    Long eventId;
    long eventTime;
    int errorCount;
    String errorMessage;
    long firstErrorTime;
    long lastErrorTime;
}
