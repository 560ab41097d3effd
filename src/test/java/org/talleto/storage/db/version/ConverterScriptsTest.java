/*
 * Checks the PostgreSQL conversion scripts in three ways. The first lists every script converter
 * of ArtifactoryDBVersion that could run on PostgreSQL and expects each one's script resource to
 * exist. The second runs fourteen unconditional converters twice on one connection. The third
 * undoes the changes of the VERSIONS converters, restarts, and compares the schema with the one
 * before. The tests share one lazily created JdbcHelper, closed after all of them. Each test
 * restores the database in a finally block, so the others still start from the base schema.
 */
package org.talleto.storage.db.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.init.CommonDataSourceFactory;
import org.talleto.version.CompoundVersionDetails;

/**
 * The PostgreSQL scripts of the script converters: each one the version enum can run is there, and an upgrade runs
 * them to the tables of the base schema.
 */
class ConverterScriptsTest extends StorageTestBase {

    /**
     * Scripts that create a table (v213, v233), add a column (v203), an index (v109) and views (v242, v243, v249),
     * with the converters between them that bring their tables to the final form (v218 adds a column, v248 drops
     * the first nodes view); and converters of tables the base schema has: the column, rename and index of
     * node_events_errors (v60-v93), the indexes of binaries_tasks (v104-v107) and storage_events (v170).
     */
    private static final List<String> VERSIONS = List.of("v60", "v62", "v63", "v64", "v93", "v104", "v105", "v106",
            "v107", "v109", "v170", "v203", "v213", "v218", "v233", "v242", "v243", "v248", "v249");
    /**
     * The tables whose columns, indexes and constraints shape() compares. The list is passed three
     * times, once for each (#) of that query.
     */
    private static final List<String> TABLES = List.of("distributed_locks", "version_history",
            "retention_run_summary", "traffic_summary", "node_events_errors", "binaries_tasks", "storage_events",
            "nodes", "repository_config");

    /**
     * Its own small pool, which outlives a start that fails.
     */
    private static JdbcHelper jdbcHelper;

    /**
     * Created on the first call, from inside a test, and then shared by every test of the class.
     */
    private static JdbcHelper jdbc() {
        if (jdbcHelper == null) {
            jdbcHelper = new JdbcHelper(CommonDataSourceFactory.createDataSource(
                    ArtifactoryHome.get().getDBProperties(), true));
        }
        return jdbcHelper;
    }

    /**
     * jdbcHelper is null here when no test reached jdbc(), so there is nothing to close.
     */
    @AfterAll
    static void closePool() throws Exception {
        if (jdbcHelper != null) {
            jdbcHelper.close();
        }
    }

    /**
     * The params fill the query's placeholders in order.
     */
    private static void sql(String sql, Object... params) throws SQLException {
        jdbc().executeUpdate(sql, params);
    }

