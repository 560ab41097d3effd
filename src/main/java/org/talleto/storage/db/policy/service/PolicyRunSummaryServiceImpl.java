/*
 * Wraps RetentionRunSummaryDao so that callers get the unchecked StorageException instead of
 * SQLException. Each method forwards to one DAO call, logs a failure with the keys or filters
 * involved, and rethrows. A few methods add logic around that call: getRuns narrows a status query
 * down to the requested runs, getPolicyRuns and getPolicyRunsCount turn an open-ended date range
 * into a bounded one, and the two lookups by id return an Optional. The DAO is the only state, and
 * the constructor sets it once.
 */
package org.talleto.storage.db.policy.service;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.policy.PolicyType;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.RetentionRunSummary;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRunRequest;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;
import org.talleto.storage.db.policy.dao.PolicyRunInput;
import org.talleto.storage.db.policy.dao.RetentionRunSummaryDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PolicyRunSummaryServiceImpl implements PolicyRunSummaryService {

    /**
     * The only collaborator, and every public method goes through it, so the service keeps no
     * state between calls.
     */
    private final RetentionRunSummaryDao dao;

    @Autowired
    public PolicyRunSummaryServiceImpl(RetentionRunSummaryDao policyRunSummaryDao) {
        this.dao = policyRunSummaryDao;
    }

    @Override
    public Set<CleanupRunPolicyKeyAndRunId> getRunsForInternalCleanup(long timestamp, PolicyType policyType) {
        try {
            return dao.getRunsForInternalCleanup(timestamp, policyType);
        } catch (SQLException e) {
            log.error("Failed to get runs for internal cleanup by timestamp: {}", timestamp, e);
            throw new StorageException(e);
        }
    }

    @Override
    public void markAsCleanedInternally(String policyKey, int policyRunId, RetentionRunSummary.RetentionType retentionType) {
        try {
            dao.markAsCleanedInternally(policyKey, policyRunId, retentionType);
        } catch (SQLException e) {
            log.error("Failed to mark as cleaned internally. run summary key: {}, run id: {}", policyKey, policyRunId, e);
            throw new StorageException(e);
        }
    }

    @Override
    public int insert(RetentionRunSummary retentionRunSummary) {
        try {
            return dao.insert(retentionRunSummary);
        } catch (SQLException e) {
            log.error("Failed to insert retention run summary record. Policy key: {}, policy run: {}, policy type: {}",
                    retentionRunSummary.policyKey(), retentionRunSummary.runId(),
                    retentionRunSummary.retentionType().getName(), e);
            throw new StorageException(e);
        }
    }

    @Override
    public int update(RetentionRunSummary retentionRunSummary) {
        try {
            return dao.update(retentionRunSummary);
        } catch (SQLException e) {
            log.error("Failed to update cleanup run summary record. Policy key: {}, policy run: {}", retentionRunSummary.policyKey(), retentionRunSummary.runId(), e);
            throw new StorageException(e);
        }
    }

    @Override
    public int updateById(RetentionRunSummary retentionRunSummary) {
        try {
            return dao.updateById(retentionRunSummary);
        } catch (SQLException e) {
            // Unlike update, this variant logs the summary's database id rather than its run id.
            log.error("Failed to update run summary record. Policy key: {}, policy run: {}", retentionRunSummary.policyKey(), retentionRunSummary.id(), e);
            throw new StorageException(e);
        }
    }

    @Override
    public Set<RetentionRunSummary> getRuns(Set<CleanupRunPolicyKeyAndRunId> cleanupRunPolicyKeyAndRunIds) {
        try {
            // Queries every ARCHIVE run that is in progress, with or without errors, whatever ids
            // are passed. The ids only narrow that result afterwards, so runs in other states or
            // of other policy types never come back.
            Set<RetentionRunSummary> retentionRunSummaries = dao.findByStatuses(PolicyType.ARCHIVE, Set.of(RetentionRunSummary.Status.IN_PROGRESS.getName(), RetentionRunSummary.Status.IN_PROGRESS_WITH_ERRORS.getName()));
            // Filters the DAO's set in place, so that set must be modifiable. removeIf on an
            // immutable set throws UnsupportedOperationException.
            removeTerminatedRuns(cleanupRunPolicyKeyAndRunIds, retentionRunSummaries);
            return retentionRunSummaries;
        } catch (StorageException e) {
            log.error("Failed to get policy runs", e);
            throw new StorageException(e);
        } catch (SQLException e) {
            log.error("Failed to get policy runs with ids: {}", cleanupRunPolicyKeyAndRunIds, e);
            throw new StorageException(e);
        }
    }

    @Override
    public Optional<RetentionRunSummary> getRunById(int id) {
        try {
            // A null from the DAO becomes an empty Optional rather than an exception.
            return Optional.ofNullable(dao.get(id));
        } catch (SQLException e) {
            log.error("Failed to get policy run with id: {}", id, e);
            throw new StorageException(e);
        }
    }

    @Override
    public Optional<RetentionRunSummary> getRun(CleanupRunPolicyKeyAndRunId id) {
        try {
            // Looks up by the composite policy key and run id. id must not be null, since both the
            // query and the log read from it.
            return Optional.ofNullable(dao.get(id.policyKey(), id.policyRunId()));
        } catch (SQLException e) {
            log.error("Failed to get policy run with id: {}", id.policyRunId(), e);
            throw new StorageException(e);
        }
    }

    @Override
    public Set<CleanupPolicyRun> getPolicyRuns(CleanupPolicyRunRequest policyRunRequest) {
        boolean withDate = false;
        try {
            PolicyRunInput.PolicyRunInputBuilder builder = PolicyRunInput.builder()
                    .itemTypes(policyRunRequest.itemTypes())
                    .policyKey(policyRunRequest.policyKeyFilter())
                    .policyKeys(policyRunRequest.policyKeys())
                    .page(policyRunRequest.page())
                    .pageSize(policyRunRequest.pageSize())
                    .sortBy(policyRunRequest.sortBy())
                    .sortOrder(policyRunRequest.sortOrder())
                    .excludeBlankExecutions(policyRunRequest.excludeBlankExecutions())
                    .status(policyRunRequest.status())
                    .runIds(policyRunRequest.runIds())
                    .policyType(policyRunRequest.policyType());
            // The date range is applied only when from is set. A null to leaves the range without
            // an end, and withDate tells the DAO whether to filter by range.
            if (policyRunRequest.from() != null) {
                withDate = true;
                builder.from(policyRunRequest.from());
                // Example: from 1000 with no to builds the range 1000 to Long.MAX_VALUE, so every
                // run from 1000 on matches.
                builder.to(policyRunRequest.to() == null ? Long.MAX_VALUE : policyRunRequest.to());
            }
            PolicyRunInput policyRunInput = builder.build();
            return dao.getPolicyRuns(policyRunInput, withDate);
        } catch (SQLException e) {
            // Logs only the exception message. The request parameters go into the StorageException
            // message that getErrMsg builds.
            log.error(e.getMessage());
            throw new StorageException(getErrMsg(policyRunRequest.itemTypes(), policyRunRequest.to(), policyRunRequest.from(), policyRunRequest.policyKeyFilter(), policyRunRequest.page(), policyRunRequest.pageSize()), e);
        }
    }

    @Override
    public long getPolicyRunsCount(Set<String> itemTypes, Long from, Long to, String policyKeyFilter, Set<String> policyKeys, String excludeBlankExecutions, Set<String> status, PolicyType policyType) {
        try {
            // Picks the DAO overload without range arguments when from is null, as getPolicyRuns
            // does. For from 1000 and to null, the ranged overload gets 1000 and Long.MAX_VALUE.
            if (from == null) {
                return dao.getPolicyRunsCount(itemTypes, policyKeyFilter, policyKeys, excludeBlankExecutions, status, policyType);
            }
            return dao.getPolicyRunsCount(itemTypes, from, to == null ? Long.MAX_VALUE : to, policyKeyFilter, policyKeys, excludeBlankExecutions, status, policyType);
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new StorageException("Failed to get policy runs count", e);
        }
    }

    @Nonnull
    @Override
    public Set<RetentionRunSummary> getFinishedRunSummaries(@NonNull Set<String> itemTypes, long lastArchiveCleanupEndDate, long lastArtifactoryStartedDate, PolicyType policyType) {
        try {
            return dao.getFinishedRunSummaries(itemTypes, lastArchiveCleanupEndDate, lastArtifactoryStartedDate, policyType);
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new StorageException("Failed to get policy run summaries", e);
        }
    }

    @Nonnull
    @Override
    public Set<RetentionRunSummary> getRunningPolicies(PolicyType policyType) {
        try {
            // Uses the same two in-progress statuses as getRuns, but for the requested policy type
            // and without filtering by id.
            return dao.findByStatuses(policyType, Set.of(RetentionRunSummary.Status.IN_PROGRESS.getName(), RetentionRunSummary.Status.IN_PROGRESS_WITH_ERRORS.getName()));
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new StorageException("Failed to get run summaries for running policies ", e);
        }
    }

    @Override
    public List<RetentionRunSummary> getConsumptionRunsForDateRange(long fromMillis, long toMillis) {
        try {
            return dao.getConsumptionRunsForDateRange(fromMillis, toMillis);
        } catch (SQLException e) {
            log.error("Failed to get consumption runs for range {} - {}", fromMillis, toMillis, e);
            throw new StorageException("Failed to get consumption runs for date range", e);
        }
    }

    @Nonnull
    private static String getErrMsg(Set<String> itemTypes, Long to, Long from, String policyKey, Long page, Long pageSize) {
        String errMsg = "Failed to get cleanup policy runs by parameters. item types: %s, from: %d, to: %d";
        String pageMsg = ", page: %d, pageSize: %d";
        if (policyKey != null) {
            // The key goes before the paging part, so the format arguments below must keep that
            // same order.
            errMsg += ", policyKey: %s" + pageMsg;
            return String.format(errMsg, itemTypes, from, to, policyKey, page, pageSize);
        }
        errMsg += pageMsg;
        return String.format(errMsg, itemTypes, from, to, page, pageSize);
    }

    /**
     * Keeps only the summaries whose policy key and run id match one of the given ids, compared as
     * joined strings. For policy key p1 and run id 7, both sides become p1-7. An empty id set
     * removes every summary.
     */
    private static void removeTerminatedRuns(@Nonnull Set<CleanupRunPolicyKeyAndRunId> cleanupRunPolicyKeyAndRunIds, @Nonnull Set<RetentionRunSummary> retentionRunSummaries) {
        Set<String> ids = cleanupRunPolicyKeyAndRunIds
                .stream()
                .map(runId -> runId.policyKey() + "-" + runId.policyRunId())
                .collect(Collectors.toSet());
        retentionRunSummaries.removeIf(retentionRunSummary -> !ids.contains(retentionRunSummary.policyKey() + "-" + retentionRunSummary.runId()));
    }
}
