package org.talleto.storage.db.aql.stats;

import lombok.Getter;

/**
 * Aggregate of AQL executions matching one template checksum. Package-private — only
 * {@link AqlQueryStatsManager} touches it. Mutated only on the single background worker thread.
 */
@Getter
final class AqlStatsEntry {

    private final String checksum;
    private final String template;
    private final String sampleQuery;

    private long calls;
    private long totalMs;
    private long totalRows;
    /**
     * Starts at Long.MAX_VALUE so the first observation always sets it. applyEvent records an
     * observation right after creating an entry, so this value never appears in a report.
     */
    private long minMs = Long.MAX_VALUE;
    private long maxMs;

    AqlStatsEntry(String checksum, String template, String sampleQuery) {
        this.checksum = checksum;
        this.template = template;
        this.sampleQuery = sampleQuery;
    }

    /** Fold one execution into the aggregate. Single-threaded — only the worker thread calls this. */
    void recordObservation(long durationMs, long rowsCount) {
        if (durationMs < minMs) {
            minMs = durationMs;
        }
        if (durationMs > maxMs) {
            maxMs = durationMs;
        }
        calls++;
        totalMs += durationMs;
        totalRows += rowsCount;
    }
}
