// Stand-in for the maker's library class org.jfrog.storage.JdbcHelper.
package org.jfrog.storage;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jfrog.storage.util.DbUtils;
import org.jfrog.storage.wrapper.BlobWrapper;
import org.jfrog.storage.wrapper.ResultSetProxy;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs SQL on a {@link JFrogDataSource}. Connections come from Spring's {@link DataSourceUtils}, so statements
 * join the current Spring transaction when there is one and run in auto-commit otherwise.
 * <p>
 * Markers: {@code ?} takes one parameter; {@code #} takes one {@link Collection} parameter and is expanded to
 * {@code ?,?,...} ({@code NULL} for an empty collection). Markers map to parameters left to right; a {@code ?} or
 * {@code #} inside a single-quoted literal is not a marker.
 * <p>
 * Timings given to the hooks are in nanoseconds.
 */
@Slf4j
public class JdbcHelper implements Closeable {

    private static final String SLOW_QUERY_THRESHOLD_PROPERTY = "jfrog.slow.queries.threshold.ms";
    private static final long DEFAULT_SLOW_QUERY_THRESHOLD_MS = 10_000;
    private static final QueryControls NO_CONTROLS = QueryControls.builder().build();

    /** Receives the run time of each statement; nothing is set by default. */
    public interface QueryRateLimiter {
        void updateExecutionTime(int millis);
    }

    protected final AtomicReference<QueryRateLimiter> queryRateLimiter = new AtomicReference<>();

    private final JFrogDataSource dataSource;
    private volatile boolean printSlowQueriesParameters;
    private volatile List<String> sensitiveTables = List.of();

    public JdbcHelper(JFrogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        return executeSelect(NO_CONTROLS, query, params);
    }

    public ResultSet executeSelect(QueryControls queryControls, String query, Object... params) throws SQLException {
        return select(queryControls, query, params, false);
    }

    /**
     * Like executeSelect, but lets the driver stream rows (PostgreSQL needs a fetch size for that): auto-commit is
     * turned off until the result set is closed.
     */
    public ResultSet executeSelectStreamed(QueryControls queryControls, String query, Object... params)
            throws SQLException {
        return select(queryControls, query, params, true);
    }

    /**
     * @return the first column of the first row as an int, 0 when there is no row
     */
    public int executeSelectCount(String query, Object... params) throws SQLException {
        try (ResultSet rs = select(NO_CONTROLS, query, params, false)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * @return the first column of the first row as a long, 0 when there is no row or the value is NULL
     */
    public long executeSelectLong(String query, Object... params) throws SQLException {
        try (ResultSet rs = select(NO_CONTROLS, query, params, false)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        return executeUpdate(NO_CONTROLS, query, params);
    }

    public int executeUpdate(QueryControls queryControls, String query, Object... params) throws SQLException {
        QueryControls qc = queryControls == null ? NO_CONTROLS : queryControls;
        Expanded expanded = expand(query, params);
        logQuery(query);
        long start = System.nanoTime();
        Connection con = getConnection();
        long connectionTime = System.nanoTime() - start;
        PreparedStatement stmt = null;
        ConnectionState state = new ConnectionState();
        int results;
        long queryTime;
        try {
            state.apply(con, qc, false);
            stmt = prepare(con, expanded, qc);
            long queryStart = System.nanoTime();
            results = stmt.executeUpdate();
            queryTime = System.nanoTime() - queryStart;
        } finally {
            closeQuietly(stmt);
            state.restore(con, false);
            DataSourceUtils.releaseConnection(con, dataSource);
        }
        onSqlFinish(query, params, results, queryTime, connectionTime);
        return results;
    }

    /**
     * Runs the statement (only {@code ?} markers) once per parameter row, as one JDBC batch.
     */
    public void executeBulkUpdate(String query, List<Object[]> paramsPerRow) throws SQLException {
        if (paramsPerRow == null || paramsPerRow.isEmpty()) {
            return;
        }
        logQuery(query);
        long start = System.nanoTime();
        Connection con = getConnection();
        long connectionTime = System.nanoTime() - start;
        long queryTime;
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            for (Object[] row : paramsPerRow) {
                for (int i = 0; row != null && i < row.length; i++) {
                    bind(stmt, i + 1, row[i]);
                }
                stmt.addBatch();
            }
            long queryStart = System.nanoTime();
            stmt.executeBatch();
            queryTime = System.nanoTime() - queryStart;
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource);
        }
        onSqlBulkFinish(query, paramsPerRow.size(), queryTime, connectionTime);
    }

    /**
     * Closes the data source and with it all its connections.
     */
    @Override
    public void close() throws IOException {
        dataSource.close();
    }

    // ---- hooks ----

    /**
     * Called after each single statement (select, streamed select, update); results is -1 for selects.
     */
    protected void onSqlFinish(String query, Object[] params, int results, long queryTime, long connectionTime) {
        if (isSlowQuery(queryTime) && !excludeQueryLogging(query)) {
            logSlowQuery(query, params, results, queryTime, connectionTime);
        }
    }

    protected void onSqlBulkFinish(String query, int numOfElements, long queryTime, long getConnectionTime) {
        if (isSlowQuery(queryTime) && !excludeQueryLogging(query)) {
            log.warn("Slow bulk query ({} elements): {} ms (connection {} ms): {}", numOfElements,
                    TimeUnit.NANOSECONDS.toMillis(queryTime), TimeUnit.NANOSECONDS.toMillis(getConnectionTime), query);
        }
    }

    protected void logSlowQuery(String query, Object[] params, int results, long queryTime, long connectionTime) {
        long queryMs = TimeUnit.NANOSECONDS.toMillis(queryTime);
        long connectionMs = TimeUnit.NANOSECONDS.toMillis(connectionTime);
        if (printSlowQueriesParameters) {
            log.warn("Slow query: {} ms (connection {} ms, results {}): {} params: {}", queryMs, connectionMs,
                    results, query, describeParams(query, params));
        } else {
            log.warn("Slow query: {} ms (connection {} ms, results {}): {}", queryMs, connectionMs, results, query);
        }
    }

    /**
     * @param queryTime in nanoseconds
     */
    protected boolean isSlowQuery(long queryTime) {
        long thresholdNanos = TimeUnit.MILLISECONDS.toNanos(
                Long.getLong(SLOW_QUERY_THRESHOLD_PROPERTY, DEFAULT_SLOW_QUERY_THRESHOLD_MS));
        return thresholdNanos > 0 && queryTime > thresholdNanos;
    }

    /**
     * @return true to keep the query out of all query logging
     */
    protected boolean excludeQueryLogging(String query) {
        return false;
    }

    /**
     * Makes slow-query warnings include the parameters; they are masked when the SQL mentions one of the given
     * tables (case-insensitive substring match).
     */
    protected void enablePrintingSlowQueriesParameters(List<String> sensitiveTables) {
        this.sensitiveTables = sensitiveTables == null ? List.of()
                : sensitiveTables.stream().map(t -> t.toLowerCase(Locale.ROOT)).toList();
        this.printSlowQueriesParameters = true;
    }

    protected ResultSet wrapResultSet(Connection con, Statement stmt, ResultSet rs, boolean resetIsolationLevel,
                                      String hint, boolean isStreaming, String query) {
        return new ResultSetProxy(rs, dataSource, con, stmt, resetIsolationLevel, query, isStreaming, hint, false);
    }

    protected ResultSet wrapResultSet(Connection con, Statement stmt, ResultSet rs, boolean resetIsolationLevel,
                                      String hint, boolean isStreaming, String query,
                                      boolean changedConnectionAutoCommit) {
        return new ResultSetProxy(rs, dataSource, con, stmt, resetIsolationLevel, query, isStreaming, hint,
                changedConnectionAutoCommit);
    }

    // ---- internals ----

    private ResultSet select(QueryControls queryControls, String query, Object[] params, boolean streaming)
            throws SQLException {
        QueryControls qc = queryControls == null ? NO_CONTROLS : queryControls;
        Expanded expanded = expand(query, params);
        logQuery(query);
        long start = System.nanoTime();
        Connection con = getConnection();
        long connectionTime = System.nanoTime() - start;
        PreparedStatement stmt = null;
        ConnectionState state = new ConnectionState();
        ResultSet wrapped;
        long queryTime;
        try {
            state.apply(con, qc, streaming);
            stmt = prepare(con, expanded, qc);
            long queryStart = System.nanoTime();
            ResultSet rs;
            try {
                rs = stmt.executeQuery();
            } finally {
                state.restoreNetworkTimeout(con);
            }
            queryTime = System.nanoTime() - queryStart;
            wrapped = wrapResultSet(con, stmt, rs, state.isolationChanged, null, streaming, query,
                    state.autoCommitChanged);
        } catch (SQLException | RuntimeException | Error e) {
            closeQuietly(stmt);
            state.restore(con, true);
            DataSourceUtils.releaseConnection(con, dataSource);
            throw e;
        }
        try {
            onSqlFinish(query, params, -1, queryTime, connectionTime);
        } catch (RuntimeException | Error e) {
            DbUtils.close(wrapped);
            throw e;
        }
        return wrapped;
    }

    private Connection getConnection() throws SQLException {
        try {
            return DataSourceUtils.getConnection(dataSource);
        } catch (CannotGetJdbcConnectionException e) {
            if (e.getCause() instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw new SQLException(e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(Connection con, Expanded expanded, QueryControls qc) throws SQLException {
        PreparedStatement stmt = con.prepareStatement(expanded.sql());
        try {
            if (qc.getQueryTimeout() > 0) {
                stmt.setQueryTimeout(qc.getQueryTimeout());
            }
            if (qc.getFetchSize() > 0) {
                stmt.setFetchSize(qc.getFetchSize());
            }
            List<Object> values = expanded.params();
            for (int i = 0; i < values.size(); i++) {
                bind(stmt, i + 1, values.get(i));
            }
            return stmt;
        } catch (SQLException | RuntimeException e) {
            closeQuietly(stmt);
            throw e;
        }
    }

    private static void bind(PreparedStatement stmt, int index, Object value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.NULL);
        } else if (value instanceof Enum<?> e) {
            stmt.setString(index, e.name());
        } else if (value instanceof byte[] bytes) {
            stmt.setBytes(index, bytes);
        } else if (value instanceof BlobWrapper blob) {
            stmt.setBytes(index, blob.getData());
        } else {
            stmt.setObject(index, value);
        }
    }

    private record Expanded(String sql, List<Object> params) {
    }

    /**
     * Maps the {@code ?} and {@code #} markers outside single-quoted literals to the parameters, expanding each
     * {@code #} to one {@code ?} per collection element.
     */
    private static Expanded expand(String query, Object[] params) throws SQLException {
        Object[] given = params == null ? new Object[0] : params;
        StringBuilder sql = new StringBuilder(query.length() + 16);
        List<Object> values = new ArrayList<>(given.length);
        int next = 0;
        boolean inLiteral = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\'') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && (c == '?' || c == '#')) {
                if (next >= given.length) {
                    throw new SQLException("Missing parameter for marker " + (next + 1) + " in query: " + query);
                }
                Object param = given[next++];
                if (c == '#') {
                    if (!(param instanceof Collection<?> collection)) {
                        throw new SQLException("Parameter " + next + " for '#' must be a Collection in query: " + query);
                    }
                    sql.append(collection.isEmpty() ? "NULL" : String.join(",", Collections.nCopies(collection.size(), "?")));
                    values.addAll(collection);
                    continue;
                }
                values.add(param);
            }
            sql.append(c);
        }
        if (next != given.length) {
            throw new SQLException("Query has " + next + " markers but " + given.length + " parameters: " + query);
        }
        return new Expanded(sql.toString(), values);
    }

    private void logQuery(String query) {
        if (log.isDebugEnabled() && !excludeQueryLogging(query)) {
            log.debug("Executing SQL: {}", query);
        }
    }

    private List<String> describeParams(String query, Object[] params) {
        if (params == null) {
            return List.of();
        }
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        if (sensitiveTables.stream().anyMatch(lowerQuery::contains)) {
            return Collections.nCopies(params.length, "****");
        }
        List<String> described = new ArrayList<>(params.length);
        for (Object param : params) {
            described.add(param instanceof byte[] bytes ? "byte[" + bytes.length + "]"
                    : param instanceof BlobWrapper ? "blob" : String.valueOf(param));
        }
        return described;
    }

    private static void closeQuietly(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                log.debug("Failed to close statement", e);
            }
        }
    }

    /**
     * Connection changes made for one statement and how to undo them.
     */
    private class ConnectionState {
        boolean isolationChanged;
        int originalIsolation;
        boolean autoCommitChanged;
        Integer originalNetworkTimeout;

        void apply(Connection con, QueryControls qc, boolean streaming) throws SQLException {
            // The isolation level is changed only outside a transaction (it cannot change inside one).
            if (qc.isAllowDirtyReads() && con.getAutoCommit()) {
                originalIsolation = con.getTransactionIsolation();
                if (originalIsolation != Connection.TRANSACTION_READ_UNCOMMITTED) {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    isolationChanged = true;
                }
            }
            if (streaming && con.getAutoCommit()) {
                con.setAutoCommit(false);
                autoCommitChanged = true;
            }
            if (qc.getNetworkTimeout() > 0) {
                originalNetworkTimeout = con.getNetworkTimeout();
                con.setNetworkTimeout(dataSource.getNetworkTimeoutExecutor(), qc.getNetworkTimeout());
            }
        }

        void restoreNetworkTimeout(Connection con) throws SQLException {
            if (originalNetworkTimeout != null) {
                con.setNetworkTimeout(dataSource.getNetworkTimeoutExecutor(), originalNetworkTimeout);
                originalNetworkTimeout = null;
            }
        }

        /**
         * Undoes every change, logging failures. After a failed statement an auto-commit change is rolled back.
         */
        void restore(Connection con, boolean failed) {
            try {
                restoreNetworkTimeout(con);
            } catch (SQLException e) {
                log.warn("Failed to restore the network timeout: {}", e.getMessage());
            }
            try {
                if (autoCommitChanged) {
                    if (failed) {
                        con.rollback();
                    } else {
                        con.commit();
                    }
                    con.setAutoCommit(true);
                }
            } catch (SQLException e) {
                log.warn("Failed to restore auto-commit: {}", e.getMessage());
            }
            try {
                if (isolationChanged) {
                    con.setTransactionIsolation(originalIsolation);
                }
            } catch (SQLException e) {
                log.warn("Failed to restore the isolation level: {}", e.getMessage());
            }
        }
    }
}
