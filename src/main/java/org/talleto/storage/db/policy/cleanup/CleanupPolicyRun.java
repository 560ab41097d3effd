/*
 * Immutable record of one cleanup policy run: its ids, task type, start and end times, item
 * counts, cleaned size, status, trigger, manual and dry-run flags, and summary settings.
 */
package org.talleto.storage.db.policy.cleanup;

import lombok.Builder;

import org.talleto.storage.db.policy.PackageRunSummaryConfig;

@Builder
public record CleanupPolicyRun(int runId, String taskType, String policyKey, long startTime, long endTime,
                               long cleanedItems, long totalItems, long cleanedSize, String status, String triggeredBy,
                               boolean manual, boolean dryRun, int policyTaskId,
                               PackageRunSummaryConfig runSummaryConfig) {
}
