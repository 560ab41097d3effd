/*
 * Implements build cleanup policy storage on top of the generic PolicyDao, converting between
 * BuildCleanupPolicy and the DbPolicy entity with PolicyMapper. Inserts and key lookups check the
 * build cleanup type through CleanupPolicyStorageSharedUtils. List and count queries instead
 * filter rows by the cleanup policy type and build item type codes. Update, bulk disable and the
 * existence check are handed to the shared utilities, and the remaining methods turn an
 * SQLException into a StorageException.
 */
package org.talleto.storage.db.policy.cleanup.service.build;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicy;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicyConfig;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.PolicyMapper;
import org.talleto.storage.db.policy.PolicyValidator;
import org.talleto.storage.db.policy.cleanup.service.CleanupPolicyStorageSharedUtils;
import org.talleto.storage.db.policy.dao.PolicyDao;
import org.talleto.storage.db.policy.entity.DbPolicy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BuildCleanupPolicyStorageServiceImpl implements BuildCleanupPolicyStorageService {
    /**
     * Filled by the Lombok-generated constructor for this final field, used by every method and
     * passed into the shared utilities.
     */
    private final PolicyDao dao;

    @Override
    public boolean insert(BuildCleanupPolicy policy) {
        try {
            // The domain policy is validated and type-checked before mapping, and the mapped
            // DbPolicy is checked again, so the assertion covers both the input and what is
            // actually written.
            PolicyValidator.validateBeforeInsert(policy);
            CleanupPolicyStorageSharedUtils.assertBuildCleanupPolicy(policy);

            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            CleanupPolicyStorageSharedUtils.assertBuildCleanupPolicy(dbPolicy);
            return dao.insert(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to insert new build cleanup policy with key: " + policy.getKey(), e);
        }
    }

    @Override
    public boolean update(BuildCleanupPolicy policy) {
        return CleanupPolicyStorageSharedUtils.update(dao, policy);
    }

    @Override
    public void disableAll(List<String> policies, UpdateAllPoliciesConfig config) {
        CleanupPolicyStorageSharedUtils.disableAll(dao, policies, config);
    }

    @Override
    public Optional<BuildCleanupPolicy> getByKey(String key) {
        try {
            Optional<DbPolicy> dbPolicyOptional = dao.getByKey(key);
            // A missing key gives an empty Optional rather than an exception.
            if (dbPolicyOptional.isEmpty()) {
                return Optional.empty();
            }
            DbPolicy dbPolicy = dbPolicyOptional.get();
            // The stored row is type-checked before mapping, because the key lookup alone does not
            // restrict the policy type.
            CleanupPolicyStorageSharedUtils.assertBuildCleanupPolicy(dbPolicy);

            return Optional.of(PolicyMapper.dbPolicyToPolicy(dbPolicy, new BuildCleanupPolicy(), BuildCleanupPolicyConfig.class));
        } catch (SQLException e) {
            throw new StorageException("Unable to get build cleanup policy by key: " + key, e);
        }
    }

    @Override
    public boolean deleteByKey(String key) {
        try {
            return dao.deleteByKey(key);
        } catch (SQLException e) {
            throw new StorageException("Unable to delete build cleanup policy by key: " + key, e);
        }
    }

    @Override
    public List<BuildCleanupPolicy> getAll() {
        try {
            // Rows are selected by the type and item type codes, so no per-row assertion is made
            // here; each row is mapped into a fresh BuildCleanupPolicy with a
            // BuildCleanupPolicyConfig.
            return dao.findByPolicyTypeAndItemType(PolicyType.CLEANUP.getCode(), PolicyItemType.BUILD.getCode()).stream()
                    .map(dbPolicy -> PolicyMapper.dbPolicyToPolicy(dbPolicy, new BuildCleanupPolicy(), BuildCleanupPolicyConfig.class))
                    .toList();
        } catch (SQLException e) {
            // Only this method logs before rethrowing; the others just wrap the SQLException.
            String errMsg = "Unable to find policies by type and item type";
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public boolean existsByKey(String key) {
        return CleanupPolicyStorageSharedUtils.existsByKey(dao, key);
    }

    @Override
    public long getTotalCount() {
        try {
            // Uses the same cleanup and build codes as getAll.
            return dao.countByPolicyTypeAndItemType(PolicyType.CLEANUP.getCode(), PolicyItemType.BUILD.getCode());
        } catch (SQLException e) {
            throw new StorageException("Unable to count total amount of build cleanup policies", e);
        }
    }
}
