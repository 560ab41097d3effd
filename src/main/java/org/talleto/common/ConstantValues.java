/*
 * Each constant pairs a property name, which the constructor prefixes with "artifactory.", with a
 * default kept as text. Every getter goes through getString, which reads the JVM system properties
 * at call time, so nothing is cached and a System.setProperty change is seen by the next read. The
 * typed getters trim that text and parse it as a boolean, int, long or comma-separated list. Parse
 * errors reach the caller, since none is caught.
 */
package org.talleto.common;

import java.util.Arrays;
import java.util.List;

/**
 * The settings of the storage layer: each constant has a property name and a default value. A JVM system property
 * of that name overrides the default; it is read on every call.
 */
public enum ConstantValues {
    printSlowQueriesParameters("db.printSlowQueriesParameters", "false"),
    /**
     * An empty default: getList turns it into an empty list, while getInt or getLong on it would
     * throw NumberFormatException.
     */
    printSlowQueriesParametersSensitiveTablesExtra("db.printSlowQueriesParameters.sensitiveTables.extra", ""),
    executeQueryAlwaysWithStream("db.executeQueryAlwaysWithStream", "false"),
    limitAllQueriesFetchSize("db.limitAllQueries.fetchSize", "1000"),
    universalQueryLimit("db.universalQueryLimit", "0"),
    universalQueryLimitBlock("db.universalQueryLimit.block", "false"),
    queryMonitorExceedingRowsThreshold("query-monitor.exceedingRows.threshold", "1000000"),
    queryMonitorExceedingRowsViolationEnablePersist("query-monitor.exceedingRows.violation.persist", "false"),
    queryMonitorExceedingRowsViolationEnableRemedy("query-monitor.exceedingRows.violation.remedy", "false"),
    queryMonitorExceedingRowsViolationRetentionDays("query-monitor.exceedingRows.violation.retentionDays", "30"),
    aqlStatisticsCollectionEnabled("aql.statistics.collection.enabled", "false"),
    aqlStatisticsQueueSize("aql.statistics.queue.size", "10000"),
    aqlStatisticsLogFieldMaxChars("aql.statistics.log.field.maxChars", "2000"),
    aqlStatisticsReportIntervalMinutes("aql.statistics.report.interval.minutes", "60"),
    devopsAgentRequestLogQueueCapacity("devopsAgent.requestLog.queueCapacity", "10000"),
    devopsAgentRequestLogBatchSize("devopsAgent.requestLog.batchSize", "1000"),
    devopsAgentRequestLogFlushIntervalMs("devopsAgent.requestLog.flushIntervalMs", "1000"),
    devopsTroubleshootingEnabled("devops.troubleshooting.enabled", "false"),
    // DB locks
    dbLockingMechanism("db.locks.mechanism", "JFROG_TABLE_BASED"),
    dbLockForceNativeInAutoMode("db.locks.forceNativeInAutoMode", "false"),
    dbLockNativeInitialAcquireSleepTimeMillis("db.locks.native.initialAcquireSleepTimeMillis", "10"),
    dbLockNativeMaxAcquireSleepTimeMillis("db.locks.native.maxAcquireSleepTimeMillis", "1000"),
    dbLockNativePoolSize("db.locks.native.poolSize", "10"),
    /**
     * ArtifactoryHome.isHaConfigured reads this with getBoolean, and getHaNodeProperties returns
     * null while it is false.
     */
    haConfigured("ha.configured", "false"),
    haInitLockDefaultType("ha.init.lock.defaultType", "BLOCKING"),
    gcSkipOrderBySizeFullGc("gc.skipOrderBySizeFullGc", "false"),
    gcSkipOptimizationFullGc("gc.skipOptimizationFullGc", "false"),
    gcBinariesToDeleteBatchSize("gc.binariesToDeleteBatchSize", "100"),
    taskHistoryBatchSize("task.history.batchSize", "100"),
    propertiesSearchChunkSize("search.properties.chunkSize", "500"),
    aqlStreamedFetchSize("aql.streamed.fetchSize", "1000"),
    nodesStreamingDbFetchPageSize("nodes.streaming.db.fetchPageSize", "1000"),
    dbOperationsBulkSize("db.operations.bulkSize", "100"),
    repoConfigDbBatchSize("repoConfig.db.batchSize", "500"),
    repoConfigCacheSyncKeysDbQueryTimeout("repoConfig.cacheSync.keys.db.queryTimeout", "0"),
    repositoryDbFetchFetchSize("repository.db.fetchSize", "0"),
    gridRepoInventoryStreamFetchSize("grid.repoInventory.stream.fetchSize", "1000"),
    repositoryDbResultValidInterval("repository.db.resultValidIntervalMs", "60000"),
    repositoryDbRetrieveDefaultInterval("repository.db.retrieveDefaultIntervalMs", "300000"),
    repoRootAtomicCreation("repo.root.atomicCreation", "false"),
    transparentRepoCacheExpirationSeconds("transparentRepo.cache.expirationSeconds", "300"),
    transparentRepoPropagationMaxAttempts("transparentRepo.propagation.maxAttempts", "3"),
    transparentRepoPropagationBackoffMs("transparentRepo.propagation.backoffMs", "500"),
    repoConfigSkipUnknownPackageType("repoConfig.skipUnknownPackageType", "false"),
    aol("aol", "false"),
    delayDbAsyncConvertorsExecution("db.delayAsyncConvertorsExecution", "false"),
    dbPostgresIndexInProgressCheck("db.postgres.indexInProgress.check", "true"),
    dbPostgresIndexInProgressWaitMaxTimeMillis("db.postgres.indexInProgress.waitMaxTimeMillis", "600000"),
    dbPostgresIndexInProgressSamplesTimeMillis("db.postgres.indexInProgress.samplesTimeMillis", "10000"),
    nodeEventsEventIdMigrationMargin("nodeEvents.eventId.migrationMargin", "1000"),
    allowExternalConversionScripts("db.allowExternalConversionScripts", "false"),
    /**
     * With the empty default, getList splits "" into a single empty string, which the filter
     * drops, so callers get an empty list.
     */
    skipSkippableDbConverters("db.skipSkippableDbConverters", ""),
    oracleNodeEventsSequenceIsNoCache("db.oracle.nodeEventsSequenceIsNoCache", "false"),
    federatedStatusMirrorsLagLimit("federated.status.mirrorsLag.limit", "100"),
    eventTableRepoKeyMigrationUpdateBatches("event.table.repoKey.migration.update.batches", "1000"),
    eventTableRepoKeyMigrationUpdateSleepIntervalMillis("event.table.repoKey.migration.update.sleepIntervalMillis", "100"),
    federatedFileListTaskHeartbeatExpiredMinutes("federated.fileList.task.heartbeat.expired.minutes", "5");

