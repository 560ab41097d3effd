package org.talleto.storage.db.monitor;

import com.google.common.hash.Hashing;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.fs.dao.ConfigsDao;
import org.talleto.storage.db.util.UniversalLimitHandlerUtility;
import org.jfrog.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Persists exceeding-rows violations to the configs table (prefix
 * {@code exceeding.rows.violation.}) and performs periodic cleanup of records
 * older than the configured retention period.
 * <p>
 * Persistence is asynchronous (fire-and-forget) so that the monitor thread
 * is never blocked by a config-table write.
 * <p>
 * <b>OOM recovery:</b> On startup, if a flag file exists indicating a prior
 * OutOfMemoryError, this service scans recent violation records and builds
 * a query blacklist from action-group values for queries that exceeded the
 * rows threshold — the leading suspects for the OOM.
 */
@Service
@Slf4j
public class ExceedingRowsViolationService {

    /**
     * Full key is prefix + timestamp + "." + sequence + "." + safe node id. The trailing dot lets
     * the LIKE pattern and prefix scans match only these keys.
     */
    static final String KEY_PREFIX = "exceeding.rows.violation.";

    /**
     * Prefix and suffix of the OOM flag file.
     * The node id is embedded in the filename so that each node detects its own OOM.
     */
    static final String OOM_FLAG_PREFIX = "oom.";
    /**
     * The flag name uses the raw node id, not safeNodeId, so a long id makes a long file name.
     */
    static final String OOM_FLAG_SUFFIX = ".flag";

    /** How often the stale-record cleanup scan runs. */
    private static final long CLEANUP_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    /** How far back to look for violations when building the OOM blacklist. */
    private static final long OOM_LOOKBACK_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * Maximum recommended length for a {@code nodeId} used as a DB key segment.
     * Node ids longer than this are replaced with their hex-encoded SHA-256 digest.
     */
    private static final int MAX_NODE_ID_LENGTH = 40;

    /**
     * Maximum number of pending async persistence tasks.
     * Prevents memory pressure during bulk query execution when the single
     * background thread cannot keep up with config-table writes.
     */
    private static final int QUEUE_CAPACITY = 100;

    private final ConfigsDao configsDao;
    private final ExecutorService executor;

    /**
     * Starts at 0, so the first persisted violation after startup always triggers a cleanup.
     */
    private final AtomicLong lastCleanupTimeMs = new AtomicLong(0L);
    /**
     * Per-process counter that restarts at 0 on each boot. Across restarts, key uniqueness rests
     * on the millisecond timestamp.
     */
    private final AtomicLong sequence = new AtomicLong(0L);
    private final AtomicLong droppedViolationCount = new AtomicLong(0L);

    @Autowired
    public ExceedingRowsViolationService(ConfigsDao configsDao) {
        this(configsDao, createBoundedExecutor());
    }

    /**
     * Creates a bounded executor with a 100-slot queue. When full, new tasks
     * are rejected and dropped in {@link #persistViolationAsync} to avoid
     * blocking the monitor thread.
     */
    private static ExecutorService createBoundedExecutor() {
        // Core and max are both 1, so the keep-alive value has no effect. With the default abort
        // policy, a full 100-slot queue or a shut-down executor throws RejectedExecutionException
        // from execute().
        return new ThreadPoolExecutor(
            1, 1,                           // core==max==1: single background thread
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(QUEUE_CAPACITY),
            r -> new Thread(r, "exceeding-rows-violation-service")
        );
    }

    // Package-private constructor for testing — allows injecting a custom executor
    ExceedingRowsViolationService(ConfigsDao configsDao, ExecutorService executor) {
        this.configsDao = configsDao;
        this.executor = executor;
    }

