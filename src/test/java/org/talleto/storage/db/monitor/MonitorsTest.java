/*
 * Exercises the database monitoring layer through a running storage context: per-query timers,
 * large-result counters and log lines, exceeding-rows violations stored as config rows and later
 * pruned, an out-of-memory flag that turns recent violation groups into a row cap after restart,
 * the memory-pressure alerter, and the system states DAO. Tests steer behaviour with system
 * properties and CurrentActivity thread values, and each clears what it set in a finally block so
 * later tests see defaults. Log checks capture System.err, and asynchronous writes are awaited
 * with waitFor.
 */
package org.talleto.storage.db.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.Test;
import org.talleto.activity.CurrentActivity;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.ConfigsDao;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.UniversalLimitHandlerUtility;

class MonitorsTest extends StorageTestBase {

    /**
     * Config key prefix of stored violations; reads match on it and cleanup deletes by it with a
     * trailing %.
     */
    private static final String VIOLATIONS = "exceeding.rows.violation.";

    @Test
    void queryMetricsAreRecordedPerQuery() throws SQLException {
        bean(ArtifactoryJdbcHelper.class).executeSelectCount("SELECT count(*) FROM system_states WHERE id = ?", "x");
        MeterRegistry registry = bean(MeterRegistry.class);
        // The timer carries the statement type SELECT and the table system_states as tags; the
        // check is at least one, so earlier queries on the same table do not break it.
        assertTrue(registry.get("db_query_duration").tag("type", "SELECT").tag("tables", "system_states")
                .timer().count() >= 1);
    }

