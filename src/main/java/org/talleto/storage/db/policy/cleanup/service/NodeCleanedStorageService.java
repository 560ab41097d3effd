package org.talleto.storage.db.policy.cleanup.service;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;

import org.talleto.storage.db.policy.cleanup.CleanedNode;
import org.talleto.storage.db.policy.cleanup.CleanedPackage;
import org.talleto.storage.db.policy.cleanup.DeleteArtifactStatus;

/**
 * Storage for per-node records written by cleanup runs, addressed by policy key and run id.
 */
public interface NodeCleanedStorageService {

    void insertCleanedNode(CleanedNode cleanedNode);

    /**
     * Updates the cleaned node record matching the given sha256 and run, setting the new status
     * and file paths.
     */
    void updateCleanedNodeBySha(String sha256, int policyRunId, int status, List<String> filePaths);

    long estimateCleanedBinLengthByPolicyKeyAndRunId(String policyKey, int policyRunId);

    long estimateProcessedBinLengthByPolicyKeyAndRunId(
            String policyKey,
            int policyRunId,
            DeleteArtifactStatus dryRun
    );

    long estimateProcessedBinLengthByPolicyKeyAndRunIdByStatus(
            String policyKey,
            int policyRunId,
            DeleteArtifactStatus dryRun
    );

    /**
     * Unlike most methods here, this one and calculateVirtualBinarySize take the run id as long
     * rather than int.
     */
    long calculateCleanupRunTotalBinSize(String policyKey, final long policyRunId);

    long calculateVirtualBinarySize(String policyKey, long policyRunId, DeleteArtifactStatus status);

    void cleanNodesCleanedRecordsByPolicyKeyAndRunId(String policyKey, final int policyRunId);

    @Nonnull
    List<CleanedPackage> getNodesCleanedRecordsByPolicyKeyAndRunId(@Nonnull String policyKey,int runId);

    @Nonnull
    List<CleanedNode> getCleanedNodesByRunIdAndPolicyKey(@Nonnull String policyKey, int runId);

    List<CleanedNode> getCleanedNodeByStatus(List<Integer> runId, long from, long pageSize);

    @Nonnull
    Map<String, CleanedNode> getLeadMetadataMap(@Nonnull String policyKey, int policyRunId);
}
