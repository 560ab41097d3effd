/*
 * Counts and logs fetches from non-streaming queries whose row count reaches a threshold. A caller
 * first asks shouldMonitor, then passes the finished fetch to onQueryFetchCompleted, which checks
 * the threshold and hands off to reportLargeResultSet. That method increments a meter tagged by
 * action, group and package on every large fetch. The warning log is throttled per action name
 * through lastReportTimePerAction, and throttleLogging decides which time gets stored there.
 */
package org.talleto.storage.db.monitor;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.spring.ConditionalOnProperty;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@ConditionalOnProperty(name = "artifactory.query-monitor.large-results.enabled", havingValue = "true")
public class LargeResultSetsMonitor implements ResultSetSizeMonitor {

    /**
     * The tags are only supplied at increment time, so each distinct action/group/package
     * combination becomes its own counter in the registry.
     */
    private final Meter.MeterProvider<Counter> largeResultSetsCounter;
    @Getter
    @Setter(onMethod_ = @Value("${artifactory.query-monitor.large-results.rows-threshold:100000}"))
    private long minRowsCountToReport = 100_000L;
    @Getter
    @Setter(onMethod_ = @Value("${artifactory.query-monitor.large-results.min-log-interval:300000}"))
    private long minLogIntervalMsec = TimeUnit.MINUTES.toMillis(5);
    /**
     * The throttle reads the clock only through this supplier, so replacing it changes which calls
     * count as inside the interval.
     */
    @Getter @Setter
    LongSupplier timeSupplier = System::currentTimeMillis;
    /*
     * Last time a large result set was logged per action name, used to throttle the warning log.
     */
    protected final ConcurrentMap<String, Long> lastReportTimePerAction = new ConcurrentHashMap<>();

    public LargeResultSetsMonitor(MeterRegistry metrics) {
        this.largeResultSetsCounter = Counter.builder("db_query_large")
                .description("Number of large result sets per source activity")
                .withRegistry(metrics);
    }

    @Override
    public boolean shouldMonitor(String query, boolean isStreaming, String hint) {
        // Streaming queries are never reported, whatever their size.
        return !isStreaming;
    }

    @Override
    public void onQueryFetchCompleted(DbQueryContext queryContext, long rowsCount, long fetchDurationNanos) {
        // The threshold is inclusive: with the default 100000, a fetch of exactly 100000 rows is
        // reported.
        if (rowsCount >= minRowsCountToReport) {
            reportLargeResultSet(queryContext, rowsCount, fetchDurationNanos);
        }
    }

    protected void reportLargeResultSet(DbQueryContext queryContext, long rowsCount, long fetchDurationNanos) {
        // A null action becomes "", because ConcurrentHashMap rejects null keys in merge; all null
        // actions therefore share one throttle slot.
        String actionName = StringUtils.defaultIfEmpty(queryContext.getActionName(), "");
        largeResultSetsCounter
                .withTags("action", actionName,
                        "group", StringUtils.defaultIfEmpty(queryContext.getActionGroup(), ""),
                        "package", StringUtils.defaultIfEmpty(queryContext.getActionPackage(), ""))
                .increment();
        long timeNow = timeSupplier.getAsLong();
        // When the key is absent, merge stores timeNow without calling throttleLogging; otherwise
        // it stores whatever throttleLogging returns for the previous time.
        long timeAfterReporting = lastReportTimePerAction.merge(actionName, timeNow, this::throttleLogging);
        // A log is due when the stored value was replaced by timeNow. For example, with a 300000
        // ms interval and a previous log at 1000: a call at 200000 keeps 1000 and is silent, while
        // a call at 301000 stores 301000 and logs.
        boolean actuallyReported = timeAfterReporting == timeNow;
        if (actuallyReported) {
            log.warn("Large result set: query='{}', rows={}, action={} ({}/{}, package={}, actor={}), hint={}, fetch-ms={}",
                queryContext.getQuery(),
                rowsCount,
                queryContext.getActionName(),
                queryContext.getActionKind(),
                queryContext.getActionGroup(),
                queryContext.getActionPackage(),
                queryContext.getActionActor(),
                queryContext.getHint(),
                TimeUnit.NANOSECONDS.toMillis(fetchDurationNanos)
            );
        }
    }

    /**
     * The return value becomes the stored last-log time, so returning previousLogTime keeps the
     * interval anchored to the last emitted warning.
     */
    protected Long throttleLogging(long previousLogTime, long timeNow) {
        if (timeNow - previousLogTime < minLogIntervalMsec) {
            return previousLogTime;
        }
        return timeNow;
    }
}
