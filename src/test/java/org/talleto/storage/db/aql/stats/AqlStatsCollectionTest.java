package org.talleto.storage.db.aql.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;

/**
 * The AQL statistics with collection enabled from the start: the worker thread aggregates, the tick reports.
 */
class AqlStatsCollectionTest extends StorageTestBase {

    @BeforeAll
    static void enableCollection() {
        System.setProperty(ConstantValues.aqlStatisticsCollectionEnabled.getPropertyName(), "true");
        restart();
    }

    @AfterAll
    static void disableCollection() {
        System.clearProperty(ConstantValues.aqlStatisticsCollectionEnabled.getPropertyName());
        restart();
    }

    @Test
    void workerAggregatesPerChecksumAndTheScheduledTickReportsAndStartsANewInterval() throws Exception {
        AqlQueryStatsManager stats = bean(AqlQueryStatsManager.class);
        assertTrue(stats.isEnabled());
        FixedRateTask tick = (FixedRateTask) context().getBean(ScheduledTaskHolder.class).getScheduledTasks().stream()
                .map(ScheduledTask::getTask).filter(t -> t.toString().endsWith("scheduledTriggerReport"))
                .findFirst().orElseThrow();
        assertEquals(Duration.ofMinutes(60), tick.getIntervalDuration());
        // The scheduled tick runs once at start: let it queue its report before the events.
        for (int i = 0; i < 200 && tick.getLastExecutionOutcome().executionTime() == null; i++) {
            Thread.sleep(50);
        }

        String report = reportAfter(stats, "totalCalls=3", new AqlStatsEvent("q1", "items.find({\"name\":_})",
                        "items.find({\"name\":\"a\"})", 30, 5), new AqlStatsEvent("q1", "t1", "s1", 10, 7),
                new AqlStatsEvent("q2", "t2", "s2", 100, 1));
        assertTrue(report.contains("AQL stats summary | totalMs=140 | totalCalls=3 | totalEvictedMs=0"
                + " | totalEvictedCalls=0 | evictionCount=0 | droppedEvents=0"), report);
        assertTrue(report.contains("AQL top-by-duration | rank=1 | checksum=q2 | calls=1 | totalMs=100"), report);
        assertTrue(report.contains("AQL top-by-duration | rank=2 | checksum=q1"), report);
        assertTrue(report.contains("AQL top-by-calls | rank=1 | checksum=q1 | calls=2 | totalMs=40 | maxMs=30"
                + " | minMs=10 | totalRows=12 | template=items.find({\"name\":_}) | sample=items.find({\"name\":\"a\"})"),
                report);
        assertEquals(0, stats.trackedEntriesCount());

        report = reportAfter(stats, "totalCalls=1", new AqlStatsEvent("q1", "t1", "s1", 7, 1));
        assertTrue(report.contains("totalMs=7 | totalCalls=1 |"), report);
    }

    /**
     * Offers the events, ticks the report and returns the log once the worker has written the expected summary and
     * both top lists (the scheduled tick at start may report first).
     */
    private static String reportAfter(AqlQueryStatsManager stats, String expected, AqlStatsEvent... events)
            throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(captured, true));
        try {
            for (AqlStatsEvent event : events) {
                stats.offer(event);
            }
            stats.scheduledTriggerReport();
            for (int i = 0; i < 200 && !captured.toString().contains(expected); i++) {
                Thread.sleep(50);
            }
            // The worker logs the two top lists right after each other; give it the last lines.
            Thread.sleep(100);
            return captured.toString();
        } finally {
            System.setErr(err);
        }
    }
}
