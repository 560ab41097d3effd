/*
 * Turns each PackagePolicyStorageService call into a PolicyDao call, passing enum codes instead of
 * enums and wrapping each checked SQLException in an unchecked StorageException. Writes first run
 * PolicyValidator, then map the domain Policy to a DbPolicy with PolicyMapper before handing it to
 * the DAO. Typed reads and writes check that a row's type and item type codes match the requested
 * ones. A mismatch throws IllegalArgumentException, which is not caught here and reaches the
 * caller unwrapped. The injected DAO is the only state.
 */
package org.talleto.storage.db.policy.retention.service.packages;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.policy.Policy;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.PolicyMapper;
import org.talleto.storage.db.policy.PolicyValidator;
import org.talleto.storage.db.policy.dao.PolicyDao;
import org.talleto.storage.db.policy.entity.DbPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PackagePolicyStorageServiceImpl implements PackagePolicyStorageService {
    private final PolicyDao dao;

    @Autowired
    public PackagePolicyStorageServiceImpl(PolicyDao dao) {
        this.dao = dao;
    }


    @Override
    public List<DbPolicy> getAll(final PolicyType policyType, final PolicyItemType policyItemType) {
        try {
            return dao.findByPolicyTypeAndItemType(policyType.getCode(), policyItemType.getCode());
        } catch (SQLException e) {
            // The find and insert methods log the error before wrapping it, while the key, update,
            // disable and count methods only wrap it.
            String errMsg = "Unable to find policies by type and item type";
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public boolean insert(Policy<?> policy, final PolicyType policyType, final PolicyItemType policyItemType) {
        try {
            PolicyValidator.validateBeforeInsert(policy);
            // Checks the domain policy's own type and item type before mapping, so a mismatched
            // policy is rejected without reaching the DAO.
            assertPolicyAndItemType(policy, policyType, policyItemType);
            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            // Checks again after mapping, so a row whose mapped codes differ from the requested
            // ones is rejected before it is written.
            assertPolicyAndItemType(dbPolicy, policyType, policyItemType);
            return dao.insert(dbPolicy);
        } catch (SQLException e) {
            String errMsg = "Unable to find policies by type and item type";
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public List<DbPolicy> findByPartialPolicyKey(String partialPolicyKey, final PolicyType policyType, final PolicyItemType policyItemType) {
        try {
            // A single item type is wrapped in a one-element set, so the same DAO filter query
            // serves both find methods.
            return dao.findByTypeAndItemTypesAndPolicyKeyFilter(policyType.getCode(), Set.of(policyItemType.getCode()), partialPolicyKey);
        } catch (SQLException e) {
            String errMsg = "Unable to find policies by policy key filter: " + partialPolicyKey;
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public List<DbPolicy> findByPartialPolicyKeyAndItemTypes(final String partialPolicyKey, final PolicyType policyType, final Set<PolicyItemType> itemTypes) {
        try {
            // Set.of rejects duplicates and nulls: two item types sharing a code throw
            // IllegalArgumentException, and a null code throws NullPointerException. An empty
            // itemTypes gives an empty set.
            return dao.findByTypeAndItemTypesAndPolicyKeyFilter(policyType.getCode(), Set.of(itemTypes.stream().map(PolicyItemType::getCode).toArray(String[]::new)), partialPolicyKey);
        } catch (SQLException e) {
            String errMsg = "Unable to find policies by policy key filter: " + partialPolicyKey;
            log.error(errMsg, e);
            throw new StorageException(errMsg, e);
        }
    }

    @Override
    public Optional<DbPolicy> getByKey(final String policyKey, final PolicyType policyType, final PolicyItemType policyItemType) {
        try {
            // The DAO looks up by key alone. The type check afterwards turns a key that belongs to
            // another type or item type into an IllegalArgumentException rather than an empty
            // result.
            Optional<DbPolicy> dbPolicyOptional = dao.getByKey(policyKey);
            if (dbPolicyOptional.isEmpty()) {
                return Optional.empty();
            }
            DbPolicy dbPolicy = dbPolicyOptional.get();
            assertPolicyAndItemType(dbPolicy, policyType, policyItemType);
            return Optional.of(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to get package policy by key: " + policyKey, e);
        }
    }

    @Override
    public boolean deleteByKey(final String policyKey) {
        try {
            // No type or item type check runs here, unlike getByKey.
            return dao.deleteByKey(policyKey);
        } catch (SQLException e) {
            throw new StorageException("Unable to delete package policy by key: " + policyKey, e);
        }
    }

    @Override
    public boolean update(Policy<?> policy, final PolicyType policyType, final PolicyItemType policyItemType) {
        try {
            // Unlike insert, only the mapped DbPolicy is type-checked; the domain policy is not
            // checked before mapping.
            PolicyValidator.validateBeforeUpdate(policy);
            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            assertPolicyAndItemType(dbPolicy, policyType, policyItemType);
            return dao.update(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to update package policy by key: " + policy.getKey(), e);
        }
    }

    @Override
    public void disableAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig) {
        try {
            // The DAO decides from updateAllPoliciesConfig what the bulk update changes for these
            // keys, and no type check runs here.
            dao.updateAll(policyKeys, updateAllPoliciesConfig);
        } catch (SQLException e) {
            throw new StorageException("Unable to update package policies: ", e);
        }
    }

    @Override
    public boolean existsByKey(final String policyKey) {
        try {
            return dao.existsByKey(policyKey);
        } catch (SQLException e) {
            throw new StorageException("Unable to check if package policy exists by key: " + policyKey, e);
        }
    }

    @Override
    public long getTotalCount(final PolicyType policyType, final PolicyItemType policyItemType) {
        try {
            return dao.countByPolicyTypeAndItemType(policyType.getCode(), policyItemType.getCode());
        } catch (SQLException e) {
            throw new StorageException("Unable to count total amount of package policies", e);
        }
    }

    /**
     * Calls equals on the expected code, so a null type or item type in the row fails the check
     * with IllegalArgumentException instead of a NullPointerException. Type is checked before item
     * type, so a row that is wrong on both reports the type.
     */
    private void assertPolicyAndItemType(final DbPolicy dbPolicy, final PolicyType policyType, final PolicyItemType policyItemType) {
        if (!policyType.getCode().equals(dbPolicy.type())) {
            throw new IllegalArgumentException("DB Policy with key " + dbPolicy.key() + " can't be mapped since `type` is not " + policyType.getCode());
        }
        if (!policyItemType.getCode().equals(dbPolicy.itemType())) {
            throw new IllegalArgumentException("DB Policy with key " + dbPolicy.key() + " can't be mapped since `item type` is not " + policyItemType.getCode());
        }
    }

    /**
     * Applies the same rule to a domain policy by comparing the codes of its type and item type.
     * Here a null getType or getItemType would throw NullPointerException from the getCode call.
     */
    private void assertPolicyAndItemType(final Policy<?> policy, final PolicyType policyType, final PolicyItemType policyItemType) {
        if (!policyType.getCode().equals(policy.getType().getCode())) {
            throw new IllegalArgumentException("DB Policy with key " + policy.getKey() + " can't be mapped since `type` is not " + policyType.getCode());
        }
        if (!policyItemType.getCode().equals(policy.getItemType().getCode())) {
            throw new IllegalArgumentException("DB Policy with key " + policy.getKey() + " can't be mapped since `item type` is not " + policyItemType.getCode());
        }
    }
}
