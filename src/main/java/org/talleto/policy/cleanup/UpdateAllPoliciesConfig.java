package org.talleto.policy.cleanup;

/**
 * The values set on many policies at once.
 *
 * @param enabled    1 to enable the policies, 0 to disable them
 * @param modified   the modification time, epoch milliseconds
 * @param modifiedBy the user making the change
 */
public record UpdateAllPoliciesConfig(int enabled, long modified, String modifiedBy) {
}
