/*
 * Flattened error record for one event on a repository path, with its first and last error times;
 * @Value makes every field private and final, and toBuilder() copies an instance into a builder to
 * make changed copies.
 */
package org.talleto.storage.db.event.error.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import javax.annotation.Nonnegative;

import lombok.Builder;
import lombok.Value;

import org.talleto.event.EventType;
import org.talleto.repo.RepoPath;

@Value
@Builder(builderClassName = "Builder", toBuilder = true)
public class NodeEventsErrorInfo implements ErrorStatistics {
    @Nonnull
    String eventCategory;
    @Nonnull
    EventType eventType;
    @Nonnull
    RepoPath path;
    String operationKey;
    /**
     * Boxed so that an event without an id can be stored as null.
     */
    @Nullable
    Long eventId;
    @Nonnegative
    long eventTime;
    @Nonnegative
    int errorCount;
    @Nonnull
    String errorMessage;
    @Nonnegative
    long firstErrorTime;
    @Nonnegative
    long lastErrorTime;
}
