/*
 * Records and reads per-node outcomes of policy cleanup runs in the nodes_cleaned table, where
 * rows are keyed by policy key and run id. Rows are written one at a time by insertCleanedNode,
 * and their status is later updated in bulk by sha1. Reads come in three kinds: full rows mapped
 * back into CleanedNode, rows grouped into per-package CleanedPackage summaries, and bin_length
 * sums that report how much storage a run processed. Metadata is stored as JSON bytes; a null
 * value is written as an empty array, and an empty or null column is read back as null.
 */
package org.talleto.storage.db.policy.cleanup.dao;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.NotNull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.policy.NodeMetadata;
import org.talleto.storage.db.policy.cleanup.CleanedNode;
import org.talleto.storage.db.policy.cleanup.CleanedPackage;
import org.talleto.storage.db.policy.cleanup.DeleteArtifactStatus;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.common.JsonUtils;
import org.jfrog.storage.SqlDaoHelper;
import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Contains methods for insert and retrieval of the cleanup status.
 */
@Repository
public class NodeCleanedDao {

    public static final String NODES_CLEANED_TABLE = "nodes_cleaned";
    private static final String POLICY_KEY_COLUMN = "policy_key";
    private static final String POLICY_RUN_ID_COLUMN = "policy_run_id";
    private static final String PACKAGE_NAME_COLUMN = "package_name";
    private static final String PACKAGE_VERSION_COLUMN = "package_version";
    private static final String LEAD_ARTIFACT_COLUMN = "lead_artifact";
    private static final String REPO_COLUMN = "repo";
    private static final String NODE_PATH_COLUMN = "node_path";
    private static final String NODE_NAME_COLUMN = "node_name";
    private static final String BIN_LENGTH_COLUMN = "bin_length";
    private static final String SHA1_COLUMN = "sha1";
    private static final String STATUS_COLUMN = "status";
    private static final String MESSAGE_COLUMN = "message";
    private static final String METADATA_COLUMN = "metadata";
    /**
     * The column order here must line up with the 13 placeholders of INSERT_RECORD_SQL and with
     * the argument order in insertCleanedNode. It is also reused as the select list, so adding a
     * column means changing all three places.
     */
    private static final String JOINED_COLUMNS = String.join(",", POLICY_KEY_COLUMN, POLICY_RUN_ID_COLUMN,
            PACKAGE_NAME_COLUMN, PACKAGE_VERSION_COLUMN, LEAD_ARTIFACT_COLUMN, REPO_COLUMN, NODE_PATH_COLUMN,
            NODE_NAME_COLUMN, BIN_LENGTH_COLUMN, SHA1_COLUMN, STATUS_COLUMN, MESSAGE_COLUMN, METADATA_COLUMN);
    private static final String INSERT_RECORD_SQL = "INSERT INTO " + NODES_CLEANED_TABLE + " (" +
            JOINED_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Bound parameters run status, policy key, run id, and then the # marker is filled from the
     * list argument passed last.
     */
    private static final String UPDATE_RECORD_STATUS_SQL = "UPDATE " + NODES_CLEANED_TABLE + " SET " + STATUS_COLUMN +
            "=?  WHERE " + POLICY_KEY_COLUMN + " = ? AND " + POLICY_RUN_ID_COLUMN + " = ? AND " +
            SHA1_COLUMN + " IN (#)";
    private static final String DELETE_BY_POLICY_NAME_AND_RUN = "DELETE FROM " + NODES_CLEANED_TABLE + " WHERE " +
            POLICY_KEY_COLUMN + "=? AND " + POLICY_RUN_ID_COLUMN + "=?";
    /**
     * Sums each distinct (sha1, bin_length) pair with the given status in the run, so a binary
     * shared by several cleaned rows is counted once. Any sha1 still referenced by a node in a
     * repo other than the fourth parameter is skipped, because its binary is still in use.
     * Example: rows A/100, A/100, B/50 give 150; if B is still present in another repo, the result
     * is 100.
     */
    private static final String ESTIMATED_CLEANED_BIN_LENGTH_QUERY =
            "select sum(nc.bin_length)\n" +
            "    from (select distinct nc1.sha1, nc1.bin_length\n" +
            "          from nodes_cleaned nc1\n" +
            "          where nc1.status = ?\n" +
            "            and nc1.policy_key = ?\n" +
            "            and nc1.policy_run_id = ?\n" +
            "            and not exists(select 1 from nodes n where n.sha1_actual = nc1.sha1 and n.repo != ?))" +
            "\n            nc\n";

