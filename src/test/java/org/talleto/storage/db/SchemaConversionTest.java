/*
 * Checks the schema conversion that runs at start, against a live PostgreSQL test database, in
 * three cases: a new installation, an upgrade from an older stored version, and the background
 * (async) conversion with HA off and then on. A separate JDBC pool, built lazily by jdbc(), serves
 * the helpers sql, strings, maxLogId and pending, so queries keep working across restart() calls
 * and after a start that throws. Each test edits tables that every test class sees, because they
 * all share one started program, so the tests undo their changes in finally blocks.
 */
package org.talleto.storage.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jfrog.converter.DbConverterRuntimeException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.util.DbConverterUtil;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.init.CommonDataSourceFactory;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.talleto.version.CompoundVersionDetails;

/**
 * The schema conversion of the start: new installation, upgrade of an older database.
 */
class SchemaConversionTest extends StorageTestBase {

    /**
     * Name of the newest release, read once. The assertions expect start to write it into
     * db_properties and version_history.
     */
    static final String RUNNING = CompoundVersionDetails.running().getVersionName();

    /**
     * Its own small pool, which outlives a start that fails.
     */
    private static JdbcHelper jdbcHelper;

    /**
     * Builds the pool on the first call and returns the same helper afterwards, so every helper
     * below goes through one pool.
     */
    static JdbcHelper jdbc() {
        if (jdbcHelper == null) {
            jdbcHelper = new JdbcHelper(CommonDataSourceFactory.createDataSource(
                    ArtifactoryHome.get().getDBProperties(), true));
        }
        return jdbcHelper;
    }

    /**
     * Closes the pool only if some test built it.
     */
    @AfterAll
    static void closePool() throws Exception {
        if (jdbcHelper != null) {
            jdbcHelper.close();
        }
    }

    /**
     * Runs the statement on this class's own pool rather than through the program's beans, so it
     * also works while a restart has failed.
     */
    static void sql(String sql, Object... params) throws SQLException {
        jdbc().executeUpdate(sql, params);
    }

