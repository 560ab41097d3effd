/*
 * Stores and reads cleanup policy run summaries as rows of the cleanup_run_summary table, each
 * identified by a policy key plus a run id. Single rows are written, read and updated through
 * fixed SQL strings whose column order is set by JOINED_COLUMNS, and the run configuration travels
 * as a JSON blob. Listing and counting share one WHERE builder, updateWhereClause, so a page of
 * runs and its total count filter on the same conditions. Other queries find finished runs still
 * awaiting internal cleanup, then flag them through markAsCleanedInternally.
 */
package org.talleto.storage.db.policy.cleanup.dao;

import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.policy.RunSummaryConfig;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupRunConfig;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;
import org.talleto.storage.db.policy.cleanup.CleanupRunSummary;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.jfrog.common.JsonUtils;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.SqlDaoHelper;
import org.jfrog.storage.wrapper.BlobWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@SuppressWarnings("java:S1192") // Allow raw SQL duplication
@Slf4j
@Repository
public class CleanupRunSummaryDao {
    /**
     * Table that every query in this class reads or writes.
     */
    private static final String CLEANUP_RUN_SUMMARY_TABLE = "cleanup_run_summary";

    private static final String POLICY_KEY_COLUMN = "policy_key";

    /**
     * Identifier of the run.
     */
    private static final String POLICY_RUN_ID_COLUMN = "policy_run_id";
    /**
     * Stored as an integer, written as 1 or 0 and read back as true for any nonzero value.
     */
    private static final String DRY_RUN_COLUMN = "dry_run";
    private static final String STARTED_DATE_COLUMN = "started_date";
    private static final String FINISHED_DATE_COLUMN = "finished_date";
    private static final String STATUS_COLUMN = "status";
    private static final String TYPE_COLUMN = "type";

    /**
     * A flag which is set after internal cleanup of data is successfully completed.
     */
    private static final String TEMP_NODES_CLEANED_COLUMN = "temp_nodes_cleaned";

    private static final String DELETED_PACKAGES_COLUMN = "deleted_packages_count";
    private static final String FAILED_PACKAGES_COLUMN = "failed_packages_count";
    private static final String DELETED_ARTIFACTS_COLUMN = "deleted_artifacts_count";
    private static final String FAILED_ARTIFACTS_COLUMN = "failed_artifacts_count";
    private static final String ORIGINAL_BINARY_SIZE_COLUMN = "original_binary_size";
    private static final String ESTIMATED_DELETED_BINARY_SIZE_COLUMN = "estimated_deleted_binary_size";
    private static final String TRIGGERED_BY_COLUMN = "triggered_by";
    private static final String TOTAL_BINARY_SIZE = "total_binary_size";
    /**
     * This and the next two names are SQL aliases built in fetchPolicyRuns, not table columns, so
     * only rows from that query carry them.
     */
    private static final String TOTAL_ITEMS_VIEW_COLUMN = "totalItems";
    private static final String CLEANED_ITEMS_VIEW_COLUMN = "cleanedItems";
    private static final String CLEANED_SIZE_VIEW_COLUMN = "cleanedSize";
    /**
     * A run whose triggered_by equals this exact value is reported as not manual by toRunRecord.
     */
    private static final String SCHEDULER_USERNAME = "scheduler";
    /**
     * Default sort direction; the leading space lets it be appended directly after a column name
     * in ORDER BY.
     */
    private static final String POLICY_RUN_PAGINATION_ORDER = " DESC";
    private static final String RUN_CONFIG_COLUMN = "run_config";

    /**
     * Sort order for pagination queries.
     */
    @RequiredArgsConstructor
    private enum SortOrder {
        ASC,
        DESC
    }

