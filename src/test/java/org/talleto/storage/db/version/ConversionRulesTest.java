/*
 * Checks the schema-conversion machinery against the PostgreSQL test database. The predefined
 * conditions are tried on scratch tables, views and indexes in the current schema, including names
 * given in upper case. Predefined version converters are run on a scratch artifact_bundles table
 * to see which complete and which skip. A skippable converter is switched off through a system
 * property. The converter log shows that a suspended converter is chosen again on the next run.
 * Each test drops or restores what it creates in a finally block.
 */
package org.talleto.storage.db.version;

import static org.jfrog.converter.util.PreDefinedConditions.columnExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnSizeNotMatch;
import static org.jfrog.converter.util.PreDefinedConditions.dbSpecific;
import static org.jfrog.converter.util.PreDefinedConditions.enterpriseEdition;
import static org.jfrog.converter.util.PreDefinedConditions.extensionExists;
import static org.jfrog.converter.util.PreDefinedConditions.extensionNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.foreignKeyExists;
import static org.jfrog.converter.util.PreDefinedConditions.indexExists;
import static org.jfrog.converter.util.PreDefinedConditions.indexExistsAndInValid;
import static org.jfrog.converter.util.PreDefinedConditions.indexNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.indexValid;
import static org.jfrog.converter.util.PreDefinedConditions.primaryKeyExists;
import static org.jfrog.converter.util.PreDefinedConditions.primaryKeyNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.tableExists;
import static org.jfrog.converter.util.PreDefinedConditions.tableNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.viewExists;
import static org.jfrog.converter.util.PreDefinedConditions.viewNotExists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.util.DbConverterUtil;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.version.converter.SkippableScriptFileDbConverter;

/**
 * The rules that decide what a conversion run does on PostgreSQL.
 */
class ConversionRulesTest extends StorageTestBase {

    private static final DbType PG = DbType.POSTGRESQL;

