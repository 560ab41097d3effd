/*
 * Checks the rules of the AQL statistics manager on the bean of the default start. Collection is
 * off, so applyEvent and swapAndReport are called directly in place of a worker. captureErr swaps
 * System.err to read the log lines the reports write.
 */
package org.talleto.storage.db.aql.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;

/**
 * The rules of the AQL statistics, on the bean of the default start (collection off, so no worker: the tests drive
 * the aggregation themselves).
 */
class AqlQueryStatsManagerTest extends StorageTestBase {

    @Test
    void collectionOffIgnoresOffersAndTicks() {
        // With collection off, offer and the scheduled tick leave no trace: nothing is dropped,
        // nothing is tracked, and no aql-stats-worker thread exists.
        AqlQueryStatsManager stats = bean(AqlQueryStatsManager.class);
        assertFalse(stats.isEnabled());
        stats.offer(new AqlStatsEvent("off", "t", "s", 1, 1));
        stats.scheduledTriggerReport();
        assertEquals(0, stats.getDroppedEvents());
        assertEquals(0, stats.trackedEntriesCount());
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("aql-stats-worker")));
    }

    @Test
    void evictionKeepsTopByDurationAndByCallsAndTheReportResetsEverything() {
        AqlQueryStatsManager stats = bean(AqlQueryStatsManager.class);
        // c0..c9 have the most calls (2, of 1 ms), c10..c999 one call of i+1 ms each.
        for (int i = 0; i < 1000; i++) {
            // Durations: c0..c9 are 1 ms per call, and c10..c999 take i+1 ms, so c10 is 11 ms and
            // c999 is 1000 ms.
            stats.applyEvent(new AqlStatsEvent("c" + i, "t", "s", i < 10 ? 1 : i + 1, 1));
            if (i < 10) {
                stats.applyEvent(new AqlStatsEvent("c" + i, "t", "s", 1, 1));
            }
        }
        // c5 gets a third call, which makes it first by calls.
        stats.applyEvent(new AqlStatsEvent("c5", "t", "s", 1, 1));
        // 1000 entries are tracked without any eviction.
        assertEquals(1000, stats.trackedEntriesCount());
        assertEquals(0, stats.getEvictionCount());

        // One more checksum triggers the eviction, which leaves 101 entries: c0..c9, c910..c999
        // and the new c1000.
        stats.applyEvent(new AqlStatsEvent("c1000", "t", "s", 1, 1));
        assertEquals(1, stats.getEvictionCount());
        assertEquals(101, stats.trackedEntriesCount());
        assertTrue(stats.tracksChecksum("c0") && stats.tracksChecksum("c9") && stats.tracksChecksum("c1000"));
        assertTrue(stats.tracksChecksum("c910") && stats.tracksChecksum("c999"));
        assertFalse(stats.tracksChecksum("c10") || stats.tracksChecksum("c909"));
        // Evicted are c10..c909, 900 entries with durations 11..910 ms, which sum to
        // (11+910)*900/2 = 414450.
        assertEquals(900, stats.getEvictedCalls());
        assertEquals((11 + 910) * 900 / 2, stats.getEvictedDurationMs());

        String report = captureErr(stats::swapAndReport);
        // totalCalls counts every applied call: 1000 + 10 + 1 (c5) + 1 (c1000) = 1012.
        assertTrue(report.contains("totalCalls=1012 | totalEvictedMs=414450 | totalEvictedCalls=900 | evictionCount=1"),
                report);
        assertTrue(report.contains("AQL top-by-calls | rank=1 | checksum=c5 | calls=3"), report);
        // The report clears the entries and every eviction counter, so a second report has nothing
        // to summarize.
        assertEquals(0, stats.trackedEntriesCount());
        assertEquals(0, stats.getEvictedCalls() + stats.getEvictedDurationMs() + stats.getEvictionCount());
        assertFalse(captureErr(stats::swapAndReport).contains("AQL stats summary"));
    }

    @Test
    void fullQueueCountsDroppedEventsButNotASkippedTick() {
        AqlQueryStatsManager stats = bean(AqlQueryStatsManager.class);
        // A queue with one slot: the first offer fits and the other two are dropped.
        stats.setQueueForTest(new ArrayBlockingQueue<>(1));
        try {
            for (int i = 0; i < 3; i++) {
                stats.offer(new AqlStatsEvent("full", "t", "s", 1, 1));
            }
            assertEquals(2, stats.getDroppedEvents());
            // The tick cannot queue into the full queue; it logs that it skips and doesn't add to
            // droppedEvents.
            assertTrue(captureErr(stats::scheduledTriggerReport).contains("skipping this report tick"));
            assertEquals(2, stats.getDroppedEvents());
            // No worker drained the queue, so the report shows no calls but the two drops, then
            // resets droppedEvents.
            assertTrue(captureErr(stats::swapAndReport).contains("totalCalls=0 | totalEvictedMs=0"
                    + " | totalEvictedCalls=0 | evictionCount=0 | droppedEvents=2"));
            assertEquals(0, stats.getDroppedEvents());
        } finally {
            // Runs in finally, so the test's queue is replaced even when an assertion fails.
            stats.setQueueForTest(null);
        }
    }

    /**
     * Restores the previous System.err in finally and returns whatever was printed while action
     * ran.
     */
    static String captureErr(Runnable action) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }
}
