/*
 * Storage contract for policy rows. Most of its lookups and writes are narrowed by a policy type
 * and an item type, and reads return the raw DbPolicy row.
 */
package org.talleto.storage.db.policy.retention.service.packages;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.talleto.policy.Policy;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.storage.db.policy.entity.DbPolicy;

public interface PackagePolicyStorageService {
    List<DbPolicy> getAll(PolicyType policyType, PolicyItemType policyItemType);

    boolean insert(Policy<?> policy, PolicyType policyType, PolicyItemType policyItemType);

    List<DbPolicy> findByPartialPolicyKey(String partialPolicyKey, PolicyType policyType, PolicyItemType policyItemType);

    /**
     * Accepts several item types at once, unlike findByPartialPolicyKey, which takes a single one.
     */
    List<DbPolicy> findByPartialPolicyKeyAndItemTypes(String partialPolicyKey, PolicyType policyType, Set<PolicyItemType> itemTypes);

    Optional<DbPolicy> getByKey(String policyKey, PolicyType policyType, PolicyItemType policyItemType);

    /**
     * Takes only a key, with no type or item type, so its signature does not narrow it to one kind
     * of policy.
     */
    boolean deleteByKey(String policyKey);

    boolean update(Policy<?> policy, PolicyType policyType, PolicyItemType policyItemType);

    void disableAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig);

    boolean existsByKey(String policyKey);

    long getTotalCount(PolicyType policyType, PolicyItemType policyItemType);
}
