/*
 * Enumerates the states a node event cursor can be in and resolves a name to its constant by
 * exact, case-sensitive match.
 */
package org.talleto.storage.db.event.entity.enums;

import jakarta.annotation.Nullable;

public enum NodeEventCursorStatus {
    HEALTHY, PENDING_FS, FS_RUNNING, OUT_OF_SYNC, EXHAUSTED, DISABLED, DISABLED_BY_SYSTEM, STOPPED;

    public static NodeEventCursorStatus forName(@Nullable String name){
        for(NodeEventCursorStatus eventStatus : values()) {
            if (eventStatus.name().equals(name)) {
                return eventStatus;
            }
        }
        // Null, blank, unknown or differently cased names all end here, so callers must handle
        // null.
        return null;
    }
}
