/*
 * Reads the cleanup run summary table to report the most recent run of each policy key in a list.
 * getPolices builds one SELECT with a correlated subquery and runs it through the JDBC helper
 * inherited from BaseDao, passing the keys as parameters. toRecord then turns each row into a
 * CleanupPolicyViewRun. The column names are kept as constants, so the query and the row mapping
 * use the same names.
 */
package org.talleto.storage.db.policy.cleanup.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyViewRun;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.talleto.util.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class CleanupPolicyViewDao extends BaseDao {

    private static final String CLEANUP_RUN_SUMMARY_TABLE = "cleanup_run_summary";
    private static final String POLICY_RUN_ID_COLUMN = "policy_run_id";
    private static final String MAX_POLICY_RUN_ID_COLUMN = "MAX(" + POLICY_RUN_ID_COLUMN + ")";
    private static final String TYPE_COLUMN = "type";
    private static final String POLICY_KEY_COLUMN = "policy_key";
    private static final String DRY_RUN_COLUMN = "dry_run";
    private static final String STARTED_DATE_COLUMN = "started_date";
    private static final String STATUS_COLUMN = "status";
    /**
     * Policy keys are never written into this SQL text; getPolices passes the list to
     * executeSelect alongside the query that contains this "#" marker.
     */
    private static final String IN_CONDITION = " IN (#) ";
    private static final String POLICY_KEY_IN_CONDITION = POLICY_KEY_COLUMN + IN_CONDITION;
    private static final String DELETED_PACKAGES_COLUMN = "deleted_packages_count";
    private static final String FAILED_PACKAGES_COLUMN = "failed_packages_count";
    private static final String DELETED_ARTIFACTS_COLUMN = "deleted_artifacts_count";
    private static final String FAILED_ARTIFACTS_COLUMN = "failed_artifacts_count";

    /**
     * Every column that toRecord reads by name must be listed here; a missing one makes the
     * ResultSet getter throw SQLException.
     */
    private static final String SELECT_COLUMNS = String.join(",",
            POLICY_RUN_ID_COLUMN,
            POLICY_KEY_COLUMN,
            TYPE_COLUMN,
            STARTED_DATE_COLUMN,
            STATUS_COLUMN,
            DRY_RUN_COLUMN,
            DELETED_PACKAGES_COLUMN,
            FAILED_PACKAGES_COLUMN,
            DELETED_ARTIFACTS_COLUMN,
            FAILED_ARTIFACTS_COLUMN
    );

    public CleanupPolicyViewDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Returns the summary row of the latest run (the highest run id) of each policy key. Null or empty keys give
     * an empty list without a query.
     */
    public List<CleanupPolicyViewRun> getPolices(List<String> policyKeys) throws SQLException {
        if (CollectionUtils.isNullOrEmpty(policyKeys)) {
            return Collections.emptyList();
        }
        // A run id may be shared between policies, so the highest run id is taken per key.
        String select = new ArtifactoryQueryWriter()
                .select(SELECT_COLUMNS)
                .from(CLEANUP_RUN_SUMMARY_TABLE)
                .where(POLICY_KEY_IN_CONDITION + " AND "
                        + POLICY_RUN_ID_COLUMN + " = (SELECT " + MAX_POLICY_RUN_ID_COLUMN + " FROM "
                        + CLEANUP_RUN_SUMMARY_TABLE + " latest WHERE latest.policy_key = "
                        + CLEANUP_RUN_SUMMARY_TABLE + ".policy_key)")
                .build();
        // A row survives only if its run id equals the highest run id for the same key. A key with
        // runs 3 and 7 gives only run 7, and a key with no rows gives nothing. try-with-resources
        // closes the result set even if toRecord throws.
        try (ResultSet resultSet = jdbcHelper.executeSelect(select, policyKeys)) {
            // The query has no ORDER BY, so the records follow whatever order the database
            // returns.
            List<CleanupPolicyViewRun> records = Lists.newArrayList();
            while (resultSet.next()) {
                records.add(toRecord(resultSet));
            }
            return records;
        }
    }

    private CleanupPolicyViewRun toRecord(ResultSet resultSet) throws SQLException {
        // Only the package counts are summed, so 12 deleted and 3 failed give 15; a NULL count
        // reads as 0 through getLong.
        long totalItems = resultSet.getLong(DELETED_PACKAGES_COLUMN) + resultSet.getLong(FAILED_PACKAGES_COLUMN);
        return new CleanupPolicyViewRun(
                resultSet.getInt(POLICY_RUN_ID_COLUMN),
                resultSet.getString(POLICY_KEY_COLUMN),
                resultSet.getString(TYPE_COLUMN),
                resultSet.getLong(STARTED_DATE_COLUMN),
                resultSet.getBoolean(DRY_RUN_COLUMN),
                resultSet.getString(STATUS_COLUMN),
                totalItems
        );
    }
}
