package org.talleto.storage.db.monitor;

import com.jfrog.base.util.NumberFormatter;

import jakarta.annotation.PostConstruct;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Diagnostic-only JVM memory-pressure alerting.
 *
 * <p>Runs a scheduled task that reads {@link MemoryMXBean} and {@link GarbageCollectorMXBean}
 * once per tick (default every 5 seconds), maintains a small in-memory history of samples, and
 * emits WARN-level (or DEBUG-level) log lines when configurable pressure thresholds are crossed.
 *
 * <h3>Triggers evaluated every tick</h3>
 * <ol>
 *   <li><b>GC overload</b>: ratio of JVM time-in-GC over the configured sliding window.
 *   <li><b>Sustained high heap</b>: heap usage fraction has held above the warn threshold
 *       continuously for the configured window.
 *   <li><b>Rapid heap rise</b>: heap fraction has increased by more than the warn delta within
 *       the configured window.
 * </ol>
 *
 * <h3>Configuration</h3>
 * <p>All thresholds are Spring properties under the {@code artifactory.memoryPressure.*}
 * namespace.
 *
 * <h3>Failure isolation</h3>
 * <p>Any exception inside a tick is caught and logged at {@code DEBUG} only.
 */
@Service
@Slf4j
public class MemoryPressureAlerter {

    /**
     * How long of history to keep. 5 minutes gives 60 samples at the default 5-second interval,
     * which covers the default 60-second windows we evaluate.
     */
    private static final Duration HISTORY_RETENTION = Duration.ofMinutes(5);

    private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
    private final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
    /**
     * history is an unsynchronized deque. It relies on ticks not overlapping, which Spring
     * guarantees for a single fixedRate task. Capacity 128 exceeds the roughly 60 samples that
     * retention keeps.
     */
    private final Deque<Sample> history = new ArrayDeque<>(128);

    // Master switch.
    @Value("${artifactory.memoryPressure.enabled:true}")
    private boolean enabled;

    // GC overload: fraction of last gcOverheadWindowSeconds spent in GC.
    @Value("${artifactory.memoryPressure.gcOverheadDebugThreshold:0.04}")
    private double gcOverheadDebugThreshold;
    /**
     * Each check tests the warn tier before the debug tier, so only one line is logged per trigger
     * per tick. A warn value below its debug value makes the debug branch unreachable.
     */
    @Value("${artifactory.memoryPressure.gcOverheadWarnThreshold:0.08}")
    private double gcOverheadWarnThreshold;
    @Value("${artifactory.memoryPressure.gcOverheadWindowSeconds:60}")
    private long gcOverheadWindowSeconds;

    // Sustained high heap: heap usage must be >= warn threshold continuously for this many seconds.
    @Value("${artifactory.memoryPressure.highHeapDebugThreshold:0.80}")
    private double highHeapDebugThreshold;
    /**
     * Unlike the debug tier, which looks only at the current sample, the warn tier needs every
     * sample in the window at or above this value.
     */
    @Value("${artifactory.memoryPressure.highHeapWarnThreshold:0.98}")
    private double highHeapWarnThreshold;
    @Value("${artifactory.memoryPressure.highHeapSustainedSeconds:60}")
    private long highHeapSustainedSeconds;

    // Rapid heap rise: heap fraction has risen by this much within the window.
    @Value("${artifactory.memoryPressure.heapRiseDebugThreshold:0.10}")
    private double heapRiseDebugThreshold;
    @Value("${artifactory.memoryPressure.heapRiseWarnThreshold:0.40}")
    private double heapRiseWarnThreshold;
    @Value("${artifactory.memoryPressure.heapRiseWindowSeconds:60}")
    private long heapRiseWindowSeconds;

    @PostConstruct
    void init() {
        if (!enabled) {
            log.info("MemoryPressureAlerter disabled by configuration");
            return;
        }
        log.info("MemoryPressureAlerter enabled: gc[{}/{}]/{}s, heap[{}/{}]/{}s, heapRise[{}/{}]/{}s",
                formatPercent(gcOverheadDebugThreshold), formatPercent(gcOverheadWarnThreshold),
                gcOverheadWindowSeconds,
                formatPercent(highHeapDebugThreshold), formatPercent(highHeapWarnThreshold),
                highHeapSustainedSeconds,
                formatPercent(heapRiseDebugThreshold), formatPercent(heapRiseWarnThreshold),
                heapRiseWindowSeconds);
    }

