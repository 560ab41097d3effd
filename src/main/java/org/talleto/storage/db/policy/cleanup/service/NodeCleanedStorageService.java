/*
 * Declares storage for per-run records of nodes handled by a cleanup policy run, keyed by policy
 * key and run id. It covers inserting records, updating their status in bulk by sha1, summing
 * binary sizes for a run, listing or clearing a run's records, and paging records across runs by
 * status.
 */
package org.talleto.storage.db.policy.cleanup.service;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;

import org.talleto.storage.db.policy.cleanup.CleanedNode;
import org.talleto.storage.db.policy.cleanup.CleanedPackage;
import org.talleto.storage.db.policy.cleanup.DeleteArtifactStatus;

public interface NodeCleanedStorageService {

    void insertCleanedNode(CleanedNode cleanedNode);

    /**
     * Sets the new status on the cleaned node records of the given policy key and run whose sha1
     * is in the given list.
     */
    void updateCleanedNodeBySha(String policyKey, int policyRunId, int status, List<String> sha1List);

    long estimateCleanedBinLengthByPolicyKeyAndRunId(String policyKey, int policyRunId);

    long estimateProcessedBinLengthByPolicyKeyAndRunId(
            String policyKey,
            int policyRunId,
            DeleteArtifactStatus processedStatus
    );

    long estimateProcessedBinLengthByPolicyKeyAndRunIdByStatus(
            String policyKey,
            int policyRunId,
            DeleteArtifactStatus processedStatus
    );

    /**
     * Unlike the other per-run methods, this one takes the run id as a long rather than an int.
     */
    long calculateCleanupRunTotalBinSize(String policyKey, final long policyRunId);

    long calculateVirtualBinarySize(String policyKey, long policyRunId, DeleteArtifactStatus status);

    void cleanNodesCleanedRecordsByPolicyKeyAndRunId(String policyKey, final int policyRunId);

    @Nonnull
    List<CleanedPackage> getNodesCleanedRecordsByPolicyKeyAndRunId(@Nonnull String policyKey,int runId);

    @Nonnull
    List<CleanedNode> getCleanedNodesByRunIdAndPolicyKey(@Nonnull String policyKey, int runId);

    /**
     * Not tied to one policy or run: it matches any of the given status codes and returns the
     * slice set by limit and offset.
     */
    List<CleanedNode> getCleanedNodeByStatus(List<Integer> statuses, long limit, long offset);

    @Nonnull
    Map<String, CleanedNode> getLeadMetadataMap(@Nonnull String policyKey, int policyRunId);
}
