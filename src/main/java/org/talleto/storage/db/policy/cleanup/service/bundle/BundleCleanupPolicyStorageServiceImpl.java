/*
 * Stores and reads release bundle cleanup policies through the shared PolicyDao, converting
 * between BundleCleanupPolicy and DbPolicy rows with PolicyMapper. Insert and getByKey run
 * CleanupPolicyStorageSharedUtils' release bundle assertion before a row is written or mapped,
 * while listing and counting narrow the query to the cleanup type code and the release bundle item
 * type code. Any SQLException from the DAO is rethrown as StorageException naming the key or
 * filter. Update, disableAll and existsByKey are handed to the shared utilities together with this
 * class's dao.
 */
package org.talleto.storage.db.policy.cleanup.service.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicy;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicyConfig;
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
public class BundleCleanupPolicyStorageServiceImpl implements BundleCleanupPolicyStorageService {

    /**
     * Injected through the Lombok-generated constructor, and the only state this class keeps; its
     * queries take type codes as arguments, so each method narrows by code or checks the row
     * itself.
     */
    private final PolicyDao dao;

    @Override
    public boolean insert(BundleCleanupPolicy policy) {
        try {
            // The domain object is checked first and the mapped row again after mapping. This way
            // a wrong type on the policy, or one that appears in mapping, is caught before
            // dao.insert is reached.
            PolicyValidator.validateBeforeInsert(policy);
            CleanupPolicyStorageSharedUtils.assertReleaseBundleCleanupPolicy(policy);

            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            CleanupPolicyStorageSharedUtils.assertReleaseBundleCleanupPolicy(dbPolicy);

            // Only SQLException is caught here, so anything thrown by the validation or assertion
            // calls above reaches the caller unchanged.
            return dao.insert(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to insert new release bundle cleanup policy with key: " +
                    policy.getKey(), e);
        }
    }

    @Override
    public boolean update(BundleCleanupPolicy policy) {
        return CleanupPolicyStorageSharedUtils.update(dao, policy);
    }

    @Override
    public void disableAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig) {
        CleanupPolicyStorageSharedUtils.disableAll(dao, policyKeys, updateAllPoliciesConfig);
    }

    @Override
    public Optional<BundleCleanupPolicy> getByKey(String policyKey) {
        try {
            // The lookup gets only the key, so the returned row is passed through the release
            // bundle assertion before it is mapped; no row yields an empty Optional.
            Optional<DbPolicy> dbPolicyOptional = dao.getByKey(policyKey);
            if (dbPolicyOptional.isEmpty()) {
                return Optional.empty();
            }
            DbPolicy dbPolicy = dbPolicyOptional.get();
            CleanupPolicyStorageSharedUtils.assertReleaseBundleCleanupPolicy(dbPolicy);

            // The mapper fills a fresh BundleCleanupPolicy and is told to build its config as
            // BundleCleanupPolicyConfig.
            return Optional.of(PolicyMapper.dbPolicyToPolicy(dbPolicy, new BundleCleanupPolicy(),
                    BundleCleanupPolicyConfig.class));
        } catch (SQLException e) {
            throw new StorageException("Unable to get release bundle cleanup policy by key: " + policyKey, e);
        }
    }

    @Override
    public boolean deleteByKey(String policyKey) {
        try {
            // Only the key goes to the DAO; this method makes no type check before deleting.
            return dao.deleteByKey(policyKey);
        } catch (SQLException e) {
            throw new StorageException("Unable to delete release bundle cleanup policy by key: " + policyKey, e);
        }
    }

    @Override
    public List<BundleCleanupPolicy> getAll() {
        try {
            // No per-row assertion is run, since the query already filters by both codes; no
            // matches give an empty list, and Stream.toList returns an unmodifiable one.
            return dao.findByPolicyTypeAndItemType(PolicyType.CLEANUP.getCode(), PolicyItemType.RELEASE_BUNDLE.getCode())
                    .stream()
                    .map(dbPolicy -> PolicyMapper.dbPolicyToPolicy(dbPolicy, new BundleCleanupPolicy(),
                            BundleCleanupPolicyConfig.class))
                    .toList();
        } catch (SQLException e) {
            // Unlike the single-key methods, the two list queries log the failure before
            // rethrowing.
            String errMsg = "Unable to find policies by type and item type";
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public List<BundleCleanupPolicy> findByPolicyKeyFilter(String policyKeyFilter) {
        try {
            // The DAO takes a set of item type codes; here it is a one-element set, so only
            // release bundle rows match the key filter.
            return dao.findByTypeAndItemTypesAndPolicyKeyFilter(PolicyType.CLEANUP.getCode(),
                            Set.of(PolicyItemType.RELEASE_BUNDLE.getCode()), policyKeyFilter).stream()
                    .map(dbPolicy ->
                            PolicyMapper.dbPolicyToPolicy(dbPolicy, new BundleCleanupPolicy(),
                                    BundleCleanupPolicyConfig.class))
                    .toList();
        } catch (SQLException e) {
            String errMsg = "Unable to find policies by policy key filter: " + policyKeyFilter;
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public boolean existsByKey(String policyKey) {
        return CleanupPolicyStorageSharedUtils.existsByKey(dao, policyKey);
    }

    @Override
    public long getTotalCount() {
        try {
            // Counts with the same two codes as getAll, so the total matches that list's size for
            // the same data.
            return dao.countByPolicyTypeAndItemType(PolicyType.CLEANUP.getCode(), PolicyItemType.RELEASE_BUNDLE.getCode());
        } catch (SQLException e) {
            throw new StorageException("Unable to count total amount of release bundle cleanup policies", e);
        }
    }
}
