package org.talleto.storage.db.policy.dao;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.Builder;

import org.talleto.policy.PolicyType;

/**
 * Policy run search input criteria
 *
 * @param itemTypes              run item types
 * @param from                   start of the searched range
 * @param to                     end of the searched range
 * @param policyKey              Searched policy key
 * @param policyKeys             Searched policy keys
 * @param page                   Results page number
 * @param pageSize               number of items in page
 * @param sortBy                 which column to sort by
 * @param sortOrder              sort order
 * @param excludeBlankExecutions whether to exclude blank execution runs
 * @param status                 run status to filter results by
 * @param runIds                 search specific runs by id
 * @param policyType             policy type
 */
@Builder(toBuilder = true)
public record PolicyRunInput(Set<String> itemTypes, long from, long to, @Nullable String policyKey,
                             @Nullable Set<String> policyKeys, long page, long pageSize, String sortBy,
                             String sortOrder, String excludeBlankExecutions, Set<String> status,
                             Set<Integer> runIds, PolicyType policyType) {
}
