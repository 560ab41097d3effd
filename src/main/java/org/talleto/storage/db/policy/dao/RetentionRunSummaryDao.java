/*
 * Persists and queries one summary row per retention policy run, each identified by a
 * database-generated id and also by policy key plus run id. Inserts bind parameters by the fixed
 * column order of JOINED_COLUMNS, while reads map rows back into run summaries, paged run records
 * or per-policy view rows by column name or alias. The paged listing and the two count queries
 * share one where-clause builder, which appends SQL fragments and their parameters in step into a
 * shared list. Sort column and order that reach the SQL text pass through enum whitelists, with
 * run id descending as the fallback.
 */
package org.talleto.storage.db.policy.dao;

import com.google.common.collect.Sets;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.Lists;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.policy.PolicyType;
import org.talleto.storage.db.policy.PackageRunSummaryConfig;
import org.talleto.storage.db.policy.RestoreRunSummaryConfig;
import org.talleto.storage.db.policy.RetentionRunSummary;
import org.talleto.storage.db.policy.RunSummaryConfig;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyViewRun;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.talleto.util.CollectionUtils;
import org.jfrog.common.JsonUtils;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * A Spring repository bean; apart from the two helpers fixed in the constructor it holds no state,
 * and each method runs its own statement.
 */
@Repository
@Slf4j
public class RetentionRunSummaryDao {

	private static final String RETENTION_RUN_SUMMARY_TABLE = "retention_run_summary";
	private static final String POLICY_KEY_COLUMN = "policy_key";
	private static final String RUN_ID_COLUMN = "run_id";
	private static final String RETENTION_RUN_SUMMARY_ID_COLUMN = "id";
	private static final String DRY_RUN_COLUMN = "dry_run";
	private static final String STARTED_DATE_COLUMN = "started_date";
	private static final String FINISHED_DATE_COLUMN = "finished_date";
	private static final String STATUS_COLUMN = "status";
	private static final String RETENTION_ITEM_TYPE_COLUMN = "retention_type";
	private static final String ITEM_TYPE_COLUMN = "item_type";
	private static final String PROCESSED_ITEMS_COUNT_COLUMN = "processed_items_count";
	private static final String FAILED_ITEMS_COUNT_COLUMN = "failed_items_count";
	private static final String PROCESSED_PHYSICAL_BINARY_SIZE_COLUMN = "processed_physical_binary_size";
	private static final String PROCESSED_VIRTUAL_BINARY_SIZE_COLUMN = "processed_virtual_binary_size";
	private static final String TOTAL_BINARY_SIZE_COLUMN = "total_binary_size";
	private static final String TRIGGERED_BY_COLUMN = "triggered_by";
	/**
	 * TOTAL_ITEMS_VIEW, CLEANED_ITEMS_VIEW and CLEANED_SIZE_VIEW are aliases that getPolicyRuns
	 * selects and toRunRecord reads back, so the two sides must use the same names.
	 */
	private static final String TOTAL_ITEMS_VIEW = "totalItems";
	private static final String TOTAL_ITEMS_COUNT_COLUMN = "total_items_count";
	private static final String TEMP_NODES_CLEANED_COLUMN = "temp_nodes_cleaned";
	private static final String CLEANED_ITEMS_VIEW = "cleanedItems";
	private static final String CLEANED_SIZE_VIEW = "cleanedSize";
	/**
	 * toRunRecord reports a run as not manual only when triggered_by equals this value exactly.
	 */
	private static final String SCHEDULER_USERNAME = "scheduler";
	/**
	 * The leading space lets it follow a column name directly, giving for example "run_id DESC".
	 */
	private static final String RETENTION_RUN_DEFAULT_PAGINATION_ORDER = " DESC";
	private static final String RUN_CONFIG_COLUMN = "run_config";
	private static final String MAX_RUN_ID_COLUMN = "MAX(run_id)";
	/**
	 * The # marker marks where a collection argument is bound, and that argument sits at the same
	 * position in the parameter list; each query below passes a Set or List there.
	 */
	private static final String IN_CONDITION = " IN (#) ";
	private static final String POLICY_KEY_IN_CONDITION = POLICY_KEY_COLUMN + IN_CONDITION;

	/**
	 * This order fixes the INSERT column list, its 17 placeholders and the 1-based indexes in
	 * RetentionRunSummaryColumns, so adding, removing or moving a column means changing all three
	 * together.
	 */
	private static final String JOINED_COLUMNS = String.join(",",
			POLICY_KEY_COLUMN,
			RUN_ID_COLUMN,
			DRY_RUN_COLUMN,
			STARTED_DATE_COLUMN,
			FINISHED_DATE_COLUMN,
			RETENTION_ITEM_TYPE_COLUMN,
			STATUS_COLUMN,
			ITEM_TYPE_COLUMN,
			PROCESSED_ITEMS_COUNT_COLUMN,
			FAILED_ITEMS_COUNT_COLUMN,
			TOTAL_ITEMS_COUNT_COLUMN,
			PROCESSED_PHYSICAL_BINARY_SIZE_COLUMN,
			PROCESSED_VIRTUAL_BINARY_SIZE_COLUMN,
			TRIGGERED_BY_COLUMN,
			TOTAL_BINARY_SIZE_COLUMN,
			TEMP_NODES_CLEANED_COLUMN,
			RUN_CONFIG_COLUMN);

