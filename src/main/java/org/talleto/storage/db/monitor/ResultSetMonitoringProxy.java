/*
 * Wraps a JDBC result set and counts rows as next() advances. The first time the count passes the
 * configured threshold, it logs one warning. If persistence is enabled and a violation service was
 * supplied, it also hands the count to that service. On close it closes the delegate and then, if
 * a monitor is present and accepts the query, reports the total row count and the elapsed time.
 * The elapsed time is measured on the monitor's clock.
 */
package org.talleto.storage.db.monitor;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.jfrog.storage.wrapper.ResultSetProxy;

@Slf4j
public class ResultSetMonitoringProxy extends ResultSetProxy {

    /**
     * The count is atomic, but warned is a plain boolean, so the warn-once rule relies on next()
     * being called from one thread.
     */
    private final AtomicLong rowsCount = new AtomicLong(0);
    protected final ResultSetSizeMonitor monitor;
    @Getter
    private final DbQueryContext queryContext;
    protected final long startTimeNanos;
    private final long rowsCountWarningThreshold;
    @Nullable
    private final ExceedingRowsViolationService violationService;
    /**
     * Set on the first crossing so the warning and the persistence request happen once per result
     * set.
     */
    private boolean warned;

    public ResultSetMonitoringProxy(ResultSetSizeMonitor monitor, @Nonnull DbQueryContext queryContext, @Nonnull ResultSet resultSet,
                                    @Nullable DataSource dataSource, @Nullable Connection connection, @Nullable Statement statement, boolean resetIsolationLevel) {
        // Without a violation service, crossing the threshold only logs.
        this(monitor, queryContext, resultSet, dataSource, connection, statement, resetIsolationLevel, null);
    }

    public ResultSetMonitoringProxy(ResultSetSizeMonitor monitor, @Nonnull DbQueryContext queryContext, @Nonnull ResultSet resultSet,
                                    @Nullable DataSource dataSource, @Nullable Connection connection, @Nullable Statement statement,
                                    boolean resetIsolationLevel, @Nullable ExceedingRowsViolationService violationService) {
        super(resultSet, dataSource, connection, statement, resetIsolationLevel, queryContext.getQuery(),
                queryContext.isStreaming(), queryContext.getHint(), queryContext.isChangedConnectionAutoCommit());
        this.monitor = monitor;
        this.queryContext = queryContext;
        // Start and end times come from the same clock so the difference in close is meaningful;
        // without a monitor the value is never used.
        this.startTimeNanos = monitor != null ? monitor.getNanoTime() : System.nanoTime();
        // Read once, so a later change to the setting does not affect result sets that are already
        // open.
        this.rowsCountWarningThreshold = ConstantValues.queryMonitorExceedingRowsThreshold.getLong();
        this.violationService = violationService;
    }

    public long getRowsCount() {
        return this.rowsCount.get();
    }

    @Override
    public boolean next() throws SQLException {
        if (super.next()) {
            long currentCount = this.rowsCount.incrementAndGet();
            // The comparison is strict: with a threshold of 1000, the warning fires on row 1001.
            if (currentCount > rowsCountWarningThreshold && !warned) {
                log.warn("Result set exceeded {} rows: query='{}', action={} ({}/{}, package={}, actor={}), hint={}, streaming={}",
                        rowsCountWarningThreshold,
                        queryContext.getQuery(),
                        queryContext.getActionName(),
                        queryContext.getActionKind(),
                        queryContext.getActionGroup(),
                        queryContext.getActionPackage(),
                        queryContext.getActionActor(),
                        queryContext.getHint(),
                        queryContext.isStreaming()
                );
                warned = true;
                if (ConstantValues.queryMonitorExceedingRowsViolationEnablePersist.getBoolean()
                        && violationService != null) {
                    // The persisted count is the row count at the moment of crossing (threshold +
                    // 1), not the final total.
                    violationService.persistViolationAsync(queryContext, currentCount);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() throws SQLException {
        // Returning early on an already-closed set avoids reporting the same fetch to the monitor
        // twice.
        if (isClosed()) {
            return;
        }

        try {
            super.close();
        } finally {
            // The report is in finally, so the fetch is still reported when closing the delegate
            // throws.
            if (monitor != null && monitor.shouldMonitor(queryContext.getQuery(), queryContext.isStreaming(), queryContext.getHint())) {
                long durationNanos = monitor.getNanoTime() - startTimeNanos;
                monitor.onQueryFetchCompleted(queryContext, rowsCount.get(), durationNanos);
            }
        }
    }
}
