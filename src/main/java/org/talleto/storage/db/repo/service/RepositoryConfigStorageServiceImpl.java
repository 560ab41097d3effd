/*
 * Keeps repository configuration rows in the database through RepositoryConfigDao, turning each
 * SQLException into a StorageException and calling markDirty on RepositoryPersistingService after
 * writes. When the repoRootAtomicCreation flag is on, the insert and update paths first create the
 * repository's root folder node (empty path and name) through NodesDao, then write the
 * configuration row. flushBulkChanges runs the bulk insert, update and delete in that order
 * through the bean taken from the application context, so each call goes through the transactional
 * proxy. findAllMissingRepoRootPaths and findAllReposDbRetrieveIntervalAndUpdateFlag share the
 * findAllReposLastTime field to choose between a time-limited lookup and a full one.
 */
package org.talleto.storage.db.repo.service;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.fs.dao.NodesDao;
import org.talleto.storage.db.fs.entity.Node;
import org.talleto.storage.db.fs.entity.NodeBuilder;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.db.fs.service.RepositoryPersistingService;
import org.talleto.storage.db.repo.RepositoryConfigStorageUtils;
import org.talleto.storage.db.repo.dao.RepositoryConfigDao;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;

@Service
public class RepositoryConfigStorageServiceImpl implements RepositoryConfigStorageService {

    private static final Logger log = LoggerFactory.getLogger(RepositoryConfigStorageServiceImpl.class);

    /**
     * Recorded as both createdBy and modifiedBy on every root folder node built by
     * buildRootFolderNode.
     */
    private static final String SYSTEM_USER = "system";

    /**
     * Appended to a repository key to name its cache root folder, for example "libs" becomes
     * "libs-cache".
     */
    private static final String CACHE_SUFFIX = "-cache";


    private final RepositoryConfigDao repositoryConfigDao;
    private final RepositoryPersistingService repositoryPersistingService;
    private final NodesDao nodesDao;
    /**
     * Supplies the node ids for the root folder nodes this service creates.
     */
    private final DbService dbService;

    /**
     * Used to cache the time for {@link #findAllReposDbRetrieveIntervalAndUpdateFlag()}
     */
    private long findAllReposLastTime = 0;

    @Autowired
    public RepositoryConfigStorageServiceImpl(
            RepositoryConfigDao repositoryConfigDao,
            RepositoryPersistingService repositoryPersistingService,
            NodesDao nodesDao,
            DbService dbService) {
        this.repositoryConfigDao = repositoryConfigDao;
        this.repositoryPersistingService = repositoryPersistingService;
        this.nodesDao = nodesDao;
        this.dbService = dbService;
    }

    /**
     * An absent row is not an error here: it is logged at info level and null is returned, so only
     * a database failure throws.
     */
    @Override
    public DbRepositoryConfig findRepositoryByKey(String repoKey) {
        try {
            Optional<DbRepositoryConfig> dbRepositoryConfigOptional = repositoryConfigDao.findRepositoryByKey(repoKey);
            if (dbRepositoryConfigOptional.isPresent()) {
                return dbRepositoryConfigOptional.get();
            }
        } catch (SQLException e) {
            throw new StorageException("Unable to find repository : " + repoKey, e);
        }
        log.info("Unable to find repository : '{}'", repoKey);
        return null;
    }

    @Override
    public List<DbRepositoryConfig> getAllRepositories() {
        try {
            return repositoryConfigDao.getAll();
        } catch (SQLException e) {
            throw new StorageException("Unable to fetch all repositories", e);
        }
    }

    /**
     * Delegates to the DAO's paginated lookup; keys without a stored row simply produce no entry
     * in the returned set.
     */
    @Override
    public Set<DbRepositoryConfig> findRepositoryConfigsByKeys(Set<String> repoKeys) {
        try {
            return repositoryConfigDao.findByKeysWithPagination(repoKeys);
        } catch (SQLException e) {
            throw new StorageException("Unable to fetch repositories", e);
        }
    }