    @Test
    void largeResultSetIsCountedAndLogged() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // The action name set on this thread tags the counter and the log line checked below;
            // it is reset in finally.
            CurrentActivity.NAME.set("largeReport");
            // Auto-flushing stream, so the logged text is already in the buffer when it is read.
            System.setErr(new PrintStream(captured, true));
            readRows("SELECT x FROM generate_series(1, 60) AS x");
        } finally {
            System.setErr(err);
            CurrentActivity.NAME.set(null);
        }
        assertEquals(1, bean(MeterRegistry.class).get("db_query_large").tag("action", "largeReport").counter().count());
        assertTrue(captured.toString().contains("Large result set: query='SELECT x FROM generate_series(1, 60) AS x',"
                + " rows=60, action=largeReport"));
    }

    @Test
    void exceedingRowsViolationIsPersistedAndOldOnesCleanedUp() throws Exception {
        // A threshold of 3 rows makes the 10-row read below a violation, and persisting must be on
        // for it to be written.
        System.setProperty(ConstantValues.queryMonitorExceedingRowsThreshold.getPropertyName(), "3");
        System.setProperty(ConstantValues.queryMonitorExceedingRowsViolationEnablePersist.getPropertyName(), "true");
        try {
            CurrentActivity.GROUP.set("bigReports");
            readRows("SELECT x FROM generate_series(1, 10) AS x");
            // The violation is written asynchronously, so poll for the record carrying this group.
            waitFor(() -> violations().stream().anyMatch(v -> v.contains("\"actionGroup\":\"bigReports\"")));
            // A second violation dated 31 days back; cleanup removes exactly this one and leaves
            // the fresh one.
            bean(ConfigsDao.class).createConfig(VIOLATIONS + "1.0.old", "{}",
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
            assertEquals(1, bean(ExceedingRowsViolationService.class).cleanupOldViolations());
            assertEquals(1, violations().size());
        } finally {
            CurrentActivity.GROUP.set(null);
            System.clearProperty(ConstantValues.queryMonitorExceedingRowsThreshold.getPropertyName());
            System.clearProperty(ConstantValues.queryMonitorExceedingRowsViolationEnablePersist.getPropertyName());
            bean(ConfigsDao.class).deleteConfig(VIOLATIONS + "%", Long.MAX_VALUE);
        }
    }

    @Test
    void oomFlagAtBootBlacklistsTheGroupsOfRecentViolations() throws Exception {
        String record = "{\"timestamp\":1,\"nodeId\":\"node1\",\"query\":\"q\",\"rowsCount\":9,\"actionGroup\":\"suspect\"}";
        // A recent violation of group suspect, stored where the boot check reads violations.
        bean(ConfigsDao.class).createConfig(VIOLATIONS + "2.0.node1", record, System.currentTimeMillis());
        File flag = new File(ArtifactoryHome.get().getVarDir(), "oom.node1.flag");
        flag.getParentFile().mkdirs();
        // The flag is named for the node; the restart must consume and delete it.
        assertTrue(flag.createNewFile());
        System.setProperty(ConstantValues.queryMonitorExceedingRowsViolationEnableRemedy.getPropertyName(), "true");
        System.setProperty(ConstantValues.queryMonitorExceedingRowsThreshold.getPropertyName(), "4");
        try {
            restart();
            assertFalse(flag.exists());
            CurrentActivity.GROUP.set("monthly-suspect-job");
            // The blacklisted name is matched inside the longer group name, so this read is cut to
            // the 4-row threshold while group other gets all 10 rows.
            assertEquals(4, readRows("SELECT x FROM generate_series(1, 10) AS x"));
            CurrentActivity.GROUP.set("other");
            assertEquals(10, readRows("SELECT x FROM generate_series(1, 10) AS x"));
        } finally {
            CurrentActivity.GROUP.set(null);
            System.clearProperty(ConstantValues.queryMonitorExceedingRowsViolationEnableRemedy.getPropertyName());
            System.clearProperty(ConstantValues.queryMonitorExceedingRowsThreshold.getPropertyName());
            bean(ConfigsDao.class).deleteConfig(VIOLATIONS + "%", Long.MAX_VALUE);
            // The blacklist is static state and would otherwise carry over into later tests.
            UniversalLimitHandlerUtility.setOomBlacklist(Set.of());
        }
    }

    @Test
    void memoryPressureAlerterLogsOnItsSchedule() throws Exception {
        // Property suffix and value pairs: a zero heap threshold and zero sustain time make the
        // alerter fire on its first 100 ms run.
        String[] settings = {"interval.millis", "100", "initial.delay.millis", "0", "highHeapWarnThreshold", "0.0",
                "highHeapSustainedSeconds", "0"};
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty("artifactory.memoryPressure." + settings[i], settings[i + 1]);
        }
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(captured, true));
            // Restart so the alerter is rebuilt with these settings; the finally block restarts
            // again to bring back the defaults.
            restart();
            waitFor(() -> captured.toString().contains("trigger=HIGH_HEAP_SUSTAINED"));
        } finally {
            System.setErr(err);
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty("artifactory.memoryPressure." + settings[i]);
            }
            restart();
        }
    }

    @Test
    void systemStatesUpsertFindAndDelete() throws SQLException {
        SystemStatesDao dao = bean(SystemStatesDao.class);
        dao.upsert("uc", "a", 100, "node1", "test", "first");
        // Same use case and id replaces the first row, so only the data second is found for a.
        dao.upsert("uc", "a", 200, "node1", "test", "second");
        dao.upsert("uc", "b", 300, null, null, null);
        List<SystemStateRecord> since = dao.findByUseCaseSince("uc", 100);
        assertEquals(2, since.size());
        assertTrue(since.stream().anyMatch(r -> r.id().equals("a") && r.data().equals("second")));
        assertEquals(1, dao.deleteByUseCaseAndId("uc", "a"));
        // Rows strictly older than the cutoff are deleted: b at 300 survives a cutoff of 300 but
        // not one of 301.
        assertEquals(0, dao.deleteByUseCaseOlderThan("uc", 300));
        assertEquals(1, dao.deleteByUseCaseOlderThan("uc", 301));
    }

    private static int readRows(String sql) throws SQLException {
        int rows = 0;
        // Counts by iterating, so any cap the JDBC layer applies shows in the returned number.
        try (ResultSet rs = bean(ArtifactoryJdbcHelper.class).executeSelect(sql)) {
            while (rs.next()) {
                rows++;
            }
        }
        return rows;
    }

    private static List<String> violations() throws Exception {
        return bean(ConfigsDao.class).loadConfigDataByPrefix(VIOLATIONS, 0);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Polls every 50 ms and fails the test if the condition is still false after 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(50);
        }
    }
}
