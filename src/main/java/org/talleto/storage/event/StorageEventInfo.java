package org.talleto.storage.event;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.JsonUtils;
import org.talleto.event.EventType;

/**
 * A change of a stored binary, queued in {@code storage_events}.
 *
 * @param size the binary's length in bytes
 * @param data what else is known of the change; may be null
 */
public record StorageEventInfo(long eventId, long timestamp, EventType type, String sha1, String sha256, long size,
                               Data data) {

    /**
     * Where the binary was referenced; kept as JSON in the event's {@code data} column.
     */
    public record Data(String repoKey, String path) {

        /**
         * @return null for null data
         */
        public static String toJson(Data data) {
            return data == null ? null : JsonUtils.getInstance().valueToString(data);
        }

        /**
         * @return null for a null or blank column
         */
        public static Data fromJson(String json) {
            return StringUtils.isBlank(json) ? null : JsonUtils.getInstance().readValue(json, Data.class);
        }
    }
}
