/*
 * Keeps the transparent repository table in step with a per-node cache of which repo keys are
 * transparent, and moves configs between that table and active repository storage. Writes go to
 * the DAO first; only after they succeed are the lower-cased keys put into or removed from the
 * Caffeine cache, and then peer HA nodes are told about the change, after commit when Spring
 * transaction synchronization is active and at once otherwise. Transparency checks read through
 * the cache, whose misses fall back to a case-insensitive DB lookup, while other reads go straight
 * to the DAO. DAO SQLExceptions become StorageException, but propagation failures are retried and
 * logged, never thrown.
 */
package org.talleto.storage.db.repo.service;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.repo.dao.TransparentRepositoryConfigDao;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Implementation of {@link TransparentRepositoryConfigService}
 */
@Slf4j
@Service
public class TransparentRepositoryConfigServiceImpl implements TransparentRepositoryConfigService {

    /**
     * Every SQLException from this DAO is either rethrown as a StorageException naming the key or
     * operation, or handled in place, as the unique-constraint case in upsertRepoConfig is.
     */
    private final TransparentRepositoryConfigDao dao;
    private final RepositoryConfigMapper repositoryConfigMapper;
    /**
     * Writers only ever store true, and removals invalidate rather than store false, so a false
     * value can only come from the loader finding no row.
     */
    private final LoadingCache<String, Boolean> transparentKeyCache;
    /**
     * Injected through an autowired setter rather than the constructor; only the two transition
     * methods use it, so it must be set before either runs.
     */
    @Setter(onMethod_ = @Autowired)
    private RepositoryConfigStorageService repositoryConfigStorageService;

    @Autowired
    public TransparentRepositoryConfigServiceImpl(TransparentRepositoryConfigDao dao) {
        this.dao = dao;
        // The mapper is built here rather than injected; it turns a RepoConfig into the DB entity
        // and turns a stored info blob back into a RepoConfig.
        this.repositoryConfigMapper = new RepositoryConfigMapperImpl();
        // Cache keys are lower-cased repo keys mapped to a presence flag. A miss loads through
        // existsByKeyIgnoreCase with the lower-cased key, and entries expire after the configured number of
        // seconds, which bounds how long a node can serve a value it missed a propagation for.
        this.transparentKeyCache = Caffeine.newBuilder()
                .expireAfterWrite(ConstantValues.transparentRepoCacheExpirationSeconds.getInt(), TimeUnit.SECONDS)
                .build(this::existsByKeyIgnoreCase);

    }

    /**
     * Pre-populates the transparent repo cache at startup. Failures are
     * swallowed (Caffeine will lazy-load on the first call anyway) so a transient DB issue at boot does not abort
     * Spring context initialization.
     */
    @PostConstruct
    public void init() {
        try {
            reloadAllFromDb();
        } catch (StorageException e) {
            // Only StorageException is swallowed here; any other runtime exception from the reload
            // still fails bean initialization.
            log.warn("Failed to pre-populate transparent repo cache on startup; cache will fill on demand", e);
        }
    }

    /**
     * Upserts a transparent repository config. If the repo is already marked as transparent it is updated; otherwise it
     * is inserted. If the insert fails on a unique-constraint violation (e.g. a concurrent upsert for the same key),
     * the config is updated instead.
     */
    @Override
    public void upsertRepoConfig(RepoConfig repositoryConfig) {
        // A null config is logged and ignored rather than thrown, so callers get no signal that
        // nothing was written.
        if (repositoryConfig == null) {
            log.warn("Cannot upsert transparent repository: repository config cannot be null");
            return;
        }
        // Stamping happens before mapping so the DB entity carries the timestamps.
        stampCreationIfMissing(repositoryConfig);

        DbRepositoryConfig dbConfig = repositoryConfigMapper.repositoryConfigToDbRepositoryConfig(repositoryConfig);

        // The path is chosen from the cache, not the DB; if the cache says no but a row already
        // exists, the insert below hits the unique constraint and falls back to an update.
        if (isRepoTransparent(dbConfig.getKey())) {
            updateOrThrow(dbConfig);
            return;
        }
        try {
            dao.insert(dbConfig);
            // The cache is only marked after the insert succeeds, so a failed insert never leaves
            // a stale true entry.
            markKeysTransparent(List.of(dbConfig.getKey()));
        } catch (SQLException e) {
            // Any SQL error other than a unique-constraint violation ends the upsert with a
            // StorageException.
            if (!BaseDao.isUniqueConstraintViolation(e)) {
                throw new StorageException("Failed to upsert transparent repository config for key: " + dbConfig.getKey(), e);
            }
            updateOrThrow(dbConfig);
        }
    }