    /**
     * With the defaults, the first tick comes after 30 s and then every 5 s. The window checks
     * stay silent until a full window of samples exists, about 60 s later.
     */
    @Scheduled(
            fixedRateString = "${artifactory.memoryPressure.interval.millis:5000}",
            initialDelayString = "${artifactory.memoryPressure.initial.delay.millis:30000}"
    )
    void tick() {
        if (!enabled) {
            return;
        }
        tickWithSample(takeSample());
    }

    /**
     * Test-friendly entry point: lets unit tests inject a synthetic {@link Sample} instead of
     * reading the MXBeans.
     */
    void tickWithSample(Sample now) {
        // Checked again here because tests call this method directly, bypassing tick().
        if (!enabled) {
            return;
        }
        try {
            // Append to history and purge old samples outside the retention window.
            history.addLast(now);
            // Samples exactly HISTORY_RETENTION old are kept; only strictly older ones are
            // dropped. Any window longer than the retention never finds a past sample and so never
            // fires.
            while (!history.isEmpty()
                    && now.elapsedSince(history.peekFirst()).compareTo(HISTORY_RETENTION) > 0) {
                history.pollFirst();
            }

            checkGcOverload(now);
            checkHighHeapSustained(now);
            checkRapidHeapRise(now);
        } catch (Exception e) {
            // Defensive: diagnostic code must not surface as a production exception.
            log.debug("MemoryPressureAlerter tick failed", e);
        }
    }

    private void checkGcOverload(Sample now) {
        Duration window = Duration.ofSeconds(gcOverheadWindowSeconds);
        Sample past = sampleAtLeast(window, now).orElse(null);
        if (past == null) {
            // Not enough history yet; stay silent until we have a full window.
            return;
        }
        Duration elapsed = now.elapsedSince(past);
        Duration gcElapsed = now.gcElapsedSince(past);
        // Guards against division by zero when both samples share a timestamp. Example: 6 s of GC
        // over 60 s gives 0.10, at or above the 0.08 warn default.
        double overhead = (elapsed.isZero() || elapsed.isNegative())
                ? 0d
                : (double) gcElapsed.toNanos() / (double) elapsed.toNanos();
        if (overhead >= gcOverheadWarnThreshold) {
            log.warn("MemoryPressureAlerter: trigger=GC_OVERLOAD JVM spent {} of the last {}s in "
                            + "stop-the-world GC pauses (warn tier {}). Heap={}. GC death spiral; pod kill "
                            + "probable within minutes.",
                    formatPercent(overhead), elapsed.toSeconds(), formatPercent(gcOverheadWarnThreshold),
                    formatPercent(now.heapFraction));
        } else if (overhead >= gcOverheadDebugThreshold) {
            log.debug("MemoryPressureAlerter: trigger=GC_OVERLOAD JVM spent {} of the last {}s in "
                            + "GC (debug tier {}). Heap={}.",
                    formatPercent(overhead), elapsed.toSeconds(),
                    formatPercent(gcOverheadDebugThreshold), formatPercent(now.heapFraction));
        }
    }

    private void checkHighHeapSustained(Sample now) {
        Duration window = Duration.ofSeconds(highHeapSustainedSeconds);
        // The oldest sample must be at least a window old. Otherwise a short run of high samples
        // just after startup would satisfy the all-match check.
        boolean windowComplete = !history.isEmpty()
                && now.elapsedSince(history.peekFirst()).compareTo(window) >= 0;
        boolean sustainedAtWarn = windowComplete && allSamplesInWindowAtLeast(now, window, highHeapWarnThreshold);
        if (sustainedAtWarn) {
            log.warn("MemoryPressureAlerter: trigger=HIGH_HEAP_SUSTAINED JVM heap has been >= {} "
                            + "(currently {}) for the last {}s (warn tier). Late-stage memory pressure; "
                            + "pod kill likely once GC cannot reclaim further.",
                    formatPercent(highHeapWarnThreshold), formatPercent(now.heapFraction),
                    window.toSeconds());
        } else if (!Double.isNaN(now.heapFraction) && now.heapFraction >= highHeapDebugThreshold) {
            log.debug("MemoryPressureAlerter: trigger=HIGH_HEAP_SUSTAINED heap={} (debug tier {}).",
                    formatPercent(now.heapFraction), formatPercent(highHeapDebugThreshold));
        }
    }

