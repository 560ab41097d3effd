/*
 * Contract for storing and reading build cleanup policies by key, along with whole-set queries and
 * a bulk disable of named policies under an UpdateAllPoliciesConfig.
 */
package org.talleto.storage.db.policy.cleanup.service.build;

import java.util.List;
import java.util.Optional;

import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicy;

public interface BuildCleanupPolicyStorageService {
    boolean insert(BuildCleanupPolicy policy);

    boolean update(BuildCleanupPolicy policy);

    void disableAll(List<String> policies, UpdateAllPoliciesConfig config);

    Optional<BuildCleanupPolicy> getByKey(String key);

    boolean deleteByKey(String key);

    List<BuildCleanupPolicy> getAll();

    boolean existsByKey(String key);

    long getTotalCount();
}
