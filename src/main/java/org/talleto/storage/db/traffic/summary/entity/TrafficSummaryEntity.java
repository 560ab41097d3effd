package org.talleto.storage.db.traffic.summary.entity;

import lombok.Builder;

/**
 * POJO Entity representing a record in the traffic_summary table.
 */
@Builder(toBuilder = true)
public record TrafficSummaryEntity(
        long id,
        /** Timestamp of the record */
        long time,
        /** Total number of requests */
        long totalRequests,
        /** Number of upload requests */
        long uploadRequests,
        /** Number of download requests */
        long downloadRequests,
        /** Total bytes transferred */
        long totalBytes,
        /** Total bytes uploaded */
        long uploadBytes,
        /** Total bytes downloaded */
        long downloadBytes
) {
}
