/*
 * Spring service that backs CleanupRunSummaryService with two DAOs: the cleanup run summary DAO is
 * the primary store, and each insert or update of a non-artifact run is mirrored as a
 * RetentionRunSummary into the retention DAO. Reads go to the cleanup DAO, except getPolicyRun,
 * which reads the retention store. Each SQLException is logged and rethrown as StorageException.
 * The cleanup write always comes first, and this class opens no transaction of its own, so when
 * the retention write fails the cleanup row written just before it is not undone here.
 */
package org.talleto.storage.db.policy.cleanup.service;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.RetentionRunSummary;
import org.talleto.storage.db.policy.RunSummaryConfig;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRunRequest;
import org.talleto.storage.db.policy.cleanup.CleanupRunConfig;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;
import org.talleto.storage.db.policy.cleanup.CleanupRunSummary;
import org.talleto.storage.db.policy.cleanup.dao.CleanupRunSummaryDao;
import org.talleto.storage.db.policy.dao.RetentionRunSummaryDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CleanupRunSummaryServiceImpl implements CleanupRunSummaryService {
    /**
     * Primary store for cleanup run rows; every read except getPolicyRun and every first write go
     * here.
     */
    private final CleanupRunSummaryDao dao;
    /**
     * Receives the retention-shaped copy of non-artifact runs built by mapToRetentionRunSummary.
     */
    private final RetentionRunSummaryDao retentionRunSummaryDao;

    @Autowired
    public CleanupRunSummaryServiceImpl(
            CleanupRunSummaryDao dao,
            RetentionRunSummaryDao retentionRunSummaryDao
    ) {
        this.dao = dao;
        this.retentionRunSummaryDao = retentionRunSummaryDao;
    }

    @Override
    public Set<CleanupRunPolicyKeyAndRunId> getRunsForInternalCleanup(long when) {
        try {
            return dao.getRunsForInternalCleanup(when);
        } catch (SQLException exception) {
            log.error("Failed to get runs for internal cleanup by timestamp: {}", when, exception);
            throw new StorageException(exception);
        }
    }

    @Override
    public void markAsCleanedInternally(String policyKey, int policyRunId) {
        try {
            dao.markAsCleanedInternally(policyKey, policyRunId);
        } catch (SQLException exception) {
            log.error("Failed to mark as cleaned internally. Policy key: {}, policy run: {}",
                    policyKey, policyRunId, exception);
            throw new StorageException(exception);
        }
    }

    @Override
    public void insert(CleanupRunSummary summary) {
        try {
            // The cleanup row is written before the retention row. A failure in either write
            // surfaces as StorageException. An artifact run has no retention item type, so it
            // gets no retention row.
            dao.insert(summary);
            if (summary.type() != CleanupRunSummary.Type.ARTIFACT) {
                retentionRunSummaryDao.insert(mapToRetentionRunSummary(summary));
            }
        } catch (SQLException exception) {
            log.error("Failed to insert cleanup run summary record. Policy key: {}, policy run: {}",
                    summary.policyKey(), summary.policyRunId(), exception);
            throw new StorageException(exception);
        }
    }

    @Override
    public int update(CleanupRunSummary summary) {
        try {
            int rowsAffected = dao.update(summary);
            if (summary.type() != CleanupRunSummary.Type.ARTIFACT) {
                retentionRunSummaryDao.update(mapToRetentionRunSummary(summary));
            }
            return rowsAffected;
        } catch (SQLException exception) {
            log.error("Failed to update cleanup run summary record. Policy key: {}, policy run: {}",
                    summary.policyKey(), summary.policyRunId(), exception);
            throw new StorageException(exception);
        }
    }

    /**
     * Looks each id up through getRun, one DAO query per id. Every requested id becomes a key,
     * with an empty Optional when no row exists, and an empty set yields an empty map. A
     * StorageException from getRun is logged again and wrapped once more, so the SQLException sits
     * one level deeper in the cause chain.
     */
    @Override
    public Map<CleanupRunPolicyKeyAndRunId, Optional<CleanupRunSummary>> getRuns(Set<CleanupRunPolicyKeyAndRunId> ids) {
        try {
            Map<CleanupRunPolicyKeyAndRunId, Optional<CleanupRunSummary>> result = new HashMap<>();
            for (CleanupRunPolicyKeyAndRunId id : ids) {
                Optional<CleanupRunSummary> summary = getRun(id);
                result.put(id, summary);
            }
            return result;
        } catch (StorageException exception) {
            log.error("Failed to get policy runs", exception);
            throw new StorageException(exception);
        }
    }

    /**
     * The DAO returns null for a missing row, which Optional.ofNullable turns into an empty
     * Optional instead of an exception.
     */
    @Override
    public Optional<CleanupRunSummary> getRun(CleanupRunPolicyKeyAndRunId id) {
        try {
            return Optional.ofNullable(dao.get(id.policyKey(), id.policyRunId()));
        } catch (SQLException exception) {
            log.error("Failed to get policy run with id: {}", id.policyRunId(), exception);
            throw new StorageException(exception);
        }
    }

    /**
     * Reads the retention store, not the cleanup one, so an artifact run written through this
     * class has no retention row and comes back empty.
     */
    @Override
    public Optional<RetentionRunSummary> getPolicyRun(CleanupRunPolicyKeyAndRunId cleanupRunPolicyKeyAndRunId) {
        try {
            return Optional.ofNullable(retentionRunSummaryDao.get(
                    cleanupRunPolicyKeyAndRunId.policyKey(), cleanupRunPolicyKeyAndRunId.policyRunId()
            ));
        } catch (SQLException exception) {
            log.error("Failed to get policy run with key {} and triggerId {}",
                    cleanupRunPolicyKeyAndRunId.policyKey(),
                    cleanupRunPolicyKeyAndRunId.policyRunId(),
                    exception);
            throw new StorageException(exception);
        }
    }

    @Override
    public Set<CleanupPolicyRun> getPolicyRuns(CleanupPolicyRunRequest cleanupPolicyRunRequest) {
        try {
            // A null from picks the DAO overload with no time range, and to is then ignored even
            // if set.
            if (cleanupPolicyRunRequest.from() == null) {
                return dao.getPolicyRuns(cleanupPolicyRunRequest.itemTypes(),
                        cleanupPolicyRunRequest.policyKeyFilter(),
                        cleanupPolicyRunRequest.policyKeys(),
                        cleanupPolicyRunRequest.page(),
                        cleanupPolicyRunRequest.pageSize(),
                        cleanupPolicyRunRequest.sortBy(),
                        cleanupPolicyRunRequest.sortOrder(),
                        cleanupPolicyRunRequest.excludeBlankExecutions(),
                        cleanupPolicyRunRequest.status()
                );
            } else {
                // With from set, a null to becomes Long.MAX_VALUE so the range is open-ended; for
                // example, from 1000 and to null queries from 1000 up to Long.MAX_VALUE.
                return dao.getPolicyRuns(cleanupPolicyRunRequest.itemTypes(),
                        cleanupPolicyRunRequest.from(),
                        cleanupPolicyRunRequest.to() == null ? Long.MAX_VALUE : cleanupPolicyRunRequest.to(),
                        cleanupPolicyRunRequest.policyKeyFilter(),
                        cleanupPolicyRunRequest.policyKeys(),
                        cleanupPolicyRunRequest.page(),
                        cleanupPolicyRunRequest.pageSize(),
                        cleanupPolicyRunRequest.sortBy(),
                        cleanupPolicyRunRequest.sortOrder(),
                        cleanupPolicyRunRequest.excludeBlankExecutions(),
                        cleanupPolicyRunRequest.status()
                );
            }
        } catch (SQLException exception) {
            // Only the driver message is logged here; the request parameters go into the
            // StorageException message built by getErrMsg.
            log.error(exception.getMessage());

            String errMsg = getErrMsg(cleanupPolicyRunRequest.itemTypes(), cleanupPolicyRunRequest.to(),
                    cleanupPolicyRunRequest.from(), cleanupPolicyRunRequest.policyKeyFilter(),
                    cleanupPolicyRunRequest.page(), cleanupPolicyRunRequest.pageSize());
            throw new StorageException(errMsg, exception);
        }
    }

    @Override
    public long getPolicyRunsCount(
            Set<String> itemTypes,
            Long from,
            Long to,
            String policyKeyFilter,
            Set<String> policyKeys,
            String excludeBlankExecutions,
            Set<String> status
    ) {
        try {
            // Same range rule as getPolicyRuns: a null from means no time filter, and a null to
            // with a set from means no upper bound.
            if (from == null) {
                return dao.getPolicyRunsCount(itemTypes, policyKeyFilter, policyKeys, excludeBlankExecutions, status);
            } else {
                return dao.getPolicyRunsCount(itemTypes, from, to == null ? Long.MAX_VALUE : to, policyKeyFilter, policyKeys, excludeBlankExecutions,
                        status);
            }
        } catch (SQLException exception) {
            log.error(exception.getMessage());
            throw new StorageException("Failed to get policy runs count", exception);
        }
    }

    @Override
    @Nonnull
    public Set<CleanupRunSummary> getFinishedRunSummaries(@NonNull Set<String> itemTypes, long from, long to) {
        try {
            return dao.getFinishedRunSummaries(itemTypes, from, to);
        } catch (SQLException exception) {
            log.error(exception.getMessage());
            throw new StorageException("Failed to get policy run summaries", exception);
        }
    }

    @Override
    @Nonnull
    public Set<CleanupRunSummary> getRunningPolicies() {
        try {
            // Both in-progress statuses are passed by their names, which is how the DAO matches
            // statuses.
            return dao.findByStatuses(Set.of(CleanupRunSummary.Status.IN_PROGRESS.getName(),
                    CleanupRunSummary.Status.IN_PROGRESS_WITH_ERRORS.getName()));
        } catch (SQLException exception) {
            log.error(exception.getMessage());
            throw new StorageException("Failed to get run summaries for running policies ", exception);
        }
    }

    /**
     * The policyKey segment is added only when policyKey is non-null, so the placeholders always
     * match the arguments passed. For example, key p1, page 2 and pageSize 50 end the message with
     * ", policyKey: p1, page: 2, pageSize: 50". A null Long under %d prints as null instead of
     * failing.
     */
    @Nonnull
    private static String getErrMsg(
            Set<String> itemTypes,
            Long to,
            Long from,
            String policyKey,
            Long page,
            Long pageSize
    ) {
        String errMsg = "Failed to get cleanup policy runs by parameters. item types: %s, from: %d, to: %d";
        String pageMsg = ", page: %d, pageSize: %d";
        if (policyKey != null) {
            errMsg += ", policyKey: %s" + pageMsg;
            return String.format(errMsg, itemTypes, from, to, policyKey, page, pageSize);
        } else {
            errMsg += pageMsg;
            return String.format(errMsg, itemTypes, from, to, page, pageSize);
        }
    }

    /**
     * The total item count is deleted plus failed, and rejected items stay out of it: 10 deleted,
     * 2 failed and 3 rejected give processed 10, failed 2, total 12, rejected 3. Estimated deleted
     * size becomes physical size, total binary size becomes virtual size, and original size
     * becomes the total. Status is carried across by its name, and the retention type is always
     * CLEANUP.
     */
    private RetentionRunSummary mapToRetentionRunSummary(CleanupRunSummary storageCleanupRunSummary) {
        RetentionRunSummary.Status status = RetentionRunSummary.Status.fromString(
                storageCleanupRunSummary.status().getName());
        long processedItemsCount = storageCleanupRunSummary.deletedPackagesCount();
        long failedItemsCount = storageCleanupRunSummary.failedPackagesCount();
        long totalItemsCount = processedItemsCount + failedItemsCount;
        long rejectedItemsCount = storageCleanupRunSummary.rejectedPackagesCount();
        long processedPhysicalBinarySize = storageCleanupRunSummary.estimatedDeletedBinarySize();
        long processedVirtualBinarySize = storageCleanupRunSummary.totalBinarySize();
        long totalBinarySize = storageCleanupRunSummary.originalBinarySize();
        String triggeredBy = storageCleanupRunSummary.triggeredBy();
        boolean tempNodesCleaned = storageCleanupRunSummary.tempNodesCleaned();
        return RetentionRunSummary.builder()
                .policyKey(storageCleanupRunSummary.policyKey())
                .runId(storageCleanupRunSummary.policyRunId())
                .dryRun(storageCleanupRunSummary.dryRun())
                .startedDate(storageCleanupRunSummary.startedDate())
                .finishedDate(storageCleanupRunSummary.finishedDate())
                .retentionType(RetentionRunSummary.RetentionType.CLEANUP)
                .status(status)
                .itemType(RetentionRunSummary.fromCleanupSummaryType(storageCleanupRunSummary.type()))
                .processedItemsCount(processedItemsCount)
                .failedItemsCount(failedItemsCount)
                .totalItemsCount(totalItemsCount)
                .rejectedItemsCount(rejectedItemsCount)
                .processedPhysicalBinarySize(processedPhysicalBinarySize)
                .processedVirtualBinarySize(processedVirtualBinarySize)
                .totalBinarySize(totalBinarySize)
                .triggeredBy(triggeredBy)
                .tempNodesCleaned(tempNodesCleaned)
                .runConfig(mapToRetentionRunSummaryConfig(storageCleanupRunSummary.runConfig()))
                .build();
    }

    /**
     * Copies every run config field one to one. The config's accessors are called directly, so a
     * summary with a null runConfig throws NullPointerException here and fails the whole insert or
     * update.
     */
    private RunSummaryConfig mapToRetentionRunSummaryConfig(CleanupRunConfig cleanupRunConfig) {
        return RunSummaryConfig.builder()
                .created(cleanupRunConfig.created())
                .createdBy(cleanupRunConfig.createdBy())
                .modified(cleanupRunConfig.modified())
                .modifiedBy(cleanupRunConfig.modifiedBy())
                .cronExp(cleanupRunConfig.cronExp())
                .description(cleanupRunConfig.description())
                .skipTrashCan(cleanupRunConfig.skipTrashCan())
                .durationInMinutes(cleanupRunConfig.durationInMinutes())
                .packageTypes(cleanupRunConfig.packageTypes())
                .repos(cleanupRunConfig.repos())
                .excludedRepos(cleanupRunConfig.excludedRepos())
                .includedPackages(cleanupRunConfig.includedPackages())
                .excludedPackages(cleanupRunConfig.excludedPackages())
                .includeAllProjects(cleanupRunConfig.includeAllProjects())
                .includedProjects(cleanupRunConfig.includedProjects())
                .createdBeforeInMonths(cleanupRunConfig.createdBeforeInMonths())
                .lastDownloadedBeforeInMonths(cleanupRunConfig.lastDownloadedBeforeInMonths())
                .createdBeforeInDays(cleanupRunConfig.createdBeforeInDays())
                .lastDownloadedBeforeInDays(cleanupRunConfig.lastDownloadedBeforeInDays())
                .keepLastNVersions(cleanupRunConfig.keepLastNVersions())
                .includedProperties(cleanupRunConfig.includedProperties())
                .excludedProperties(cleanupRunConfig.excludedProperties())
                .releaseBundles(cleanupRunConfig.releaseBundles())
                .excludePromotedEnvironments(cleanupRunConfig.excludePromotedEnvironments())
                .buildPatterns(cleanupRunConfig.buildPatterns())
                .deleteBuildArtifacts(cleanupRunConfig.deleteBuildArtifacts())
                .includeAllStages(cleanupRunConfig.includeAllStages())
                .includedStages(cleanupRunConfig.includedStages())
                .includedPackageVersions(cleanupRunConfig.includedPackageVersions())
                .excludedPackageVersions(cleanupRunConfig.excludedPackageVersions())
                .includedFolderPaths(cleanupRunConfig.includedFolderPaths())
                .excludedFolderPaths(cleanupRunConfig.excludedFolderPaths())
                .build();
    }
}
