package org.talleto.storage.db.event.entity;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.JsonUtils;
import org.talleto.mirror.DeleteEventHintType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The hints of a node event, kept as JSON in {@code node_events.hints}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventRecordHints {
    private DeleteEventHintType deleteHint;

    /**
     * @return null for a null or blank column
     */
    public static EventRecordHints fromJson(String json) {
        return StringUtils.isBlank(json) ? null : JsonUtils.getInstance().readValue(json, EventRecordHints.class);
    }
}
