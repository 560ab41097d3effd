package org.talleto.storage.db.aql.stats;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Aggregates AQL execution observations into per-checksum {@link AqlStatsEntry} records and emits periodic summary and
 * top-N reports to the log.
 *
 * <ul>
 *   <li><b>SOLID-S:</b> only aggregates and dispatches reports - does no SQL or AQL parsing.
 *   <li><b>DRY:</b> report formatting goes through one {@link #logTop} helper; per-class caps come from
 *       file-scoped constants, queue/interval/environment caps live in {@link ConstantValues}.
 *   <li><b>Resilience:</b> a single background worker drains a bounded queue and the worker loop swallows any
 *       per-event exception so a poisoned event never wedges the thread. Producers are non-blocking; queue-full
 *       bumps a dropped counter that rides along on the next report summary.
 *   <li><b>Hot path stays untouched:</b> producers only enqueue; every per-checksum HashMap walk runs on the worker.
 * </ul>
 *
 * <p>The {@link #init()} method honors {@link ConstantValues#aqlStatisticsCollectionEnabled}; when disabled,
 * {@link #isEnabled()} returns {@code false} and {@link #offer(AqlStatsEvent)} is a no-op. {@link #shutdown()} is
 * Spring's destroy hook.
 */
@Slf4j
@Service
public class AqlQueryStatsManager {

    /** Maximum number of tracked entries before evicting. */
    static final int MAX_ENTRIES = 1_000;
    /** Survivors of an eviction kept because they are among the top by {@code totalMs}. */
    static final int MAX_KEPT_BY_DURATION = 90;
    /** Survivors of an eviction kept because they are among the top by {@code calls}. */
    static final int MAX_KEPT_BY_CALLS = 10;
    /** Total entries kept after one eviction pass: 90 + 10 = 100. Enforced by construction across selectors. */
    static final int MAX_KEPT_AFTER_EVICTION = MAX_KEPT_BY_DURATION + MAX_KEPT_BY_CALLS;
    /** Top-N rows reported by {@code totalMs} (descending). */
    static final int MAX_REPORTED_BY_DURATION = 50;
    /** Top-N rows reported by {@code calls} (descending). */
    static final int MAX_REPORTED_BY_CALLS = 10;

    /** Thread name for the single background worker. Exposed for diagnostics. */
    private static final String WORKER_THREAD_NAME = "aql-stats-worker";
    /** How long shutdown waits for in-flight work to finish draining (seconds). */
    private static final long WORKER_SHUTDOWN_JOIN_SECONDS = 5L;

    /** Comparators - referenced by both the eviction survivors-by-totalMs/calls selection and the top-N report. */
    private static final Comparator<AqlStatsEntry> BY_DURATION_DESC = Comparator
            .comparingLong(AqlStatsEntry::getTotalMs).reversed();
    private static final Comparator<AqlStatsEntry> BY_CALLS_DESC = Comparator
            .comparingLong(AqlStatsEntry::getCalls).reversed();

    /** Single shared log line format for top-N report rows. {@code {}} placeholders only - no String.format. */
    private static final String TOP_ENTRY_LOG_FORMAT =
            "{} | rank={} | checksum={} | calls={} | totalMs={} | maxMs={}"
                    + " | minMs={} | totalRows={} | template={} | sample={}";

    /** Private sentinel that triggers a periodic report. Recognized by identity in {@link #processNext}. */
    private static final AqlStatsEvent REPORT_SENTINEL = new AqlStatsEvent("__aql_stats_report__", null, null, 0L, 0L);

    /** Set once in {@link #init()} when collection is enabled. */
    private final AtomicReference<BlockingQueue<AqlStatsEvent>> queue = new AtomicReference<>();

    /**
     * Incremented by producer threads and read-and-reset by the worker, so it is atomic, unlike
     * the worker-only counters below.
     */
    private final AtomicLong droppedEvents = new AtomicLong();

    /** Current per-checksum aggregates. Mutated only on the worker thread. */
    private Map<String, AqlStatsEntry> entries = new HashMap<>();

    /** Calls discarded by evictions since the last report. The dropped per-entry objects take their data with them, so this is the only place to account for them in the summary. */
    private long evictedCalls;

    /** Total duration (ms) discarded by evictions since the last report. Paired with {@link #evictedCalls}. */
    private long evictedDurationMs;

    /** Number of eviction passes since the last report. Logged in the summary line. */
    private long evictionCount;

    /** Background worker thread. Started by {@link #init()} when collection is enabled. */
    private Thread worker;

    /** Starts the background worker if {@link ConstantValues#aqlStatisticsCollectionEnabled} is set. */
    @PostConstruct
    public void init() {
        if (!ConstantValues.aqlStatisticsCollectionEnabled.getBoolean()) {
            log.debug("AQL statistics collection is disabled ({}). Worker thread not started.",
                    ConstantValues.aqlStatisticsCollectionEnabled.getPropertyName());
            return;
        }
        // ArrayBlockingQueue rejects a capacity below 1, so a zero or negative setting is raised
        // to a one-slot queue instead of failing startup.
        int queueCapacity = Math.max(1, ConstantValues.aqlStatisticsQueueSize.getInt());
        queue.set(new ArrayBlockingQueue<>(queueCapacity));
        startWorker();
        log.info("AQL statistics collection enabled: queueCapacity={}", queueCapacity);
    }

    /** Stops the worker thread, best-effort within {@link #WORKER_SHUTDOWN_JOIN_SECONDS}. */
    @PreDestroy
    public void shutdown() {
        // Null when collection is disabled or init has not run.
        if (worker == null) {
            return;
        }
        // The interrupt wakes the worker from take(), which ends its loop.
        worker.interrupt();
        try {
            worker.join(TimeUnit.SECONDS.toMillis(WORKER_SHUTDOWN_JOIN_SECONDS));
        } catch (InterruptedException ie) {
            // Keeps the caller's interrupt status after the join was cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queues one AQL event for aggregation. Non-blocking. Safe to call even when {@link #init()} has not run yet
     * (events are dropped silently in that window). When the queue is full, the event is counted as dropped.
     */
    public void offer(AqlStatsEvent event) {
        BlockingQueue<AqlStatsEvent> q = queue.get();
        // Before init, or when collection is disabled, the queue is null and events are discarded;
        // null events are discarded because the queue cannot hold them.
        if (q == null || event == null) {
            return;
        }
        // offer never waits; false means the queue is full.
        if (!q.offer(event)) {
            droppedEvents.incrementAndGet();
        }
    }

    /** {@code true} when {@link #init()} ran with collection enabled. */
    public boolean isEnabled() {
        return queue.get() != null;
    }

    /** Report tick scheduled at {@code artifactory.aql.statistics.report.interval.minutes} (minutes → ms). */
    @Scheduled(fixedRateString = "#{${artifactory.aql.statistics.report.interval.minutes} * 60 * 1000}")
    public void scheduledTriggerReport() {
        BlockingQueue<AqlStatsEvent> q = queue.get();
        if (q == null) {
            return;
        }
        // A sentinel rejected by a full queue is not counted as dropped; entries keep accumulating
        // and the next successful tick reports both intervals together.
        if (!q.offer(REPORT_SENTINEL)) {
            log.warn("AQL stats queue is full; skipping this report tick.");
        }
    }

    @VisibleForTesting
    long getDroppedEvents() {
        return droppedEvents.get();
    }

    @VisibleForTesting
    int trackedEntriesCount() {
        return entries.size();
    }

    @VisibleForTesting
    boolean tracksChecksum(String checksum) {
        return entries.containsKey(checksum);
    }

    @VisibleForTesting
    long getEvictedCalls() {
        return evictedCalls;
    }

    @VisibleForTesting
    long getEvictedDurationMs() {
        return evictedDurationMs;
    }

    @VisibleForTesting
    long getEvictionCount() {
        return evictionCount;
    }

    /** Test-only: install a specific queue so unit tests can drive the worker deterministically. */
    @VisibleForTesting
    void setQueueForTest(BlockingQueue<AqlStatsEvent> queue) {
        this.queue.set(queue);
    }

    private void startWorker() {
        worker = new Thread(this::runWorkerLoop, WORKER_THREAD_NAME);
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        worker.setDaemon(true);
        worker.start();
    }

    private void runWorkerLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Runs only after init has set the queue, so get() is non-null here.
                processNext(queue.get().take());
            } catch (InterruptedException ie) {
                // Re-sets the flag that take() cleared before the loop exits.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception unexpected) {
                log.warn("AQL stats worker swallowed an unexpected error; continuing", unexpected);
            }
        }
    }

    private void processNext(AqlStatsEvent event) {
        // Compared by identity, not equals: a record built elsewhere with the same field values is
        // folded in as an ordinary event.
        if (event == REPORT_SENTINEL) {
            swapAndReport();
            return;
        }
        applyEvent(event);
    }

    /**
     * Folds one event into the in-memory map. When a new checksum arrives at capacity, keeps the
     * top {@link #MAX_KEPT_BY_DURATION} entries by {@code totalMs} plus the top {@link #MAX_KEPT_BY_CALLS} by
     * {@code calls} (the two selections may overlap, so per-pass survivors land between 90 and
     * {@link #MAX_KEPT_AFTER_EVICTION}), drops the rest, then records the new observation.
     */
    @VisibleForTesting
    void applyEvent(AqlStatsEvent event) {
        AqlStatsEntry entry = entries.get(event.checksum());
        if (entry == null) {
            // Eviction runs only when a new checksum arrives at capacity; repeat checksums never
            // evict. At 1000 entries a pass keeps at most 100, and the new entry makes at most
            // 101.
            if (entries.size() >= MAX_ENTRIES) {
                evict();
            }
            entry = new AqlStatsEntry(event.checksum(), event.template(), event.sampleQuery());
            entries.put(event.checksum(), entry);
        }
        entry.recordObservation(event.durationMs(), event.rowsCount());
    }

    /**
     * Build the survivor set as the union of duration-top ({@link #MAX_KEPT_BY_DURATION}) and calls-top
     * ({@link #MAX_KEPT_BY_CALLS}) selectors, accumulate evicted totals, and reseed {@link #entries} with only
     * the kept aggregates.
     */
    private void evict() {
        List<AqlStatsEntry> all = new ArrayList<>(entries.values());
        Set<String> survivorKeys = selectSurvivorKeys(all);
        // Sized for the survivor count so filling the map does not trigger a resize.
        Map<String, AqlStatsEntry> kept = new HashMap<>((int) Math.ceil(survivorKeys.size() / 0.75));
        for (AqlStatsEntry entry : all) {
            if (survivorKeys.contains(entry.getChecksum())) {
                kept.put(entry.getChecksum(), entry);
            } else {
                accumulateEvicted(entry);
            }
        }
        // The map is replaced rather than pruned in place, so the loop above never iterates a map
        // it is changing.
        this.entries = kept;
        this.evictionCount++;
        log.debug("AQL stats map evicted: kept={}, evictedCallsTotal={}, evictedDurationMsTotal={}, evictionCount={}",
                kept.size(), evictedCalls, evictedDurationMs, evictionCount);
    }

    /**
     * Union of two selectors (duration-top and calls-top), each applied to an independent stream so the two
     * sorts do not share state. Result size is between {@link #MAX_KEPT_BY_DURATION} and
     * {@link #MAX_KEPT_AFTER_EVICTION} (typical 90-100).
     */
    private static Set<String> selectSurvivorKeys(List<AqlStatsEntry> all) {
        // The set removes checksums chosen by both selectors. Ties in a comparator fall back to
        // HashMap iteration order, so which tied entry survives is not fixed.
        return Stream.concat(topChecksumsBy(all, BY_DURATION_DESC, MAX_KEPT_BY_DURATION),
                        topChecksumsBy(all, BY_CALLS_DESC, MAX_KEPT_BY_CALLS))
                .collect(Collectors.toSet());
    }

    private static Stream<String> topChecksumsBy(List<AqlStatsEntry> all, Comparator<AqlStatsEntry> order, int limit) {
        return all.stream().sorted(order).limit(limit).map(AqlStatsEntry::getChecksum);
    }

    private void accumulateEvicted(AqlStatsEntry entry) {
        // Without these totals, evicted calls and durations would vanish from the next summary.
        this.evictedCalls += entry.getCalls();
        this.evictedDurationMs += entry.getTotalMs();
    }

    /**
     * Snapshot+reset state, then emit summary + top-N reports. Visible to tests for deterministic triggering.
     */
    @VisibleForTesting
    void swapAndReport() {
        ReportSnapshot snapshot = snapshotAndReset();
        // Skips all three logs when the interval saw no events, evictions or drops; evictionCount
        // is not checked here.
        if (snapshot.isEmpty()) {
            return;
        }
        logSummary(snapshot);
        logTop(snapshot.entries(), "AQL top-by-duration", BY_DURATION_DESC, MAX_REPORTED_BY_DURATION);
        logTop(snapshot.entries(), "AQL top-by-calls", BY_CALLS_DESC, MAX_REPORTED_BY_CALLS);
    }

    /** Single-pass: read everything, reset everything. Caller must emit reports from the returned block. */
    private ReportSnapshot snapshotAndReset() {
        Map<String, AqlStatsEntry> entriesSnapshot = this.entries;
        long evictedCallsSnapshot = this.evictedCalls;
        long evictedDurationMsSnapshot = this.evictedDurationMs;
        long evictionCountSnapshot = this.evictionCount;
        // getAndSet reads and clears in one step, so an increment made by a producer between a
        // read and a reset cannot be lost.
        long droppedSnapshot = droppedEvents.getAndSet(0L);
        // Totals start from the evicted amounts so the summary covers every call seen in the
        // interval, e.g. 40 evicted calls plus 60 live calls gives totalCalls=100.
        long totalCalls = evictedCallsSnapshot;
        long totalMs = evictedDurationMsSnapshot;
        for (AqlStatsEntry entry : entriesSnapshot.values()) {
            totalCalls += entry.getCalls();
            totalMs += entry.getTotalMs();
        }
        // A fresh map replaces the old one, so the snapshot handed to logTop is never mutated by
        // later events.
        this.entries = new HashMap<>();
        this.evictedCalls = 0L;
        this.evictedDurationMs = 0L;
        this.evictionCount = 0L;
        return new ReportSnapshot(entriesSnapshot, totalCalls, totalMs, evictedCallsSnapshot,
                evictedDurationMsSnapshot, evictionCountSnapshot, droppedSnapshot);
    }

    private static void logSummary(ReportSnapshot snapshot) {
        log.info("AQL stats summary | totalMs={} | totalCalls={} | totalEvictedMs={} | totalEvictedCalls={}"
                        + " | evictionCount={} | droppedEvents={}",
                snapshot.totalMs(), snapshot.totalCalls(),
                snapshot.evictedDurationMs(), snapshot.evictedCalls(),
                snapshot.evictionCount(), snapshot.dropped());
    }

    private static void logTop(Map<String, AqlStatsEntry> snapshot, String prefix,
                               Comparator<AqlStatsEntry> order, int limit) {
        List<AqlStatsEntry> top = snapshot.values().stream().sorted(order).limit(limit).toList();
        int rank = 0;
        for (AqlStatsEntry entry : top) {
            rank++;
            log.info(TOP_ENTRY_LOG_FORMAT, prefix, rank, entry.getChecksum(), entry.getCalls(), entry.getTotalMs(),
                    entry.getMaxMs(), entry.getMinMs(), entry.getTotalRows(),
                    entry.getTemplate(), entry.getSampleQuery());
        }
    }

    /** Captured state at the start of one report cycle. Walks the full map once; reused across the three logs. */
    private record ReportSnapshot(Map<String, AqlStatsEntry> entries, long totalCalls, long totalMs,
                                  long evictedCalls, long evictedDurationMs, long evictionCount, long dropped) {

        /** {@code true} when there is nothing to report. */
        boolean isEmpty() {
            // evictionCount is not checked because every evicted entry already carries at least
            // one call into evictedCalls.
            return entries.isEmpty() && evictedCalls == 0L && evictedDurationMs == 0L && dropped == 0L;
        }
    }
}
