package org.talleto.storage.db.repo.service;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.talleto.model.RepoConfig;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;

/**
 * Service interface to manage transparent repository configurations.
 */
public interface TransparentRepositoryConfigService {

    /**
     * Inserts a new repository config into the transparent table
     *
     * @param config Transparent repo DB config
     */
    void insert(DbRepositoryConfig config);

    /**
     * Upserts a repository config by converting RepoConfig to DbRepositoryConfig and inserting/updating the transparent
     * table.
     *
     * @param repositoryConfig RepoConfig object to convert and upsert
     */
    void upsertRepoConfig(RepoConfig repositoryConfig);

    /**
     * Updates transparent repository config
     *
     * @param config Repo config
     */
    void update(DbRepositoryConfig config);

    /**
     * Finds a repository config by key
     *
     * @param repoKey Repository key
     * @return Optional containing DbRepositoryConfig if found, empty otherwise
     */
    Optional<DbRepositoryConfig> findByKey(String repoKey);

    /**
     * Retrieves all transparent repository configs
     *
     * @return List of transparent repo configs.
     */
    List<DbRepositoryConfig> getAll();

    /**
     * Check if a repo with key exist.
     * @param repoKey The repoKey.
     * @return True if exists, false if not.
     */
    boolean existsByKey(String repoKey);

    /**
     * Determines whether a transparent repository exists with the given key, ignoring case.
     *
     * @param repoKey repository key to check (case-insensitive)
     * @return {@code true} if a transparent repository exists with the given key (case-insensitive); {@code false} otherwise
     */
    boolean existsByKeyIgnoreCase(String repoKey);

    /**
     * Deletes a repository config by key
     *
     * @param repoKey repoKey to remove.
     */
    int delete(String repoKey);

    /**
     * returns true if the repo key is registered in the transparent table.
     *
     * @param key repository key (case-insensitive).
     * @return true if the repo is transparent, false otherwise.
     */
    boolean isRepoTransparent(String key);

    /**
     * Retrieves all transparent repository configs in a consistent and easy-to-use format.
     *
     * @return List of RepoConfig of transparent repos
     */
    List<RepoConfig> getAllTransparentRepoConfigs();

    /**
     * Returns a RepoConfig from the transparent repos using the specified key.
     *
     * @param repoKey The repo key to search for.
     * @return Optional RepoConfig if there is a repo, empty otherwise.
     */
    Optional<RepoConfig> getTransparentRepoConfigByKey(String repoKey);

    /**
     * Invalidates the cache for the specified transparent repo key.
     *
     * @param key repo key to invalidate from cache
     */
    void invalidateCacheEntry(String key);

    /**
     * Reloads all transparent repository keys from the database into the local cache.
     */
    void reloadAllFromDb();

    /**
     * Bulk-inserts transparent repo configs that are not yet marked as transparent.
     *
     * @param configs repo configs to insert into the transparent table
     */
    void bulkInsert(List<DbRepositoryConfig> configs);

    /**
     * Bulk-deletes transparent repo configs by the provided keys.
     *
     * @param repoKeys repo keys to remove from the transparent table
     */
    void bulkDelete(List<String> repoKeys);

    /**
     * Returns all transparent repo keys (lower-case) currently marked as transparent in the DB.
     *
     * @return set of lower-case repo keys
     */
    Set<String> findAllKeysLowerCase();

    /**
     * Bulk-fetches transparent repo configs for the provided keys.
     *
     * @param repoKeys repo keys to fetch
     * @return list of found transparent repo configs (may be fewer than the input when some keys are unknown)
     */
    List<DbRepositoryConfig> findByKeys(List<String> repoKeys);

    /**
     * Transitions repositories from active storage to transparent storage.
     * Active configs are loaded from the repository config storage, inserted into the transparent
     * table, then deleted from the repository config storage.
     *
     * @param repoKeys set of active repo keys to move to transparent
     */
    void transitionReposToTransparent(List<String> repoKeys);

    /**
     * Transitions repositories from transparent storage back to active storage.
     * Transparent configs are loaded via findByKeys(keys), inserted into the repository config
     * storage, then removed from the transparent table.
     *
     * @param repoKeys set of transparent repo keys to move back to active
     */
    void transitionReposToActive(List<String> repoKeys);
}