    /**
     * Enum representing the valid sort by columns for pagination queries.
     */
    @Getter
    @RequiredArgsConstructor
    private enum SortBy {
        /**
         * Each constant pairs the name callers sort by with the column or alias put into ORDER BY.
         */
        POLICY_RUN_ID("runId", POLICY_RUN_ID_COLUMN),
        POLICY_KEY("policyKey", POLICY_KEY_COLUMN),
        STATUS("status", STATUS_COLUMN),
        /**
         * Maps to the cleanedSize alias rather than a table column, so this sort only works in the
         * fetchPolicyRuns query that defines the alias.
         */
        ESTIMATED_DELETED_BINARY_SIZE("cleanedSize", CLEANED_SIZE_VIEW_COLUMN),
        TYPE("type", TYPE_COLUMN);

        private final String name;
        private final String column;

        /**
         * An internal map for obtaining an enum value from a given string name.
         */
        private static final Map<String, SortBy> CODE_TO_ENUM;

        static {
            // Keys are lowercased here and in fromString, so lookup ignores case: "RunId" and
            // "runid" both find POLICY_RUN_ID.
            CODE_TO_ENUM = new HashMap<>();
            for (SortBy sortBy : SortBy.values()) {
                CODE_TO_ENUM.put(sortBy.getName().toLowerCase(), sortBy);
            }
        }

        /**
         * Returns null for unknown names, which validateSortBy turns into the default column.
         */
        private static SortBy fromString(String code) {
            return CODE_TO_ENUM.get(code.toLowerCase());
        }
    }

    /**
     * Order here fixes both the INSERT placeholder order and the argument order in insert; adding
     * a column means changing both and the placeholder count.
     */
    private static final String JOINED_COLUMNS =
            String.join(",",
                    POLICY_KEY_COLUMN,
                    POLICY_RUN_ID_COLUMN,
                    DRY_RUN_COLUMN,
                    STARTED_DATE_COLUMN,
                    FINISHED_DATE_COLUMN,
                    STATUS_COLUMN,
                    TYPE_COLUMN,
                    TEMP_NODES_CLEANED_COLUMN,
                    DELETED_PACKAGES_COLUMN,
                    FAILED_PACKAGES_COLUMN,
                    DELETED_ARTIFACTS_COLUMN,
                    FAILED_ARTIFACTS_COLUMN,
                    ORIGINAL_BINARY_SIZE_COLUMN,
                    ESTIMATED_DELETED_BINARY_SIZE_COLUMN,
                    TRIGGERED_BY_COLUMN,
                    TOTAL_BINARY_SIZE,
                    RUN_CONFIG_COLUMN
            );

    /**
     * Seventeen placeholders, one per column in JOINED_COLUMNS.
     */
    private static final String INSERT = "INSERT INTO " + CLEANUP_RUN_SUMMARY_TABLE +
            " (" + JOINED_COLUMNS + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Looks up one run by its composite key of policy key and run id.
     */
    private static final String SELECT = "SELECT " + JOINED_COLUMNS +
            " FROM " + CLEANUP_RUN_SUMMARY_TABLE +
            " WHERE " + POLICY_KEY_COLUMN + "=? AND " + POLICY_RUN_ID_COLUMN + "=?";
    /**
     * Leaves dry_run, temp_nodes_cleaned and run_config untouched; its fourteen placeholders are
     * twelve SET values followed by the two key values.
     */
    private static final String UPDATE = "UPDATE " + CLEANUP_RUN_SUMMARY_TABLE +
            " SET " +
            STARTED_DATE_COLUMN + "=?, " +
            FINISHED_DATE_COLUMN + "=?, " +
            STATUS_COLUMN + "=?, " +
            TYPE_COLUMN + "=?, " +
            DELETED_PACKAGES_COLUMN + "=?, " +
            FAILED_PACKAGES_COLUMN + "=?, " +
            DELETED_ARTIFACTS_COLUMN + "=?, " +
            FAILED_ARTIFACTS_COLUMN + "=?, " +
            ORIGINAL_BINARY_SIZE_COLUMN + "=?, " +
            ESTIMATED_DELETED_BINARY_SIZE_COLUMN + "=? " +
            "," + TRIGGERED_BY_COLUMN + "=? " +
            "," + TOTAL_BINARY_SIZE + "=? " +
            "WHERE " + POLICY_KEY_COLUMN + "=? AND " + POLICY_RUN_ID_COLUMN + "=? ";

