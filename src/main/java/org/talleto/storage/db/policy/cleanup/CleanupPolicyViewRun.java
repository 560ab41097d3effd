/*
 * Immutable summary of one cleanup policy run, built through the Lombok-generated builder.
 */
package org.talleto.storage.db.policy.cleanup;

import lombok.Builder;

@Builder
public record CleanupPolicyViewRun(
    int runId,
    String policyKey,
    String type,
    long startTime,
    boolean dryRun,
    String status,
    long totalItems
) {
}
