/*
 * Turns finished DB queries into Micrometer timers tagged by statement type, table names, slowness
 * and a hash of the database cluster. The constructor picks a Caffeine or Guava cache, derives
 * cluster details from the connection URL and registers a context gauge. Each finished query is
 * then parsed once per distinct text through that cache. Nothing is recorded unless metric
 * reporting is enabled.
 */
package org.talleto.storage.db.monitor;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.cache.CacheBuilder;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.activity.ActivityContext;
import org.talleto.activity.CurrentActivity;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.metrics.cache.GlobalCacheMetrics;
import org.talleto.storage.db.util.SqlParseHelper;
import org.jfrog.storage.DbType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DbQueryMonitorImpl implements DbQueryMonitor {
    private final MeterRegistry metrics;
    /**
     * Exactly one of these two caches is non-null, chosen by useCaffeine; getQueryDetails must
     * branch on the same flag.
     */
    private final Cache<String, QueryDetails> caffeineQueriesCache;
    private final com.google.common.cache.Cache<String, QueryDetails> guavaQueriesCache;
    private final boolean useCaffeine;

    @Getter
    @Setter
    private long slowQueryThreshold;

    @Getter
    @Setter
    private boolean reportMetricsEnabled;

    @Getter
    @Setter
    private String databaseCluster;

    @Getter
    @Setter
    private String databaseClusterHash;

    @Getter
    @Setter
    private String databaseName;

    @Getter
    @Setter
    private boolean metricsByTriggerEnabled;

    /**
     * Metric reporting needs both global metrics (default off) and the query-monitor switch
     * (default on) to be true.
     */
    public DbQueryMonitorImpl(MeterRegistry metrics, ArtifactoryDbProperties databaseConfig,
            @Value("#{('${artifactory.metrics.enabled:false}' == 'true') &&\n" +
                    "('${artifactory.query-monitor.metrics.enabled:true}' == 'true')}\n")
            boolean reportMetricsEnabled,
            @Value("${artifactory.query-monitor.cache.maxEntries:10000}")
            long queryCacheMaxEntries,
            @Value("${jfrog.slow.queries.threshold.ms:10000}")
            long slowQueryThresholdMs,
            @Value("${artifactory.query-monitor.metrics.byTrigger:true}")
            boolean metricsByTriggerEnabled,
            @Value("${artifactory.cache.caffeine.enabled:false}")
            boolean useCaffeine) {
        this.metrics = metrics;
        this.useCaffeine = useCaffeine;
        if (useCaffeine) {
            log.info("Using Caffeine cache for DB Query Monitor");
            this.caffeineQueriesCache = Caffeine.newBuilder()
                    .maximumSize(queryCacheMaxEntries)
                    .recordStats()
                    .build();
            this.guavaQueriesCache = null;
            GlobalCacheMetrics.monitorCaffeine(caffeineQueriesCache, "db-query-monitor", getClass());
        } else {
            log.info("Using Guava cache for DB Query Monitor");
            this.caffeineQueriesCache = null;
            this.guavaQueriesCache = CacheBuilder.newBuilder()
                    .maximumSize(queryCacheMaxEntries)
                    .recordStats()
                    .build();
            GlobalCacheMetrics.monitorGuava(guavaQueriesCache, "db-query-monitor", getClass());
        }
        this.reportMetricsEnabled = reportMetricsEnabled;
        this.metricsByTriggerEnabled = metricsByTriggerEnabled;
        // The default of 10000 ms becomes 10,000,000,000 ns, matching the nanosecond runtimes
        // passed in.
        this.slowQueryThreshold = slowQueryThresholdMs * 1000000L;  // convert to ns

        // Must run before the gauge below, whose tags read the cluster fields; those tags stay
        // fixed even if the setters change the fields later.
        updateDatabaseCluster(databaseConfig);

        Gauge.builder("db_cluster", () -> 1)
                .description("Database context information")
                .tags("name", databaseCluster, "hash", databaseClusterHash, "db_name", databaseName)
                .register(metrics);
    }

    private void updateDatabaseCluster(ArtifactoryDbProperties databaseConfig) {
        // Cluster details are only derived from PostgreSQL connection URLs
        this.databaseCluster = "n/a";
        this.databaseClusterHash = "n/a";
        this.databaseName = "n/a";

        if (databaseConfig != null && databaseConfig.getDbType() == DbType.POSTGRESQL) {
            String cluster = extractDatabaseClusterFromPostgresConnectionUrl(
                    databaseConfig.getConnectionUrl());
            // A null or unparsable URL yields no cluster, leaving name and hash at "n/a".
            if (!StringUtils.isEmpty(cluster)) {
                this.databaseCluster = cluster.toLowerCase();
                // Hashes the lowercased name, so case differences in the URL map to one hash tag.
                this.databaseClusterHash = Integer.toHexString(this.databaseCluster.hashCode());
            }

            this.databaseName = extractDatabaseNameFromPostgresConnectionUrl(
                    databaseConfig.getConnectionUrl());
        }

        log.info("Database cluster name={}, hash={}, db_name={}",
                this.databaseCluster, this.databaseClusterHash, this.databaseName);
    }

    public static String extractDatabaseClusterFromPostgresConnectionUrl(String url) {
        // Takes the text between "://" and the next "/", then cuts it at ":", so a host part
        // "dbhost:5432" gives "dbhost".
        return StringUtils.substringBefore(StringUtils.substringBetween(url, "://", "/"), ":");
    }

    public static String extractDatabaseNameFromPostgresConnectionUrl(String url) {
        // Takes the text after the last "/" and drops any query string, so "artdb?ssl=true" gives
        // "artdb".
        return StringUtils.substringBefore(StringUtils.substringAfterLast(url, "/"), "?");
    }

    @Override
    public void queryFinished(String query, Object[] params, long durationNano, Exception error) {
        // The arguments and error are not used; only the text and duration reach the metrics.
        if (reportMetricsEnabled) {
            reportFinishedQueryToMetrics(query, durationNano);
        }
    }

    private void reportFinishedQueryToMetrics(String query, long runtimeNanos) {
        QueryDetails queryDetails = getQueryDetails(query);
        // With the default threshold, a query taking 12 s is tagged slow and one taking exactly 10
        // s is not, since the comparison is strict.
        boolean isSlow = slowQueryThreshold > 0 && runtimeNanos > slowQueryThreshold;

        Timer.builder("db_query_duration")
                .description("Time spent executing DB queries")
                .tags("type", StringUtils.defaultIfEmpty(queryDetails.type, ""),
                        "tables", StringUtils.defaultIfEmpty(queryDetails.tableNames, ""),
                        "slow", isSlow ? "y" : "n",
                        "cluster", databaseClusterHash)
                .register(metrics)
                .record(runtimeNanos, TimeUnit.NANOSECONDS);

        if (metricsByTriggerEnabled) {
            ActivityContext activity = CurrentActivity.context();
            Timer.builder("db_query_by_trigger")
                    .description("Time spent executing DB queries - aggregated by source activity")
                    .tags("trigger", formatDbQueryTriggerType(activity),
                            "pkg", activity.getPackageType("none").toLowerCase(),
                            "cluster", databaseClusterHash)
                    .register(metrics)
                    .record(runtimeNanos, TimeUnit.NANOSECONDS);
        }
    }

    private String formatDbQueryTriggerType(ActivityContext activity) {
        String group = activity.getGroup();

        if (group == null) {
            // With no group the tag is the kind alone; with kind K and group G it is "K/G".
            return activity.getKind("");
        }
        return activity.getKind("") + "/" + activity.getGroup();
    }

    @SneakyThrows
    private QueryDetails getQueryDetails(String query) {
        if (useCaffeine) {
            return caffeineQueriesCache.get(query, this::parseQuery);
        }
        // Guava's loader form throws a checked ExecutionException, which SneakyThrows rethrows
        // unwrapped.
        return guavaQueriesCache.get(query, () -> parseQuery(query));
    }

    private QueryDetails parseQuery(String query) {
        String normalizedQuery = SqlParseHelper.removeSqlCommentsAndNormalizeSpaces(query);
        String queryType = SqlParseHelper.getSqlStatementType(normalizedQuery);
        Set<String> tableNames = SqlParseHelper.extractTableNames(normalizedQuery, queryType);
        return new QueryDetails(
                queryType,
                tableNames.stream().sorted().collect(Collectors.joining(",")));
    }

    private record QueryDetails(String type, String tableNames) {
    }
}