    /**
     * Same distinct sum as the query above, but without the check against the nodes table, so
     * binaries still used elsewhere are counted too.
     */
    private static final String ESTIMATED_CLEANED_BIN_LENGTH_QUERY_WITH_STATUS =
            "select sum(nc.bin_length)\n" +
            "    from (select distinct nc1.sha1, nc1.bin_length\n" +
            "          from nodes_cleaned nc1\n" +
            "          where nc1.status = ?\n" +
            "            and nc1.policy_key = ?\n" +
            "            and nc1.policy_run_id = ?)" +
            "\n            nc\n";


    /**
     * The status is fixed at 0 rather than bound, and there is no distinct, so a sha1 that appears
     * in several rows adds its length once per row.
     */
    private static final String CLEANUP_RUN_TOTAL_BIN_SIZE_QUERY =
            "SELECT sum(nc.bin_length)\n" +
            "              FROM nodes_cleaned nc\n" +
            "              WHERE nc.status = 0\n" +
            "                AND nc.policy_key = ?\n" +
            "                AND nc.policy_run_id = ?\n";


    /**
     * Same row-by-row sum as the total-size query, but the status is a bound parameter and comes
     * first.
     */
    private static final String RETENTION_RUN_VIRTUAL_BIN_SIZE_QUERY =
            "SELECT sum(nc.bin_length)\n" +
            "              FROM nodes_cleaned nc\n" +
            "              WHERE nc.status = ?\n" +
            "                AND nc.policy_key = ?\n" +
            "                AND nc.policy_run_id = ?\n";

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final ArtifactoryDbProperties dbProperties;
    /**
     * Used for the bulk list update, the delete, the count and getAll; the direct selects go
     * through jdbcHelper instead.
     */
    private final SqlDaoHelper<CleanedNode> daoHelper;
    @Autowired
    public NodeCleanedDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
        this.dbProperties = dbProperties;
        // The bulk size is read once, when the bean is built, and getFromResultSet becomes the row
        // mapper that findAllByQuery uses.
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(), NODES_CLEANED_TABLE,
                resultSet -> getFromResultSet(resultSet),
                ConstantValues.dbOperationsBulkSize.getInt());
    }
    /**
     * Reads lead as an int compared with 0. Metadata parsing can throw SQLException, which stops
     * the whole mapping.
     */
    private CleanedNode getFromResultSet(ResultSet resultSet) throws SQLException {

        return new CleanedNode(
                resultSet.getString(POLICY_KEY_COLUMN),
                resultSet.getInt(POLICY_RUN_ID_COLUMN),
                resultSet.getString(PACKAGE_NAME_COLUMN),
                resultSet.getString(PACKAGE_VERSION_COLUMN),
                resultSet.getInt(LEAD_ARTIFACT_COLUMN) != 0,
                resultSet.getString(REPO_COLUMN),
                resultSet.getString(NODE_PATH_COLUMN),
                resultSet.getString(NODE_NAME_COLUMN),
                resultSet.getLong(BIN_LENGTH_COLUMN),
                resultSet.getString(SHA1_COLUMN),
                resultSet.getInt(STATUS_COLUMN),
                resultSet.getString(MESSAGE_COLUMN),
                deserializeMetadata(resultSet)
        );
    }


    /**
     * Returns the affected row count. An empty or null node path is stored as the value from
     * dotIfNullOrEmpty, and lead is written as 1 or 0, which is what the lead = 1 filter in
     * getLeadMetadata relies on.
     */
    public int insertCleanedNode(CleanedNode cleanedNode) throws SQLException {
        return jdbcHelper.executeUpdate(INSERT_RECORD_SQL,
                cleanedNode.policyKey(),
                cleanedNode.policyRunId(),
                cleanedNode.packageName(),
                cleanedNode.packageVersion(),
                cleanedNode.lead() ? 1 : 0,
                cleanedNode.repo(),
                BaseDao.dotIfNullOrEmpty(cleanedNode.nodePath()),
                cleanedNode.nodeName(),
                cleanedNode.binLength(),
                cleanedNode.sha1(),
                cleanedNode.status(),
                cleanedNode.message(),
                serializeMetadata(cleanedNode.metadata()));
    }



    /**
     * Status is passed first, ahead of the key and run id, because the SET placeholder comes
     * before the WHERE placeholders in the SQL.
     */
    public void updateCleanedNodeBySha(String policyKey, int policyRunId, int status, List<String> sha1List) throws SQLException {
        daoHelper.executeUpdate(UPDATE_RECORD_STATUS_SQL, status, policyKey, policyRunId, sha1List);
    }

    /**
     * Counts only rows with the DELETED status. Passing "auto-trashcan" as the repo means nodes
     * left only in that repo do not stop a binary from being counted.
     */
    public long estimateActualCleanedBinLength(String policyKey, int policyRunId) throws SQLException {
        return jdbcHelper.executeSelectLong(ESTIMATED_CLEANED_BIN_LENGTH_QUERY,
                                DeleteArtifactStatus.DELETED.getCode(), policyKey, policyRunId, "auto-trashcan");
    }
    /**
     * Same query and repo exclusion as estimateActualCleanedBinLength, with the status chosen by
     * the caller.
     */
    public long estimateActualProcessedBinLength(String policyKey, int policyRunId,DeleteArtifactStatus processedStatus) throws SQLException {
        return jdbcHelper.executeSelectLong(ESTIMATED_CLEANED_BIN_LENGTH_QUERY,
                processedStatus.getCode(), policyKey, policyRunId, "auto-trashcan");
    }
    /**
     * Skips the nodes-table check, so this result is at least as large as the estimate for the
     * same status.
     */
    public long estimateActualProcessedBinLengthByStatus(String policyKey, int policyRunId,DeleteArtifactStatus processedStatus) throws SQLException {
        return jdbcHelper.executeSelectLong(ESTIMATED_CLEANED_BIN_LENGTH_QUERY_WITH_STATUS,
                processedStatus.getCode(), policyKey, policyRunId);
    }
    /**
     * Sums every status-0 row of the run with no de-duplication by sha1.
     */
    public long calculateCleanupRunTotalBinSize(@NonNull String policyKey, @NonNull long policyRunId) throws SQLException {
        return jdbcHelper.executeSelectLong(CLEANUP_RUN_TOTAL_BIN_SIZE_QUERY, policyKey, policyRunId);
    }
    /**
     * Counts each row with the given status, so a binary shared by three rows adds its length
     * three times.
     */
    public long calculateVirtualBinarySize(@NonNull String policyKey, long policyRunId, DeleteArtifactStatus processedStatus) throws SQLException {
        return jdbcHelper.executeSelectLong(RETENTION_RUN_VIRTUAL_BIN_SIZE_QUERY, processedStatus.getCode(), policyKey, policyRunId);
    }
    /**
     * Returns the number of rows removed for that policy run.
     */
    public int deleteByPolicyKeyAndRun(String policyKey, int policyRunId) throws SQLException {
        return daoHelper.executeUpdate(DELETE_BY_POLICY_NAME_AND_RUN, policyKey, policyRunId);
    }

    /**
     * Clears the rows of every policy and every run, not just one.
     */
    public int truncateAll() throws SQLException {
        return jdbcHelper.executeUpdate("TRUNCATE TABLE " + NODES_CLEANED_TABLE);
    }
    public int countAll() throws SQLException {
        return daoHelper.executeCount("SELECT COUNT(*) FROM " + NODES_CLEANED_TABLE);
    }

    /**
     * Loads the whole table into memory, unfiltered and unordered.
     */
    public List<CleanedNode> getAll() throws SQLException {
        return daoHelper.findAllByQuery("SELECT " + JOINED_COLUMNS + " FROM " + NODES_CLEANED_TABLE);
    }

    /**
     * Groups by package name, version, repo and message, so one package whose rows carry two
     * different messages yields two entries. In each group bin_length is summed and the highest
     * status code is kept. Example: rows (p, 1, r, m, 100, status 0) and (p, 1, r, m, 50, status
     * 2) become one CleanedPackage with length 150 and status 2.
     */
    @Nonnull
    public List<CleanedPackage> getDeletedNodesRecords(@NotNull String policyKey, int policyRunId) throws SQLException {
        QueryWriter query = new QueryWriter(dbProperties.getDbType());

        // Build the aggregated select statement
        String selectedColumns = String.join(",",
                List.of(
                        PACKAGE_NAME_COLUMN,
                        PACKAGE_VERSION_COLUMN,
                        REPO_COLUMN,
                        MESSAGE_COLUMN,
                        "SUM(" + BIN_LENGTH_COLUMN + ") as " + BIN_LENGTH_COLUMN,
                        "MAX(" + STATUS_COLUMN + ") as " + STATUS_COLUMN
                )
        );

        query.select(selectedColumns)
                .from(NODES_CLEANED_TABLE)
                .where(POLICY_KEY_COLUMN + " = ? AND " + POLICY_RUN_ID_COLUMN + " = ?")
                .groupBy(PACKAGE_NAME_COLUMN + ", " + PACKAGE_VERSION_COLUMN + ", " + REPO_COLUMN + ", " + MESSAGE_COLUMN);

        List<CleanedPackage> cleanedPackages = new ArrayList<>();

        // try-with-resources closes the ResultSet even if mapping fails, and a run with no rows
        // returns an empty list.
        try (ResultSet resultSet = jdbcHelper.executeSelect(query.build(), policyKey, policyRunId)) {
            while (resultSet.next()) {
                CleanedPackage cleanedPackage = new CleanedPackage(
                        resultSet.getString(PACKAGE_NAME_COLUMN),
                        resultSet.getString(PACKAGE_VERSION_COLUMN),
                        resultSet.getString(REPO_COLUMN),
                        resultSet.getLong(BIN_LENGTH_COLUMN),
                        resultSet.getInt(STATUS_COLUMN),
                        resultSet.getString(MESSAGE_COLUMN)
                );
                cleanedPackages.add(cleanedPackage);
            }
            return cleanedPackages;
        }
    }

    @Nonnull
    public List<CleanedNode> getLeadMetadata(@NotNull String policyKey, int policyRunId) throws SQLException {
        // Matches lead_artifact = 1, the value insertCleanedNode writes for lead nodes.
        String query = "SELECT " + JOINED_COLUMNS + " FROM " + NODES_CLEANED_TABLE + " WHERE " +
                POLICY_KEY_COLUMN + " = ? AND " +
                POLICY_RUN_ID_COLUMN + " = ? " +
                "   AND " + LEAD_ARTIFACT_COLUMN + " = 1 ";

        try (ResultSet resultSet = jdbcHelper.executeSelect(query, policyKey, policyRunId)){
            return getCleanedNodesRecords(new ArrayList<>(), resultSet);
        }
    }
    @Nonnull
    public List<CleanedNode> getCleanedNodesByRun(@NotNull String policyKey, int policyRunId) throws SQLException {
        QueryWriter query = new QueryWriter(dbProperties.getDbType());
        query.select(JOINED_COLUMNS)
                .from(NODES_CLEANED_TABLE)
                .where(POLICY_KEY_COLUMN + " = ? AND " + POLICY_RUN_ID_COLUMN + " = ?")
                ;

        List<CleanedNode> cleanedNodes = new ArrayList<>();

        try (ResultSet resultSet = jdbcHelper.executeSelect(query.build(), policyKey, policyRunId)) {
            return getCleanedNodesRecords(cleanedNodes, resultSet);
        }
    }

    /**
     * Rows are ordered only by run id, so their order within one run is left to the database and
     * can shift between pages. A negative offset is clamped to 0, so -5 reads from the first row.
     * The statuses list fills the # marker.
     */
    public List<CleanedNode> getCleanedNodesByStatus(List<Integer> statuses, long limit, long offset) throws SQLException {
        QueryWriter query = new QueryWriter(dbProperties.getDbType());
        query.select(JOINED_COLUMNS)
                .from(NODES_CLEANED_TABLE)
                .where(STATUS_COLUMN+" IN (#) ")
                .orderBy(POLICY_RUN_ID_COLUMN)
                .limit(limit)
                .offset(offset < 0 ? 0 : offset);

        List<CleanedNode> cleanedNodes = new ArrayList<>();

        try (ResultSet resultSet = jdbcHelper.executeSelect(query.build(), statuses)) {
            return getCleanedNodesRecords(cleanedNodes, resultSet);
        }
    }

    /**
     * Appends to the given list and returns that same list. Unlike getFromResultSet, lead is read
     * through getBoolean.
     */
    private List<CleanedNode> getCleanedNodesRecords(List<CleanedNode> cleanedNodes, ResultSet resultSet) throws SQLException {
        while (resultSet.next()) {
            CleanedNode cleanedNode = CleanedNode.builder()
                    .policyKey(resultSet.getString(POLICY_KEY_COLUMN))
                    .policyRunId(resultSet.getInt(POLICY_RUN_ID_COLUMN))
                    .packageName(resultSet.getString(PACKAGE_NAME_COLUMN))
                    .packageVersion(resultSet.getString(PACKAGE_VERSION_COLUMN))
                    .lead(resultSet.getBoolean(LEAD_ARTIFACT_COLUMN))
                    .repo(resultSet.getString(REPO_COLUMN))
                    .nodePath(resultSet.getString(NODE_PATH_COLUMN))
                    .nodeName(resultSet.getString(NODE_NAME_COLUMN))
                    .binLength(resultSet.getLong(BIN_LENGTH_COLUMN))
                    .sha1(resultSet.getString(SHA1_COLUMN))
                    .status(resultSet.getInt(STATUS_COLUMN))
                    .message(resultSet.getString(MESSAGE_COLUMN))
                    .metadata(deserializeMetadata(resultSet))
                    .build();
            cleanedNodes.add(cleanedNode);
        }
        return cleanedNodes;
    }

    /**
     * Returns null both for SQL NULL and for a zero-length value, which is how a null written by
     * serializeMetadata reads back.
     */
    private NodeMetadata deserializeMetadata(ResultSet resultSet) throws SQLException {
        byte[] metadataBytes = resultSet.getBytes(METADATA_COLUMN);
        if (metadataBytes != null && metadataBytes.length > 0) {
            try {
                return JsonUtils.getInstance().readValue(metadataBytes, NodeMetadata.class);
            } catch (Exception e) {
                // Parse errors are wrapped in SQLException so that callers deal with the single
                // exception type the DAO already declares.
                throw new SQLException("Failed to deserialize metadata", e);
            }
        }
        return null;
    }

    private byte[] serializeMetadata(NodeMetadata metadata) throws SQLException {
        // A null is stored as an empty array rather than SQL NULL; deserializeMetadata maps it
        // back to null.
        if (metadata == null) return new byte[0];
        try {
            String metadataJson = JsonUtils.getInstance().valueToString(metadata);
            return metadataJson.getBytes();
        } catch (Exception e) {
            throw new SQLException("Failed to serialize metadata", e);
        }
    }

}
