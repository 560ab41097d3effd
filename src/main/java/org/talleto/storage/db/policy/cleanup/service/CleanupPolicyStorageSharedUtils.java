/*
 * Static helpers that store cleanup policies through a PolicyDao and turn each SQLException into a
 * StorageException that names the policy key. Each update path validates the domain policy, maps
 * it to a DbPolicy, and checks that the mapped record is a cleanup policy of the expected item
 * type (release bundle or build) before any database write. The assertion pairs cover both forms:
 * the domain variants compare enum values, and the DB variants compare the enums' codes against
 * the record's stored columns. Assertion failures throw IllegalArgumentException, which the
 * SQLException-only catch blocks let pass unchanged.
 */
package org.talleto.storage.db.policy.cleanup.service;

import java.sql.SQLException;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicy;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicy;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.PolicyMapper;
import org.talleto.storage.db.policy.PolicyValidator;
import org.talleto.storage.db.policy.dao.PolicyDao;
import org.talleto.storage.db.policy.entity.DbPolicy;

@UtilityClass
public class CleanupPolicyStorageSharedUtils {

    /**
     * Validation, mapping and the identity check all run before policyDao.update, so a policy that
     * maps to a non-cleanup or non-release-bundle record never reaches the database. Returns
     * whatever boolean the DAO reports.
     */
    public static boolean update(PolicyDao policyDao, BundleCleanupPolicy policy) {
        try {
            PolicyValidator.validateBeforeUpdate(policy);
            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            // assert db record identity
            CleanupPolicyStorageSharedUtils.assertReleaseBundleCleanupPolicy(dbPolicy);

            return policyDao.update(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to update cleanup policy by key: " + policy.getKey(), e);
        }
    }

    /**
     * Same order as the release bundle variant, but the mapped record must carry the build item
     * type code. An IllegalArgumentException from the assertion is not caught here and reaches the
     * caller as is.
     */
    public static boolean update(PolicyDao policyDao,BuildCleanupPolicy policy) {
        try {
            PolicyValidator.validateBeforeUpdate(policy);
            DbPolicy dbPolicy = PolicyMapper.policyToDbPolicy(policy);
            // assert db record identity
            CleanupPolicyStorageSharedUtils.assertBuildCleanupPolicy(dbPolicy);

            return policyDao.update(dbPolicy);
        } catch (SQLException e) {
            throw new StorageException("Unable to update cleanup policy by key: " + policy.getKey(), e);
        }
    }

    /**
     * Hands the keys and config to the DAO in one call, so what changes on each listed policy is
     * decided by updateAllPoliciesConfig. Only SQLException is wrapped.
     */
    public static void disableAll(PolicyDao policyDao,List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig) {
        try {
            policyDao.updateAll(policyKeys, updateAllPoliciesConfig);
        } catch (SQLException e) {
            throw new StorageException("Unable to update release bundle cleanup policies: ", e);
        }
    }

    /**
     * Delegates straight to the DAO and wraps only SQLException, so the result is exactly the
     * DAO's answer for that key.
     */
    public static boolean existsByKey(PolicyDao policyDao,String key) {
        try {
            return policyDao.existsByKey(key);
        } catch (SQLException e) {
            throw new StorageException("Unable to check if release bundle cleanup policy exists by key: " + key, e);
        }
    }

    /**
     * Checks the policy type before the item type, so a policy that is wrong on both counts
     * reports the non-cleanup error.
     */
    public static void assertReleaseBundleCleanupPolicy(BundleCleanupPolicy policy) {
        if (!PolicyType.CLEANUP.equals(policy.getType())) {
            throw new IllegalArgumentException(
                    "Can't perform policy storage operation for policy " + policy.getKey() + " with non-cleanup type"
            );
        }
        if (!PolicyItemType.RELEASE_BUNDLE.equals(policy.getItemType())) {
            throw new IllegalArgumentException(
                    "Can't perform policy storage operation for policy " + policy.getKey() + " with non-release bundle type"
            );
        }
    }

    /**
     * Compares the enum codes with the record's type and itemType columns, calling equals on the
     * code, so a null column fails the check instead of throwing NullPointerException.
     */
    public static void assertReleaseBundleCleanupPolicy(DbPolicy dbPolicy) {
        if (!PolicyType.CLEANUP.getCode().equals(dbPolicy.type())) {
            throw new IllegalArgumentException(
                    "DB Policy with key " + dbPolicy.key() + " can't be mapped since `type` is not `cleanup`"
            );
        }
        if (!PolicyItemType.RELEASE_BUNDLE.getCode().equals(dbPolicy.itemType())) {
            throw new IllegalArgumentException(
                    "DB Policy with key " + dbPolicy.key() + " can't be mapped since `item type` is not `release bundle`"
            );
        }
    }

    /**
     * Domain counterpart of the DB build check; type is checked first, then item type must equal
     * PolicyItemType.BUILD.
     */
    public static void assertBuildCleanupPolicy(BuildCleanupPolicy policy) {
        if (!PolicyType.CLEANUP.equals(policy.getType())) {
            throw new IllegalArgumentException(
                    "Can't perform policy storage operation for policy " + policy.getKey() + " with non-cleanup type"
            );
        }
        if (!PolicyItemType.BUILD.equals(policy.getItemType())) {
            throw new IllegalArgumentException(
                    "Can't perform policy storage operation for policy " + policy.getKey() + " with non-build type"
            );
        }
    }

    /**
     * Same code-against-column comparison as the release bundle DB check, with BUILD's code as the
     * expected item type.
     */
    public static void assertBuildCleanupPolicy(DbPolicy dbPolicy) {
        if (!PolicyType.CLEANUP.getCode().equals(dbPolicy.type())) {
            throw new IllegalArgumentException(
                    "DB Policy with key " + dbPolicy.key() + " can't be mapped since `type` is not `cleanup`"
            );
        }
        if (!PolicyItemType.BUILD.getCode().equals(dbPolicy.itemType())) {
            throw new IllegalArgumentException(
                    "DB Policy with key " + dbPolicy.key() + " can't be mapped since `item type` is not `build`"
            );
        }
    }
}