    @Override
    public void insertRepositoryConfig(DbRepositoryConfig dbRepositoryConfig, boolean createCacheRootFolder) {
        String repoKey = dbRepositoryConfig.getKey();
        try {
            log.info("About to insert new repository configuration '{}'", repoKey);

            // Both the created and the modified dates are checked before any root folder node or
            // row is written.
            RepositoryConfigStorageUtils.assertNonZeroCreatedDates(Set.of(dbRepositoryConfig));
            RepositoryConfigStorageUtils.assertNonZeroModificationDates(Set.of(dbRepositoryConfig));

            if (isRepoRootAtomicCreationEnabled()) {
                // With createCacheRootFolder set, only the cache folder is ensured, for example
                // key "npm" gives a node for "npm-cache" and no "npm" node is created here.
                String rootFolderKey = createCacheRootFolder ? repoKey + CACHE_SUFFIX : repoKey;
                createRootFolderIfMissing(rootFolderKey);
            }

            // create the repo config after creating the root folder
            repositoryConfigDao.insert(dbRepositoryConfig);
            // Reached only after the insert succeeds, so a failed insert never marks the
            // repository state dirty.
            repositoryPersistingService.markDirty();

        } catch (SQLException e) {
            // check if the repo has been simultaneously created by another thread
            try {
                // If another thread stored the same key first, the failed insert is treated as
                // done and the method returns without throwing or marking dirty.
                if (exists(repoKey)) {
                    log.warn("Repository with key '{}' already exists.", repoKey);
                    return;
                }
            } catch (Exception ex) {
                // A failing existence check is only logged, so the original insert failure still
                // surfaces as the StorageException below.
                log.warn("Repository: '{}' existence check failed.", repoKey, ex);
            }
            throw new StorageException("Unable to insert new configuration for repository : " + repoKey, e);
        }
    }

