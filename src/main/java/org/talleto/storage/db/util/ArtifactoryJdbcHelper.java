package org.talleto.storage.db.util;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.activity.CurrentActivity;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.monitor.DbQueryContext;
import org.talleto.storage.db.monitor.DbQueryMonitor;
import org.talleto.storage.db.monitor.ExceedingRowsViolationService;
import org.talleto.storage.db.monitor.ResultSetMonitoringProxy;
import org.talleto.storage.db.monitor.ResultSetSizeMonitor;
import org.talleto.storage.db.util.limit.LimitedResultSet;
import org.jfrog.storage.JFrogDataSource;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.QueryControls;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArtifactoryJdbcHelper extends JdbcHelper {

    /**
     * Tables always treated as sensitive when printing slow query parameters.
     * Configured extra tables are added on top of these.
     */
    private static final List<String> DEFAULT_SENSITIVE_TABLES_FOR_SLOW_QUERY_LOGGING =
            List.of("trusted_keys", "master_key_status");

    private final List<DbQueryMonitor> monitors;

    // Optional collaborators; they stay null when no such beans are registered.
    private ResultSetSizeMonitor resultSizeMonitor;
    private ExceedingRowsViolationService exceedingRowsViolationService;
    /**
     * When true, result sets that need no size monitoring are wrapped by the base JdbcHelper implementation.
     * When false, every result set is wrapped by the monitoring proxy.
     */
    protected boolean useLegacyResultSetWrapper;

    /**
     * @param dataSource JDBC data source
     * @param monitors   All monitors implementing DbQueryMonitor which are registered as Spring beans.
     *                   There may be no monitors registered - which will result in a null list here.
     */
    @Autowired
    public ArtifactoryJdbcHelper(@Qualifier("dataSource") JFrogDataSource dataSource,
                                 List<DbQueryMonitor> monitors) {

        super(dataSource);
        // A missing list becomes empty, so onQueryCompleted can loop without a null check. The
        // copy is not affected by later changes to the caller's list.
        this.monitors = (monitors == null) ? List.of() : List.copyOf(monitors);
    }

    public ArtifactoryJdbcHelper(JFrogDataSource dataSource) {

        // Used when there are no query monitors.
        this(dataSource, null);
    }

    @PostConstruct
    void enablePrintingSlowQueriesParamIfNeeded() {
        // The flag is read only here, once, after the bean is constructed.
        if (ConstantValues.printSlowQueriesParameters.getBoolean()) {
            log.info("Slow query parameter printing is enabled");
            super.enablePrintingSlowQueriesParameters(buildSensitiveTablesForSlowQueryParameterLogging());
        } else {
            log.info("Slow query parameter printing is disabled");
        }
    }

    private static List<String> buildSensitiveTablesForSlowQueryParameterLogging() {
        List<String> configuredExtras = ConstantValues.printSlowQueriesParametersSensitiveTablesExtra.getList();
        // With no extras configured, the constant default list itself is returned.
        if (configuredExtras.isEmpty()) {
            return DEFAULT_SENSITIVE_TABLES_FOR_SLOW_QUERY_LOGGING;
        }
        // The defaults come first, then the extras in configured order, with duplicates dropped.
        // For example, extras [users, trusted_keys] give [trusted_keys, master_key_status, users].
        Set<String> merged = new LinkedHashSet<>(DEFAULT_SENSITIVE_TABLES_FOR_SLOW_QUERY_LOGGING);
        merged.addAll(configuredExtras);
        return List.copyOf(merged);
    }

    protected boolean excludeQueryLogging(String query) {
        // This is a plain, case-sensitive substring match anywhere in the query text.
        return query.contains("artifactory_servers") || query.contains("SELECT count(1) FROM binaries");
    }

    @Override
    protected void logSlowQuery(String query, Object[] params, int results, long queryTime, long connectionTime) {
        super.logSlowQuery(query, params, results, queryTime, connectionTime);
        // The activity context is logged after the base slow-query output so that it follows that
        // warning.
        logSlowQueryActivityContext();
    }

    @Override
    protected void onSqlFinish(String query, Object[] params, int results, long queryTime, long connectionTime) {
        super.onSqlFinish(query, params, results, queryTime, connectionTime);
        // A null exception is reported here, since this path runs on normal completion.
        onQueryCompleted(query, params, queryTime, null);
    }

    @Override
    protected void onSqlBulkFinish(String query, int numOfElements, long queryTime, long getConnectionTime) {
        super.onSqlBulkFinish(query, numOfElements, queryTime, getConnectionTime);
        // On the bulk path the activity context is logged only for slow queries. Monitors get null
        // params here.
        if (isSlowQuery(queryTime)) {
            logSlowQueryActivityContext();
        }
        onQueryCompleted(query, null, queryTime, null);
    }

    /**
     * Logs the current activity context at INFO level alongside the slow query warning. Pulls from
     * {@link CurrentActivity}. No-op when no context is set.
     */
    private void logSlowQueryActivityContext() {
        String activity = formatCurrentActivity();
        // The string is empty when no CurrentActivity field is set, and then nothing is logged.
        if (!activity.isEmpty()) {
            log.info("Slow DB query activity: {}", activity);
        }
    }

    /**
     * Formats the non-blank {@link CurrentActivity} fields as a comma-separated {@code key=value}
     * list. Returns an empty string when no fields are set.
     */
    static String formatCurrentActivity() {
        // Fields always appear in this order. For example, KIND=job and ACTOR=admin give
        // "kind=job, actor=admin".
        StringJoiner joiner = new StringJoiner(", ");
        appendIfPresent(joiner, "kind", CurrentActivity.KIND);
        appendIfPresent(joiner, "group", CurrentActivity.GROUP);
        appendIfPresent(joiner, "name", CurrentActivity.NAME);
        appendIfPresent(joiner, "pkg", CurrentActivity.PACKAGE);
        appendIfPresent(joiner, "actor", CurrentActivity.ACTOR);
        return joiner.toString();
    }

    private static void appendIfPresent(StringJoiner joiner, String label, CurrentActivity field) {
        String value = field.get();
        // Null and empty values are skipped. A value made only of spaces is still appended.
        if (value != null && !value.isEmpty()) {
            joiner.add(label + "=" + value);
        }
    }

    protected void onQueryCompleted(String query, Object[] params, long durationNano, Exception exception) {
        // Monitors run in list order. If one throws, the later monitors and the rate limiter
        // update are skipped.
        for (DbQueryMonitor monitor : monitors) {
            monitor.queryFinished(query, params, durationNano, exception);
        }
        if (queryRateLimiter.get() != null) {
            // Nanoseconds are truncated to whole milliseconds: 2,500,000 ns becomes 2 ms.
            queryRateLimiter.get().updateExecutionTime(
                    (int) TimeUnit.NANOSECONDS.toMillis(durationNano));
        }
    }

    /**
     * Executes select query that the result is expected to be small.
     *
     * @param query  the select query
     * @param params the parameters for the select query. Please note that you can use "IN" in the query
     *               and send a collection (List/Set) as a parameter value. In this case the helper will expand the
     *               query to add the right number of "?" to accommodate the right size of the "IN"'s parentheses
     * @return results set
     * @throws SQLException
     */
    public ResultSet executeSelectForSmallResults(String query, Object... params) throws SQLException
    {
        return executeSelectForSmallResults(QueryControls.builder().build(), query, params);
    }

    /**
     * Executes select query that the result is expected to be small.
     *
     * @param queryControls see {@link QueryControls}
     * @param query         the select query
     * @param params        the parameters for the select query. Please note that you can use "IN" in the query
     *                      and send a collection (List/Set) as a parameter value. In this case the helper will expand the
     *                      query to add the right number of "?" to accommodate the right size of the "IN"'s parentheses
     * @return results set
     * @throws SQLException
     */
    public ResultSet executeSelectForSmallResults(QueryControls queryControls, String query, Object... params)
            throws SQLException {
        // This calls the base class directly, so the universal limit and the always-stream setting
        // of executeSelect do not apply here.
        return super.executeSelect(queryControls, query, params);
    }

    /**
     * Executes select query.
     *
     * @param query  the select query
     * @param params the parameters for the select query. Please note that you can use "IN" in the query
     *               and send a collection (List/Set) as a parameter value. In this case the helper will expand the
     *               query to add the right number of "?" to accommodate the right size of the "IN"'s parentheses
     * @return results set
     * @throws SQLException
     */
    @Override
    @Nonnull
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        return executeSelect(QueryControls.builder().build(), query, params);
    }

    /**
     * Executes select query.
     *
     * @param queryControls see {@link QueryControls}
     * @param query         the select query
     * @param params        the parameters for the select query. Please note that you can use "IN" in the query
     *                      and send a collection (List/Set) as a parameter value. In this case the helper will expand the
     *                      query to add the right number of "?" to accommodate the right size of the "IN"'s parentheses
     * @return results set
     * @throws SQLException
     */
    @Override
    @Nonnull
    public ResultSet executeSelect(QueryControls queryControls, String query, Object... params) throws SQLException {
        int configuredLimit = UniversalLimitHandlerUtility.getConfiguredLimit();
        // A limit of 0 means no universal limit is configured.
        if (configuredLimit == 0) {
            if (ConstantValues.executeQueryAlwaysWithStream.getBoolean()) {
                // stream when configured to
                queryControls = buildQueryControlsWithDefaultFetchSize(queryControls);
                return super.executeSelectStreamed(queryControls, query, params);
            }
            return super.executeSelect(queryControls, query, params);
        }
        // Any non-zero limit always streams and returns a LimitedResultSet, whatever
        // executeQueryAlwaysWithStream is set to.
        return executeSelectStreamWithUniversalLimit(queryControls, query, params, configuredLimit);
    }

    private LimitedResultSet executeSelectStreamWithUniversalLimit(QueryControls queryControls, String query, Object[] params, int configuredLimit) throws SQLException {
        final QueryControls streamedQueryControls = buildQueryControlsWithDefaultFetchSize(queryControls);
        ResultSet resultSet = super.executeSelectStreamed(streamedQueryControls, query, params);
        // The limit and the blocking mode are read on each call.
        return new LimitedResultSet(resultSet, configuredLimit, UniversalLimitHandlerUtility.isToBlock(), query);
    }

    private QueryControls buildQueryControlsWithDefaultFetchSize(QueryControls queryControls) {
        // A fetch size set by the caller is kept as it is.
        if (queryControls.getFetchSize() != 0) {
            return queryControls;
        }
        int configurableFetchSize = ConstantValues.limitAllQueriesFetchSize.getInt();
        // Only these four settings are carried over into the new controls.
        return QueryControls.builder()
                .queryTimeout(queryControls.getQueryTimeout())
                .networkTimeout(queryControls.getNetworkTimeout())
                .allowDirtyReads(queryControls.isAllowDirtyReads())
                .fetchSize(configurableFetchSize)
                .build();
    }

    @Override
    protected ResultSet wrapResultSet(Connection con, Statement stmt, ResultSet rs,
                                      boolean resetIsolationLevel, String hint, boolean isStreaming, String query) {
        // The auto-commit flag defaults to false on this path.
        return wrapResultSet(con, stmt, rs, resetIsolationLevel, hint, isStreaming, query, false);
    }

    /**
     * Wraps the result set, also passing whether the connection's auto-commit was changed
     * to the monitoring proxy.
     */
    protected ResultSet wrapResultSet(Connection con, Statement stmt, ResultSet rs, boolean resetIsolationLevel,
                                      String hint, boolean isStreaming, String query, boolean changedConnectionAutoCommit) {
        // The base wrapper is used only when no size monitoring is needed and the legacy flag is
        // on. Otherwise the proxy wraps the set, even when resultSizeMonitor or
        // exceedingRowsViolationService is null.
        if (!shouldMonitorSize(query, isStreaming, hint) && useLegacyResultSetWrapper) {
            // No size monitoring needed: use the base implementation
            return super.wrapResultSet(con, stmt, rs, resetIsolationLevel, hint, isStreaming, query);
        } else {
            DbQueryContext ctx = new DbQueryContext(query, isStreaming, hint, changedConnectionAutoCommit);
            return new ResultSetMonitoringProxy(resultSizeMonitor, ctx, rs, getDataSource(), con, stmt, resetIsolationLevel, exceedingRowsViolationService);
        }
    }

    /**
     * Returns true if we have a result size monitor which wants to check the result.
     *
     * @param query       Query string.
     * @param isStreaming Streaming status.
     * @param hint        Query hint.
     */
    protected boolean shouldMonitorSize(String query, boolean isStreaming, String hint) {
        // With no monitor registered, this is always false.
        return (resultSizeMonitor != null) && resultSizeMonitor.shouldMonitor(query, isStreaming, hint);
    }

    public ResultSetSizeMonitor getResultSizeMonitor() {
        return resultSizeMonitor;
    }

    @Autowired(required = false)
    public void setResultSizeMonitor(final ResultSetSizeMonitor resultSizeMonitor) {
        this.resultSizeMonitor = resultSizeMonitor;
    }

    public ExceedingRowsViolationService getExceedingRowsViolationService() {
        return exceedingRowsViolationService;
    }

    /**
     * Injected lazily, so the bean is resolved on first use rather than at wiring time.
     */
    @Autowired(required = false)
    @Lazy
    public void setExceedingRowsViolationService(final ExceedingRowsViolationService exceedingRowsViolationService) {
        this.exceedingRowsViolationService = exceedingRowsViolationService;
    }

    public boolean isUseLegacyResultSetWrapper() {
        return useLegacyResultSetWrapper;
    }

    /**
     * When the property is absent this defaults to false, so every result set goes through the
     * monitoring proxy.
     */
    @Value("${artifactory.db.useLegacyResultSetProxy:false}")
    public void setUseLegacyResultSetWrapper(boolean useLegacyResultSetWrapper) {
        this.useLegacyResultSetWrapper = useLegacyResultSetWrapper;
    }
}
