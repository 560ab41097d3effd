/*
 * Declares the storage operations for policy run summaries. They look up runs by database id, by
 * policy key and run id, by status, by finish time or by date range. They count and page runs for
 * listings, and they insert, update and mark runs as cleaned internally.
 * PolicyRunSummaryServiceImpl fulfils every method through RetentionRunSummaryDao and turns
 * SQLException into StorageException.
 */
package org.talleto.storage.db.policy.service;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.talleto.policy.PolicyType;
import org.talleto.storage.db.policy.RetentionRunSummary;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRunRequest;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;

public interface PolicyRunSummaryService {
    Set<CleanupRunPolicyKeyAndRunId> getRunsForInternalCleanup(long timestamp, PolicyType policyType);

    void markAsCleanedInternally(String policyKey, int runId, RetentionRunSummary.RetentionType retentionType);

    int insert(RetentionRunSummary retentionRunSummary);

    int update(RetentionRunSummary retentionRunSummary);

    int updateById(RetentionRunSummary retentionRunSummary);

    /**
     * In PolicyRunSummaryServiceImpl the result holds only in-progress ARCHIVE runs whose policy
     * key and run id appear in ids.
     */
    Set<RetentionRunSummary> getRuns(Set<CleanupRunPolicyKeyAndRunId> ids);

    Optional<RetentionRunSummary> getRunById(int id);

    Optional<RetentionRunSummary> getRun(CleanupRunPolicyKeyAndRunId id);

    Set<CleanupPolicyRun> getPolicyRuns(CleanupPolicyRunRequest policyRunRequest);

    Set<RetentionRunSummary> getFinishedRunSummaries(Set<String> itemTypes, long lastCleanupEndTime, long summaryTimestamp, PolicyType policyType);

    /**
     * A null from drops the date filter. A null to, when from is set, means no upper bound.
     */
    long getPolicyRunsCount(Set<String> itemTypes, Long from, Long to, String policyKeyFilter, Set<String> policyKeys,
                    String excludeBlankExecutions, Set<String> status, PolicyType policyType);

    Set<RetentionRunSummary> getRunningPolicies(PolicyType policyType);

    /**
     * Get consumption runs for a date range.
     *
     * @param startMillis Start timestamp in epoch millis
     * @param endMillis End timestamp in epoch millis
     * @return List of consumption RetentionRunSummary records
     */
    List<RetentionRunSummary> getConsumptionRunsForDateRange(long startMillis, long endMillis);
}
