/*
 * Pairs a policy key with one run id of that policy.
 */
package org.talleto.storage.db.policy.cleanup;

import lombok.Builder;

@Builder(toBuilder = true)
public record CleanupRunPolicyKeyAndRunId(String policyKey, int policyRunId) {
}