    /**
     * A null or empty set does nothing, not even markDirty.
     */
    @Override
    public void bulkInsertRepositoryConfigs(Set<DbRepositoryConfig> dbRepositoryConfigs,
            Set<String> repoKeysToCreateRootFolders) {
        try {
            if (!CollectionUtils.isEmpty(dbRepositoryConfigs)) {
                RepositoryConfigStorageUtils.assertNonZeroCreatedDates(dbRepositoryConfigs);
                RepositoryConfigStorageUtils.assertNonZeroModificationDates(dbRepositoryConfigs);

                // The DAO receives the rows sorted by key, so a given set always produces the same
                // write order.
                log.info("About to insert {} new repository configurations", dbRepositoryConfigs.size());

                if (isRepoRootAtomicCreationEnabled()) {
                    // Root folders come from the separate key set passed by the caller, not from
                    // the configurations, so the caller decides which keys, including cache keys,
                    // get a node.
                    createRootFoldersIfMissing(repoKeysToCreateRootFolders);
                }

                // create the repo configs after creating the root folders
                repositoryConfigDao.bulkInsert(dbRepositoryConfigs.stream()
                        .sorted(Comparator.comparing(DbRepositoryConfig::getKey))
                        .collect(Collectors.toList()));
                repositoryPersistingService.markDirty();
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to insert new repository configurations", e);
        }
    }

    /**
     * A null or empty set is a no-op; otherwise keys are handed to the DAO in natural string
     * order.
     */
    @Override
    public void bulkDeleteRepositoryConfigs(Set<String> repoKeys) {
        try {
            if (!CollectionUtils.isEmpty(repoKeys)) {
                log.debug("About to delete configuration blob for repository: '{}'", repoKeys.size());
                repositoryConfigDao.bulkDelete(repoKeys.stream()
                        .sorted(Comparator.comparing(Function.identity()))
                        .collect(Collectors.toList()));
                repositoryPersistingService.markDirty();
            }
        } catch (SQLException e) {
            throw new StorageException("Unable to delete configuration for repository: ", e);
        }
    }

    /**
     * Unlike insert, only the modification date is checked here, because the created date of an
     * existing row is not being set.
     */
    @Override
    public void updateRepositoryConfig(DbRepositoryConfig dbRepositoryConfig, boolean createCacheRootFolder) {
        try {
            log.debug("About to update configuration for repository: '{}'", dbRepositoryConfig.getKey());

            RepositoryConfigStorageUtils.assertNonZeroModificationDates(Set.of(dbRepositoryConfig));

            // Update never creates the plain repository root, only the cache root, and only when
            // both the flag and createCacheRootFolder are true.
            if (isRepoRootAtomicCreationEnabled() && createCacheRootFolder) {
                String rootFolderKey = dbRepositoryConfig.getKey() + CACHE_SUFFIX;
                createRootFolderIfMissing(rootFolderKey);
            }

            repositoryConfigDao.update(dbRepositoryConfig);
            repositoryPersistingService.markDirty();
        } catch (SQLException e) {
            throw new StorageException("Unable to update configuration for repository: " +
                    dbRepositoryConfig.getKey(), e);
        }
    }

    @Override
    public void bulkUpdateRepositoryConfigs(Set<DbRepositoryConfig> dbRepositoryConfigs,
            Set<String> repoKeysToCreateRootFolders) {
        try {
            // A null or empty set skips validation, folder creation and markDirty entirely.
            if (!CollectionUtils.isEmpty(dbRepositoryConfigs)) {
                RepositoryConfigStorageUtils.assertNonZeroModificationDates(dbRepositoryConfigs);

                log.info("About to update {} repository configurations", dbRepositoryConfigs.size());

                if (isRepoRootAtomicCreationEnabled()) {
                    createRootFoldersIfMissing(repoKeysToCreateRootFolders);
                }

                // The rows are sorted by key before the bulk update, matching the order used by
                // bulk insert.
                repositoryConfigDao.bulkUpdate(dbRepositoryConfigs.stream()
                        .sorted(Comparator.comparing(DbRepositoryConfig::getKey))
                        .collect(Collectors.toList()));
                repositoryPersistingService.markDirty();
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to update repository configurations", e);
        }
    }

    @Override
    public void delete(String repoKey) {
        try {
            // A key with no row deletes nothing, and then the repository state is not marked
            // dirty.
            if (repositoryConfigDao.delete(repoKey) > 0) {
                log.debug("Repository '{}' was deleted.", repoKey);
                repositoryPersistingService.markDirty();
            }
        } catch (SQLException e) {
            throw new StorageException("Unable to delete repository " + repoKey, e);
        }
    }

    @Override
    public boolean exists(String repoKey) {
        try {
            // A database failure here becomes a StorageException, which insertRepositoryConfig
            // catches and logs when it uses this check.
            return repositoryConfigDao.exists(repoKey);
        } catch (SQLException e) {
            throw new StorageException("Unable to validate repository's " + repoKey + "existence", e);
        }
    }

    @Override
    public int countAll() {
        try {
            return repositoryConfigDao.countAll();
        } catch (SQLException e) {
            throw new StorageException("Unable to count all repositories", e);
        }
    }

    @Override
    public int deleteAll() {
        try {
            int numDeleted = repositoryConfigDao.deleteAll();
            // Marked dirty even when zero rows were deleted.
            repositoryPersistingService.markDirty();
            return numDeleted;
        } catch (SQLException e) {
            throw new StorageException("Unable to delete all repositories", e);
        }
    }

    @Override
    public void flushBulkChanges(Set<DbRepositoryConfig> repositoriesToCreate,
            Set<DbRepositoryConfig> repositoriesToUpdate,
            Set<String> repositoriesToDelete, Set<String> rootFoldersToCreateForInsert,
            Set<String> rootFoldersToCreateForUpdate) {
        // The three bulk calls below are meant to start their own transactions, and inside an
        // already active one they would join it under default propagation, so the call is refused.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            throw new StorageException("Active transaction is not allowed here");
        }

        // Call through the advised bean so each bulk operation gets its own transactional behavior
        RepositoryConfigStorageService repositoryConfigStorageService = getAdvisedMe();
        // Order is insert, update, delete; if one throws, the later steps do not run, while the
        // steps already finished have completed in their own transactions.
        repositoryConfigStorageService.bulkInsertRepositoryConfigs(repositoriesToCreate, rootFoldersToCreateForInsert);
        repositoryConfigStorageService.bulkUpdateRepositoryConfigs(repositoriesToUpdate, rootFoldersToCreateForUpdate);
        repositoryConfigStorageService.bulkDeleteRepositoryConfigs(repositoriesToDelete);
        // Marks dirty once more even when all three sets were empty.
        repositoryPersistingService.markDirty();
    }

    @Override
    public Collection<DbRepositoryConfig> findRepositoriesByDetailsType(String repoDetailsType) {
        try {
            return repositoryConfigDao.findRepositoriesByDetailsType(repoDetailsType);
        } catch (SQLException e) {
            throw new StorageException("Unable to fetch repositories", e);
        }
    }

    @Override
    public Set<String> findKeysFromSet(Set<String> repoKeys) {
        try {
            return repositoryConfigDao.findKeysFromSet(repoKeys);
        } catch (SQLException e) {
            throw new StorageException("Unable to check existing repositories", e);
        }
    }

    /**
     * Returns the bean registered in the application context, which is the advised proxy, rather
     * than this plain object.
     */
    private RepositoryConfigStorageService getAdvisedMe() {
        return ContextHelper.get().beanForType(RepositoryConfigStorageService.class);
    }

    @Override
    public Set<DbRepositoryConfig> getAllBasicRepoConfigs() {
        try {
            return repositoryConfigDao.getAllBasicRepoConfigs();
        } catch (SQLException e) {
            throw new StorageException("Unable to get all repositories keys", e);
        }
    }

    @Override
    public Set<String> getAllRepoKeys() {
        try {
            return repositoryConfigDao.getAllRepoKeys();
        } catch (SQLException e) {
            throw new StorageException("Unable to get all repositories keys", e);
        }
    }

    /**
     * A method to determine if a time filter or a 0 (zero) value should be used to get all existing repositories,
     * by setting the flag {@link #findAllReposLastTime} accordingly.
     *
     * @return the time filter or a 0 (zero) value.
     * <ul>
     * <li>
     * The <b>time filter</b> (now minus the default retrieve interval) is <b>returned</b> only when the
     * {@link #findAllReposLastTime} is still valid.
     * </li>
     * <li>
     * Otherwise the <b>0 (zero)</b> value is <b>used</b> and the {@link #findAllReposLastTime} <b>updated</b>.
     * </li>
     * </ul>
     */
    @VisibleForTesting
    long findAllReposDbRetrieveIntervalAndUpdateFlag() {
        // With a valid interval of 60000 ms and a default interval of 10000 ms, the first call
        // (lastTime 0) returns 0 and records now; a call 30 s later returns now - 10000; once more
        // than 60 s have passed since the full lookup, it returns 0 again.
        long now = System.currentTimeMillis();
        // the last full retrieval is still valid when NOW is <= lastTime + repositoryDbResultValidInterval
        long intervalToReturn = findAllReposLastTime + ConstantValues.repositoryDbResultValidInterval.getLong() >= now
                // still valid - filter by the default retrieve interval
                ? now - ConstantValues.repositoryDbRetrieveDefaultInterval.getLong()
                // expired - no filter
                : 0;

        // Only a full lookup resets the timer, so validity is counted from the last full lookup,
        // not from the last call.
        if (intervalToReturn == 0) {
            findAllReposLastTime = now;
        }

        return intervalToReturn;
    }

    @Override
    @NonNull
    public Set<String> findAllMissingRepoRootPaths() {
        try {
            // The DAO receives either 0, meaning a full lookup, or a cutoff timestamp computed
            // from the retrieve interval.
            long modifiedInRange = findAllReposDbRetrieveIntervalAndUpdateFlag();
            return repositoryConfigDao.findAllReposThatDoNotExistInNodes(modifiedInRange);
        } catch (SQLException e) {
            throw new StorageException("Unable to find all repositories that do not exist in the nodes table", e);
        }
    }

    @Override
    public int createMissingRepoRootFolders() {
        try {
            // Get all repositories missing root folder nodes (no time filter)
            Set<String> missingRepoKeys = repositoryConfigDao.findAllReposThatDoNotExistInNodes(0L);

            if (missingRepoKeys.isEmpty()) {
                log.debug("No repositories missing root folder nodes");
                return 0;
            }

            log.info("Found {} repositories missing root folder nodes: {}", missingRepoKeys.size(), missingRepoKeys);

            // All nodes created in one run share this single timestamp.
            long timestamp = System.currentTimeMillis();
            int sumCreated = 0;
            for (String repoKey : missingRepoKeys) {
                // Keys that gained a node in the meantime or failed to be created add 0, so the
                // total counts only nodes actually created.
                sumCreated += createNode(repoKey, timestamp);
            }

            log.info("Created {} root folder nodes", sumCreated);
            return sumCreated;
        } catch (SQLException e) {
            throw new StorageException("Unable to create missing repository root folder nodes", e);
        }
    }

    /**
     * Returns 1 when a node was created and 0 otherwise, so the caller can sum the results across
     * repositories.
     */
    private int createNode(String repoKey, long timestamp) {
        try {
            NodePath nodePath = new NodePath(repoKey, "", "", false);
            // The existence check is repeated here because the missing-key set was read earlier
            // and another writer may have created the node since.
            if (nodesDao.exists(nodePath)) {
                return 0;
            }

            log.debug("Creating root folder node for repository: {}", repoKey);
            Node rootFolderNode = buildRootFolderNode(repoKey, timestamp);
            nodesDao.create(rootFolderNode);
            return 1;
        } catch (SQLException e) {
            // do not fail the whole operation if one node creation fails
            log.warn("Failed to create root folder node for repository '{}': {}", repoKey, e.getMessage());
            // A database error for one repository is logged and counted as 0, so the loop
            // continues with the remaining keys.
            return 0;
        }
    }

    /**
     * Creates root folder nodes for the specified repositories if they don't already exist (<b>bulk</b> mode).
     * <p>
     * This method checks each repository's root folder node and creates it if missing.
     * Used during repository creation/update to ensure the root folder node exists.
     *
     * @param repoKeys set of repository keys to check and create root folders for
     */
    private void createRootFoldersIfMissing(Set<String> repoKeys) throws SQLException {
        // A null or empty set creates nothing and takes no timestamp.
        if (CollectionUtils.isEmpty(repoKeys)) {
            return;
        }

        log.debug("Creating root folder nodes for {} repositories: {}", repoKeys.size(), repoKeys);

        // One timestamp is taken for the whole batch, so all nodes created together carry
        // identical times.
        long timestamp = System.currentTimeMillis();
        for (String repoKey : repoKeys) {
            createRootFolderIfMissing(repoKey, timestamp);
        }
    }

    /**
     * Creates root folder nodes for the specified repository if it doesn't already exist (<b>single</b> mode).
     *
     * @param repoKey the repository key
     * @throws SQLException if database error occurs
     */
    private void createRootFolderIfMissing(String repoKey) throws SQLException {
        createRootFolderIfMissing(repoKey, System.currentTimeMillis());
    }

    /**
     * Creates root folder nodes for the specified repository if it doesn't already exist,
     * using the provided timestamp.
     *
     * @param repoKey   the repository key
     * @param timestamp the timestamp to use for created/modified/updated fields
     * @throws SQLException if database error occurs
     */
    private void createRootFolderIfMissing(String repoKey, long timestamp) throws SQLException {
        // A repository's root is the node with the repository key, an empty path and an empty
        // name, marked as not a file.
        NodePath nodePath = new NodePath(repoKey, "", "", false);

        // An existing root node is left untouched, so calling this again for the same key writes
        // nothing.
        if (!nodesDao.exists(nodePath)) {
            log.debug("Creating root folder node for repository: {}", repoKey);
            Node rootFolderNode = buildRootFolderNode(repoKey, timestamp);
            nodesDao.create(rootFolderNode);
        }
    }

    private Node buildRootFolderNode(String repoKey, long timestamp) {
        // A fresh id comes from the database service, and created, modified and updated are all
        // set to the same timestamp.
        return new NodeBuilder().nodeId(dbService.nextId()).file(false)
                .repo(repoKey).path("").name("")
                .created(timestamp).createdBy(SYSTEM_USER)
                .modified(timestamp).modifiedBy(SYSTEM_USER)
                .updated(timestamp).build();
    }

    private static boolean isRepoRootAtomicCreationEnabled() {
        // The flag is read on every call rather than being stored in a field.
        return ConstantValues.repoRootAtomicCreation.getBoolean();
    }

}