	/**
	 * id comes first for reads only; INSERT leaves it out so the database generates it.
	 */
	private static final String SELECT_JOINED_COLUMNS = String.join(",",
			RETENTION_RUN_SUMMARY_ID_COLUMN,
			JOINED_COLUMNS);

	private static final String INSERT = "INSERT INTO " + RETENTION_RUN_SUMMARY_TABLE + " (" + JOINED_COLUMNS + ") " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SELECT_BY_ID = "SELECT " + SELECT_JOINED_COLUMNS + " FROM " + RETENTION_RUN_SUMMARY_TABLE + " WHERE id=?";
	private static final String SELECT = "SELECT " + SELECT_JOINED_COLUMNS + " FROM " + RETENTION_RUN_SUMMARY_TABLE + " WHERE policy_key=? AND run_id=?";
	/**
	 * Matches on policy key plus run id; dry_run, temp_nodes_cleaned and run_config are not in the
	 * SET list, so they keep the values they were inserted with.
	 */
	private static final String UPDATE = "UPDATE " + RETENTION_RUN_SUMMARY_TABLE + " SET started_date=?, finished_date=?, retention_type=?, status=?, item_type=?, " +
			"processed_items_count=?, failed_items_count=?, total_items_count=?, processed_physical_binary_size=?, processed_virtual_binary_size=?, triggered_by=?, total_binary_size=? " +
			"WHERE policy_key=? AND run_id=? ";
	/**
	 * Same SET list as UPDATE but matched on id, so policy_key and run_id can also be rewritten.
	 */
	private static final String UPDATE_BY_ID = "UPDATE " + RETENTION_RUN_SUMMARY_TABLE + " SET policy_key=?, run_id=?, started_date=?, finished_date=?, retention_type=?, status=?, item_type=?, " +
			"processed_items_count=?, failed_items_count=?, total_items_count=?, processed_physical_binary_size=?, processed_virtual_binary_size=?, triggered_by=?, total_binary_size=? " +
			"WHERE id=? ";
	/**
	 * Both date bounds are inclusive; only non-dry archive or restore runs that completed or were
	 * stopped are returned, oldest start first.
	 */
	private static final String SELECT_SMART_ARCHIVE_CONSUMPTION_RUNS = "SELECT " + SELECT_JOINED_COLUMNS + " FROM " + RETENTION_RUN_SUMMARY_TABLE + " " +
			"WHERE started_date >= ? AND started_date <= ? AND dry_run = 0 AND retention_type IN " +
			"('archive','restore') AND status IN " +
			"('completed','stopped') " +
			"ORDER BY started_date ASC";

	/**
	 * These are the columns toRecord reads; a column read there but missing here fails when the
	 * row is mapped.
	 */
	private static final String SELECT_COLUMNS_FOR_POLICY_VIEW_RUN = String.join(",",
			RETENTION_RUN_SUMMARY_ID_COLUMN,
			POLICY_KEY_COLUMN,
			ITEM_TYPE_COLUMN,
			STARTED_DATE_COLUMN,
			STATUS_COLUMN,
			DRY_RUN_COLUMN,
			PROCESSED_ITEMS_COUNT_COLUMN,
			FAILED_ITEMS_COUNT_COLUMN,
			TOTAL_ITEMS_COUNT_COLUMN);


	private final JdbcHelper jdbcHelper;
	private final SqlDaoHelper<RetentionRunSummary> daoHelper;