    /**
     * Sets the creation timestamp to the current time when it is not set on the {@link RepoConfig}, and the
     * modification timestamp as well when that one is not set either.
     */
    static void stampCreationIfMissing(RepoConfig repositoryConfig) {
        // Examples: creation 0 and modification 0 both become now; creation 0 and modification
        // 5000 gives creation now and keeps 5000; creation already set changes nothing, even when
        // modification is 0.
        if (repositoryConfig.getCreation() <= 0) {
            long now = System.currentTimeMillis();
            repositoryConfig.setCreation(now);
            if (repositoryConfig.getModification() <= 0) {
                repositoryConfig.setModification(now);
            }
        }
    }

    /**
     * Shared by both upsert paths so an update failure is reported the same way whichever path
     * reached it.
     */
    private void updateOrThrow(DbRepositoryConfig dbConfig) {
        try {
            dao.update(dbConfig);
        } catch (SQLException e) {
            throw new StorageException("Failed to update transparent repository config for key: " + dbConfig.getKey(), e);
        }
    }

    @Override
    public void insert(DbRepositoryConfig config) {
        // Checks the DB, not the cache, so a repeated insert of the same key is logged and skipped
        // without touching the DAO or the cache.
        if (existsByKey(config.getKey())) {
            log.debug("Repository '{}' is already transparent, skipping insert", config.getKey());
            return;
        }
        try {
            dao.insert(config);
        } catch (SQLException e) {
            throw new StorageException("Failed to insert transparent repository config for key: " + config.getKey(), e);
        }
        markKeysTransparent(List.of(config.getKey()));
    }

    /**
     * Update leaves the cache and peers alone, since a key's transparency does not change when its
     * row is rewritten.
     */
    @Override
    public void update(DbRepositoryConfig config) {
        try {
            dao.update(config);
        } catch (SQLException e) {
            throw new StorageException("Failed to update transparent repository config for key: " + config.getKey(), e);
        }
    }