    /**
     * Runs the statements one after another through a single Statement on the caller's connection,
     * the same connection the conditions are later tested on.
     */
    private static void execute(Connection connection, String... statements) throws Exception {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Tests each condition as PostgreSQL on one connection, keeping list order so the results line
     * up with the expected booleans.
     */
    private static List<Boolean> test(Connection connection, List<BiPredicate<Connection, DbType>> conditions) {
        return conditions.stream().map(condition -> condition.test(connection, PG)).toList();
    }

    /**
     * Runs the version's converter once and returns its status name, such as "SKIPPED" or
     * "COMPLETED".
     */
    private static String status(Connection connection, ArtifactoryDBVersion version) {
        return version.converter().convert(new ChangeLogContext(connection, PG, version)).getStatus().name();
    }

    @Test
    void conditionsReadTheCatalogOfTheCurrentSchema() throws Exception {
        try (Connection connection = bean(JdbcHelper.class).getDataSource().getConnection()) {
            // A self-referencing foreign key, an index with varchar_pattern_ops and a view give
            // each condition below something to find.
            execute(connection, "CREATE TABLE rules_t (id BIGINT PRIMARY KEY, name VARCHAR(32), parent BIGINT, "
                            + "CONSTRAINT rules_t_parent_fk FOREIGN KEY (parent) REFERENCES rules_t (id))",
                    "CREATE INDEX rules_t_name_idx ON rules_t (name varchar_pattern_ops)",
                    "CREATE VIEW rules_v AS SELECT id FROM rules_t");
            try {
                List<String> nameIdx = List.of("name varchar_pattern_ops");
                // Names match whatever their case ("RULES_T", "NAME", "RULES_V").
                // viewNotExists("rules_t") holds because rules_t is a table. Size 64 differs from
                // the column's 32. rules_t_pkey is PostgreSQL's default primary key name.
                // dbSpecific holds because PostgreSQL is among its types.
                assertEquals(List.of(true, true, true, true, true, true, true, true, true, true, true, true, true,
                        true, true, true), test(connection, List.of(tableExists("RULES_T"),
                        tableNotExists("rules_missing"), viewNotExists("rules_t"), columnExists("rules_t", "NAME"),
                        columnNotExists("rules_missing", "name"), columnSizeNotMatch("rules_t", "name", 64),
                        indexExists("rules_t", "RULES_T_NAME_IDX", nameIdx), indexValid("rules_t_name_idx"),
                        indexNotExists("rules_missing", "rules_t_name_idx", nameIdx),
                        primaryKeyExists("rules_t", "rules_t_pkey"), primaryKeyNotExists("rules_t", "rules_pk"),
                        foreignKeyExists("rules_t", "rules_t_parent_fk"), extensionExists("plpgsql"),
                        extensionNotExists("rules_no_such_extension"), viewExists("RULES_V"),
                        dbSpecific(DbType.MYSQL, PG))));
                // Size 32 matches. rules_v_idx does not exist. The index is valid. rules_v is a
                // view, not a table. MSSQL excludes PostgreSQL. The edition check is false here.
                assertEquals(List.of(false, false, false, false, false, false), test(connection, List.of(
                        columnSizeNotMatch("rules_t", "name", 32), indexExists("rules_t", "rules_v_idx", nameIdx),
                        indexExistsAndInValid("rules_t_name_idx", "rules_t", nameIdx), tableExists("rules_v"),
                        dbSpecific(DbType.MSSQL), enterpriseEdition())));
            } finally {
                // The view depends on the table, so it is dropped first.
                execute(connection, "DROP VIEW rules_v", "DROP TABLE rules_t");
            }
        }
    }

    @Test
    void predefinedConvertersSkipWhatTheSchemaAlreadyHas() throws Exception {
        try (Connection connection = bean(JdbcHelper.class).getDataSource().getConnection()) {
            // The table has no "keep" column, and its name_version_idx covers only name.
            execute(connection, "CREATE TABLE artifact_bundles (id BIGINT PRIMARY KEY, name VARCHAR(255), "
                    + "version VARCHAR(255), type VARCHAR(32), date_distributed BIGINT)",
                    "CREATE INDEX name_version_idx ON artifact_bundles (name)");
            try {
                List<String> statuses = new ArrayList<>();
                // v25 is run twice so the second run finds the index that the first one created.
                for (ArtifactoryDBVersion version : List.of(ArtifactoryDBVersion.v110, ArtifactoryDBVersion.v130,
                        ArtifactoryDBVersion.v51, ArtifactoryDBVersion.v39, ArtifactoryDBVersion.v24,
                        ArtifactoryDBVersion.v25, ArtifactoryDBVersion.v25, ArtifactoryDBVersion.v62,
                        ArtifactoryDBVersion.v70)) {
                    statuses.add(version.version() + " " + status(connection, version));
                }
                // Column present, column added, never shrunk, index absent, index dropped, index created then
                // present, table to rename absent, table to drop absent.
                assertEquals(List.of("v110 SKIPPED", "v130 COMPLETED", "v51 SKIPPED", "v39 SKIPPED", "v24 COMPLETED",
                        "v25 COMPLETED", "v25 SKIPPED", "v62 SKIPPED", "v70 SKIPPED"), statuses);
                // Only the completed v130 could have added this column, since the table was
                // created without it.
                assertTrue(columnExists("artifact_bundles", "keep").test(connection, PG));
            } finally {
                // Dropping the table also removes any column or index the converters added.
                execute(connection, "DROP TABLE artifact_bundles");
            }
        }
    }

    @Test
    void skipListTurnsTheSkippableConvertersOff() throws Exception {
        // v120's converter is the skippable kind; the cast gives access to parentTestConditions.
        SkippableScriptFileDbConverter converter = (SkippableScriptFileDbConverter) ArtifactoryDBVersion.v120
                .converter();
        try (Connection connection = bean(JdbcHelper.class).getDataSource().getConnection()) {
            ChangeLogContext context = new ChangeLogContext(connection, PG, ArtifactoryDBVersion.v120);
            // With no skip property set, the skip check changes nothing and the result equals the
            // parent's.
            assertEquals(converter.parentTestConditions(context), converter.testConditions(context));
            // A comma-separated list with spaces; one of its entries names this converter, as the
            // false result below shows.
            System.setProperty(ConstantValues.skipSkippableDbConverters.getPropertyName(),
                    "other, NODE_PROPS_VARCHAR_PATTERN_OPS");
            try {
                assertFalse(converter.testConditions(context));
                // A converter whose conditions are false reports SKIPPED.
                assertEquals("SKIPPED", status(connection, ArtifactoryDBVersion.v120));
            } finally {
                // Cleared so other tests run v120 normally.
                System.clearProperty(ConstantValues.skipSkippableDbConverters.getPropertyName());
            }
        }
    }

    @Test
    void suspendedConverterIsRunAgainAndFinalOnesAreNot() throws Exception {
        JdbcHelper jdbc = bean(JdbcHelper.class);
        // v187 is an Oracle converter suspended while its setting is off; the run is told the database is Oracle.
        DbDetails oracle = new DbDetails(DbType.ORACLE, jdbc);
        // Only v187 comes back from the runs below, although v110 is offered too.
        DbVersion[] versions = {ArtifactoryDBVersion.v110, ArtifactoryDBVersion.v187};
        // Clears v187's log so the first run starts with no history for it.
        jdbc.executeUpdate("DELETE FROM db_converter_log WHERE version = 'v187'");
        try {
            assertEquals(List.of(ArtifactoryDBVersion.v187),
                    DbConverterUtil.calculateAndExecute(oracle, new DbVersion[0], versions, "t-suspend", "node1"));
            assertEquals(List.of(ArtifactoryDBVersion.v187),
                    DbConverterUtil.calculateAndExecute(oracle, new DbVersion[0], versions, "t-suspend", "node1"));
            // With v187 also passed in the first version array, nothing is chosen, despite its
            // SUSPENDED rows.
            assertEquals(List.of(), DbConverterUtil.calculateDbVersionsForExecution(oracle, "node1",
                    new DbVersion[]{ArtifactoryDBVersion.v187}, versions));
            assertEquals(2, jdbc.executeSelectCount("SELECT count(*) FROM db_converter_log WHERE version = 'v187' "
                    + "AND status = 'SUSPENDED' AND product_version = 't-suspend'"));
        } finally {
            // Removes the rows this test logged.
            jdbc.executeUpdate("DELETE FROM db_converter_log WHERE version = 'v187'");
            // Leaves a single SKIPPED row for v187, so later conversion runs on this database do
            // not pick it.
            jdbc.executeUpdate("INSERT INTO db_converter_log (version, status, created) VALUES ('v187', 'SKIPPED', 0)");
        }
    }
}
