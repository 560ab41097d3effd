package org.talleto.storage.db.monitor;

/**
 * Immutable wrapper for a row in the {@code system_states} table.
 */
public record SystemStateRecord(
        String useCaseName,
        String id,
        long timestamp,
        String nodeId,
        String actor,
        String data) {}