    private final JdbcHelper jdbcHelper;
    /**
     * Handles whole-table reads and deletes, mapping rows with toCleanupRunSummary and using the
     * configured bulk size.
     */
    private final SqlDaoHelper<CleanupRunSummary> daoHelper;

    @Autowired
    public CleanupRunSummaryDao(JdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(),
                CLEANUP_RUN_SUMMARY_TABLE, this::toCleanupRunSummary,
                ConstantValues.dbOperationsBulkSize.getInt());
    }

    public void insert(CleanupRunSummary cleanupRunSummary) throws SQLException {
        // The run config is serialized to a JSON string and wrapped as a blob; readRunConfig
        // reverses this when reading.
        String runConfig = JsonUtils.getInstance().valueToString(cleanupRunSummary.runConfig());
        BlobWrapper runConfigBlob = new BlobWrapper(runConfig);

        // Arguments follow JOINED_COLUMNS order exactly, with booleans written as 1 or 0 and
        // status and type stored by their names.
        jdbcHelper.executeUpdate(INSERT, cleanupRunSummary.policyKey(),
                cleanupRunSummary.policyRunId(),
                cleanupRunSummary.dryRun() ? 1 : 0,
                cleanupRunSummary.startedDate(),
                cleanupRunSummary.finishedDate(),
                cleanupRunSummary.status().getName(),
                cleanupRunSummary.type().getName(),
                cleanupRunSummary.tempNodesCleaned() ? 1 : 0,
                cleanupRunSummary.deletedPackagesCount(),
                cleanupRunSummary.failedPackagesCount(),
                cleanupRunSummary.deletedArtifactsCount(),
                cleanupRunSummary.failedArtifactsCount(),
                cleanupRunSummary.originalBinarySize(),
                cleanupRunSummary.estimatedDeletedBinarySize(),
                cleanupRunSummary.triggeredBy(),
                cleanupRunSummary.totalBinarySize(),
                runConfigBlob
        );
    }

    /**
     * Returns null when no row matches the key.
     */
    public CleanupRunSummary get(String policyKey, int policyRunId) throws SQLException {
        CleanupRunSummary summary = null;
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT,
                policyKey, policyRunId)) {
            // Only the first row is mapped; any further rows with the same key are ignored.
            if (resultSet.next()) {
                summary = toCleanupRunSummary(resultSet);
            }
            return summary;
        }
    }

    public int update(CleanupRunSummary summary) throws SQLException {
        // Arguments match the UPDATE placeholders in order; the key comes last because it fills
        // the WHERE clause.
        return jdbcHelper.executeUpdate(UPDATE,
                summary.startedDate(),
                summary.finishedDate(),
                summary.status().getName(),
                summary.type().getName(),
                summary.deletedPackagesCount(),
                summary.failedPackagesCount(),
                summary.deletedArtifactsCount(),
                summary.failedArtifactsCount(),
                summary.originalBinarySize(),
                summary.estimatedDeletedBinarySize(),
                summary.triggeredBy(),
                summary.totalBinarySize(),
                summary.policyKey(),
                summary.policyRunId()
        );
    }

    public int deleteAll() throws SQLException {
        return daoHelper.deleteAll();
    }

    public List<CleanupRunSummary> getAll() throws SQLException {
        return daoHelper.getAll();
    }

    /**
     * Row mapper shared by get, getAll, getFinishedRunSummaries and findByStatuses; it reads every
     * JOINED_COLUMNS column by name, so the query must select all of them.
     */
    private CleanupRunSummary toCleanupRunSummary(ResultSet resultSet) throws SQLException {
        return CleanupRunSummary.builder()
                .policyKey(resultSet.getString(POLICY_KEY_COLUMN))
                .policyRunId(resultSet.getInt(POLICY_RUN_ID_COLUMN))
                .dryRun(resultSet.getInt(DRY_RUN_COLUMN) != 0)
                .startedDate(resultSet.getLong(STARTED_DATE_COLUMN))
                .finishedDate(resultSet.getLong(FINISHED_DATE_COLUMN))
                .status(CleanupRunSummary.Status.fromString(resultSet.getString(STATUS_COLUMN)))
                .type(CleanupRunSummary.Type.fromString(resultSet.getString(TYPE_COLUMN)))
                .tempNodesCleaned(resultSet.getInt(TEMP_NODES_CLEANED_COLUMN) != 0)
                .deletedPackagesCount(resultSet.getLong(DELETED_PACKAGES_COLUMN))
                .failedPackagesCount(resultSet.getLong(FAILED_PACKAGES_COLUMN))
                .deletedArtifactsCount(resultSet.getLong(DELETED_ARTIFACTS_COLUMN))
                .failedArtifactsCount(resultSet.getLong(FAILED_ARTIFACTS_COLUMN))
                .originalBinarySize(resultSet.getLong(ORIGINAL_BINARY_SIZE_COLUMN))
                .estimatedDeletedBinarySize(resultSet.getLong(ESTIMATED_DELETED_BINARY_SIZE_COLUMN))
                .triggeredBy(resultSet.getString(TRIGGERED_BY_COLUMN))
                .totalBinarySize(resultSet.getLong(TOTAL_BINARY_SIZE))
                .runConfig(toCleanupRunConfig(resultSet))
                .build();

    }

    /**
     * Get all runs with {@link CleanupRunSummary#finishedDate} between {@code startTime} (exclusive) and
     * {@code endTime} (exclusive) of the given {@code itemTypes}. Only actually performed ones. Not dry-runs.
     */
    @Nonnull
    public Set<CleanupRunSummary> getFinishedRunSummaries(@NonNull Set<String> itemTypes, long startTime,
                                                          long endTime)
            throws SQLException {

        // Rows whose finished date is still 0 are excluded, and dry_run = 0 keeps only real runs.
        String selectQuery = new ArtifactoryQueryWriter()
                .select(JOINED_COLUMNS)
                .from(CLEANUP_RUN_SUMMARY_TABLE)
                .where("finished_date > ? AND finished_date != 0 AND finished_date < ? AND type IN (#) AND dry_run = 0")
                .build();

        // Parameters bind in placeholder order: the lower bound, the upper bound, then the whole
        // itemTypes set for the IN (#) list.
        try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, startTime, endTime, itemTypes)) {
            // A HashSet gives no particular order to the returned summaries.
            Set<CleanupRunSummary> records = new HashSet<>();
            while (resultSet.next()) {
                records.add(
                        toCleanupRunSummary(resultSet)
                );
            }
            return records;
        }
    }

    /**
     * Get all runs' unique policy key and run id which have {@link CleanupRunSummary#finishedDate} before the given
     * {@code timestamp}
     * and are not yet internally cleaned.
     */
    public Set<CleanupRunPolicyKeyAndRunId> getRunsForInternalCleanup(long timestamp) throws SQLException {
        // Only runs with a nonzero finished date before the timestamp and temp_nodes_cleaned still
        // 0 are selected, and just their key columns are read.
        String selectQuery = new ArtifactoryQueryWriter()
                .select(String.join(",", POLICY_KEY_COLUMN, POLICY_RUN_ID_COLUMN))
                .from(CLEANUP_RUN_SUMMARY_TABLE)
                .where(FINISHED_DATE_COLUMN + " <? AND " + FINISHED_DATE_COLUMN + " !=0 AND "
                        + TEMP_NODES_CLEANED_COLUMN + " =0")
                .build();

        try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, timestamp)) {
            Set<CleanupRunPolicyKeyAndRunId> records = Sets.newHashSet();
            while (resultSet.next()) {
                records.add(new CleanupRunPolicyKeyAndRunId(resultSet.getString(POLICY_KEY_COLUMN),
                        resultSet.getInt(POLICY_RUN_ID_COLUMN)));
            }
            return records;
        }
    }

    /**
     * Mark the given {@code policyKey} and {@code policyRunId} run as cleaned.
     */
    public boolean markAsCleanedInternally(String policyKey, int policyRunId) throws SQLException {
        // Sets temp_nodes_cleaned to 1, which removes the run from later getRunsForInternalCleanup
        // results.
        int successful = jdbcHelper.executeUpdate(
                "UPDATE " + CLEANUP_RUN_SUMMARY_TABLE +
                        " SET " + TEMP_NODES_CLEANED_COLUMN + "=? WHERE " +
                        POLICY_KEY_COLUMN + "=? AND " + POLICY_RUN_ID_COLUMN + "=? ",
                1, policyKey, policyRunId);
        // True when at least one row matched the key; false means no such run exists.
        return successful > 0;
    }

    /**
     * Mark the given {@code policyKey} and {@code policyRunId} run as finished.
     */
    public boolean markAsFinished(String policyKey, int policyRunId, long timestamp) throws SQLException {
        // Overwrites only finished_date, so a nonzero timestamp makes the run eligible for the
        // finished-run and internal-cleanup queries.
        int successful = jdbcHelper.executeUpdate(
                "UPDATE " + CLEANUP_RUN_SUMMARY_TABLE +
                        " SET " + FINISHED_DATE_COLUMN + "=? WHERE " +
                        POLICY_KEY_COLUMN + "=? AND " + POLICY_RUN_ID_COLUMN + "=? ",
                timestamp, policyKey, policyRunId);
        return successful > 0;
    }

    /**
     * Get a page of runs of the given {@code itemTypes} that started at or after {@code from} and finished at or
     * before {@code to}.
     */
    public Set<CleanupPolicyRun> getPolicyRuns(Set<String> itemTypes, long from, long to,
                                               @Nullable String policyKey, @Nullable Set<String> policyKeys,
                                               long page, long pageSize,
                                               String sortBy, String sortOrder,
                                               String excludeBlankExecutions, Set<String> status)
            throws SQLException {

        // Filled by updateWhereClause in the same order as the placeholders it appends to where.
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        // Turns the "true" flag into an SQL fragment, or an empty string for any other value.
        excludeBlankExecutions = validateExcludeBlankExecutions(excludeBlankExecutions);

        updateWhereClause(itemTypes, from, to, policyKeys, policyKey, status, excludeBlankExecutions, params, where);

        return fetchPolicyRuns(page, pageSize, sortBy, sortOrder, params, where);
    }

    /**
     * Get a page of runs of the given {@code itemTypes} without time range.
     */
    public Set<CleanupPolicyRun> getPolicyRuns(Set<String> itemTypes, @Nullable String policyKey,
                                               @Nullable Set<String> policyKeys,
                                               long page, long pageSize, String sortBy, String sortOrder,
                                               String excludeBlankExecutions, Set<String> status)
            throws SQLException {

        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        // Same as the time-range variant except that no started or finished date bounds are added.
        excludeBlankExecutions = validateExcludeBlankExecutions(excludeBlankExecutions);

        updateWhereClause(itemTypes, policyKeys, policyKey, status, excludeBlankExecutions, params, where);

        return fetchPolicyRuns(page, pageSize, sortBy, sortOrder, params, where);
    }

    private Set<CleanupPolicyRun> fetchPolicyRuns(long page,
                                                  long pageSize,
                                                  String sortBy,
                                                  String sortOrder,
                                                  List<Object> params,
                                                  StringBuilder where) throws SQLException {

        // Both values are reduced to known column names and ASC or DESC because ORDER BY is built
        // by string concatenation rather than parameter binding.
        sortBy = validateSortBy(sortBy);
        sortOrder = validateSortOrder(sortOrder);

        // Selects the run fields plus computed totalItems, cleanedItems and the cleanedSize alias
        // that toRunRecord reads.
        String select = String.join(",",
                POLICY_RUN_ID_COLUMN,
                TYPE_COLUMN,
                POLICY_KEY_COLUMN,
                STARTED_DATE_COLUMN,
                FINISHED_DATE_COLUMN,
                STATUS_COLUMN,
                TRIGGERED_BY_COLUMN,
                DRY_RUN_COLUMN,
                RUN_CONFIG_COLUMN)
                + "," + getSelectTotalAndCleanedItems()
                + "," + ESTIMATED_DELETED_BINARY_SIZE_COLUMN + " AS " + CLEANED_SIZE_VIEW_COLUMN;

        // Pages count from 1: page 1 with size 20 gives offset 0, and page 3 with size 20 gives
        // offset 40.
        Long offset = pageSize * page - pageSize;

        String query = new ArtifactoryQueryWriter()
                .select(select)
                .from(CLEANUP_RUN_SUMMARY_TABLE)
                .where(where.toString())
                .limit(pageSize)
                .offset(offset)
                .orderBy(sortBy + sortOrder)
                .build();


        // The collected parameters are bound in the order they were added while the WHERE clause
        // was built.
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params.toArray())) {
            // Insertion order is kept so the returned set follows the ORDER BY of the query.
            Set<CleanupPolicyRun> records = Sets.newLinkedHashSet();
            while (resultSet.next()) {
                records.add(
                        toRunRecord(resultSet)
                );
            }
            return records;
        }
    }

    /**
     * Returns a fragment that starts with " AND " so it can follow the type filter directly;
     * "TRUE" also matches since the comparison ignores case, while null or any other text yields
     * "".
     */
    private String validateExcludeBlankExecutions(String excludeBlankExecutions) {
        if (excludeBlankExecutions != null && excludeBlankExecutions.equalsIgnoreCase("true")) {
            // Runs with a zero estimated deleted size are treated as blank and excluded.
            return " AND " + ESTIMATED_DELETED_BINARY_SIZE_COLUMN + " !=0 ";
        }
        return "";
    }

    /**
     * Get the total count of runs of the given {@code itemTypes} that started at or after {@code from} and finished
     * at or before {@code to}.
     */
    public long getPolicyRunsCount(Set<String> itemTypes, long from, long to, @Nullable String policyKey,
                                   @Nullable Set<String> policyKeys,
                                   @Nullable String excludeBlankExecutions, @Nullable Set<String> status)
            throws SQLException {

        // Builds the same filter as the paged getPolicyRuns, so the count matches the rows that
        // paging walks through.
        PolicyRunWhereCondition condition = getPolicyRunsWhereCondition(itemTypes, from, to, policyKey, policyKeys,
                excludeBlankExecutions, status);

        String query = "SELECT COUNT(*) as count from " + CLEANUP_RUN_SUMMARY_TABLE + " where "
                + condition.condition;

        try (ResultSet resultSet = jdbcHelper.executeSelect(query, condition.params.toArray())) {
            // COUNT(*) returns exactly one row, so the result of next is not checked.
            resultSet.next();
            return resultSet.getInt("count");
        }
    }

    /**
     * Get the total count of runs of the given {@code itemTypes} without time range.
     */
    public long getPolicyRunsCount(Set<String> itemTypes, @Nullable String policyKey, @Nullable Set<String> policyKeys,
                                   @Nullable String excludeBlankExecutions, @Nullable Set<String> status)
            throws SQLException {

        // Counts without any started or finished date bounds, matching the getPolicyRuns variant
        // without a time range.
        PolicyRunWhereCondition condition = getPolicyRunsWhereCondition(itemTypes, policyKey, policyKeys,
                excludeBlankExecutions, status);

        String query = "SELECT COUNT(*) as count from " + CLEANUP_RUN_SUMMARY_TABLE + " where "
                + condition.condition;

        try (ResultSet resultSet = jdbcHelper.executeSelect(query, condition.params.toArray())) {
            resultSet.next();
            return resultSet.getInt("count");
        }
    }

    /**
     * Statuses are matched as exact stored names, the values written through status().getName().
     */
    public Set<CleanupRunSummary> findByStatuses(@NonNull Set<String> statuses) throws SQLException {

        String selectQuery = new ArtifactoryQueryWriter()
                .select(JOINED_COLUMNS)
                .from(CLEANUP_RUN_SUMMARY_TABLE)
                .where("status IN (#)")
                .build();

        // The whole statuses set is passed as one parameter for the IN (#) list.
        try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, statuses)) {
            Set<CleanupRunSummary> records = Sets.newLinkedHashSet();
            while (resultSet.next()) {
                records.add(toCleanupRunSummary(resultSet));
            }
            return records;
        }
    }

    /**
     * Holds a WHERE clause together with its parameters in placeholder order, so the two can't be
     * used apart.
     */
    private record PolicyRunWhereCondition(String condition, List<Object> params) {
    }

    /**
     * Counterpart of getPolicyRuns that returns the filter instead of running a page query.
     */
    private PolicyRunWhereCondition getPolicyRunsWhereCondition(Set<String> itemTypes, long from, long to,
                                                                @Nullable String policyKey,
                                                                @Nullable Set<String> policyKeys,
                                                                @Nullable String excludeBlankExecutions,
                                                                @Nullable Set<String> status) {
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();

        excludeBlankExecutions = validateExcludeBlankExecutions(excludeBlankExecutions);

        updateWhereClause(itemTypes, from, to, policyKeys, policyKey, status, excludeBlankExecutions, params, where);

        return new PolicyRunWhereCondition(where.toString(), params);
    }

    private PolicyRunWhereCondition getPolicyRunsWhereCondition(Set<String> itemTypes, @Nullable String policyKey,
                                                                @Nullable Set<String> policyKeys,
                                                                @Nullable String excludeBlankExecutions,
                                                                @Nullable Set<String> status) {

        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();

        excludeBlankExecutions = validateExcludeBlankExecutions(excludeBlankExecutions);

        updateWhereClause(itemTypes, policyKeys, policyKey, status, excludeBlankExecutions, params, where);

        return new PolicyRunWhereCondition(where.toString(), params);
    }

    /**
     * Adds the date bounds after the shared filter, so from and to are always the last two
     * parameters.
     */
    private void updateWhereClause(Set<String> itemTypes, long from, long to, Set<String> policyKeys,
                                   String policyKey, Set<String> status, String excludeBlankExecutions,
                                   List<Object> params, StringBuilder where) {
        updateWhereClause(itemTypes, policyKeys, policyKey, status, excludeBlankExecutions, params, where);
        where.append(" AND ").append(STARTED_DATE_COLUMN).append(" >= ? AND ")
                .append(FINISHED_DATE_COLUMN).append(" <= ? ");

        params.add(from);
        params.add(to);
    }

    /**
     * Starts with the type filter, which is always present, so later conditions can each begin
     * with " AND ".
     */
    private void updateWhereClause(Set<String> itemTypes, Set<String> policyKeys,
                                   String policyKey, Set<String> status, String excludeBlankExecutions,
                                   List<Object> params,
                                   StringBuilder where) {
        where.append(TYPE_COLUMN).append(" IN (#) ")
                .append(excludeBlankExecutions);
        params.add(itemTypes);

        // A non-empty policyKeys set takes precedence, and policyKey is then ignored.
        if (policyKeys != null && !policyKeys.isEmpty()) {
            where.append(" AND ").append(POLICY_KEY_COLUMN).append(" IN (#) ");
            params.add(policyKeys);
        } else if (policyKey != null) {
            where.append(" AND ").append(POLICY_KEY_COLUMN).append(" LIKE ? ");
            // Substring match: policyKey "docker" becomes "%docker%" and matches any key
            // containing it.
            params.add("%" + policyKey + "%");
        }
        // A null or empty status set adds no status filter, so runs of every status are returned.
        if (status != null && !status.isEmpty()) {
            where.append(" AND ").append(STATUS_COLUMN).append(" IN (#) ");
            params.add(status);
        }
    }

    /**
     * Needs the computed aliases from fetchPolicyRuns, so it can't map rows from the plain SELECT
     * query.
     */
    private CleanupPolicyRun toRunRecord(ResultSet resultSet) throws SQLException {
        String triggeredBy = resultSet.getString(TRIGGERED_BY_COLUMN);
        // Any triggeredBy value other than exactly "scheduler" counts as a manual run.
        boolean manual = !triggeredBy.equals(SCHEDULER_USERNAME);
        return CleanupPolicyRun.builder()
                .runId(resultSet.getInt(POLICY_RUN_ID_COLUMN))
                .taskType(resultSet.getString(TYPE_COLUMN))
                .policyKey(resultSet.getString(POLICY_KEY_COLUMN))
                .startTime(resultSet.getLong(STARTED_DATE_COLUMN))
                .endTime(resultSet.getLong(FINISHED_DATE_COLUMN))
                .totalItems(resultSet.getLong(TOTAL_ITEMS_VIEW_COLUMN))
                .cleanedItems(resultSet.getLong(CLEANED_ITEMS_VIEW_COLUMN))
                .cleanedSize(resultSet.getLong(CLEANED_SIZE_VIEW_COLUMN))
                .status(resultSet.getString(STATUS_COLUMN))
                .triggeredBy(triggeredBy)
                .manual(manual)
                .dryRun(resultSet.getBoolean(DRY_RUN_COLUMN))
                .runSummaryConfig(toRetentionRunConfig(resultSet))
                .build();
    }

    /**
     * Null and unknown names both fall back to policy_run_id; for example "cleanedsize" resolves
     * to the cleanedSize alias.
     */
    String validateSortBy(String sortBy) {
        if (sortBy == null) {
            return POLICY_RUN_ID_COLUMN;
        }
        SortBy sort = SortBy.fromString(sortBy);
        if (sort == null) {
            log.warn("Column: {} is not a valid sort by column", sortBy);
            return POLICY_RUN_ID_COLUMN;
        }
        return sort.getColumn();
    }

    /**
     * Accepts "asc" or "desc" in any case and returns it with a leading space, for example " ASC";
     * null or anything else yields " DESC".
     */
    String validateSortOrder(String sortOrder) {
        if (sortOrder == null) {
            return POLICY_RUN_PAGINATION_ORDER;
        }
        try {
            // valueOf throws IllegalArgumentException for names outside the enum, which the catch
            // below turns into the default order.
            SortOrder order = SortOrder.valueOf(sortOrder.toUpperCase());
            return " " + order.name();
        } catch (IllegalArgumentException e) {
            log.warn("Sort order: {} is not a valid sort order", sortOrder);
            return POLICY_RUN_PAGINATION_ORDER;
        }
    }

    /**
     * Reads run_config as a CleanupRunConfig, returning null when the blob is missing or empty.
     */
    public CleanupRunConfig toCleanupRunConfig(ResultSet resultSet) throws SQLException {
        return readRunConfig(resultSet, CleanupRunConfig.class);
    }

    /**
     * Reads the same run_config blob as a RunSummaryConfig for the paged run listing.
     */
    public RunSummaryConfig toRetentionRunConfig(ResultSet resultSet) throws SQLException {
        return readRunConfig(resultSet, RunSummaryConfig.class);
    }

    /**
     * Counts come only from package columns: 8 deleted and 2 failed packages give totalItems 10
     * and cleanedItems 8, whatever the artifact counts are.
     */
    private String getSelectTotalAndCleanedItems() {
        return String.format("%s + %s AS " + TOTAL_ITEMS_VIEW_COLUMN + ",\n%s AS " + CLEANED_ITEMS_VIEW_COLUMN + "\n",
                DELETED_PACKAGES_COLUMN, FAILED_PACKAGES_COLUMN, DELETED_PACKAGES_COLUMN);
    }

    /**
     * Reads the JSON run config blob, or returns null when it is missing or empty.
     */
    private <T> T readRunConfig(ResultSet resultSet, Class<T> valueType) throws SQLException {
        // The column holds the JSON text written by insert, read back as raw bytes.
        byte[] runConfig = resultSet.getBytes(RUN_CONFIG_COLUMN);
        // A null or zero-length blob yields null instead of a JSON parse.
        if (runConfig != null && runConfig.length != 0) {
            return JsonUtils.getInstance().readValue(runConfig, valueType);
        }
        return null;
    }

}
