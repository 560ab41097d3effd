package org.talleto.storage.db.aql.stats;

import org.talleto.common.ConstantValues;

/**
 * Immutable payload for one AQL execution queued to {@link AqlQueryStatsManager}.
 *
 * @param checksum Checksum of the executed template.
 * @param template Normalized template (placeholders only).
 * @param sampleQuery Concrete executed query.
 * @param durationMs Execution duration in milliseconds.
 * @param rowsCount Rows materialized by the SQL execution.
 */
public record AqlStatsEvent(String checksum, String template, String sampleQuery, long durationMs, long rowsCount) {

    /** Suffix appended to any captured {@code template} or {@code sampleQuery} that exceeded the configured cap. */
    static final String LOG_TRUNCATED_SUFFIX = "...[truncated]";

    /** Caps {@code template} and {@code sampleQuery} at {@link ConstantValues#aqlStatisticsLogFieldMaxChars}. */
    public AqlStatsEvent {
        // Runs on every construction, including the report sentinel; a null template or sample
        // becomes "", so the getters never return null.
        template = capForStorage(template);
        sampleQuery = capForStorage(sampleQuery);
    }

    /**
     * Returns an empty string for {@code null}, {@code s} truncated with {@link #LOG_TRUNCATED_SUFFIX} when
     * oversized, otherwise {@code s} untouched.
     */
    private static String capForStorage(String s) {
        if (s == null) {
            return "";
        }
        // Read on each construction, so a changed cap applies to new events only.
        int cap = ConstantValues.aqlStatisticsLogFieldMaxChars.getInt();
        if (s.length() <= cap) {
            return s;
        }
        // The result is cap plus 14 suffix characters, e.g. cap 10 on a 25-character string gives
        // 24 characters. The cap must not be negative.
        return s.substring(0, cap) + LOG_TRUNCATED_SUFFIX;
    }
}
