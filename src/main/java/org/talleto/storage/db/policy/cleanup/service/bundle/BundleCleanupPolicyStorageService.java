package org.talleto.storage.db.policy.cleanup.service.bundle;

import java.util.List;
import java.util.Optional;

import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicy;

/**
 * Storage operations for release bundle cleanup policies. Each method works on rows whose policy
 * type is cleanup and whose item type is release bundle. DB failures surface as StorageException.
 */
public interface BundleCleanupPolicyStorageService {

    /**
     * Inserts a new release bundle cleanup policy into DB.
     *
     * @param policy a policy to insert
     * @return <code>true</code> if policy was inserted, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean insert(BundleCleanupPolicy policy);

    /**
     * Updates a release bundle cleanup policy in DB.
     *
     * @param policy a policy to update
     * @return <code>true</code> if policy was updated, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean update(BundleCleanupPolicy policy);

    /**
     * Applies updateAllPoliciesConfig to the policies whose keys are listed. Which fields change
     * is decided by the config, not by this method.
     */
    void disableAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig);

    /**
     * Retrieves a release bundle cleanup policy by key from DB.
     *
     * @param policyKey a key of a policy to retrieve
     * @return non-empty <code>Optional</code> if policy was found, empty <code>Optional</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    Optional<BundleCleanupPolicy> getByKey(String policyKey);

    /**
     * Deletes a release bundle cleanup policy from DB by key.
     *
     * @param policyKey a key of a policy to delete
     * @return <code>true</code> if policy was deleted, <code>false</code> otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    boolean deleteByKey(String policyKey);

    /**
     * Retrieves all release bundle cleanup policies from DB.
     *
     * @return list of policies if they were found, empty list of policies otherwise
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    List<BundleCleanupPolicy> getAll();

    /**
     * Returns release bundle cleanup policies whose key matches nameFilter, or an empty list when
     * none match. The DAO decides how the filter matches.
     */
    List<BundleCleanupPolicy> findByPolicyKeyFilter(String nameFilter);

    /**
     * Checks whether a release bundle cleanup policy exists in DB by key.
     *
     * @param policyKey a key of a policy to check for existence
     * @return <code>true</code> if policy exists, <code>false</code> otherwise
     */
    boolean existsByKey(String policyKey);

    /**
     * Retrieves total amount of release bundle cleanup policies from DB.
     *
     * @return total amount of stored in DB release bundle cleanup policies
     * @throws org.talleto.storage.StorageException if the DB operation fails
     */
    long getTotalCount();
}
