/*
 * Immutable row that pairs a cleanup run summary with the run's raw config bytes. It overrides the
 * record's equality, hashing and string form so that the byte array is compared and printed by
 * content.
 */
package org.talleto.storage.db.policy.cleanup.dao;

import org.talleto.storage.db.policy.cleanup.CleanupRunSummary;

/**
 * Row model pairing a {@link CleanupRunSummary} with its raw run config bytes.
 */
public record CleanupRunSummaryMigrationRow(CleanupRunSummary summary, byte[] runConfigBytes) {

    // Default equals/hashCode/toString compare array references for byte[],
    // which silently breaks record semantics. Override with Arrays.equals/hashCode.
    @Override
    public String toString() {
        // Arrays.toString prints each byte value, so two rows with equal content print the same
        // text, and a null array prints as "null".
        return "CleanupRunSummaryMigrationRow{" +
                "summary=" + summary +
                ", runConfigBytes=" + java.util.Arrays.toString(runConfigBytes) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CleanupRunSummaryMigrationRow that = (CleanupRunSummaryMigrationRow) o;
        return java.util.Objects.equals(summary, that.summary)
                && runConfigBytesEqual(runConfigBytes, that.runConfigBytes);
    }

    private static boolean runConfigBytesEqual(byte[] a, byte[] b) {
        // The same reference, including both arrays being null, counts as equal. Exactly one null
        // counts as unequal. Only then are the contents compared.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return java.util.Arrays.equals(a, b);
    }

    @Override
    public int hashCode() {
        int result = java.util.Objects.hashCode(summary);
        // Combines the two parts with the usual 31 multiplier, and a null array contributes 0.
        // Rows equal under equals therefore get the same hash, as long as the summary's own
        // hashCode agrees with its equals.
        result = 31 * result + runConfigBytesHashCode(runConfigBytes);
        return result;
    }

    private static int runConfigBytesHashCode(byte[] bytes) {
        return bytes == null ? 0 : java.util.Arrays.hashCode(bytes);
    }
}
