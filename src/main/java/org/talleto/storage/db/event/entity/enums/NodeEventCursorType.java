package org.talleto.storage.db.event.entity.enums;

/**
 * What reads the node events through a cursor.
 */
public enum NodeEventCursorType {
    UNDEFINED, FEDERATED_REPLICATION, METADATA_EVENTS
}