    @Override
    public Optional<DbRepositoryConfig> findByKey(String repoKey) {
        try {
            return dao.findByKey(repoKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to find transparent repository config for key: " + repoKey, e);
        }
    }

    @Override
    public List<DbRepositoryConfig> getAll() {
        try {
            return dao.getAll();
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve all transparent repository configs", e);
        }
    }

    @Override
    public boolean existsByKey(String repoKey) {
        try {
            return dao.existsByKey(repoKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to check existence of transparent repository config for key: " + repoKey, e);
        }
    }

    @Override
    public boolean existsByKeyIgnoreCase(String repoKey) {
        try {
            return dao.existsByKeyIgnoreCase(repoKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to check case-insensitive existence of transparent repository config for key: " + repoKey, e);
        }
    }

    @Override
    public int delete(String repoKey) {
        int deleted;
        try {
            deleted = dao.delete(repoKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete transparent repository config for key: " + repoKey, e);
        }
        // The cache entry is dropped and peers are told even when the DAO reports zero rows
        // deleted; the count is returned as is.
        unmarkKeysTransparent(List.of(repoKey));
        return deleted;
    }

    @Override
    public Set<String> findAllKeysLowerCase() {
        try {
            return dao.findAllKeysLowerCase();
        } catch (SQLException e) {
            throw new StorageException("Failed to fetch all transparent repository keys", e);
        }
    }

    @Override
    public void bulkInsert(List<DbRepositoryConfig> configs) {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        // One query fetches every stored key instead of one check per config; matching lower-cases
        // with Locale.ROOT, so "Libs-Release" is skipped when "libs-release" is stored.
        Set<String> existingLower = findAllKeysLowerCase();
        List<DbRepositoryConfig> toInsert = configs.stream()
                .filter(c -> !existingLower.contains(c.getKey().toLowerCase(Locale.ROOT)))
                .toList();
        if (toInsert.isEmpty()) {
            log.debug("All requested repos are already transparent; nothing to bulk-insert");
            return;
        }
        try {
            dao.bulkInsert(toInsert);
        } catch (SQLException e) {
            throw new StorageException("Failed to bulk-insert transparent repository configs", e);
        }
        // Only the keys actually inserted are marked, so skipped configs cause no cache write or
        // propagation.
        markKeysTransparent(toInsert.stream().map(DbRepositoryConfig::getKey).toList());
    }

    @Override
    public void bulkDelete(List<String> repoKeys) {
        if (repoKeys == null || repoKeys.isEmpty()) {
            return;
        }
        try {
            dao.bulkDelete(repoKeys);
        } catch (SQLException e) {
            throw new StorageException("Failed to bulk-delete transparent repository configs", e);
        }
        // Every requested key is removed from the cache and propagated, whether or not a row
        // existed for it.
        unmarkKeysTransparent(repoKeys);
    }

    @Override
    public List<DbRepositoryConfig> findByKeys(List<String> repoKeys) {
        if (repoKeys == null || repoKeys.isEmpty()) {
            // Returns early so the DAO never sees an empty key list.
            return List.of();
        }
        try {
            return dao.findByKeys(repoKeys);
        } catch (SQLException e) {
            throw new StorageException("Failed to bulk-find transparent repository configs", e);
        }
    }

    @Override
    public boolean isRepoTransparent(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            // Null or blank keys answer false without touching the cache or the DB.
            return false;
        }
        // On a miss the cache loads through existsByKeyIgnoreCase, so a DB failure in that lookup
        // surfaces from this call as a StorageException.
        return Boolean.TRUE.equals(transparentKeyCache.get(repoKey.toLowerCase()));
    }

    @Override
    public List<RepoConfig> getAllTransparentRepoConfigs() {
        // Rows whose blob maps to null are dropped, so the result can be shorter than getAll.
        return getAll().stream()
                .map(repositoryConfigMapper::dbInfoBlobToRepositoryConfig)
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public Optional<RepoConfig> getTransparentRepoConfigByKey(String repoKey) {
        // Optional.map turns a null mapping result into an empty Optional, so an unreadable blob
        // looks the same as a missing row.
        return findByKey(repoKey)
                .map(repositoryConfigMapper::dbInfoBlobToRepositoryConfig);
    }

    @Override
    public void invalidateCacheEntry(String repoKey) {
        if (StringUtils.isNotBlank(repoKey)) {
            // Refresh reloads the entry through the loader while any current value keeps being
            // served, so readers are not blocked on the DB during the reload.
            transparentKeyCache.refresh(repoKey.toLowerCase());
        }
    }

    @Override
    public void reloadAllFromDb() {
        try {
            // The table is read before the cache is cleared, so a failed read throws and leaves
            // the old cache contents in place.
            List<DbRepositoryConfig> all = dao.getAll();
            transparentKeyCache.invalidateAll();
            // Between the invalidate and these puts, lookups miss and load from the DB, so they
            // still answer correctly.
            all.forEach(config -> transparentKeyCache.put(config.getKey().toLowerCase(), true));
            log.debug("Reloaded {} transparent repo keys into cache", all.size());
        } catch (SQLException e) {
            throw new StorageException("Failed to reload transparent repo cache from DB", e);
        }
    }

    @Override
    @Transactional
    public void transitionReposToTransparent(List<String> repoKeys) {
        if (repoKeys == null || repoKeys.isEmpty()) {
            return;
        }
        // The HashSet drops duplicate keys, then removeIf queries the DB once per remaining key to
        // drop those already transparent.
        Set<String> candidateKeys = new HashSet<>(repoKeys);
        candidateKeys.removeIf(this::existsByKey);
        if (candidateKeys.isEmpty()) {
            log.debug("All requested repos are already transparent; nothing to transition");
            return;
        }
        // Keys missing from active storage simply drop out here; keysToMove is built from the
        // configs found, not from the request.
        Set<DbRepositoryConfig> activeConfigs = repositoryConfigStorageService.findRepositoryConfigsByKeys(candidateKeys);
        if (activeConfigs.isEmpty()) {
            log.debug("None of the requested repos exist in active storage; nothing to transition");
            return;
        }
        Set<String> keysToMove = activeConfigs.stream().map(DbRepositoryConfig::getKey).collect(Collectors.toSet());
        try {
            // Transparent rows are written before the active copies are deleted, so the repo is
            // always in at least one store while this transaction runs.
            dao.bulkInsert(List.copyOf(activeConfigs));
        } catch (SQLException e) {
            throw new StorageException("Failed to insert transparent rows during bulk transition", e);
        }
        repositoryConfigStorageService.bulkDeleteRepositoryConfigs(keysToMove);
        // The local cache is updated at once; the peer notice waits for commit whenever
        // transaction synchronization is active.
        markKeysTransparent(List.copyOf(keysToMove));
        log.info("Repositories {} transitioned to transparent", keysToMove);
    }

    @Override
    @Transactional
    public void transitionReposToActive(List<String> repoKeys) {
        if (repoKeys == null || repoKeys.isEmpty()) {
            return;
        }
        // Keys with no transparent row drop out here, like missing active keys do in the opposite
        // transition.
        List<DbRepositoryConfig> transparentConfigs = findByKeys(repoKeys);
        if (transparentConfigs.isEmpty()) {
            log.debug("None of the requested repos exist in transparent storage; nothing to transition");
            return;
        }
        // Skip any key the active repository config storage already has.
        List<DbRepositoryConfig> configsToMove = transparentConfigs.stream()
                .filter(c -> !repositoryConfigStorageService.exists(c.getKey()))
                .toList();
        // Every transparent config found already exists in active storage, so nothing is moved and
        // no rows are deleted.
        if (configsToMove.isEmpty()) {
            log.debug("All requested repos are already active; nothing to transition");
            return;
        }
        Set<String> keysToMove = configsToMove.stream().map(DbRepositoryConfig::getKey).collect(Collectors.toSet());
        // Active rows are inserted before transparent rows are deleted, mirroring the order in
        // transitionReposToTransparent; the second argument is passed as an empty set.
        repositoryConfigStorageService.bulkInsertRepositoryConfigs(new HashSet<>(configsToMove), Set.of());
        try {
            dao.bulkDelete(List.copyOf(keysToMove));
        } catch (SQLException e) {
            throw new StorageException("Failed to delete transparent rows during bulk transition", e);
        }
        // Invalidating rather than storing false means the next lookup re-reads the DB.
        unmarkKeysTransparent(List.copyOf(keysToMove));
        log.info("Repositories {} transitioned to active", keysToMove);
    }

    private void markKeysTransparent(List<String> repoKeys) {
        // Cache keys are lower-cased, but propagation receives the keys in their original case.
        repoKeys.forEach(k -> transparentKeyCache.put(k.toLowerCase(), true));
        propagateAfterCommitOrNow(repoKeys);
    }

    private void unmarkKeysTransparent(List<String> repoKeys) {
        List<String> repoKeysLowerCased = repoKeys.stream().map(String::toLowerCase).toList();
        // Entries are invalidated rather than set to false, so the next isRepoTransparent call
        // reloads from the DB.
        transparentKeyCache.invalidateAll(repoKeysLowerCased);
        propagateAfterCommitOrNow(repoKeys);
    }

    /**
     * When transaction synchronization is active, defers propagation to
     * {@link TransactionSynchronization#afterCommit()} so a peer node never gets a message for changes that later roll
     * back. When no transaction is active, propagates immediately.
     */
    private void propagateAfterCommitOrNow(List<String> repoKeys) {
        if (repoKeys.isEmpty()) {
            return;
        }
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // A copy is taken because the callback runs later, after commit, and must send the
            // keys as they were at this point.
            List<String> snapshot = List.copyOf(repoKeys);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    propagateChangeToHaNodes(snapshot);
                }
            });
        } else {
            propagateChangeToHaNodes(repoKeys);
        }
    }

