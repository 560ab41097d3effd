package org.talleto.storage.db.event.error.service;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.talleto.event.EventType;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.model.RepoAndCategory;

public interface NodeEventsErrorsStorageService {
    /**
     * Adds a new record. Changing an existing one goes through update or updateById.
     */
    void add(NodeEventsErrorInfo error);

    /**
     * Retrieves all errors for a given repo.
     *
     * @param repoKey the repo key
     * @return all errors for a given repo
     */
    List<NodeEventsErrorInfo> getErrors(String repoKey);

    /**
     * Retrieves all errors for a given repo and category up to the given number of errors.
     *
     * @param repoKey       the repo key
     * @param eventCategory the category to match
     * @param count         the maximal number of errors to return
     * @return all errors for a given repo and category up to the given number of errors
     */
    List<NodeEventsErrorInfo> getErrors(String repoKey, String eventCategory, Integer count);

    /**
     * Retrieves all errors for a given repo and category
     *
     * @param repoKey       the repo key
     * @param eventCategory the category to match
     * @return all errors for a given repo and category
     */
    @Nonnull
    List<NodeEventsErrorInfo> getErrors(String repoKey, String eventCategory);

    /**
     * Retrieves the error for a given repo, event type and path.
     *
     * @param repoKey   the repo key
     * @param eventType the event type to match
     * @param path      the path to match
     * @return the matching error, if any
     */
    Optional<NodeEventsErrorInfo> getError(String repoKey, EventType eventType, String path);

    /**
     * Retrieves the error for a given repo, event type, path and operation key.
     *
     * @param repoKey      the repo key
     * @param eventType    the event type to match
     * @param path         the path to match
     * @param operationKey the operation key to match
     * @return the matching error, if any
     */
    Optional<NodeEventsErrorInfo> getError(String repoKey, EventType eventType, String path, String operationKey);

    /**
     * Remove a specific error.
     *
     * @param errorId the error id to match
     * @return true if deleted false otherwise
     */
    boolean delete(long errorId);

    /**
     * Remove a specific error.
     *
     * @param error the error to match
     * @return true if deleted false otherwise
     */
    boolean delete(NodeEventsErrorInfo error);

    /**
     * Remove a specific error.
     *
     * @param repoKey   the repo to match
     * @param eventType the event type to match
     * @param path      the path to match
     * @param category  the category to match
     * @return true if deleted false otherwise
     */
    boolean delete(String repoKey, EventType eventType, String path, String category);

    /**
     * Remove a specific error.
     *
     * @param repoKey   the repo to match
     * @param eventType the event type to match
     * @param path      the path to match
     * @return true if deleted false otherwise
     */
    boolean delete(String repoKey, EventType eventType, String path);

    /**
     * Remove all errors for a given repo.
     *
     * @param repoKey  the repo to match
     * @param category optional category to match
     */
    int deleteAll(String repoKey, String category);

    /**
     * Remove all errors for a given parent path
     *
     * @param repoKey   the repo to match
     * @param eventType the event type to match
     * @param path      the parent path to match
     */
    int deleteAll(String repoKey, EventType eventType, String path);

    /**
     * Update an existing error.
     *
     * @param error the error to match
     */
    int update(NodeEventsErrorInfo error);

    /**
     * Update an existing error.
     *
     * @param error   the error to match
     * @param errorId the error id to match
     */
    int updateById(NodeEventsErrorInfo error, long errorId);

    /**
     * Delete all errors up to eventId
     *
     * @param eventId the last event id to remove
     * @return number of removed records
     */
    int deleteBeforeWithEventId(long eventId);

    /**
     * Retrieve either the first erroneous time with event (i.e. repairable error) or the timestamp from the last processed
     * event including all events without errors
     *
     * @return earliest repairable erroneous event timestamp
     */
    long getFirstEventErrorTimestampWithEventId();

    /**
     * Retrieves the repositories with at least one erroneous NodeEvent along with their categories.
     *
     * @return erroneous repositories along with their categories
     */
    @Nonnull
    Set<RepoAndCategory> getErroneousRepos();
}