    private void checkRapidHeapRise(Sample now) {
        Duration window = Duration.ofSeconds(heapRiseWindowSeconds);
        Sample past = sampleAtLeast(window, now).orElse(null);
        if (past == null) {
            return;
        }
        // Heap fraction is NaN when the JVM reports no maximum heap. A rise cannot be computed
        // then.
        if (Double.isNaN(now.heapFraction) || Double.isNaN(past.heapFraction)) {
            return;
        }
        // Example: 0.30 sixty seconds ago and 0.75 now gives a rise of 0.45, at or above the 0.40
        // warn default.
        double rise = now.heapFraction - past.heapFraction;
        if (rise >= heapRiseWarnThreshold) {
            log.warn("MemoryPressureAlerter: trigger=RAPID_HEAP_RISE JVM heap rose by {} in the last {}s "
                            + "({} -> {}, warn tier {}). Memory-cliff pattern; OOM kill imminent.",
                    formatPercent(rise), window.toSeconds(),
                    formatPercent(past.heapFraction), formatPercent(now.heapFraction),
                    formatPercent(heapRiseWarnThreshold));
        } else if (rise >= heapRiseDebugThreshold) {
            log.debug("MemoryPressureAlerter: trigger=RAPID_HEAP_RISE heap rose by {} in {}s (debug tier {}).",
                    formatPercent(rise), window.toSeconds(), formatPercent(heapRiseDebugThreshold));
        }
    }

    private boolean allSamplesInWindowAtLeast(Sample now, Duration window, double threshold) {
        // The window is inclusive at both ends, so the current sample (elapsed 0) is always
        // tested. A single NaN sample in the window fails the check.
        return history.stream()
                .filter(sample -> now.elapsedSince(sample).compareTo(window) <= 0)
                .allMatch(sample -> !Double.isNaN(sample.heapFraction) && sample.heapFraction >= threshold);
    }

    private Sample takeSample() {
        long timeNanos = System.nanoTime();
        long gcMillis = gcBeans.stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionTime)
                .filter(collectionMillis -> collectionMillis > 0)   // collectors report -1 when unavailable
                .sum();
        // The sum is cumulative since JVM start. Only differences between two samples are
        // meaningful.
        Duration gcCumulative = Duration.ofMillis(gcMillis);
        var heap = memoryMXBean.getHeapMemoryUsage();
        // getMax returns -1 when no maximum is defined. NaN then marks the fraction as unknown for
        // every check.
        double heapFraction = heap.getMax() > 0
                ? (double) heap.getUsed() / (double) heap.getMax()
                : Double.NaN;
        return new Sample(timeNanos, gcCumulative, heapFraction);
    }

    /**
     * Returns the youngest sample whose elapsed time from {@code now} is &ge; {@code window},
     * i.e. a sample older than (or equal to) the window boundary. We walk in deque order (oldest
     * first) and remember the most recent sample that still meets the &ge; predicate. Returns
     * empty if even the oldest sample is younger than {@code window}.
     */
    private Optional<Sample> sampleAtLeast(Duration window, Sample now) {
        Sample best = null;
        // History is oldest first with monotonic nanoTime stamps. Once one sample is younger than
        // the window, all later ones are too, so the loop can stop.
        for (Sample sample : history) {
            if (now.elapsedSince(sample).compareTo(window) >= 0) {
                best = sample;
            } else {
                break;
            }
        }
        return Optional.ofNullable(best);
    }

    private static String formatPercent(double fraction) {
        return Double.isNaN(fraction) ? "NaN" : NumberFormatter.formatPercentage(fraction);
    }

    /** Package-private for tests; one snapshot of MXBean state taken at a specific instant. */
    static final class Sample {
        final long timeNanos;
        final Duration gcCumulative;
        final double heapFraction;

        Sample(long timeNanos, Duration gcCumulative, double heapFraction) {
            this.timeNanos = timeNanos;
            this.gcCumulative = gcCumulative;
            this.heapFraction = heapFraction;
        }

        Duration elapsedSince(Sample earlier) {
            // nanoTime values carry no absolute meaning. Only the difference between two samples
            // from the same JVM is used.
            return Duration.ofNanos(this.timeNanos).minus(Duration.ofNanos(earlier.timeNanos));
        }

        Duration gcElapsedSince(Sample earlier) {
            return gcCumulative.minus(earlier.gcCumulative);
        }
    }
}
