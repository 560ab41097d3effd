/*
 * Immutable record that bundles the filter, paging and sorting parameters for querying cleanup
 * policy runs, created either through its builder or through one of its two constructors.
 */
package org.talleto.storage.db.policy.cleanup;

import java.util.Set;

import lombok.Builder;

import org.talleto.policy.PolicyType;

/**
 * toBuilder = true lets a caller copy an existing request and change single components, such as
 * page, without restating the other twelve.
 */
@Builder(toBuilder = true)
public record CleanupPolicyRunRequest(
    Set<String> itemTypes,
    Long from,
    Long to,
    String policyKeyFilter,
    Set<String> policyKeys,
    Long page,
    Long pageSize,
    String sortBy,
    String sortOrder,
    String excludeBlankExecutions,
    Set<String> status,
    Set<Integer> runIds,
    PolicyType policyType
) {
    // Convenience constructor without a policy type (left null)
    public CleanupPolicyRunRequest(
        Set<String> itemTypes,
        Long from,
        Long to,
        String policyKeyFilter,
        Set<String> policyKeys,
        Long page,
        Long pageSize,
        String sortBy,
        String sortOrder,
        String excludeBlankExecutions,
        Set<String> status,
        Set<Integer> runIds
    ) {
        // Delegates to the canonical constructor so the twelve given values keep their positions
        // and only policyType is set to null.
        this(itemTypes, from, to, policyKeyFilter, policyKeys, page, pageSize,
            sortBy, sortOrder, excludeBlankExecutions, status, runIds, null);
    }
}
