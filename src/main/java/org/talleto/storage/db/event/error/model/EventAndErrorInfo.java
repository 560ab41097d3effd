/*
 * Error record for one event, with its id, count and first error time; with @Data and all-final
 * fields, Lombok generates getters, equality and toString but no setters.
 */
package org.talleto.storage.db.event.error.model;

import jakarta.annotation.Nonnull;

import javax.annotation.Nonnegative;

import lombok.Builder;
import lombok.Data;

import org.talleto.repo.event.EventInfo;

@Data
@Builder
public final class EventAndErrorInfo implements ErrorStatistics {
    @Nonnull
    private final EventInfo eventInfo;
    @Nonnegative
    private final long errorId;
    @Nonnegative
    private final int errorCount;
    @Nonnegative
    private final long firstErrorTime;
}