	/**
	 * Spring injects the JDBC helper and the database properties; the properties supply the
	 * database type for the generic helper.
	 */
	@Autowired
	public RetentionRunSummaryDao(JdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
		this.jdbcHelper = jdbcHelper;
		// The generic helper serves getAll and deleteAll for the whole table, using
		// toRetentionRunSummary as its row mapper and the configured bulk size.
		this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(), RETENTION_RUN_SUMMARY_TABLE,
				this::toRetentionRunSummary, ConstantValues.dbOperationsBulkSize.getInt());
	}

	public int insert(RetentionRunSummary retentionRunSummary) throws SQLException {
		// The run config is written to JSON and stored as bytes in run_config; toRunConfig
		// reverses this on read.
		String runConfig = JsonUtils.getInstance().valueToString(retentionRunSummary.runConfig());
		byte[] runConfigBytes = runConfig.getBytes();
		try (Connection connection = jdbcHelper.getDataSource().getConnection();
			 PreparedStatement preparedStatement = getGenKeysPreparedStmtByDb(connection)) {
			// Each index comes from RetentionRunSummaryColumns, which must stay aligned with
			// JOINED_COLUMNS; the two booleans are stored as the integers 1 or 0.
			preparedStatement.setString(RetentionRunSummaryColumns.POLICY_KEY.getIndex(), retentionRunSummary.policyKey());
			preparedStatement.setInt(RetentionRunSummaryColumns.RUN_ID.getIndex(), retentionRunSummary.runId());
			preparedStatement.setInt(RetentionRunSummaryColumns.DRY_RUN.getIndex(), retentionRunSummary.dryRun() ? 1 : 0);
			preparedStatement.setLong(RetentionRunSummaryColumns.STARTED_DATE.getIndex(), retentionRunSummary.startedDate());
			preparedStatement.setLong(RetentionRunSummaryColumns.FINISHED_DATE.getIndex(), retentionRunSummary.finishedDate());
			preparedStatement.setString(RetentionRunSummaryColumns.RETENTION_ITEM_TYPE.getIndex(), retentionRunSummary.retentionType().getName());
			preparedStatement.setString(RetentionRunSummaryColumns.STATUS.getIndex(), retentionRunSummary.status().getName());
			preparedStatement.setString(RetentionRunSummaryColumns.ITEM_TYPE.getIndex(), retentionRunSummary.itemType().getName());
			preparedStatement.setLong(RetentionRunSummaryColumns.PROCESSED_ITEMS_COUNT.getIndex(), retentionRunSummary.processedItemsCount());
			preparedStatement.setLong(RetentionRunSummaryColumns.FAILED_ITEMS_COUNT.getIndex(), retentionRunSummary.failedItemsCount());
			preparedStatement.setLong(RetentionRunSummaryColumns.TOTAL_ITEMS_COUNT.getIndex(), retentionRunSummary.totalItemsCount());
			preparedStatement.setLong(RetentionRunSummaryColumns.PROCESSED_PHYSICAL_BINARY_SIZE.getIndex(), retentionRunSummary.processedPhysicalBinarySize());
			preparedStatement.setLong(RetentionRunSummaryColumns.PROCESSED_VIRTUAL_BINARY_SIZE.getIndex(), retentionRunSummary.processedVirtualBinarySize());
			preparedStatement.setString(RetentionRunSummaryColumns.TRIGGERED_BY.getIndex(), retentionRunSummary.triggeredBy());
			preparedStatement.setLong(RetentionRunSummaryColumns.TOTAL_BINARY_SIZE.getIndex(), retentionRunSummary.totalBinarySize());
			preparedStatement.setInt(RetentionRunSummaryColumns.TEMP_NODES_CLEANED.getIndex(), retentionRunSummary.tempNodesCleaned() ? 1 : 0);
			preparedStatement.setBytes(RetentionRunSummaryColumns.RUN_CONFIG.getIndex(), runConfigBytes);
			preparedStatement.executeUpdate();
			// The generated id of the new row is the result; if the driver returns no key, an
			// SQLException is thrown instead of returning a value.
			try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
				if (generatedKeys.next()) {
					return generatedKeys.getInt(1);
				} else {
					throw new SQLException("Inserting retention run summary failed, no ID obtained.");
				}
			}
		}
	}

	/**
	 * For Oracle the key column is named explicitly so the generated id comes back; other
	 * databases use RETURN_GENERATED_KEYS. The database type is read from the home's DB properties
	 * on each call.
	 */
	private static PreparedStatement getGenKeysPreparedStmtByDb(final Connection conn) throws SQLException {
		if (ArtifactoryHome.get().getDBProperties().getDbType() == DbType.ORACLE) {
			return conn.prepareStatement(INSERT, new String[] {RETENTION_RUN_SUMMARY_ID_COLUMN});
		}
		return conn.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS);
	}

	public RetentionRunSummary get(int id) throws SQLException {
		// Returns null when no row has this id.
		RetentionRunSummary summary = null;
		try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_BY_ID, id)) {
			if (resultSet.next()) {
				summary = toRetentionRunSummary(resultSet);
			}
			return summary;
		}
	}

	public RetentionRunSummary get(String policyKey, int runId) throws SQLException {
		// Returns null when no run matches; if several rows matched, only the first would be
		// mapped.
		RetentionRunSummary summary = null;
		try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT, policyKey, runId)) {
			if (resultSet.next()) {
				summary = toRetentionRunSummary(resultSet);
			}
			return summary;
		}
	}

	public int update(RetentionRunSummary summary) throws SQLException {
		// Returns the number of rows changed, 0 when no row has this policy key and run id; the
		// arguments follow the SET list and then the WHERE pair of UPDATE.
		return jdbcHelper.executeUpdate(UPDATE, summary.startedDate(), summary.finishedDate(), summary.retentionType().getName(),
				summary.status().getName(), summary.itemType().getName(), summary.processedItemsCount(),
				summary.failedItemsCount(), summary.totalItemsCount(), summary.processedPhysicalBinarySize(),
				summary.processedVirtualBinarySize(), summary.triggeredBy(), summary.totalBinarySize(), summary.policyKey(),
				summary.runId());
	}

	public int updateById(RetentionRunSummary summary) throws SQLException {
		// The summary holds its id as a string, which is parsed here, so a non-numeric id throws
		// NumberFormatException before the query runs.
		return jdbcHelper.executeUpdate(UPDATE_BY_ID, summary.policyKey(), summary.runId(), summary.startedDate(), summary.finishedDate(),
				summary.retentionType().getName(), summary.status().getName(),
				summary.itemType().getName(), summary.processedItemsCount(), summary.failedItemsCount(),
				summary.totalItemsCount(), summary.processedPhysicalBinarySize(), summary.processedVirtualBinarySize(),
				summary.triggeredBy(), summary.totalBinarySize(), Long.parseLong(summary.id()));
	}

	public int deleteAll() throws SQLException {
		return daoHelper.deleteAll();
	}

	public List<RetentionRunSummary> getAll() throws SQLException {
		return daoHelper.getAll();
	}

	/**
	 * Get a list of completed/stopped consumption runs for smart archive, in a date range (inclusive)
	 */
	public List<RetentionRunSummary> getConsumptionRunsForDateRange(long fromMillis, long toMillis) throws SQLException {
		// The list keeps the query's ascending started_date order.
		List<RetentionRunSummary> list = new ArrayList<>();
		try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_SMART_ARCHIVE_CONSUMPTION_RUNS, fromMillis, toMillis)) {
			while (resultSet.next()) {
				list.add(toRetentionRunSummary(resultSet));
			}
		}
		return list;
	}

	@Nonnull
	public Set<RetentionRunSummary> getFinishedRunSummaries(@NonNull Set<String> itemTypes, long startTime, long endTime, PolicyType policyType) throws SQLException {
		// finished_date must lie strictly between startTime and endTime and not be 0; dry runs are
		// excluded, and itemTypes fills the # list.
		ArtifactoryQueryWriter query = new ArtifactoryQueryWriter();
		String selectQuery = query
				.select(SELECT_JOINED_COLUMNS)
				.from(RETENTION_RUN_SUMMARY_TABLE)
				.where("retention_type = ? AND finished_date > ? AND finished_date != 0 AND finished_date < ? AND item_type IN (#) AND dry_run = 0")
				.build();
		Set<RetentionRunSummary> records;
		try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, policyType.getCode(), startTime, endTime, itemTypes)) {
			// A HashSet keeps no order, and rows that are equal as RetentionRunSummary values
			// collapse into one.
			records = new HashSet<>();
			while (resultSet.next()) {
				records.add(toRetentionRunSummary(resultSet));
			}
		}
		return records;
	}

	public Set<CleanupRunPolicyKeyAndRunId> getRunsForInternalCleanup(long timestamp, PolicyType policyType) throws SQLException {
		ArtifactoryQueryWriter query = new ArtifactoryQueryWriter();
		// Selects runs of the type that finished strictly before the timestamp, with a non-zero
		// finished_date and temp_nodes_cleaned still 0; a run keeps appearing here until
		// markAsCleanedInternally sets the flag. For timestamp T, a run finished at T-1 is
		// returned but one finished at T is not.
		String selectQuery = query
				.select(String.join(",", POLICY_KEY_COLUMN, RUN_ID_COLUMN))
				.from(RETENTION_RUN_SUMMARY_TABLE)
				.where("retention_type = ? AND finished_date <? AND finished_date !=0 AND temp_nodes_cleaned =0")
				.build();
		Set<CleanupRunPolicyKeyAndRunId> records;

		try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, policyType.getCode(), timestamp)) {
			records = Sets.newHashSet();
			while (resultSet.next()) {
				records.add(new CleanupRunPolicyKeyAndRunId(resultSet.getString(POLICY_KEY_COLUMN), resultSet.getInt(RUN_ID_COLUMN)));
			}
		}

		return records;
	}

	public boolean markAsCleanedInternally(String policyKey, int policyRunId, RetentionRunSummary.RetentionType retentionType) throws SQLException {
		// Sets temp_nodes_cleaned to 1 for the matching run and returns false when no row matched,
		// for example when the given retention type differs from the row's.
		int successful = jdbcHelper.executeUpdate("UPDATE " + RETENTION_RUN_SUMMARY_TABLE + " SET temp_nodes_cleaned=? WHERE retention_type=? AND policy_key=? AND run_id=? ", 1, retentionType.getName(),
				policyKey, policyRunId);
		return successful > 0;
	}


	public void markAsFinished(String policyKey, int runId, long timestamp) throws SQLException {
		// Only finished_date changes, and the row count is discarded, so an unknown run passes
		// without error.
		jdbcHelper.executeUpdate("UPDATE " + RETENTION_RUN_SUMMARY_TABLE + " SET finished_date=? WHERE policy_key=? AND run_id=? ", timestamp, policyKey, runId);
	}

	public Set<CleanupPolicyRun> getPolicyRuns(PolicyRunInput policyRunInput, boolean withDate) throws SQLException {

		// whereInputs shares params and where, and each fragment appended to where adds its values
		// to params in the same order, which keeps placeholders and values aligned.
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder();

		String updatedExcludeBlankExecutions = validateExcludeBlankExecutions(policyRunInput.excludeBlankExecutions());
		PolicyRunWhereConditionInputs whereInputs = PolicyRunWhereConditionInputs.builder()
				.itemTypes(policyRunInput.itemTypes()).policyKeys(policyRunInput.policyKeys()).policyKey(policyRunInput.policyKey())
				.status(policyRunInput.status()).excludeBlankExecutions(updatedExcludeBlankExecutions).params(params)
				.where(where).policyType(policyRunInput.policyType()).runIds(policyRunInput.runIds()).build();

		// withDate adds started_date >= from and finished_date <= to after the other filters;
		// without it no date limit applies.
		if (withDate) {
			updateWhereClause(policyRunInput.from(), policyRunInput.to(), whereInputs);
		} else {
			updateWhereClause(whereInputs);
		}
		// Both values become raw SQL text, so they are first mapped onto the SortBy and SortOrder
		// whitelists.
		String updatedSortBy = validateSortBy(policyRunInput.sortBy());
		String updatedSortOrder = validateSortOrder(policyRunInput.sortOrder());

		// Set.of has no defined iteration order, so the column order can vary; toRunRecord reads
		// by name and alias and does not depend on it. The aliased totalItems, cleanedItems and
		// cleanedSize columns are appended after it.
		String select = String.join(",", Set.of(RETENTION_RUN_SUMMARY_ID_COLUMN, RUN_ID_COLUMN, ITEM_TYPE_COLUMN, POLICY_KEY_COLUMN,
						STARTED_DATE_COLUMN, FINISHED_DATE_COLUMN, STATUS_COLUMN, TRIGGERED_BY_COLUMN,
						DRY_RUN_COLUMN, RUN_CONFIG_COLUMN, RETENTION_ITEM_TYPE_COLUMN)) + ","
				+ getSelectTotalAndCleanedItems()
				+ "," + PROCESSED_PHYSICAL_BINARY_SIZE_COLUMN + " AS " + CLEANED_SIZE_VIEW;
		// Pages are 1-based: with pageSize 20, page 3 gives offset 40 and page 1 gives offset 0.
		Long offset = policyRunInput.pageSize() * policyRunInput.page() - policyRunInput.pageSize();

		ArtifactoryQueryWriter query = new ArtifactoryQueryWriter();
		String selectQuery = query
				.select(select)
				.from(RETENTION_RUN_SUMMARY_TABLE)
				.where(where.toString())
				.limit(policyRunInput.pageSize())
				.offset(offset)
				.orderBy(updatedSortBy + updatedSortOrder)
				.build();
		Set<CleanupPolicyRun> records;
		// A LinkedHashSet keeps the rows in the query's ORDER BY order.
		try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, params.toArray())) {
			records = Sets.newLinkedHashSet();
			while (resultSet.next()) {
				records.add(toRunRecord(resultSet));
			}
		}
		return records;
	}

	public long getPolicyRunsCount(Set<String> itemTypes, long from, long to, @Nullable String policyKey, @Nullable Set<String> policyKeys,
								   @Nullable String excludeBlankExecutions, @Nullable Set<String> status, @NotNull PolicyType policyType) throws SQLException {

		PolicyRunWhereCondition condition = getPolicyRunsWhereCondition(itemTypes, from, to, policyKey, policyKeys, excludeBlankExecutions, status, policyType);
		// Builds the same filters as getPolicyRuns with dates, but with no run id filter and no
		// paging, so it counts every matching row rather than one page.
		String query = "SELECT COUNT(*) as count from " + RETENTION_RUN_SUMMARY_TABLE + " where " + condition.condition;
		try (ResultSet resultSet = jdbcHelper.executeSelect(query, condition.params.toArray())) {
			// COUNT(*) always yields exactly one row, so the result of next() is not checked.
			resultSet.next();
			return resultSet.getInt("count");
		}
	}

	public long getPolicyRunsCount(Set<String> itemTypes, @Nullable String policyKey, @Nullable Set<String> policyKeys,
								   @Nullable String excludeBlankExecutions, @Nullable Set<String> status, @NotNull PolicyType policyType) throws SQLException {

		// Same as the overload above, without the date range.
		PolicyRunWhereCondition condition = getPolicyRunsWhereCondition(itemTypes, policyKey, policyKeys, excludeBlankExecutions, status, policyType);
		String query = "SELECT COUNT(*) as count from " + RETENTION_RUN_SUMMARY_TABLE + " where " + condition.condition;
		try (ResultSet resultSet = jdbcHelper.executeSelect(query, condition.params.toArray())) {
			resultSet.next();
			return resultSet.getInt("count");
		}
	}

	public Set<RetentionRunSummary> findByStatuses(@NonNull PolicyType policyType, @NonNull Set<String> statuses) throws SQLException {

		ArtifactoryQueryWriter query = new ArtifactoryQueryWriter();
		// Returns runs of the policy type's code whose status is in the given set; there is no
		// ORDER BY, so the database decides the row order that the LinkedHashSet keeps.
		String selectQuery = query
				.select(SELECT_JOINED_COLUMNS)
				.from(RETENTION_RUN_SUMMARY_TABLE)
				.where("retention_type = ? AND status IN (#)")
				.build();

		Set<RetentionRunSummary> records;
		try (ResultSet resultSet = jdbcHelper.executeSelect(selectQuery, policyType.getCode(), statuses)) {
			records = Sets.newLinkedHashSet();
			while (resultSet.next()) {
				records.add(toRetentionRunSummary(resultSet));
			}
		}
		return records;
	}

	/**
	 * Loads the rows of that retention type that are the latest run (the highest run_id) of a
	 * requested key.
	 */
	public List<CleanupPolicyViewRun> getPolices(List<String> policyKeys, RetentionRunSummary.RetentionType retentionType) throws SQLException {
		// Null or empty keys return an empty list without a query, since the # list would
		// otherwise be empty.
		if (CollectionUtils.isNullOrEmpty(policyKeys)) {
			return Collections.emptyList();
		}

		ArtifactoryQueryWriter query = new ArtifactoryQueryWriter();
		// The correlated subquery finds the highest run_id for each key across all retention
		// types, while the outer query also filters by type, so a key whose highest run_id belongs
		// to another type yields no row.
		String select = query
				.select(SELECT_COLUMNS_FOR_POLICY_VIEW_RUN)
				.from(RETENTION_RUN_SUMMARY_TABLE)
				.where("retention_type = ? AND " + POLICY_KEY_IN_CONDITION
						+ " AND run_id = (SELECT " + MAX_RUN_ID_COLUMN + " FROM " + RETENTION_RUN_SUMMARY_TABLE
						+ " latest WHERE latest.policy_key = " + RETENTION_RUN_SUMMARY_TABLE + ".policy_key)")
				.build();
		List<CleanupPolicyViewRun> records;
		// Here the retention type is bound by its name, whereas the other filters bind the policy
		// type's code.
		try (ResultSet resultSet = jdbcHelper.executeSelect(select, retentionType.getName(), policyKeys)) {
			records = Lists.newArrayList();
			while (resultSet.next()) {
				records.add(toRecord(resultSet));
			}
		}
		return records;
	}

	/**
	 * Total items is filled only for package runs; every other item type reports 0. For example,
	 * item_type "package" with total_items_count 120 gives 120.
	 */
	private CleanupPolicyViewRun toRecord(ResultSet resultSet) throws SQLException {
		long totalItems = 0;
		if (resultSet.getString(ITEM_TYPE_COLUMN).equals("package")) {
			totalItems = resultSet.getLong(TOTAL_ITEMS_COUNT_COLUMN);
		}
		return new CleanupPolicyViewRun(
				resultSet.getInt(RETENTION_RUN_SUMMARY_ID_COLUMN),
				resultSet.getString(POLICY_KEY_COLUMN),
				resultSet.getString(ITEM_TYPE_COLUMN),
				resultSet.getLong(STARTED_DATE_COLUMN),
				resultSet.getBoolean(DRY_RUN_COLUMN),
				resultSet.getString(STATUS_COLUMN),
				totalItems
		);
	}

	/**
	 * Produces the where text and parameters for the date-bounded count; runIds is null here, so
	 * the id filter is never added.
	 */
	private PolicyRunWhereCondition getPolicyRunsWhereCondition(Set<String> itemTypes, long from, long to, @Nullable String policyKey,
																@Nullable Set<String> policyKeys, @Nullable String excludeBlankExecutions,
																@Nullable Set<String> status, @NotNull PolicyType policyType) {

		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder();

		excludeBlankExecutions = validateExcludeBlankExecutions(excludeBlankExecutions);

		PolicyRunWhereConditionInputs whereInputs = PolicyRunWhereConditionInputs.builder().itemTypes(itemTypes)
				.policyKeys(policyKeys).policyKey(policyKey).status(status).excludeBlankExecutions(excludeBlankExecutions)
				.params(params).where(where).policyType(policyType).runIds(null).build();

		updateWhereClause(from, to, whereInputs);
		return new PolicyRunWhereCondition(where.toString(), params);
	}

	/**
	 * Same as the overload above, without the date range.
	 */
	private PolicyRunWhereCondition getPolicyRunsWhereCondition(Set<String> itemTypes, @Nullable String policyKey,
																@Nullable Set<String> policyKeys, @Nullable String excludeBlankExecutions,
																@Nullable Set<String> status, @NotNull PolicyType policyType) {

		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder();

		excludeBlankExecutions = validateExcludeBlankExecutions(excludeBlankExecutions);

		PolicyRunWhereConditionInputs whereInputs = PolicyRunWhereConditionInputs.builder().itemTypes(itemTypes)
				.policyKeys(policyKeys).policyKey(policyKey).status(status).excludeBlankExecutions(excludeBlankExecutions)
				.params(params).where(where).policyType(policyType).runIds(null).build();

		updateWhereClause(whereInputs);
		return new PolicyRunWhereCondition(where.toString(), params);
	}


	/**
	 * Appends the retention type and item type conditions first, then the optional filters, adding
	 * each condition's parameter as its text is appended. excludeBlankExecutions goes right after
	 * the item IN list and adds no parameter of its own.
	 */
	private void updateWhereClause(PolicyRunWhereConditionInputs whereInputs) {
		whereInputs.where.append(RETENTION_ITEM_TYPE_COLUMN + " = ? AND ");
		whereInputs.params.add(whereInputs.policyType.getCode());

		whereInputs.where.append(ITEM_TYPE_COLUMN).append(" IN (#)").append(whereInputs.excludeBlankExecutions);
		whereInputs.params.add(whereInputs.itemTypes);


		// A non-empty key set takes priority over the single key; the single key is a substring
		// match, so "abc" becomes "%abc%".
		if (whereInputs.policyKeys != null && !whereInputs.policyKeys.isEmpty()) {
			whereInputs.where.append(" AND " + POLICY_KEY_IN_CONDITION);
			whereInputs.params.add(whereInputs.policyKeys);
		} else if (whereInputs.policyKey != null) {
			whereInputs.where.append(" AND " + POLICY_KEY_COLUMN + " LIKE ? ");
			whereInputs.params.add("%" + whereInputs.policyKey +  "%");
		}

		// A null or empty status set adds no status filter.
		if (whereInputs.status != null && !whereInputs.status.isEmpty()) {
			whereInputs.where.append(" AND " + STATUS_COLUMN + IN_CONDITION);
			whereInputs.params.add(whereInputs.status);
		}

		// runIds filter the generated id column, not run_id.
		if (whereInputs.runIds != null && !whereInputs.runIds.isEmpty()) {
			whereInputs.where.append(" AND id" + IN_CONDITION);
			whereInputs.params.add(whereInputs.runIds);
		}
	}

	/**
	 * The date bounds come after all other conditions, so from and to are the last two parameters.
	 * When to is not negative, a row with finished_date 0 still passes the upper bound.
	 */
	private void updateWhereClause(long from, long to, PolicyRunWhereConditionInputs whereInputs) {
		updateWhereClause(whereInputs);
		whereInputs.where.append(" AND " + STARTED_DATE_COLUMN + " >= ? AND " + FINISHED_DATE_COLUMN + " <= ? ");
		whereInputs.params.add(from);
		whereInputs.params.add(to);
	}

	/**
	 * Holds the filter values together with the shared where builder and params list, which
	 * updateWhereClause changes in place.
	 */
	@Builder
	private record PolicyRunWhereConditionInputs(Set<String> itemTypes, String policyKey, Set<String> policyKeys,
												 Set<String> status, String excludeBlankExecutions, List<Object> params,
												 StringBuilder where, PolicyType policyType, Set<Integer> runIds) {

	}

	/**
	 * The finished where text with its ordered parameters, ready to pass to executeSelect.
	 */
	private record PolicyRunWhereCondition(String condition, List<Object> params) {
	}

	/**
	 * runId here is taken from the table's id and policyTaskId from run_id, and manual is true for
	 * any trigger other than the scheduler. The count and size values are read through aliases, so
	 * this mapper only fits the getPolicyRuns select.
	 */
	private CleanupPolicyRun toRunRecord(ResultSet resultSet) throws SQLException {
		String triggeredBy = resultSet.getString(TRIGGERED_BY_COLUMN);
		boolean manual = !triggeredBy.equals(SCHEDULER_USERNAME);
		return CleanupPolicyRun.builder()
				.runId(resultSet.getInt(RETENTION_RUN_SUMMARY_ID_COLUMN))
				.policyTaskId(resultSet.getInt(RUN_ID_COLUMN))
				.taskType(resultSet.getString(ITEM_TYPE_COLUMN))
				.policyKey(resultSet.getString(POLICY_KEY_COLUMN))
				.startTime(resultSet.getLong(STARTED_DATE_COLUMN))
				.endTime(resultSet.getLong(FINISHED_DATE_COLUMN))
				.totalItems(resultSet.getLong(TOTAL_ITEMS_VIEW))
				.cleanedItems(resultSet.getLong(CLEANED_ITEMS_VIEW))
				.cleanedSize(resultSet.getLong(CLEANED_SIZE_VIEW))
				.status(resultSet.getString(STATUS_COLUMN))
				.triggeredBy(triggeredBy)
				.manual(manual)
				.dryRun(resultSet.getBoolean(DRY_RUN_COLUMN))
				.runSummaryConfig(toRunConfig(resultSet))
				.build();
	}

	/**
	 * Null falls back to run_id, and an unknown key also ends as run_id because fromKey returns
	 * it.
	 */
	private String validateSortBy(String sortBy) {
		if (sortBy == null) {
			return RUN_ID_COLUMN;
		}
		try {
			return SortBy.fromKey(sortBy);
		} catch (Exception e) {
			log.warn("Column: {} is not a valid sort by column", sortBy);
			return RUN_ID_COLUMN;
		}
	}

	/**
	 * Matching ignores case, so "asc" becomes " ASC"; null or an invalid value becomes " DESC",
	 * and an invalid value is also logged as a warning.
	 */
	private String validateSortOrder(String sortOrder) {
		if (sortOrder == null) {
			return RETENTION_RUN_DEFAULT_PAGINATION_ORDER;
		}
		try {
			SortOrder order = SortOrder.valueOf(sortOrder.toUpperCase());
			return " " + order.name();
		} catch (IllegalArgumentException e) {
			log.warn("Sort order: {} is not a valid sort order", sortOrder);
			return RETENTION_RUN_DEFAULT_PAGINATION_ORDER;
		}
	}

	/**
	 * Integer flags become booleans when non-zero; the three type columns go through each type's
	 * fromString, and run_config goes through toRunConfig.
	 */
	private RetentionRunSummary toRetentionRunSummary(ResultSet resultSet) throws SQLException {
		return RetentionRunSummary.builder()
				.id(resultSet.getString(RETENTION_RUN_SUMMARY_ID_COLUMN))
				.policyKey(resultSet.getString(POLICY_KEY_COLUMN))
				.runId(resultSet.getInt(RUN_ID_COLUMN))
				.dryRun(resultSet.getInt(DRY_RUN_COLUMN) != 0)
				.startedDate(resultSet.getLong(STARTED_DATE_COLUMN))
				.finishedDate(resultSet.getLong(FINISHED_DATE_COLUMN))
				.retentionType(RetentionRunSummary.RetentionType.fromString(resultSet.getString(RETENTION_ITEM_TYPE_COLUMN)))
				.status(RetentionRunSummary.Status.fromString(resultSet.getString(STATUS_COLUMN)))
				.itemType(RetentionRunSummary.ItemType.fromString(resultSet.getString(ITEM_TYPE_COLUMN)))
				.processedItemsCount(resultSet.getLong(PROCESSED_ITEMS_COUNT_COLUMN))
				.failedItemsCount(resultSet.getLong(FAILED_ITEMS_COUNT_COLUMN))
				.totalItemsCount(resultSet.getLong(TOTAL_ITEMS_COUNT_COLUMN))
				.processedPhysicalBinarySize(resultSet.getLong(PROCESSED_PHYSICAL_BINARY_SIZE_COLUMN))
				.processedVirtualBinarySize(resultSet.getLong(PROCESSED_VIRTUAL_BINARY_SIZE_COLUMN))
				.triggeredBy(resultSet.getString(TRIGGERED_BY_COLUMN))
				.totalBinarySize(resultSet.getLong(TOTAL_BINARY_SIZE_COLUMN))
				.tempNodesCleaned(resultSet.getInt(TEMP_NODES_CLEANED_COLUMN) != 0)
				.runConfig(toRunConfig(resultSet))
				.build();
	}

	/**
	 * A null or empty run_config gives null. Restore runs are read as RestoreRunSummaryConfig and
	 * every other type as RunSummaryConfig, and both are returned as PackageRunSummaryConfig.
	 */
	public PackageRunSummaryConfig toRunConfig(ResultSet resultSet) throws SQLException {
		byte[] runConfig = resultSet.getBytes(RUN_CONFIG_COLUMN);
		if (runConfig == null || runConfig.length == 0) {
			return null;
		}
		RetentionRunSummary.RetentionType retentionType = RetentionRunSummary.RetentionType.fromString(resultSet.getString(RETENTION_ITEM_TYPE_COLUMN));

		if (RetentionRunSummary.RetentionType.RESTORE.equals(retentionType)) {
			return JsonUtils.getInstance().readValue(resultSet.getBytes(RUN_CONFIG_COLUMN), RestoreRunSummaryConfig.class);
		}
		return JsonUtils.getInstance().readValue(resultSet.getBytes(RUN_CONFIG_COLUMN), RunSummaryConfig.class);
	}

	/**
	 * Only the text "true", in any case, adds a filter: a fragment starting with AND that drops
	 * rows whose processed physical size is 0. Any other value, including null, gives an empty
	 * string.
	 */
	private String validateExcludeBlankExecutions(String excludeBlankExecutions) {
		if (excludeBlankExecutions != null && excludeBlankExecutions.equalsIgnoreCase("true")) {
			return " AND " + PROCESSED_PHYSICAL_BINARY_SIZE_COLUMN + " !=0 ";
		}
		return "";
	}

	/**
	 * Selects total_items_count as totalItems and processed_items_count as cleanedItems for the
	 * getPolicyRuns query.
	 */
	private String getSelectTotalAndCleanedItems() {
		return String.format("%s AS %s,\n%s AS %s\n",
				TOTAL_ITEMS_COUNT_COLUMN, TOTAL_ITEMS_VIEW,
				PROCESSED_ITEMS_COUNT_COLUMN, CLEANED_ITEMS_VIEW);
	}

	/**
	 * Maps each insert column to its 1-based parameter index; the indexes run from 1 to 17 in
	 * JOINED_COLUMNS order and must stay aligned with it.
	 */
	enum RetentionRunSummaryColumns {
		POLICY_KEY(RetentionRunSummaryDao.POLICY_KEY_COLUMN, 1),
		RUN_ID(RetentionRunSummaryDao.RUN_ID_COLUMN, 2),
		DRY_RUN(RetentionRunSummaryDao.DRY_RUN_COLUMN, 3),
		STARTED_DATE(RetentionRunSummaryDao.STARTED_DATE_COLUMN, 4),
		FINISHED_DATE(RetentionRunSummaryDao.FINISHED_DATE_COLUMN, 5),
		RETENTION_ITEM_TYPE(RetentionRunSummaryDao.RETENTION_ITEM_TYPE_COLUMN, 6),
		STATUS(RetentionRunSummaryDao.STATUS_COLUMN, 7),
		ITEM_TYPE(RetentionRunSummaryDao.ITEM_TYPE_COLUMN, 8),
		PROCESSED_ITEMS_COUNT(RetentionRunSummaryDao.PROCESSED_ITEMS_COUNT_COLUMN, 9),
		FAILED_ITEMS_COUNT(RetentionRunSummaryDao.FAILED_ITEMS_COUNT_COLUMN, 10),
		TOTAL_ITEMS_COUNT(RetentionRunSummaryDao.TOTAL_ITEMS_COUNT_COLUMN, 11),
		PROCESSED_PHYSICAL_BINARY_SIZE(RetentionRunSummaryDao.PROCESSED_PHYSICAL_BINARY_SIZE_COLUMN, 12),
		PROCESSED_VIRTUAL_BINARY_SIZE(RetentionRunSummaryDao.PROCESSED_VIRTUAL_BINARY_SIZE_COLUMN, 13),
		TRIGGERED_BY(RetentionRunSummaryDao.TRIGGERED_BY_COLUMN, 14),
		TOTAL_BINARY_SIZE(RetentionRunSummaryDao.TOTAL_BINARY_SIZE_COLUMN, 15),
		TEMP_NODES_CLEANED(RetentionRunSummaryDao.TEMP_NODES_CLEANED_COLUMN, 16),
		RUN_CONFIG(RetentionRunSummaryDao.RUN_CONFIG_COLUMN, 17);

		@Getter
		private final String name;
		@Getter
		private final int index;

		RetentionRunSummaryColumns(String name, int index) {
			this.name = name;
			this.index = index;
		}

	}

	/**
	 * A whitelist from a public sort key to a SQL column or alias; only these five targets can
	 * reach ORDER BY.
	 */
	@AllArgsConstructor
	private enum SortBy {
		POLICY_RUN_ID("runId", RUN_ID_COLUMN),
		POLICY_KEY("policyKey", POLICY_KEY_COLUMN),
		STATUS("status", STATUS_COLUMN),
		/**
		 * Sorts by the cleanedSize alias, which getPolicyRuns selects from
		 * processed_physical_binary_size.
		 */
		PROCESSED_VIRTUAL_BINARY_SIZE("cleanedSize", CLEANED_SIZE_VIEW),
		TYPE("item_type", ITEM_TYPE_COLUMN);

		@Getter
		private final String name;
		@Getter
		private final String column;

		/**
		 * Matches the key exactly, with case counting; an unmatched key returns run_id instead of
		 * throwing.
		 */
		public static String fromKey(String key) {
			for (SortBy sortBy : values()) {
				if (sortBy.getName().equals(key)) {
					return sortBy.getColumn();
				}
			}
			return RUN_ID_COLUMN;
		}
	}

	/**
	 * validateSortOrder reads this with valueOf on the upper-cased input, so only these two words
	 * are accepted.
	 */
	private enum SortOrder {
		ASC, DESC
	}

}