    @PreDestroy
    void shutdown() {
        // Queued writes get up to 5 seconds to finish; whatever is still queued after that is
        // abandoned by shutdownNow. Calls made after shutdown are rejected and counted as drops.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @PostConstruct
    void onStartup() {
        // With the remedy disabled, the flag file is neither read nor deleted, so it survives
        // until a boot with the remedy enabled.
        if (!ConstantValues.queryMonitorExceedingRowsViolationEnableRemedy.getBoolean()) {
            return;
        }

        try {
            File oomFlag = resolveOomFlagFile();
            if (oomFlag == null || !oomFlag.exists()) {
                return;
            }

            log.warn("OOM flag file detected at {}. Loading recent exceeding-rows violations to build blacklist.",
                oomFlag.getAbsolutePath());

            Set<String> blacklist = loadBlacklistFromViolations();
            if (!blacklist.isEmpty()) {
                UniversalLimitHandlerUtility.setOomBlacklist(blacklist);
                log.warn("OOM recovery blacklist activated with {} pattern(s): {}", blacklist.size(), blacklist);
            } else {
                log.warn("OOM flag detected but no matching violations found in the past hour for this node. No blacklist applied.");
            }

            // Delete the flag so next startup is clean (blacklist is in-memory this boot)
            if (!oomFlag.delete()) {
                log.warn("Failed to delete OOM flag file: {}", oomFlag.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure here is only logged. Startup continues with no blacklist, and the flag
            // file may remain.
            log.warn("OOM recovery check failed: {}", e.getMessage());
            log.debug("OOM recovery check failure details", e);
        }
    }

    /**
     * Scans recent violation records for the current node (within the past hour)
     * and returns a Set of ".*groupValue.*" wildcard patterns derived from the
     * action-group values. Records for other nodes are ignored. Callers should call
     * {@link UniversalLimitHandlerUtility#setOomBlacklist} with the result.
     */
    private Set<String> loadBlacklistFromViolations() throws Exception {
        // Wall-clock based, so the one-hour window is measured back from this startup, not from
        // the OOM.
        long cutoffMs = System.currentTimeMillis() - OOM_LOOKBACK_MS;
        String nodeId = resolveNodeId();
        List<String> jsonRecords = configsDao.loadConfigDataByPrefix(KEY_PREFIX, cutoffMs);
        return jsonRecords.stream()
            .map(json -> {
                try {
                    return JsonUtils.getInstance().readValue(json, ExceedingRowsViolationRecord.class);
                } catch (Exception e) {
                    log.debug("Skipping unparseable violation record", e);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .filter(r -> nodeId.equals(r.nodeId()))
            .map(ExceedingRowsViolationRecord::actionGroup)
            .filter(StringUtils::isNotBlank)
            .map(group -> ".*" + group + ".*")
            .collect(Collectors.toSet());
    }

    /**
     * Resolves the OOM flag file path for the current node. Callers must verify
     * existence and handle null (e.g. home directory unavailable).
     */
    File resolveOomFlagFile() {
        try {
            String nodeId = resolveNodeId();
            return new File(ArtifactoryHome.get().getVarDir(), OOM_FLAG_PREFIX + nodeId + OOM_FLAG_SUFFIX);
        } catch (Exception e) {
            log.debug("Cannot resolve OOM flag file path", e);
            return null;
        }
    }

    /**
     * Schedules an asynchronous persistence task for the given query context.
     * <p>
     * Uses a bounded executor with a 100-slot queue. When the queue is full
     * (bulk operations generating more violations than the background thread
     * can persist), the {@link RejectedExecutionException} is caught and the
     * record is dropped, logging on the first and every 100th drop.
     */
    public void persistViolationAsync(DbQueryContext context, long rowsCount) {
        try {
            executor.execute(() -> persistViolation(context, rowsCount));
        } catch (RejectedExecutionException e) {
            // Queue full — violation records are dropped, monitoring continues
            long dropped = droppedViolationCount.incrementAndGet();
            if (dropped == 1 || dropped % 100 == 0) {
                log.warn("Dropped exceeding-rows violation record (queue full, total dropped: {})",
                    dropped);
            }
        }
    }

    /**
     * Catches every exception, so one failed write never kills the single background thread.
     */
    void persistViolation(DbQueryContext context, long rowsCount) {
        try {
            long now = System.currentTimeMillis();
            String nodeId = resolveNodeId();
            // Two violations in the same millisecond on one node differ only by this value.
            long seq = sequence.getAndIncrement();
            String key = KEY_PREFIX + now + "." + seq + "." + safeNodeId(nodeId);

            ExceedingRowsViolationRecord rowsViolationRecord = ExceedingRowsViolationRecord.builder()
                .timestamp(now)
                .nodeId(nodeId)
                .query(context.getQuery())
                .rowsCount(rowsCount)
                .actionName(context.getActionName())
                .actionKind(context.getActionKind())
                .actionGroup(context.getActionGroup())
                .actionPackage(context.getActionPackage())
                .actionActor(context.getActionActor())
                .hint(context.getHint())
                .streaming(context.isStreaming())
                .build();

            String json = JsonUtils.getInstance().valueToString(rowsViolationRecord);

            configsDao.createConfig(key, json, now);
            log.debug("Persisted exceeding-rows violation: key={}", key);

            // Runs on the executor thread after a write, so cleanup is serialized with writes from
            // this service.
            cleanupIfDue(now);
        } catch (Exception e) {
            log.warn("Failed to persist exceeding-rows violation record: {}", e.getMessage());
            log.debug("Persistence failure details", e);
        }
    }

    /**
     * Deletes violation records older than the configured retention period.
     * Uses a LIKE wildcard to match all keys under the prefix in one query.
     *
     * @return number of rows deleted
     */
    public int cleanupOldViolations() {
        try {
            long retentionDays = ConstantValues.queryMonitorExceedingRowsViolationRetentionDays.getLong();
            // Example: 30 days gives a cutoff of now minus 2,592,000,000 ms.
            long cutoffMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
            int deleted = configsDao.deleteConfig(KEY_PREFIX + "%", cutoffMs);
            if (deleted > 0) {
                log.info("Cleaned up {} exceeding-rows violation records older than {} days",
                    deleted, retentionDays);
            }
            return deleted;
        } catch (Exception e) {
            log.warn("Failed to clean up exceeding-rows violation records: {}", e.getMessage());
            // A failure returns 0, which callers cannot tell apart from "nothing old enough to
            // delete".
            return 0;
        }
    }

    private void cleanupIfDue(long now) {
        long last = lastCleanupTimeMs.get();
        // compareAndSet lets only one caller win per interval even when several threads see the
        // interval elapsed. Losers skip without retrying.
        if (now - last > CLEANUP_INTERVAL_MS && lastCleanupTimeMs.compareAndSet(last, now)) {
            cleanupOldViolations();
        }
    }

    /** Resolves the HA-aware node id; returns "unknown" when unavailable. */
    private String resolveNodeId() {
        try {
            return ArtifactoryHome.get().getHaAwareHostId();
        } catch (Exception e) {
            // Every node whose id cannot be resolved shares "unknown" in keys, records and the
            // flag file name.
            return "unknown";
        }
    }

    /**
     * Returns a node id safe for use as a config-table key segment.
     * <p>
     * When the raw node id exceeds {@value MAX_NODE_ID_LENGTH} characters,
     * it is replaced with the <b>hex-encoded SHA-256 digest</b>
     * (64 ASCII chars) of its UTF-8 bytes — collision-resistant and fixed length.
     */
    static String safeNodeId(String nodeId) {
        // Null passes through. An id of 40 chars is kept; one of 41 chars becomes 64 hex chars.
        if (nodeId != null && nodeId.length() > MAX_NODE_ID_LENGTH) {
            return Hashing.sha256().hashString(nodeId, StandardCharsets.UTF_8).toString();
        }
        return nodeId;
    }
}