    private final String propertyName;
    private final String defValue;

    ConstantValues(String propertyName, String defValue) {
        // The stored name carries the prefix, so dbLockingMechanism is looked up as the system
        // property "artifactory.db.locks.mechanism", and getPropertyName returns the prefixed name
        // too.
        this.propertyName = "artifactory." + propertyName;
        this.defValue = defValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDefValue() {
        return defValue;
    }

    public String getString() {
        // The default is used only when the property is absent. A property set to an empty string
        // is returned as is and wins over the default.
        return System.getProperty(propertyName, defValue);
    }

    public boolean getBoolean() {
        // Boolean.parseBoolean is true only for "true" in any case, so " TRUE " becomes true after
        // trimming, while "yes" or "1" becomes false without an error.
        return Boolean.parseBoolean(getString().trim());
    }

    public int getInt() {
        // Throws NumberFormatException for text such as "1.5", "" or a value beyond int range like
        // "3000000000"; getLong accepts that last one.
        return Integer.parseInt(getString().trim());
    }

    public long getLong() {
        return Long.parseLong(getString().trim());
    }

    public List<String> getList() {
        // Splits on commas, trims each part and drops the empty ones, so " a, ,b," gives [a, b].
        // Stream.toList returns an unmodifiable list.
        return Arrays.stream(getString().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
