/*
 * Declares storage operations for cleanup run summaries: writing a run's summary, looking runs up
 * by policy key and run id, paging and counting runs for reporting, and finding runs that are due
 * for or marked by internal cleanup.
 */
package org.talleto.storage.db.policy.cleanup.service;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.talleto.storage.db.policy.RetentionRunSummary;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRunRequest;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;
import org.talleto.storage.db.policy.cleanup.CleanupRunSummary;

public interface CleanupRunSummaryService {
    Set<CleanupRunPolicyKeyAndRunId> getRunsForInternalCleanup(long when);

    void markAsCleanedInternally(String policyKey, int policyRunId);

    void insert(CleanupRunSummary summary);

    int update(CleanupRunSummary summary);

    Map<CleanupRunPolicyKeyAndRunId, Optional<CleanupRunSummary>> getRuns(Set<CleanupRunPolicyKeyAndRunId> keysAndRunIds);

    Optional<CleanupRunSummary> getRun(CleanupRunPolicyKeyAndRunId keyAndRunId);
    Optional<RetentionRunSummary> getPolicyRun(CleanupRunPolicyKeyAndRunId cleanupRunPolicyKeyAndRunId);
    Set<CleanupPolicyRun> getPolicyRuns(CleanupPolicyRunRequest cleanupPolicyRunRequest);

    Set<CleanupRunSummary> getFinishedRunSummaries(Set<String> itemTypes, long from, long to);

    /**
     * from and to are boxed, so null can mean no bound: the implementation drops the time range
     * when from is null and treats a null to as open-ended.
     */
    long getPolicyRunsCount(
            Set<String> itemTypes,
            Long from,
            Long to,
            String policyKeyFilter,
            Set<String> policyKeys,
            String excludeBlankExecutions,
            Set<String> status
    );

    /**
     * The implementation selects runs whose status is in progress or in progress with errors.
     */
    Set<CleanupRunSummary> getRunningPolicies();
}
