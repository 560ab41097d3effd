package org.talleto.storage.db.policy.cleanup.service.packages;

import java.util.List;
import java.util.Optional;

import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;

/**
 * Storage operations for package cleanup policies. Each method works on rows whose policy type is
 * cleanup and whose item type is package, and DB failures surface as StorageException.
 */
public interface PackageCleanupPolicyStorageService {

    /**
     * Inserts a new package cleanup policy into DB.
     *
     * @param policy a policy to insert
     * @return <code>true</code> if policy was inserted, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean insert(PackageCleanupPolicy policy);

    /**
     * Updates a package cleanup policy in DB.
     *
     * @param policy a policy to update
     * @return <code>true</code> if policy was updated, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean update(PackageCleanupPolicy policy);

    /**
     * Updates list of package cleanup policies by given list of keys.
     *
     * @param policyKeys             list of policy keys to be affected by disable command
     * @param updateAllPoliciesConfig config for {@link #disableAll(List, UpdateAllPoliciesConfig)} method
     */
    void disableAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig);

    /**
     * Retrieves a package cleanup policy by key from DB.
     *
     * @param policyKey a key of a policy to retrieve
     * @return non-empty <code>Optional</code> if policy was found, empty <code>Optional</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    Optional<PackageCleanupPolicy> getByKey(String policyKey);

    /**
     * Deletes a package cleanup policy from DB by key.
     *
     * @param policyKey a key of a policy to delete
     * @return <code>true</code> if policy was deleted, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean deleteByKey(String policyKey);

    /**
     * Retrieves all package cleanup policies from DB.
     *
     * @return list of policies if they were found, empty list of policies otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    List<PackageCleanupPolicy> getAll();

    /**
     * Returns package cleanup policies whose key matches nameFilter, or an empty list when none
     * match. The DAO decides how the filter is applied, so an empty or wildcard-like filter
     * behaves as the DAO defines.
     */
    List<PackageCleanupPolicy> findByPolicyKeyFilter(String nameFilter);

    /**
     * Checks whether a package cleanup policy exists in DB by key.
     *
     * @param policyKey a key of a policy to check for existence
     * @return <code>true</code> if policy exists, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean existsByKey(String policyKey);

    /**
     * Retrieves total amount of package cleanup policies from DB.
     *
     * @return total amount of stored in DB package cleanup policies
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    long getTotalCount();
}
