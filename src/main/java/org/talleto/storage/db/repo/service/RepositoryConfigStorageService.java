package org.talleto.storage.db.repo.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service layer for storing the repositories configurations in the database
 */
public interface RepositoryConfigStorageService {

    /**
     * Returns the configuration of a repository by repository key.
     *
     * @param repoKey The repository key
     * @return The repository configuration or null
     */
    DbRepositoryConfig findRepositoryByKey(String repoKey);

    /**
     * Returns the configuration of each the repositories.
     *
     * @return A list of repository configurations
     */
    List<DbRepositoryConfig> getAllRepositories();

    Set<DbRepositoryConfig> findRepositoryConfigsByKeys(Set<String> repositoryKeys);

    /**
     * Inserts a new repository configuration.
     *
     * @param dbRepositoryConfig The repository configuration
     */
    @Transactional
    void insertRepositoryConfig(DbRepositoryConfig dbRepositoryConfig,
            boolean createCacheRootFolder);

    /**
     * Inserts multiple repository configurations to be created.
     *
     * @param dbRepositoryConfigs List of database repository configurations
     *                            that are new and will be created in the database
     */
    @Transactional
    void bulkInsertRepositoryConfigs(Set<DbRepositoryConfig> dbRepositoryConfigs,
            Set<String> repoKeysToCreateRootFolders);

    /**
     * A null or empty set is a no-op.
     */
    @Transactional
    void bulkDeleteRepositoryConfigs(Set<String> repoKeys);

    /**
     * Updates a repository configuration.
     *
     * @param dbRepositoryConfig The repository configuration
     */
    @Transactional
    void updateRepositoryConfig(DbRepositoryConfig dbRepositoryConfig,
            boolean createCacheRootFolder);

    /**
     * Root folder keys are used as given; unlike updateRepositoryConfig, no cache suffix is added.
     */
    @Transactional
    void bulkUpdateRepositoryConfigs(Set<DbRepositoryConfig> dbRepositoryConfigs,
            Set<String> repoKeysToCreateRootFolders);

    /**
     * Removing a key that has no row is not an error.
     */
    void delete(String repoKey);

    boolean exists(String repoKey);

    int countAll();

    /**
     * Returns the number of rows removed.
     */
    int deleteAll();

    Set<DbRepositoryConfig> getAllBasicRepoConfigs();

    Set<String> getAllRepoKeys();

    /**
     * Applies inserts, then updates, then deletes, each as its own bulk call, and must not be
     * called inside an active transaction. The first root folder set goes with the inserts, the
     * second with the updates.
     */
    void flushBulkChanges(Set<DbRepositoryConfig> repositoriesToCreate,
            Set<DbRepositoryConfig> repositoriesToUpdate,
            Set<String> repositoriesToDelete,
            Set<String> rootFoldersToCreateForInsert,
            Set<String> rootFoldersToCreateForUpdate);

    Collection<DbRepositoryConfig> findRepositoriesByDetailsType(String repoDetailsType);

    /**
     * @return A set of repository keys that do not exist as root folders in the nodes table
     */
    @NonNull
    Set<String> findAllMissingRepoRootPaths();

    /**
     * Creates missing root folder nodes for repositories
     *
     * @return The number of root folder nodes created
     */
    int createMissingRepoRootFolders();

    Set<String> findKeysFromSet(Set<String> repoKeys);

}