    /**
     * Collects column 1 of every row as a string, in result order, and returns an empty list when
     * there are no rows; try-with-resources closes the ResultSet.
     */
    static List<String> strings(String sql, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = jdbc().executeSelect(sql, params)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /**
     * coalesce turns an empty log into 0. The tests then read rows with an id above this value as
     * the rows the next start wrote.
     */
    static long maxLogId() throws SQLException {
        return jdbc().executeSelectLong("SELECT coalesce(max(id), 0) FROM db_converter_log");
    }

    /**
     * Asks the converter library which versions of this execution type still have to run for node
     * "node1"; an empty list means nothing is pending.
     */
    static List<DbVersion> pending(ConverterExecutionType type) throws Exception {
        return DbConverterUtil.calculateDbVersionsForExecution(new DbDetails(DbType.POSTGRESQL, jdbc()), "node1",
                new DbVersion[0], ArtifactoryDBVersion.get(type));
    }

    @Test
    void newInstallationRecordsEveryVersionAndTheRunningVersionAndASecondStartRunsNothing() throws Exception {
        // Dropping and recreating the public schema empties the database, so the restart below
        // acts as a new installation.
        sql("DROP SCHEMA public CASCADE");
        sql("CREATE SCHEMA public");
        restart();
        // Takes the earliest log row of each converter version; DISTINCT folds all the matching
        // rows into one, so a single "SKIPPED <running>" entry means a new installation skips
        // every converter.
        assertEquals(List.of("SKIPPED " + RUNNING), strings("SELECT DISTINCT status || ' ' || product_version "
                + "FROM db_converter_log WHERE id IN (SELECT min(id) FROM db_converter_log GROUP BY version)"));
        // One logged version for each ArtifactoryDBVersion value.
        assertEquals(ArtifactoryDBVersion.values().length,
                jdbc().executeSelectCount("SELECT count(DISTINCT version) FROM db_converter_log"));
        assertEquals(List.of(RUNNING), strings("SELECT artifactory_version FROM db_properties"));
        // The || concatenation prints backward_compatible as "1".
        assertEquals(List.of(RUNNING + " 1"), strings("SELECT version || ' ' || backward_compatible "
                + "FROM version_history WHERE id = (SELECT min(id) FROM version_history)"));

        // Counts before the second start: a start on an up-to-date database must add no log or
        // history rows and leave no converter pending.
        long logBefore = maxLogId();
        long historyBefore = jdbc().executeSelectLong("SELECT count(*) FROM version_history");
        restart();
        assertEquals(logBefore, maxLogId());
        assertEquals(historyBefore, jdbc().executeSelectLong("SELECT count(*) FROM version_history"));
        assertTrue(pending(ConverterExecutionType.SEQ_SYNC).isEmpty());
        assertTrue(pending(ConverterExecutionType.SEQ_ASYNC).isEmpty());
    }

    @Test
    void upgradeRunsTheMissingSyncConvertersWhoseConditionsHoldAndAFailureStopsTheStart() throws Exception {
        // Converters whose log rows are deleted below, so that the next start treats them as not
        // yet run.
        List<String> missing = List.of("v110", "v126", "v130", "v172", "v189", "v225", "v248");
        // History high-water mark, used by the check at the end and by the cleanup in finally.
        long historyBefore = jdbc().executeSelectLong("SELECT max(id) FROM version_history");
        // A table and a view that the converters then act on: the table gains columns and a wider
        // version column, and the view is dropped (see the assertions that follow).
        sql("CREATE TABLE artifact_bundles (id BIGINT PRIMARY KEY, name VARCHAR(255), version VARCHAR(32))");
        sql("CREATE VIEW nodes_view AS SELECT 1 AS x");
        try {
            // Pretends the database was last used with 7.40.0.
            sql("UPDATE db_properties SET artifactory_version = '7.40.0'");
            sql("DELETE FROM db_converter_log WHERE version IN (#)", missing);
            long logBefore = maxLogId();
            restart();
            // v126 applies from 7.38.0, which the stored 7.40.0 is after: already applied, not run.
            assertEquals(List.of("v110 COMPLETED", "v130 COMPLETED", "v172 SKIPPED", "v189 COMPLETED",
                    "v225 COMPLETED", "v248 COMPLETED"), strings("SELECT version || ' ' || status "
                    + "FROM db_converter_log WHERE id > ? ORDER BY id", logBefore));
            // Columns sorted by name after the upgrade: keep, date_distributed and
            // source_service_id are added next to the three created above.
            assertEquals(List.of("date_distributed bigint", "id bigint", "keep smallint", "name character varying",
                    "source_service_id character varying", "version character varying"), strings(
                    "SELECT column_name || ' ' || data_type FROM information_schema.columns "
                            + "WHERE table_name = 'artifact_bundles' ORDER BY column_name"));
            // The version column was created as VARCHAR(32) and is now 255.
            assertEquals(List.of("255"), strings("SELECT character_maximum_length FROM information_schema.columns "
                    + "WHERE table_name = 'artifact_bundles' AND column_name = 'version'"));
            assertEquals(0, jdbc().executeSelectCount("SELECT count(*) FROM pg_views WHERE viewname = 'nodes_view'"));
            // A successful upgrade stores the running version and appends exactly one history row
            // with it.
            assertEquals(List.of(RUNNING), strings("SELECT artifactory_version FROM db_properties"));
            assertEquals(List.of(RUNNING), strings("SELECT version FROM version_history WHERE id > ?", historyBefore));

            // Second round: reset the stored version, forget v248, and recreate nodes_view
            // together with a view that depends on it, which makes v248 fail.
            sql("UPDATE db_properties SET artifactory_version = '7.40.0'");
            sql("DELETE FROM db_converter_log WHERE version = 'v248'");
            sql("CREATE VIEW nodes_view AS SELECT 1 AS x");
            sql("CREATE VIEW nodes_view_user AS SELECT x FROM nodes_view");
            // The failing converter makes start throw; its log row is FAILED and the stored
            // version stays 7.40.0, so no upgrade is recorded.
            assertThrows(DbConverterRuntimeException.class, SchemaConversionTest::restart);
            assertEquals(List.of("FAILED"), strings("SELECT status FROM db_converter_log WHERE version = 'v248'"));
            assertEquals(List.of("7.40.0"), strings("SELECT artifactory_version FROM db_properties"));
            // With the dependent view gone, the next start runs v248 again; the FAILED row stays
            // and a COMPLETED row follows it.
            sql("DROP VIEW nodes_view_user");
            restart();
            assertEquals(List.of("FAILED", "COMPLETED"),
                    strings("SELECT status FROM db_converter_log WHERE version = 'v248' ORDER BY id"));
        } finally {
            // Undoes the test's changes. v126 was deleted and never rerun, so its SKIPPED row is
            // put back; history rows added here are removed.
            sql("DROP VIEW IF EXISTS nodes_view_user");
            sql("DROP VIEW IF EXISTS nodes_view");
            sql("DROP TABLE artifact_bundles");
            sql("INSERT INTO db_converter_log (version, status, created) VALUES ('v126', 'SKIPPED', 0)");
            sql("DELETE FROM version_history WHERE id > ?", historyBefore);
        }
    }

    /**
     * Once with HA off (the dummy init lock), once with HA on (the polling init lock, released afterwards).
     */
    @Test
    void asyncConversionRunsThePendingConvertersInTheBackgroundAndRecordsThem() throws Exception {
        // Rows held under the async converter's lock key; zero means the lock has been released.
        String lockRows = "SELECT count(*) FROM distributed_locks WHERE lock_key = 'artifactory_async_converter'";
        for (boolean ha : new boolean[]{false, true}) {
            // The table that v234 indexes; the assertion on repo_build_name_date_idx below checks
            // the result.
            sql("CREATE TABLE builds (build_id BIGINT PRIMARY KEY, build_name VARCHAR(255), build_date BIGINT, "
                    + "repo VARCHAR(64))");
            try {
                // Start reads the HA setting, so it must be set before restart().
                System.setProperty(ConstantValues.haConfigured.getPropertyName(), String.valueOf(ha));
                // Forgets v234 so that the next start queues it again.
                sql("DELETE FROM db_converter_log WHERE version = 'v234'");
                long logBefore = maxLogId();
                restart();
                List<String> rows = List.of();
                // Wait also for the lock to be given back: the restart below must not find it taken.
                for (int i = 0; i < 300 && (rows.isEmpty() || jdbc().executeSelectCount(lockRows) > 0); i++) {
                    // Up to 300 polls of 100 ms (about 30 s), because the converter runs in the
                    // background after restart returns.
                    Thread.sleep(100);
                    rows = strings("SELECT version || ' ' || status FROM db_converter_log WHERE id > ?", logBefore);
                }
                // Exactly one new log row, for v234.
                assertEquals(List.of("v234 COMPLETED"), rows);
                // pg_index.indisvalid is true only for an index that queries can use.
                assertEquals(List.of("true"), strings("SELECT i.indisvalid::text FROM pg_index i JOIN pg_class c "
                        + "ON c.oid = i.indexrelid WHERE c.relname = 'repo_build_name_date_idx'"));
                assertEquals(0, jdbc().executeSelectCount(lockRows));
            } finally {
                // After the HA round, one more restart with the property cleared returns later
                // tests to a start with HA off.
                System.clearProperty(ConstantValues.haConfigured.getPropertyName());
                if (ha) {
                    restart();
                }
                sql("DROP TABLE builds");
            }
        }
    }
}
