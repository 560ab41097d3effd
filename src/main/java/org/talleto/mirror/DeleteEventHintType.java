package org.talleto.mirror;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The hint a delete event carries; written into the event's hints JSON as its description.
 */
public enum DeleteEventHintType {
    File("file_delete"), Folder("folder_delete");

    private final String description;

    DeleteEventHintType(String description) {
        this.description = description;
    }

    @JsonValue
    public String getDescription() {
        return description;
    }
}
