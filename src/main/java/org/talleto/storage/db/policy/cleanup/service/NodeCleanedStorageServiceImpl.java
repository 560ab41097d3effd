/*
 * Persists and queries records of nodes handled by cleanup policy runs, keyed by policy key and
 * run id, by passing each operation to NodeCleanedDao. Every DAO call is wrapped so that an
 * SQLException becomes an unchecked StorageException naming the policy key and run id, and callers
 * never handle checked exceptions. Inserts are validated before they reach the DAO.
 * getLeadMetadataMap reduces the DAO's lead metadata rows to one chosen node per package key.
 */
package org.talleto.storage.db.policy.cleanup.service;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.cleanup.CleanedNode;
import org.talleto.storage.db.policy.cleanup.CleanedPackage;
import org.talleto.storage.db.policy.cleanup.DeleteArtifactStatus;
import org.talleto.storage.db.policy.cleanup.dao.NodeCleanedDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NodeCleanedStorageServiceImpl implements NodeCleanedStorageService {

    /**
     * The only collaborator; it is set once by constructor injection and used by every method.
     */
    private final NodeCleanedDao nodeCleanedDao;


    @Autowired
    public NodeCleanedStorageServiceImpl(NodeCleanedDao nodeCleanedDao) {
        this.nodeCleanedDao = nodeCleanedDao;
    }

    @Override
    public void insertCleanedNode(CleanedNode nodeCleaned) {
        try {
            // Validation runs first, so a malformed node is rejected with an
            // IllegalArgumentException and never reaches the database; that exception is not an
            // SQLException, so it passes through unwrapped.
            validateCleanedNode(nodeCleaned);
            nodeCleanedDao.insertCleanedNode(nodeCleaned);
        } catch (SQLException e) {
            // Only SQL failures are translated here, and the message names the policy key and run
            // id of the node being inserted.
            throw new StorageException(
                    "Can't insert cleaned node. Policy key " + nodeCleaned.policyKey() + ", policy run id " + nodeCleaned.policyRunId(),
                    e
            );
        }
    }

    @Override
    public void updateCleanedNodeBySha(String policyKey, int runId, int status, List<String> shas) {
        try {
            // The status code and the list of SHA-1 values go to the DAO unchanged; this layer
            // does not check the list for null or emptiness.
            nodeCleanedDao.updateCleanedNodeBySha(policyKey, runId, status, shas);
        } catch (SQLException e) {
            throw new StorageException(
                    "Can't update cleaned node. Policy key " + policyKey + ", policy run id " + runId,
                    e
            );
        }
    }

    @Override
    public long estimateCleanedBinLengthByPolicyKeyAndRunId(String policyKey, int policyRunId) {
        try {
            // Unlike the insert and update messages, the estimate failures also add the SQL error
            // text to the StorageException message.
            return nodeCleanedDao.estimateActualCleanedBinLength(policyKey, policyRunId);
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to calculate estimate cleaned size. Policy key " + policyKey + ", policy run id " + policyRunId
                            + " with an error: " + e.getMessage(), e
            );
        }
    }

    @Override
    public long estimateProcessedBinLengthByPolicyKeyAndRunId(String policyKey, int policyRunId, DeleteArtifactStatus processedStatus) {
        try {
            return nodeCleanedDao.estimateActualProcessedBinLength(policyKey, policyRunId, processedStatus);
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to calculate processed bin length. Policy key " + policyKey + ", policy run id " + policyRunId +
                            " with an error " + e.getMessage(), e
            );
        }
    }

    @Override
    public long estimateProcessedBinLengthByPolicyKeyAndRunIdByStatus(String policyKey, int id, DeleteArtifactStatus status) {
        try {
            // Filtered by the given status, whose string form is put into the error message.
            return nodeCleanedDao.estimateActualProcessedBinLengthByStatus(policyKey, id, status);
        } catch (SQLException e) {
            throw new StorageException("Can't estimate " + status + " size. Policy key " + policyKey + ", run id " + id, e);
        }
    }

    @Override
    public long calculateCleanupRunTotalBinSize(String policyKey, long policyRunId) {
        try {
            // The run id is a long here, unlike the int run ids elsewhere, and %d accepts a long
            // when it is formatted.
            return nodeCleanedDao.calculateCleanupRunTotalBinSize(policyKey, policyRunId);
        } catch (SQLException e) {
            throw new StorageException(String.format("Failed to calculate total size of processed nodes. Policy key: '%s', policy run id: '%d' with an error: '%s'", policyKey, policyRunId, e.getMessage()), e);
        }
    }

    @Override
    public long calculateVirtualBinarySize(String policyKey, long policyRunId, DeleteArtifactStatus status) {
        try {
            return nodeCleanedDao.calculateVirtualBinarySize(policyKey, policyRunId, status);
        } catch (SQLException e) {
            throw new StorageException(String.format("Failed to calculate virtual size of processed nodes. Policy key: '%s', id: '%d' with an error: '%s'", policyKey, policyRunId, e.getMessage()), e);
        }
    }

    @Override
    public void cleanNodesCleanedRecordsByPolicyKeyAndRunId(String policyKey, int runId) {
        try {
            // Nothing is returned, so callers learn no count of removed rows.
            nodeCleanedDao.deleteByPolicyKeyAndRun(policyKey, runId);
        } catch (SQLException e) {
            throw new StorageException(
                    "Can't clean records. Policy key " + policyKey + ", policy run id " + runId,
                    e
            );
        }
    }

    @Nonnull
    @Override
    public List<CleanedPackage> getNodesCleanedRecordsByPolicyKeyAndRunId(@Nonnull String policyKey, int runId) {
        try {
            return nodeCleanedDao.getDeletedNodesRecords(policyKey, runId);
        } catch (SQLException e) {
            throw new StorageException(
                    "Can't get deleted packages. Policy key " + policyKey + ", policy run id " + runId,
                    e
            );
        }
    }

    @Nonnull
    @Override
    public List<CleanedNode> getCleanedNodesByRunIdAndPolicyKey(@Nonnull String policyKey, int policyRunId) {
        try {
            return nodeCleanedDao.getCleanedNodesByRun(policyKey, policyRunId);
        } catch (SQLException e) {
            throw new StorageException(
                    "Can't get processed retention nodes. Policy key " + policyKey + ", policy run id " + policyRunId,
                    e
            );
        }
    }

    @Override
    public List<CleanedNode> getCleanedNodeByStatus(List<Integer> statuses, long limit, long offset) {
        try {
            // limit and offset page through the DAO's result, so calls with a growing offset read
            // successive pages.
            return nodeCleanedDao.getCleanedNodesByStatus(statuses, limit, offset);
        } catch (SQLException e) {
            throw new StorageException("Can't get processed retention nodes by status " + statuses, e);
        }
    }

    @Override
    @Nonnull
    public Map<String, CleanedNode> getLeadMetadataMap(@Nonnull String policyKey, int policyRunId) {
        try {
            // The DAO's row order matters, because the first node seen for a key is kept unless
            // the replacement rule below applies.
            List<CleanedNode> leadNodes = nodeCleanedDao.getLeadMetadata(policyKey, policyRunId);
            Map<String, CleanedNode> result = new HashMap<>();
            for (CleanedNode node : leadNodes) {
                // Nodes that map to the same package key compete for one map entry.
                String key = CleanedPackage.toPackageKey(node);
                CleanedNode existing = result.get(key);
                if (existing == null) {
                    result.put(key, node);
                } else {
                    // An existing lead is only replaced when it is an archive manifest and the new node is not
                    if (!isArchiveManifest(existing) || isArchiveManifest(node)) {
                        // Example: if an archive manifest is stored first and a non-manifest node
                        // follows, the second one replaces it; a later manifest for the same key
                        // then skips here, so the non-manifest lead stays.
                        continue;
                    }
                    result.put(key, node);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new StorageException(
                    "Can't get lead metadata map. Policy key " + policyKey + ", policy run id " + policyRunId,
                    e
            );
        }
    }

    /**
     * A node is an archive manifest when its name ends with the package name (slashes turned into
     * dashes), a dash, the version and .json. For package org/lib and version 2.0 the expected
     * suffix is org-lib-2.0.json, so org-lib-2.0.json matches and lib-2.0.json does not.
     */
    private boolean isArchiveManifest(CleanedNode node) {
        // A null or non-JSON name returns false before packageName and packageVersion are read.
        if (node.nodeName() == null || !node.nodeName().endsWith(".json")) {
            return false;
        }
        String expectedSuffix = node.packageName().replace("/", "-") + "-" + node.packageVersion() + ".json";
        return node.nodeName().endsWith(expectedSuffix) && node.nodeName().contains("-");
    }

    /**
     * Fields are checked in a fixed order, and the first failure throws, so only one problem is
     * reported per call. nodePath is only checked for null, so an empty path passes, while the
     * string fields must be non-empty.
     */
    private void validateCleanedNode(CleanedNode cleanedNode) {
        if (StringUtils.isEmpty(cleanedNode.policyKey())) {
            throw new IllegalArgumentException("Policy key can't be empty");
        }
        if (StringUtils.isEmpty(cleanedNode.repo())) {
            throw new IllegalArgumentException("Repo can't be empty");
        }
        if (cleanedNode.nodePath() == null) {
            throw new IllegalArgumentException("Node path can't be null");
        }
        if (StringUtils.isEmpty(cleanedNode.nodeName())) {
            throw new IllegalArgumentException("Node name can't be empty");
        }
        if (StringUtils.isEmpty(cleanedNode.sha1())) {
            throw new IllegalArgumentException("SHA can't be empty");
        }
        if (cleanedNode.status() == null) {
            throw new IllegalArgumentException("Status can't be null");
        }
    }
}