    /**
     * Returns the first column of every row, in the query's order, and an empty list when no row
     * matches. The result set is closed even when reading fails.
     */
    private static List<String> strings(String sql, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = jdbc().executeSelect(sql, params)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /**
     * Columns, indexes and constraints of the tables.
     */
    private static List<String> shape() throws SQLException {
        // Each row of the union is one string, and ORDER BY 1 sorts the whole union so that two
        // shapes compare equal whatever order the catalog returns. In PostgreSQL, concatenating
        // with NULL gives NULL. The coalesce calls turn a missing length or default into an empty
        // string, so the column row keeps its other parts.
        return strings("SELECT table_name || ' ' || column_name || ' ' || data_type || ' ' "
                + "|| coalesce(character_maximum_length::text, '') || ' ' || is_nullable || ' ' "
                + "|| coalesce(column_default, '') || ' ' || is_identity FROM information_schema.columns "
                + "WHERE table_schema = current_schema() AND table_name IN (#) "
                + "UNION ALL SELECT indexdef FROM pg_indexes WHERE schemaname = current_schema() AND tablename IN (#) "
                + "UNION ALL SELECT conrelid::regclass || ' ' || conname || ' ' || pg_get_constraintdef(oid) "
                + "FROM pg_constraint WHERE conrelid::regclass::text IN (#) ORDER BY 1", TABLES, TABLES, TABLES);
    }

    /**
     * False when a condition rules PostgreSQL out, as dbSpecific does without a connection; the conditions that
     * read the catalog fail without one and count as possible.
     */
    private static boolean mayRunOnPostgresql(CommonScriptFileDbConverter converter) {
        // Each condition is tried with a null connection. Only an explicit false excludes the
        // converter.
        for (BiPredicate<Connection, DbType> condition : converter.conditions()) {
            try {
                // A condition that needs the connection fails on null with a RuntimeException,
                // which is caught below.
                if (!condition.test(null, DbType.POSTGRESQL)) {
                    return false;
                }
            } catch (RuntimeException readsTheCatalog) {
                // possible
            }
        }
        return true;
    }

    @Test
    void everyScriptTheEnumCanRunOnPostgresqlIsThere() throws Exception {
        // The script name is read from the private field by reflection.
        Field file = CommonScriptFileDbConverter.class.getDeclaredField("file");
        file.setAccessible(true);
        // The TreeSet drops names that several versions share and keeps the rest sorted, so a
        // failing assertion lists them in order.
        Set<String> names = new TreeSet<>();
        for (ArtifactoryDBVersion version : ArtifactoryDBVersion.values()) {
            if (version.converter() instanceof CommonScriptFileDbConverter converter && mayRunOnPostgresql(converter)) {
                names.add((String) file.get(converter));
            }
        }
        // skip_version loads nothing.
        names.remove("skip_version");
        // After skip_version is removed, 78 distinct script names are expected.
        assertEquals(78, names.size());
        // Collects the names whose conversion/postgresql/<name>.sql resource is missing, so a
        // failure shows exactly which ones.
        assertEquals(List.of(), names.stream().filter(name -> getClass().getClassLoader()
                .getResource("conversion/postgresql/" + name + ".sql") == null).toList());
    }

    @Test
    void scriptsWithoutConditionRunAgainOnADatabaseThatHasTheirChange() throws Exception {
        List<String> versions = List.of("v26", "v82", "v111", "v112", "v113", "v114", "v115", "v116", "v144", "v166",
                "v167", "v171", "v195", "v204");
        List<String> statuses = new ArrayList<>();
        try (Connection connection = jdbc().getDataSource().getConnection()) {
            // The second pass runs each converter on a database that already has its change, and
            // it must still report COMPLETED.
            for (int run = 0; run < 2; run++) {
                for (String name : versions) {
                    ArtifactoryDBVersion version = ArtifactoryDBVersion.valueOf(name);
                    statuses.add(name + " " + version.converter()
                            .convert(new ChangeLogContext(connection, DbType.POSTGRESQL, version)).getStatus());
                }
            }
            // The pattern ' \(.*' cuts each index definition from its first " (" onward. This
            // keeps the name and column list and drops the table and access method.
            assertEquals(List.of("node_props_node_prop_value_idx (node_id, prop_key varchar_pattern_ops, "
                            + "prop_value varchar_pattern_ops)", "node_props_prop_key_value_idx (prop_key "
                            + "varchar_pattern_ops, prop_value varchar_pattern_ops)", "node_props_prop_value_key_idx "
                            + "(prop_value varchar_pattern_ops, prop_key varchar_pattern_ops)"),
                    strings("SELECT indexname || substring(indexdef from ' \\(.*') FROM pg_indexes "
                            + "WHERE tablename = 'node_props' AND indexname LIKE '%value%' ORDER BY 1"));
        } finally {
            // This runs even when a converter or assertion fails. IF EXISTS covers a run that
            // stopped before an index was made.
            sql("DROP INDEX IF EXISTS node_props_node_prop_value_idx, node_props_prop_key_value_idx, "
                    + "node_props_prop_value_key_idx");
        }
        // The converter statuses are checked only after the indexes are dropped. The expected list
        // is the fourteen versions twice, 28 entries, each ending in COMPLETED.
        assertEquals(Collections.nCopies(2, versions).stream().flatMap(List::stream).map(name -> name + " COMPLETED")
                .toList(), statuses);
    }

    @Test
    void upgradeRunsTheScriptsOfTheMissingVersionsToTheTablesOfTheBaseSchema() throws Exception {
        // The schema shape before anything is undone, which the upgrade must restore exactly.
        List<String> base = shape();
        // Any version_history row the restart adds gets an id above this one and is deleted in the
        // finally block.
        long historyBefore = jdbc().executeSelectLong("SELECT max(id) FROM version_history");
        try {
            // Older than v60-v64 (7.7.0), so that they count as not yet applied.
            sql("UPDATE db_properties SET artifactory_version = '7.6.0-m001'");
            // Removes the log rows of the nineteen versions so the restart records them again,
            // which the log assertion below reads.
            sql("DELETE FROM db_converter_log WHERE version IN (#)", VERSIONS);
            // The following statements undo, table by table, what the VERSIONS converters create,
            // rename or add.
            sql("ALTER TABLE node_events_errors RENAME TO replication_errors");
            // Drops node_events_errors_idx with it.
            sql("ALTER TABLE replication_errors DROP COLUMN event_category");
            sql("DROP INDEX binaries_tasks_time_idx, binaries_tasks_start_time_idx, binaries_tasks_server_id_idx, "
                    + "binaries_tasks_count_idx, storage_events_bin_size_idx");
            sql("DROP INDEX lock_key_idx");
            sql("ALTER TABLE version_history DROP COLUMN active");
            sql("DROP TABLE retention_run_summary");
            sql("DROP TABLE traffic_summary");
            // Only log rows with a larger id come from the restart.
            long logBefore = jdbc().executeSelectLong("SELECT max(id) FROM db_converter_log");
            restart();
            String running = CompoundVersionDetails.running().getVersionName();
            // Each of the nineteen versions must appear once, in VERSIONS order, as COMPLETED with
            // the running product version. So VERSIONS has to follow the order the converters run
            // in.
            assertEquals(VERSIONS.stream().map(version -> version + " COMPLETED " + running).toList(),
                    strings("SELECT version || ' ' || status || ' ' || product_version FROM db_converter_log "
                            + "WHERE id > ? ORDER BY id", logBefore));
            // The converters must rebuild the base schema down to column defaults, index
            // definitions and constraints.
            assertEquals(base, shape());

            // Two nodes, one with node_path '.' and one under 'd'. They check how nodes_view
            // builds the path: a.txt for the first and d/b.txt for the second.
            sql("INSERT INTO nodes (node_id, node_type, repo, node_path, node_name, created, modified) VALUES "
                    + "(9101, 1, 'scripts-test', '.', 'a.txt', 0, 0), (9102, 1, 'scripts-test', 'd', 'b.txt', 0, 0)");
            assertEquals(List.of("a.txt", "d/b.txt"),
                    strings("SELECT path FROM nodes_view WHERE repo = 'scripts-test' ORDER BY node_id"));
            // No repository has the key scripts-test, so repos_view must exist and give a count of
            // 0, read as the string "0".
            assertEquals(List.of("0"), strings("SELECT count(*) FROM repos_view WHERE repository_key = 'scripts-test'"));
        } finally {
            // Removes the test nodes, the views the upgrade created and its version_history rows,
            // even when an assertion above failed.
            sql("DELETE FROM nodes WHERE repo = 'scripts-test'");
            sql("DROP VIEW IF EXISTS nodes_view");
            sql("DROP VIEW IF EXISTS repos_view");
            sql("DELETE FROM version_history WHERE id > ?", historyBefore);
        }
    }
}
