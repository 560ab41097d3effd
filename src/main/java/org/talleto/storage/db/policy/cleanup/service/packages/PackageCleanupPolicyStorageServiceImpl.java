/*
 * Stores and reads package cleanup policies through PolicyDao, converting between
 * PackageCleanupPolicy and DbPolicy rows with PolicyMapper. Each operation is written out here
 * rather than delegated. Two private overloads of assertPolicyAndItemType check that a domain
 * policy or a DB row is a cleanup policy of package item type, throwing IllegalArgumentException
 * otherwise. Every DAO call turns its SQLException into a StorageException; list queries and
 * counts pass the cleanup and package codes to the DAO instead of checking rows.
 */
package org.talleto.storage.db.policy.cleanup.service.packages;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicyConfig;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.PolicyMapper;
import org.talleto.storage.db.policy.PolicyValidator;
import org.talleto.storage.db.policy.dao.PolicyDao;
import org.talleto.storage.db.policy.entity.DbPolicy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PackageCleanupPolicyStorageServiceImpl implements PackageCleanupPolicyStorageService {

    /**
     * Injected through the Lombok-generated constructor; the DAO is queried with type and item
     * type codes, so the class narrows each read by code or by assertion.
     */
    private final PolicyDao dao;

    @Override
    public boolean insert(PackageCleanupPolicy policy) {
        try {
            // Validation, then the domain check, then mapping and the row check, all run before
            // the DAO is touched. A policy of the wrong kind therefore throws
            // IllegalArgumentException and writes nothing.
            PolicyValidator.validateBeforeInsert(policy);
            assertPolicyAndItemType(policy);

            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            assertPolicyAndItemType(dbPolicy);

            return dao.insert(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to insert new package cleanup policy with key: " + policy.getKey(), e);
        }
    }

    @Override
    public boolean update(PackageCleanupPolicy policy) {
        try {
            // Update applies update-time validation and checks only the mapped row, not the domain
            // object; the row check still stops a non-package or non-cleanup policy before
            // dao.update.
            PolicyValidator.validateBeforeUpdate(policy);

            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            assertPolicyAndItemType(dbPolicy);

            return dao.update(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to update package cleanup policy by key: " + policy.getKey(), e);
        }
    }

    @Override
    public void disableAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig) {
        try {
            // Keys and config go straight to the DAO with no check of which kind of policy each
            // key belongs to.
            dao.updateAll(policyKeys, updateAllPoliciesConfig);
        } catch (SQLException e) {
            throw new StorageException("Unable to update package cleanup policies: ", e);
        }
    }

    @Override
    public Optional<PackageCleanupPolicy> getByKey(String policyKey) {
        try {
            // The lookup gets only the key, so the row is checked before mapping. For example, a
            // key holding a release bundle policy throws IllegalArgumentException instead of
            // returning empty.
            Optional<DbPolicy> dbPolicyOptional = dao.getByKey(policyKey);
            if (dbPolicyOptional.isEmpty()) {
                return Optional.empty();
            }
            DbPolicy dbPolicy = dbPolicyOptional.get();
            assertPolicyAndItemType(dbPolicy);

            return Optional.of(PolicyMapper.dbPolicyToPolicy(dbPolicy, new PackageCleanupPolicy(),
                    PackageCleanupPolicyConfig.class));
        } catch (SQLException e) {
            throw new StorageException("Unable to get package cleanup policy by key: " + policyKey, e);
        }
    }

    @Override
    public boolean deleteByKey(String policyKey) {
        try {
            // No type check is made; only the key reaches the DAO.
            return dao.deleteByKey(policyKey);
        } catch (SQLException e) {
            throw new StorageException("Unable to delete package cleanup policy by key: " + policyKey, e);
        }
    }

    @Override
    public List<PackageCleanupPolicy> getAll() {
        try {
            // Filtering happens in the query by both codes, so rows are mapped without the
            // assertion; no matches give an empty, unmodifiable list.
            return dao.findByPolicyTypeAndItemType(PolicyType.CLEANUP.getCode(), PolicyItemType.PACKAGE.getCode())
                    .stream()
                    .map(dbPolicy -> PolicyMapper.dbPolicyToPolicy(dbPolicy, new PackageCleanupPolicy(),
                            PackageCleanupPolicyConfig.class))
                    .toList();
        } catch (SQLException e) {
            String errMsg = "Unable to find policies by type and item type";
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public List<PackageCleanupPolicy> findByPolicyKeyFilter(String policyKeyFilter) {
        try {
            // A one-element set of item type codes limits key filter matches to package rows.
            return dao.findByTypeAndItemTypesAndPolicyKeyFilter(PolicyType.CLEANUP.getCode(),
                            Set.of(PolicyItemType.PACKAGE.getCode()), policyKeyFilter).stream()
                    .map(dbPolicy ->
                            PolicyMapper.dbPolicyToPolicy(dbPolicy, new PackageCleanupPolicy(),
                                    PackageCleanupPolicyConfig.class))
                    .toList();
        } catch (SQLException e) {
            String errMsg = "Unable to find policies by policy key filter: " + policyKeyFilter;
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public boolean existsByKey(String policyKey) {
        try {
            // Only the key is passed, so the answer is not narrowed to package cleanup policies
            // here.
            return dao.existsByKey(policyKey);
        } catch (SQLException e) {
            throw new StorageException("Unable to check if policy exists by key: " + policyKey, e);
        }
    }

    @Override
    public long getTotalCount() {
        try {
            return dao.countByPolicyTypeAndItemType(PolicyType.CLEANUP.getCode(), PolicyItemType.PACKAGE.getCode());
        } catch (SQLException e) {
            throw new StorageException("Unable to count total amount of package cleanup policies", e);
        }
    }

    /**
     * The constants are compared with equals, so a null type or item type fails the check instead
     * of throwing NullPointerException. Type is checked first: a policy with type CLEANUP and item
     * type RELEASE_BUNDLE fails the second check, while one wrong in both reports the non-cleanup
     * message.
     */
    private void assertPolicyAndItemType(PackageCleanupPolicy policy) {
        if (!PolicyType.CLEANUP.equals(policy.getType())) {
            throw new IllegalArgumentException("Can't perform policy storage operation for policy " + policy.getKey() +
                    " with non-cleanup type");
        }
        if (!PolicyItemType.PACKAGE.equals(policy.getItemType())) {
            throw new IllegalArgumentException("Can't perform policy storage operation for policy " + policy.getKey() +
                    " with non-package type");
        }
    }

    /**
     * The row holds codes rather than enums, so each is compared with the constant's getCode.
     * Calling equals on the code means a null column fails the check, and the message names the
     * row's key.
     */
    private void assertPolicyAndItemType(DbPolicy dbPolicy) {
        if (!PolicyType.CLEANUP.getCode().equals(dbPolicy.type())) {
            throw new IllegalArgumentException("DB Policy with key " + dbPolicy.key() +
                    " can't be mapped since `type` is not `cleanup`");
        }
        if (!PolicyItemType.PACKAGE.getCode().equals(dbPolicy.itemType())) {
            throw new IllegalArgumentException("DB Policy with key " + dbPolicy.key() +
                    " can't be mapped since `item type` is not `package`");
        }
    }
}