    /**
     * Best-effort notifier to peer HA nodes so their transparent-repo cache stays in sync with the shared DB. If the HA
     * addon is unavailable, propagation is skipped. Failed attempts are retried with a growing backoff up to the
     * configured maximum; once retries are exhausted the failure is logged, not thrown.
     */
    private void propagateChangeToHaNodes(List<String> repoKeys) {
        if (repoKeys.isEmpty()) {
            return;
        }
        HaCommonAddon ha;
        try {
            // A NullPointerException or IllegalStateException while looking up the addon is
            // treated as the HA addon being unavailable.
            ha = ContextHelper.get().beanForType(AddonsManager.class).addonByType(HaCommonAddon.class);
        } catch (NullPointerException | IllegalStateException e) {
            log.debug("HA addon unavailable; skipping transparent repo cache propagation for keys {}: {}",
                    repoKeys, e.getMessage());
            return;
        }

        // Settings are clamped so there is at least one attempt and the backoff is never negative.
        int maxAttempts = Math.max(1, ConstantValues.transparentRepoPropagationMaxAttempts.getInt());
        long backoffMs = Math.max(0, ConstantValues.transparentRepoPropagationBackoffMs.getLong());
        // A single key is sent as the target; for two or more keys null is sent instead of any
        // key.
        String targetedKey = repoKeys.size() == 1 ? repoKeys.iterator().next() : null;

        Exception lastFailure = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                ha.propagateTransparentRepoCacheChange(targetedKey);
                if (attempt > 1) {
                    log.info("Transparent repo cache propagation succeeded on attempt {}/{} for keys {}",
                            attempt, maxAttempts, repoKeys);
                }
                return;
            } catch (Exception e) {
                lastFailure = e;
                log.warn("Failed to propagate transparent repo cache change for keys {} (attempt {}/{}): {}",
                        repoKeys, attempt, maxAttempts, e.getMessage());
                if (attempt < maxAttempts && backoffMs > 0) {
                    // The wait grows linearly: with a backoff of 200 ms and 3 attempts, failures
                    // sleep 200 ms after attempt 1 and 400 ms after attempt 2, and attempt 3 has
                    // no sleep before the error log.
                    sleepUninterruptibly(backoffMs * attempt);
                }
            }
        }
        // The last exception is passed as the throwable, so its stack trace is logged along with
        // the keys.
        log.error("Exhausted retries for transparent repo cache propagation; keys: {}", repoKeys, lastFailure);
    }

    private static void sleepUninterruptibly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and sets the flag again; later sleeps in the retry
            // loop then throw at once, so the remaining attempts run without delay.
            Thread.currentThread().interrupt();
        }
    }
}
