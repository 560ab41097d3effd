package org.talleto.storage.db.version;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.conversion.version.v227.CreateDbSpecificSequence;
import org.talleto.storage.db.conversion.version.v228.AlterIndexAfterConcurrentCreation;
import org.talleto.storage.db.version.converter.ArchiveIndexCleanupDBConvertor;
import org.talleto.storage.db.version.converter.CleanUpTasksTableDBConvertor;
import org.talleto.storage.db.version.converter.DropIndexConcurrentlyConvertor;
import org.talleto.storage.db.version.converter.IncreaseNodePropsStaticsConvertor;
import org.talleto.storage.db.version.converter.LockingDBSqlConverter;
import org.talleto.storage.db.version.converter.SafeIndexConcurrentCreator;
import org.talleto.storage.db.version.converter.ScriptFileDbConverter;
import org.talleto.storage.db.version.converter.SkipOnFailsDBConvertor;
import org.talleto.storage.db.version.converter.SkippableScriptFileDbConverter;
import org.talleto.storage.db.version.converter.SuspendOnConditionOracleConvertor;
import org.talleto.storage.db.version.converter.SuspendOnConditionPsqlDbConvertor;
import org.talleto.storage.db.version.converter.validconversion.ValidOracleConversionVersion;
import org.talleto.storage.db.version.converter.validconversion.ValidPsqlConversionVersion;
import org.talleto.version.ArtifactoryServiceVersion;
import org.talleto.version.ArtifactoryServiceVersionProvider;
import org.talleto.version.CompoundVersionDetails;
import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.predefined.StatementDbConverter;
import org.jfrog.converter.util.ColumnDefinition;
import org.jfrog.converter.util.DbColumnType;
import org.jfrog.converter.util.PreDefinedConverters;
import org.jfrog.storage.DbType;

import static org.talleto.version.ArtifactoryServiceVersionProvider.v600m023;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v610m002;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v6110m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v6120m079;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v6170m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v620;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v640m007;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v650m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v660m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v682m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v690m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7110m033;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7130m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7170m040;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7201m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7230m012;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v731m007;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v732m017;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v734m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7380;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v740m081;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7400;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v7460m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v750m145;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v760m001;
import static org.talleto.version.ArtifactoryServiceVersionProvider.v770;
import static org.jfrog.converter.model.ConverterExecutionType.SEQ_ASYNC;
import static org.jfrog.converter.model.ConverterExecutionType.SEQ_SYNC;
import static org.jfrog.converter.util.PreDefinedConditions.columnExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnSizeNotMatch;
import static org.jfrog.converter.util.PreDefinedConditions.dbSpecific;
import static org.jfrog.converter.util.PreDefinedConditions.enterpriseEdition;
import static org.jfrog.converter.util.PreDefinedConditions.executeUnconditional;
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
import static org.jfrog.converter.util.PreDefinedConverters.addColumn;
import static org.jfrog.converter.util.PreDefinedConverters.addColumnDefaultValue;
import static org.jfrog.converter.util.PreDefinedConverters.addConstraintForeignKey;
import static org.jfrog.converter.util.PreDefinedConverters.addConstraintPrimaryKey;
import static org.jfrog.converter.util.PreDefinedConverters.alterColumnNullability;
import static org.jfrog.converter.util.PreDefinedConverters.alterColumnSize;
import static org.jfrog.converter.util.PreDefinedConverters.createIndex;
import static org.jfrog.converter.util.PreDefinedConverters.createUniqueIndex;
import static org.jfrog.converter.util.PreDefinedConverters.dropConstraint;
import static org.jfrog.converter.util.PreDefinedConverters.dropDefault;
import static org.jfrog.converter.util.PreDefinedConverters.dropIndex;
import static org.jfrog.converter.util.PreDefinedConverters.dropTable;
import static org.jfrog.converter.util.PreDefinedConverters.renameColumn;
import static org.jfrog.converter.util.PreDefinedConverters.renameTable;
import static org.jfrog.storage.DbType.DERBY;
import static org.jfrog.storage.DbType.MARIADB;
import static org.jfrog.storage.DbType.MSSQL;
import static org.jfrog.storage.DbType.MYSQL;
import static org.jfrog.storage.DbType.ORACLE;
import static org.jfrog.storage.DbType.POSTGRESQL;

@Slf4j
public enum ArtifactoryDBVersion implements DbVersion {

    /**
     * Add index idx_repo_path
     */
    v10(SEQ_SYNC, PreDefinedConverters.createIndex("bundle_files",
            "repo_path_bundle_files_idx", List.of("repo_path"),
            Map.of(
            MYSQL, List.of("repo_path(255)"),
            MARIADB, List.of("repo_path(255)")),
            new BiPredicate[]{}),
            v600m023, true
    ),

    /**
     * Set all alias NULL to kid
     */
    v11(SEQ_SYNC, new StatementDbConverter("update trusted_keys set alias = kid where alias is null;",
            "Set all alias to kid in trusted_keys if trusted_keys equals NULL",
            executeUnconditional()),
            v610m002, true
    ),

    /**
     * Set non null for column alias
     */
    v12(SEQ_SYNC, alterColumnNullability("trusted_keys", "alias", "VARCHAR(255)",
            false, new BiPredicate[]{}),
            v610m002, true
    ),

    /**
     * Add unique index trusted_keys alias
     */
    v13(SEQ_SYNC, createUniqueIndex("trusted_keys", "trusted_keys_alias",
            List.of("alias"), new BiPredicate[]{}),
            v610m002, true
    ),

    /**
     * Drop primary key of MSSQL artifactory_servers
     */
    v14(SEQ_SYNC, dropConstraint("artifactory_servers", "artifactory_servers_pk",
            dbSpecific(DbType.MSSQL)),
            v620, true
    ),

    /**
     * Increase length of server id column
     */
    v15(SEQ_SYNC, alterColumnSize("artifactory_servers", "server_id", 128, new BiPredicate[]{}),
            v620, true
    ),

    /**
     * Set non null for server id column
     */
    v16(SEQ_SYNC, alterColumnNullability("artifactory_servers", "server_id", "VARCHAR(128)",
            false, new BiPredicate[]{}),
            v620, true
    ),

    /**
     * Add primary key to MSSQL artifactory_servers.server_id
     */
    v17(SEQ_SYNC, addConstraintPrimaryKey("artifactory_servers", "artifactory_servers_pk",
            "server_id", dbSpecific(DbType.MSSQL)),
            v620, true
    ),

    /**
     * add UI_SESSION table
     */
    v18(SEQ_SYNC, new ScriptFileDbConverter("v18_ui_session", tableNotExists("UI_SESSION")),
            v620, true
    ),

    /**
     * add index LAST_ACCESS_TIME UI_SESSION
     */
    v19(SEQ_SYNC, createIndex("UI_SESSION", "UI_SESSION_IX1", List.of("LAST_ACCESS_TIME"),
            new BiPredicate[]{}),
            v620, true
    ),

    /**
     * add UI_SESSION_ATTRIBUTES table
     */
    v20(SEQ_SYNC, new ScriptFileDbConverter("v20_ui_session_attributes", tableNotExists("UI_SESSION_ATTRIBUTES")),
            v620, true
    ),

    /**
     * add index SESSION_ID UI_SESSION_ATTRIBUTES
     */
    v21(SEQ_SYNC, createIndex("UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"),
            new BiPredicate[]{}),
            v620, true
    ),

    /**
     * Add type column to artifact_bundles table
     */
    v22(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("artifact_bundles")
            .columnName("type").type(DbColumnType.VARCHAR)
            .size(32)
            .notNull(true)
            .defaultValue("TARGET")
            .build(), new BiPredicate[]{}),
            v640m007, true
    ),

    /**
     * Add storing_repo column to artifact_bundles table
     */
    v23(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("artifact_bundles")
            .columnName("storing_repo").type(DbColumnType.VARCHAR)
            .size(64)
            .build(), new BiPredicate[]{}),
            v640m007, true
    ),

    /**
     * Drop name_version_idx index from artifact_bundles table
     */
    v24(SEQ_SYNC, dropIndex("artifact_bundles", "name_version_idx", List.of("name"), new BiPredicate[]{}),
            v640m007, true
    ),

    /**
     * Add name_version_idx index on name, version, type columns to artifact_bundles table
     */
    v25(SEQ_SYNC, createUniqueIndex("artifact_bundles", "name_version_idx",
            List.of("name", "version", "type"), new BiPredicate[]{}),
            v640m007, true
    ),

    /**
     * add node_props index (PostgreSQL)
     */
    v26(SEQ_SYNC, new ScriptFileDbConverter("v26_node_props_index", dbSpecific(DbType.POSTGRESQL)), v650m001, true),

    /**
     * Create replication_errors table
     */
    v27(SEQ_SYNC, new ScriptFileDbConverter("v27_replication_errors", tableNotExists("replication_errors")),
            v660m001, true
    ),

    /**
     * add index on replication_key column in replication_errors table
     */
    v28(SEQ_SYNC, createIndex("replication_errors", "replication_errors_rep_key_idx",
            List.of("replication_key"), new BiPredicate[]{}),
            v660m001, true
    ),

    v29(SEQ_SYNC, dropIndex("nodes", "nodes_repo_path_checksum", List.of("repo_path_checksum"),
            new BiPredicate[]{dbSpecific(MYSQL, MARIADB)}),
            v660m001, true
    ),

    v30(SEQ_SYNC, createIndex("nodes", "nodes_repo_path_checksum", List.of("repo_path_checksum"),
            new BiPredicate[]{dbSpecific(MYSQL, MARIADB)}),
            v660m001, true
    ),

    /**
     * add column original_component_details to bundle_files table
     */
    v31(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("bundle_files").columnName("original_component_details")
            .type(DbColumnType.VARCHAR).size(1000)
            .defaultValue(null)
            .build(), new BiPredicate[]{}),
            v682m001, true
    ),

    /**
     * create node_event_cursor table
     */
    v32(SEQ_SYNC, new ScriptFileDbConverter("v32_node_event_cursor_table",
            tableNotExists("node_event_cursor")),
            v690m001, true
    ),

    /**
     * create node_event_priorities table
     */
    v33(SEQ_SYNC, new ScriptFileDbConverter("v33_node_event_priorities_table",
            tableNotExists("node_event_priorities")),
            v690m001, true
    ),

    /**
     * create migration_status table
     */
    v34(SEQ_SYNC, new ScriptFileDbConverter("v34_migration_status_table",
            tableNotExists("migration_status")),
            v6110m001, true
    ),

    /**
     * create jobs table
     */
    v35(SEQ_SYNC, new ScriptFileDbConverter("v35_create_jobs_table",
            tableNotExists("jobs")),
            v6110m001, true
    ),

    /**
     * add index on started, finished, job_status and job_type columns in jobs table
     */
    v36(SEQ_SYNC, createIndex("jobs", "jobs_index",
            List.of("started", "finished", "job_status", "job_type"),
            new BiPredicate[]{}),
            v6110m001, true
    ),

    /**
     * Delete all rows from migration_status table where identifier is 'metadata-service-migration'
     */
    v37(SEQ_SYNC, new StatementDbConverter("delete from migration_status where identifier = 'metadata-service-migration';",
            "Delete all from 'migration_status' where identifier equals 'metadata-service-migration'",
            executeUnconditional()),
            v6110m001, true
    ),

    /**
     * Set storing_repo to 'release-bundles' on TARGET type CB
     */
    v38(SEQ_SYNC, new StatementDbConverter("update artifact_bundles set storing_repo = 'release-bundles' where type = 'TARGET';",
            "Set all storing_repo to 'release-bundles' in artifact_bundles if type equals 'TARGET'",
            executeUnconditional()),
            v6120m079, true
    ),
    v39(SEQ_SYNC, dropIndex("artifact_bundles", "name_version_status_idx", List.of("name", "version", "status"),
            new BiPredicate[]{}), v6120m079, true),
    v40(SEQ_SYNC, createIndex("artifact_bundles", "name_ver_sta_date_typ_repo_idx",
            List.of("name", "version", "status", "date_created", "type", "storing_repo"), new BiPredicate[]{}),
            v6120m079, true),
    v41(SEQ_SYNC, createIndex("bundle_files", "bundle_id_bundle_files_idx", List.of("bundle_id"),
            new BiPredicate[]{}), v6120m079, true),

    /**
     * add type column to node_event_cursor table
     */
    v42(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("node_event_cursor").columnName("type")
            .type(DbColumnType.VARCHAR).size(255)
            .notNull(true)
            .defaultValue("UNDEFINED")
            .build(), new BiPredicate[]{}),
            v6170m001, true
    ),

    /**
     * set operator id and `METADATA_EVENTS` type for node_event_cursor records of the `metadata-operator`
     * (related to v42 converter)
     */
    v43(SEQ_SYNC, new StatementDbConverter("UPDATE node_event_cursor SET " +
            "operator_id = 'metadata-operator-events', type = 'METADATA_EVENTS' " +
            "WHERE operator_id = 'metadata-operator';",
            "Set `METADATA_EVENT` type for node_event_cursor records with `metadata-operator` id.",
            executeUnconditional()),
            v6170m001, true
    ),

    /**
     * Alter task_context field size to 2048 in tasks table
     */
    v44(SEQ_SYNC, alterColumnSize("tasks", "task_context", 2048),
            v732m017, true
    ),

    /**
     * add prop_key, prop_value on node_props index (MSSQL)
     */
    v45(SEQ_SYNC, new StatementDbConverter(""
                    + "CREATE INDEX node_props_prop_key_value_idx ON node_props (prop_key) INCLUDE(prop_value);",
            "Create specific MSSQL index 'node_props_prop_key_value_idx' for 'prop_key' include 'prop_value' on 'node_props'",
            new BiPredicate[]{
                    dbSpecific(MSSQL),
                    indexNotExists("node_props", "node_props_prop_key_value_idx", List.of("prop_key"))
            }),
            v740m081, true
    ),

    /**
     * add prop_value, prop_key on node_props index (MSSQL)
     */
    v46(SEQ_SYNC, new StatementDbConverter(""
                    + "CREATE INDEX node_props_prop_value_key_idx ON node_props (prop_value) INCLUDE(prop_key);",
            "Create specific MSSQL index 'node_props_prop_value_key_idx' for 'prop_value' include 'prop_key' on 'node_props'",
            new BiPredicate[]{
                    dbSpecific(MSSQL),
                    indexNotExists("node_props", "node_props_prop_value_key_idx", List.of("prop_value"))
            }),
            v740m081, true
    ),

    /**
     * add node_props_node_prop_value_idx index (MSSQL)
     */
    v47(SEQ_SYNC, new StatementDbConverter(""
            + "CREATE INDEX node_props_node_prop_value_idx ON node_props(node_id) INCLUDE(prop_key, prop_value);",
            "Create specific MSSQL index 'node_props_node_prop_value_idx' for 'node_id' include 'prop_key' and 'prop_value' on 'node_props'",
            new BiPredicate[]{
                    dbSpecific(MSSQL),
                    indexNotExists("node_props", "node_props_node_prop_value_idx", List.of("node_id"))
            }),
            v740m081, true
    ),

    /**
     * drop node_props_node_id_idx index (MSSQL)
     */
    v48(SEQ_SYNC, dropIndex("node_props", "node_props_node_id_idx", List.of("node_id"),
            new BiPredicate[]{dbSpecific(MSSQL)}),
            v740m081, true
    ),

    /**
     * drop node_props_prop_key_idx index (MSSQL)
     */
    v49(SEQ_SYNC, dropIndex("node_props", "node_props_prop_key_idx", List.of("prop_key"),
            new BiPredicate[]{dbSpecific(MSSQL)}),
            v740m081, true
    ),

    /**
     * drop node_props_prop_value_idx index (MSSQL)
     */
    v50(SEQ_SYNC, dropIndex("node_props", "node_props_prop_value_idx", List.of("prop_value"),
            new BiPredicate[]{dbSpecific(MSSQL)}),
            v740m081, true
    ),

    /**
     * Alter `version` field (VARCHAR[32]) in `artifact_bundles` table
     */
    v51(SEQ_SYNC, alterColumnSize("artifact_bundles", "version", 32),
            v750m145, true
    ),

    /**
     * Alter `artifactory_version` field (VARCHAR[128]) in `artifactory_servers` table
     */
    v52(SEQ_SYNC, alterColumnSize("artifactory_servers", "artifactory_version", 128),
            v760m001, true
    ),

    /**
     * Alter `artifactory_version` field (VARCHAR[128]) in `artifactory_servers` table
     * Set non null for column `artifactory_version`
     */
    v53(SEQ_SYNC, alterColumnNullability("artifactory_servers", "artifactory_version", "VARCHAR(128)",
            false, new BiPredicate[]{dbSpecific(MYSQL, MARIADB, MSSQL)}),
            v760m001, true
    ),

    /**
     * Alter `artifactory_version` field (VARCHAR[128]) in `db_properties` table
     */
    v54(SEQ_SYNC, alterColumnSize("db_properties", "artifactory_version", 128),
            v760m001, true
    ),

    /**
     * Alter `artifactory_version` field (VARCHAR[128]) in `db_properties` table
     * Set non null for column `artifactory_version`
     */
    v55(SEQ_SYNC, alterColumnNullability("db_properties", "artifactory_version", "VARCHAR(128)",
            false, new BiPredicate[]{dbSpecific(MYSQL, MARIADB, MSSQL)}),
            v760m001, true
    ),

    /**
     * Rename replication_key field (varchar(255)) to operation_key in replication_errors table
     */
    v56(SEQ_SYNC, renameColumn("replication_errors", "replication_key", "operation_key",
            "VARCHAR(255)", new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Rename task_time field (BIGINT) to event_time in replication_errors table
     */
    v57(SEQ_SYNC, renameColumn("replication_errors", "task_time", "event_time",
            "BIGINT NOT NULL", new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Rename task_type field (SMALLINT) to event_type in replication_errors table
     */
    v58(SEQ_SYNC, renameColumn("replication_errors", "task_type", "event_type",
            "SMALLINT NOT NULL", new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Rename task_path field (VARCHAR[1344]) to path in replication_errors table
     */
    v59(SEQ_SYNC, renameColumn("replication_errors", "task_path", "path",
            "VARCHAR(1344) NOT NULL", new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Add event_category column in replication_errors table
     */
    v60(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("replication_errors")
                    .columnName("event_category").type(DbColumnType.VARCHAR)
                    .size(225)
                    .build(),
            new BiPredicate[]{tableExists("replication_errors")}),
            v770, true
    ),

    /**
     * Alter operation_key field (VARCHAR[255]) in replication_errors
     * to be a nullable column
     */
    v61(SEQ_SYNC, alterColumnNullability("replication_errors", "operation_key", "VARCHAR(255)",
            true, new BiPredicate[]{tableExists("replication_errors")}),
            v770, true
    ),

    /**
     * Rename replication_errors table to node_events_errors
     */
    v62(SEQ_SYNC, renameTable("replication_errors", "node_events_errors",
            new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Update node_events_errors table to have all replication errors with category defined
     */
    v63(SEQ_SYNC, new StatementDbConverter(
            "UPDATE node_events_errors SET event_category = 'REPLICATION' " +
            "WHERE event_category IS NULL;",
            "Set all event_category to 'REPLICATION' in node_events_errors if event_category equals NULL",
            tableExists("node_events_errors")),
            v770, true
    ),

    /**
     * Update node_events_errors table to be created without nullability
     */
    v64(SEQ_SYNC, alterColumnNullability("node_events_errors", "event_category",
            "VARCHAR(255)", false, new BiPredicate[]{indexNotExists("node_events_errors",
            "node_events_errors_idx",
            List.of("operation_key", "event_category", "event_id", "event_time"))}
    ), v770, true
    ),

    /**
     * Rename all FILE (2) events to REPLICATION (1)
     */
    v65(SEQ_SYNC, new StatementDbConverter(
            "UPDATE node_events_errors SET event_type = 1 WHERE event_type = 2;",
            "Set all event_type to '1' in node_events_errors if event_type equals '2'",
            columnExists("node_events_errors", "event_type")
    ), v770, true
    ),

    /**
     * Drop old replication index from node_events_errors table
     */
    v66(SEQ_SYNC, dropIndex("node_events_errors",
            "replication_errors_rep_key_idx", List.of("operation_key"), new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Create new replication index using more broad name on node_events_errors table
     */
    v67(SEQ_SYNC, createIndex("node_events_errors",
            "node_events_errors_op_key_idx", List.of("operation_key"), new BiPredicate[]{}),
            v770, true
    ),

    /**
     * Alter `server_role` field (VARCHAR[255]) in `artifactory_servers` table
     */
    v68(SEQ_SYNC, alterColumnSize("artifactory_servers", "server_role", 255),
            v770, true
    ),

    /**
     * Alter `server_role` field (VARCHAR[255]) in `artifactory_servers` table
     * Set non null for column `server_role`
     */
    v69(SEQ_SYNC, alterColumnNullability("artifactory_servers", "server_role", "VARCHAR(255)",
            false, new BiPredicate[]{dbSpecific(MYSQL, MARIADB, MSSQL)}),
            v770, true
    ),

    /**
     * Drop deprecated aces table
     */
    v70(SEQ_SYNC, dropTable("aces", new BiPredicate[]{}),
            v770, true
    ),

    v71(SEQ_SYNC, dropTable("acls", new BiPredicate[]{}),
            v770, true
    ),

    v72(SEQ_SYNC, dropTable("permission_target_repos", new BiPredicate[]{}),
            v770, true
    ),

    v73(SEQ_SYNC, dropTable("permission_targets", new BiPredicate[]{}),
            v770, true
    ),

    v74(SEQ_SYNC, dropTable("users_groups", new BiPredicate[]{}),
            v770, true
    ),

    v75(SEQ_SYNC, dropTable("groups", new BiPredicate[]{}),
            v770, true
    ),

    v76(SEQ_SYNC, dropTable("user_props", new BiPredicate[]{}),
            v770, true
    ),

    v77(SEQ_SYNC, dropTable("users", new BiPredicate[]{}), v770, true),

    /**
     * rebuild nodes_node_name_idx index to newer specs.
     */
    v78(SEQ_ASYNC, new ScriptFileDbConverter("v78_change_nodes_node_name_idx", dbSpecific(DbType.POSTGRESQL),
            indexNotExists("nodes", "nodes_node_name_idx", List.of("node_name varchar_pattern_ops"))),
            v7110m033, true),

    /**
     * rebuild nodes_node_path_idx index to newer specs.
     */
    v79(SEQ_ASYNC, new ScriptFileDbConverter("v79_change_nodes_node_path_idx", dbSpecific(DbType.POSTGRESQL),
            indexNotExists("nodes", "nodes_node_path_idx", List.of("node_path varchar_pattern_ops"))),
            v7110m033, true),

    /**
     * rebuild nodes_repo_path_name_idx index to newer specs.
     */
    v80(SEQ_ASYNC, new ScriptFileDbConverter("v80_change_nodes_node_repo_path_idx",
            dbSpecific(DbType.POSTGRESQL),
            indexNotExists("nodes", "nodes_repo_path_name_idx",
                    List.of("repo varchar_pattern_ops", "node_path varchar_pattern_ops", "node_name varchar_pattern_ops"))),
            v7110m033, true),
    /**
     * create bundle_files_node_id_idx index
     */
    v81(SEQ_ASYNC, createIndex("bundle_files", "bundle_files_node_id_idx",
            List.of("node_id"), new BiPredicate[]{}),
            v7110m033, true
    ),

    /**
     * Alter `distributed_locks` table to be unlogged (PostgreSQL)
     */
    v82(SEQ_SYNC, new LockingDBSqlConverter("v82_alter_distributed_locks_set_unlogged",
            dbSpecific(DbType.POSTGRESQL)),
            v7110m033, true
    ),

    /**
     * Add Repository to builds table and set the default value to artifactory-build-info
     */
    v83(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("builds")
                    .columnName("repo")
                    .type(DbColumnType.VARCHAR)
                    .size(64)
                    .notNull(true)
                    .defaultValue("artifactory-build-info")
                    .build(),
            new BiPredicate[]{}),
            v7130m001, true
    ),

    /**
     * Remove old index on builds table
     */
    v84(SEQ_SYNC, dropIndex("builds", "builds_name_number_date_idx", List.of("build_name"),
            new BiPredicate[]{}),
            v7130m001, true
    ),

    /**
     * Create index on builds table both name, number, date and repo unique
     */
    v85(SEQ_SYNC, createUniqueIndex("builds", "builds_name_num_date_repo_idx",
            List.of("build_name", "build_number", "build_date", "repo"),
            new BiPredicate[]{}),
            v7130m001, true
    ),

    /**
     * Create Sequence(s) for each DB type
     */
    v86(SEQ_SYNC, new CreateDbSpecificSequence(), v7170m040, true),

    /**
     * Create node_events_tmp table
     */
    v87(SEQ_SYNC, new ScriptFileDbConverter("v87_node_events_tmp_table",
            columnNotExists("node_events_tmp", "tmp_event_id")),
            v7170m040, true
    ),

    /**
     * Add node_events_tmp_idx index to node_events_tmp table
     */
    v88(SEQ_SYNC, createIndex("node_events_tmp", "node_events_tmp_idx",
            List.of("timestamp", "tmp_event_id"), new BiPredicate[]{}),
            v7170m040, true
    ),

    /**
     * Add hints column to node_events table
     */
    v89(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("node_events")
                    .columnName("hints").type(DbColumnType.VARCHAR)
                    .size(4000)
                    .build(),
            new BiPredicate[]{}),
            v7170m040, true
    ),

    /**
     * Add event_id column to node_events_errors table
     */
    v90(SEQ_SYNC, addColumn(
            ColumnDefinition.builder()
                    .tableName("node_events_errors")
                    .columnName("event_id")
                    .type(DbColumnType.BIGINT)
                    .build(),
            new BiPredicate[]{}),
            v7170m040, true
    ),

    /**
     * Add constraint FK node_events_errors(event_id) -> node_events(event_id)
     */
    v91(SEQ_SYNC, addConstraintForeignKey("node_events_errors",
            "node_events_errors_event_id_fk",
            "event_id", "node_events", "event_id", new BiPredicate[]{}),
            v7170m040, true
    ),

    /**
     * Drop node_events_errors_op_key_idx index from node_events_errors table
     */
    v92(SEQ_SYNC, dropIndex("node_events_errors",
            "node_events_errors_op_key_idx", List.of("operation_key"), new BiPredicate[]{}),
            v7170m040, true
    ),

    /**
     * Create index node_events_errors_idx in node_events_errors table
     */
    v93(SEQ_SYNC, createIndex("node_events_errors", "node_events_errors_idx",
            List.of("operation_key", "event_category", "event_id", "event_time"),
            new BiPredicate[]{}),
            v7170m040, true
    ),

    /**
     * Add props_md5 column to node_meta_infos table
     */
    v94(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("node_meta_infos")
                    .columnName("props_md5").type(DbColumnType.CHAR)
                    .size(32)
                    .build(), new BiPredicate[]{}),
            v7170m040, true
    ),
    /**
     * Add index on tmp_event_id column in node_events_tmp table
     */
    v95(SEQ_ASYNC, createIndex("node_events_tmp", "node_events_tmp_event_id_idx",
            List.of("tmp_event_id"), new BiPredicate[]{primaryKeyNotExists("node_events_tmp", "node_events_tmp_pk")}),
            v7201m001, true
    ),

    /**
     * Drop node_events_errors_idx index from node_events_errors table for mssql db
     */
    v96(SEQ_SYNC, dropIndex("node_events_errors",
                    "node_events_errors_idx", List.of("operation_key", "event_category", "event_id", "event_time"),
                    new BiPredicate[]{dbSpecific(MSSQL)}),
            v7201m001, true
    ),

    /**
     * Set missing event_category to REPLICATION in node_events_errors table for mssql db
     */
    v97(SEQ_SYNC, new StatementDbConverter(
            "UPDATE node_events_errors SET event_category = 'REPLICATION' " +
            "WHERE event_category IS NULL;",
            "Set all events in `node_events_errors` missing category to `REPLICATION`",
            new BiPredicate[]{dbSpecific(MSSQL)}),
            v7201m001, true
    ),

    v98(SEQ_SYNC, alterColumnNullability("node_events_errors", "event_category",
            "VARCHAR(255)", false,
            new BiPredicate[]{columnSizeNotMatch("node_events_errors", "event_category", 255),
                    dbSpecific(MSSQL)}),
            v7201m001, true
    ),

    v99(SEQ_SYNC, createIndex("node_events_errors", "node_events_errors_idx",
            List.of("operation_key", "event_category", "event_id", "event_time"),
            new BiPredicate[]{dbSpecific(MSSQL)}),
            v7201m001, true
    ),
    /**
     * Add type column to build_modules Table
     */
    v100(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("build_modules")
                    .columnName("type")
                    .type(DbColumnType.VARCHAR)
                    .size(64)
                    .defaultValue(null)
                    .build(),
            new BiPredicate[]{}), v7230m012, true),

    /**
     * Alter username column size to 255 in watches Table
     */
    v101(SEQ_SYNC, alterColumnSize("watches", "username", 255),
            true
    ),
    /**
     * Add type column to build_modules Table
     */
    v102(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("build_modules")
                    .columnName("type")
                    .type(DbColumnType.VARCHAR)
                    .size(64)
                    .defaultValue(null)
                    .build(),
            new BiPredicate[]{}),
            true
    ),
    /**
     * Create binaries_tasks table
     */
    v103(SEQ_SYNC, new ScriptFileDbConverter("v103_binaries_tasks",
                    tableNotExists("binaries_tasks")),
            true
    ),
    /**
     * Add index 'time' on binaries_tasks table
     */
    v104(SEQ_SYNC, createIndex("binaries_tasks", "binaries_tasks_time_idx",
                    List.of("time"), new BiPredicate[]{}),
            true
    ),
    /**
     * Add index 'start_time' on binaries_tasks table
     */
    v105(SEQ_SYNC, createIndex("binaries_tasks", "binaries_tasks_start_time_idx",
                    List.of("start_time"), new BiPredicate[]{}),
            true
    ),
    /**
     * Add index 'server_id' on binaries_tasks table
     */
    v106(SEQ_SYNC, createIndex("binaries_tasks", "binaries_tasks_server_id_idx",
                    List.of("server_id"), new BiPredicate[]{}),
            true
    ),
    /**
     * Add index 'count' on binaries_tasks table
     */
    v107(SEQ_SYNC, createIndex("binaries_tasks", "binaries_tasks_count_idx",
                    List.of("count"), new BiPredicate[]{}),
            true
    ),
    /**
     * Increase prop_value column size in node_props table
     */
    v108(SEQ_SYNC, alterColumnSize("node_props", "prop_value", 4000),
            true
    ),
    /**
     * Add lock_key_idx index on distributed_locks table
     */
    v109(SEQ_SYNC, new ScriptFileDbConverter("v109_add_distributed_locks_lock_key_idx",
            tableExists("distributed_locks"),
            indexNotExists("distributed_locks",
                    "lock_key_idx",
                    List.of("lock_key"))),
            true
    ),

    /**
     * Add column for distribution time to artifact bundles
     */
    v110(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("artifact_bundles")
                    .columnName("date_distributed").type(DbColumnType.BIGINT)
                    .build(), new BiPredicate[]{}),
            true
    ),

    /**
     * Prepare changing for node_props_node_prop_value_idx index (PG)
     */
    v111(SEQ_SYNC, new ScriptFileDbConverter("v111_prepare_change_node_props_node_prop_value_idx",
            dbSpecific(DbType.POSTGRESQL)),
            v731m007, true
    ),

    /**
     * Change node_props_node_prop_value_idx index (PG)
     */
    v112(SEQ_SYNC, new ScriptFileDbConverter("v112_alter_node_props_node_prop_value_idx",
            dbSpecific(DbType.POSTGRESQL)),
            v731m007, true
    ),

    /**
     * Prepare changing for node_props_prop_key_value_idx index (PG)
     */
    v113(SEQ_SYNC, new ScriptFileDbConverter("v113_prepare_change_node_props_prop_key_value_idx",
            dbSpecific(DbType.POSTGRESQL)),
            v731m007, true
    ),

    /**
     * Change for node_props_prop_key_value_idx index (PG)
     */
    v114(SEQ_SYNC, new ScriptFileDbConverter("v114_alter_node_props_prop_key_value_idx",
            dbSpecific(DbType.POSTGRESQL)),
            v731m007, true
    ),

    /**
     * Prepare changing for node_props_prop_value_key_idx index (PG)
     */
    v115(SEQ_SYNC, new ScriptFileDbConverter("v115_prepare_change_node_props_prop_value_key_idx",
            dbSpecific(DbType.POSTGRESQL)),
            v731m007, true
    ),

    /**
     * Change for node_props_prop_value_key_idx index (PG)
     */
    v116(SEQ_SYNC, new ScriptFileDbConverter("v116_alter_node_props_prop_value_key_idx",
            dbSpecific(DbType.POSTGRESQL)),
            v731m007, true
    ),

    /**
     * Add 'TARGET' default value to type column in artifact_bundles table
     */
    v117(SEQ_SYNC, addColumnDefaultValue("artifact_bundles", "type",
                    "'TARGET'", new BiPredicate[]{}),
            true
    ),

    /**
     * Add status column to node_event_cursor table
     */
    v118(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("node_event_cursor").columnName("status")
            .type(DbColumnType.VARCHAR).size(255)
            .defaultValue("SYNC")
            .build(), new BiPredicate[]{}), true),

    /**
     * Add last_updated column to node_event_cursor table
     */
    v119(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("node_event_cursor").columnName("last_updated")
            .type(DbColumnType.BIGINT)
            .defaultValue(System.currentTimeMillis())
            .build(), new BiPredicate[]{}), true),

    /**
     * Creation of new index
     * pattern_node_props_node_prop_value_idx
     */
    v120(SEQ_ASYNC, new SkippableScriptFileDbConverter(
            new ScriptFileDbConverter("v120_prepare_change_node_props_node_prop_value_idx",
                    dbSpecific(DbType.POSTGRESQL),
                    indexNotExists("node_props", "pattern_node_props_node_prop_value_idx",
                            List.of("node_id", "prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")),
                    indexNotExists("node_props", "node_props_node_prop_value_idx",
                            List.of("node_id", "prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")))),
            v734m001, true),

    /**
     * Alter index
     * renaming pattern_node_props_node_prop_value_idx to node_props_node_prop_value_idx and checking index validity
     */
    v121(SEQ_ASYNC, new SkippableScriptFileDbConverter(
            new AlterIndexAfterConcurrentCreation(
                    "node_props_node_prop_value_idx",
                    "pattern_node_props_node_prop_value_idx",
                    "v121_alter_node_props_node_prop_value_idx",
                    dbSpecific(DbType.POSTGRESQL),
                    indexNotExists("node_props", "node_props_node_prop_value_idx",
                            List.of("node_id", "prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")))),
            v734m001, true),

    /**
     * Creation of new index
     * pattern_node_props_prop_key_value_idx
     */
    v122(SEQ_ASYNC, new SkippableScriptFileDbConverter(
            new ScriptFileDbConverter("v122_prepare_change_node_props_prop_key_value_idx",
                    dbSpecific(DbType.POSTGRESQL),
                    indexNotExists("node_props", "pattern_node_props_prop_key_value_idx",
                            List.of("prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")),
                    indexNotExists("node_props", "node_props_prop_key_value_idx",
                            List.of("prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")))),
            v734m001, true),


    /**
     * Alter index
     * renaming pattern_node_props_prop_key_value_idx to node_props_prop_key_value_idx and checking index validity
     */
    v123(SEQ_ASYNC, new SkippableScriptFileDbConverter(
            new AlterIndexAfterConcurrentCreation(
                    "node_props_prop_key_value_idx",
                    "pattern_node_props_prop_key_value_idx",
                    "v123_alter_node_props_prop_key_value_idx",
                    dbSpecific(DbType.POSTGRESQL),
                    indexNotExists("node_props",
                            "node_props_prop_key_value_idx",
                            List.of("prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")))),
            v734m001, true
    ),

    /**
     * Creation of new index
     * pattern_node_props_prop_value_key_idx
     */
    v124(SEQ_ASYNC, new SkippableScriptFileDbConverter(
            new ScriptFileDbConverter("v124_prepare_change_node_props_prop_value_key_idx",
                    dbSpecific(DbType.POSTGRESQL),
                    indexNotExists("node_props", "pattern_node_props_prop_value_key_idx",
                            List.of("prop_value varchar_pattern_ops",
                                    "prop_key varchar_pattern_ops")),
                    indexNotExists("node_props", "node_props_prop_value_key_idx",
                            List.of("prop_key varchar_pattern_ops",
                                    "prop_value varchar_pattern_ops")))),
            v734m001, true),

    /**
     * Alter index
     * renaming pattern_node_props_prop_value_key_idx to node_props_prop_value_key_idx and checking index validity
     */
    v125(SEQ_ASYNC, new SkippableScriptFileDbConverter(
            new AlterIndexAfterConcurrentCreation(
                    "node_props_prop_value_key_idx",
                    "pattern_node_props_prop_value_key_idx",
                    "v125_alter_node_props_prop_value_key_idx",
                    dbSpecific(DbType.POSTGRESQL),
                    indexNotExists("node_props",
                            "node_props_prop_value_key_idx",
                            List.of("prop_value varchar_pattern_ops",
                                    "prop_key varchar_pattern_ops")))),
            v734m001, true
    ),

    /**
     * Drop default from status column of node_event_cursor table
     */
    v126(SEQ_SYNC, dropDefault("node_event_cursor", "status"), v7380, true),

    /**
     * Drop default from last_updated column of node_event_cursor table
     */
    v127(SEQ_SYNC, dropDefault("node_event_cursor", "last_updated"), v7380, true),

    /**
     * Alter distributed_locks table - category column size
     */
    v128(SEQ_SYNC, alterColumnSize(
                    "distributed_locks",
                    "category",
                    128,
                    dbSpecific(DERBY, MARIADB, MYSQL, POSTGRESQL, ORACLE)),
                    v7400, true),

    /**
     * Alter distributed_locks table - category column size - MSSQL
     */
    v129(SEQ_SYNC, new ScriptFileDbConverter("v129_alter_category_size_column",
                    dbSpecific(MSSQL)),
                    v7400, true),

    /**
     * add keep column (smallint) in artifact_bundles
     */
    v130(SEQ_SYNC, addColumn(
            ColumnDefinition.builder()
                    .tableName("artifact_bundles")
                    .columnName("keep")
                    .type(DbColumnType.SMALLINT)
                    .build(),
            new BiPredicate[]{}),
            v7460m001, true),

    /**
     * Create the heavy query cache table
     */
    v131(SEQ_SYNC, new ScriptFileDbConverter("v131_heavy_query_cache", tableNotExists("heavy_query_cache")), true),

    /**
     * add index for heavy query cache table on cache_key column
     */
    v132(SEQ_SYNC, createIndex("heavy_query_cache", "hqc_key_idx",
            List.of("cache_key"), new BiPredicate[]{}), true),

    /**
     * add index for heavy query cache table on expiry_time column
     */
    v133(SEQ_SYNC, createIndex("heavy_query_cache", "hqc_expiry_time_idx",
            List.of("expiry_time"), new BiPredicate[]{}), true),

    v134(SEQ_SYNC, new ScriptFileDbConverter("skip_version"), true),
    v135(SEQ_SYNC, new ScriptFileDbConverter("skip_version"), true),
    v136(SEQ_SYNC, new ScriptFileDbConverter("skip_version"), true),
    v137(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),
    v138(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),
    v139(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),
    v140(SEQ_SYNC, new ScriptFileDbConverter("skip_version"), true),
    v141(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),

    /**
     * create repository_config table
     */
    v142(SEQ_SYNC, new ScriptFileDbConverter("v142_repository_config_table",
            tableNotExists("repository_config")), true),

    v143(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),

    v144(SEQ_ASYNC, new ScriptFileDbConverter("v144_update_artifact_bundles_date_distributed"), true),


    /**
     * create index binaries_tasks(local_repo_key)
     */
    v145(SEQ_SYNC, createIndex(
                    "binaries_tasks",
                    "binaries_tasks_repo_key_idx",
                    List.of("local_repo_key"),
                    new BiPredicate[]{dbSpecific(DERBY), indexNotExists("binaries_tasks", "binaries_tasks_repo_key_idx", List.of("local_repo_key"))}),
            true),

    v146(SEQ_ASYNC, new ScriptFileDbConverter("v146_binaries_tasks_add_index_repo",
                    dbSpecific(POSTGRESQL, ORACLE, MARIADB, MYSQL, MSSQL),
                    indexNotExists("binaries_tasks", "binaries_tasks_repo_key_idx",
                            List.of("local_repo_key"))),
            true),

    /**
     * Create the mirror metadata table
     */
    v150(SEQ_SYNC, new ScriptFileDbConverter("v150_mirrors_metadata_table",
            tableNotExists("mirrors_metadata")), true),

    /**
     * Index on nodes (repo, node_path, node_name) concurrently
     */
    v151(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_repo_path_name_idx", "nodes", List.of("repo varchar_pattern_ops", "node_path varchar_pattern_ops", "node_name varchar_pattern_ops"),
            "CREATE UNIQUE INDEX CONCURRENTLY nodes_repo_path_name_idx ON nodes (repo varchar_pattern_ops, node_path varchar_pattern_ops, node_name varchar_pattern_ops);",
            dbSpecific(POSTGRESQL),
            indexExistsAndInValid("nodes_repo_path_name_idx", "nodes", List.of("repo varchar_pattern_ops", "node_path varchar_pattern_ops", "node_name varchar_pattern_ops"))),
            true
    ),
    /**
     * Index on nodes (name) concurrently
     */
    v152(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_node_name_idx", "nodes", List.of("node_name varchar_pattern_ops"),
            dbSpecific(POSTGRESQL),
            indexExistsAndInValid("nodes_node_name_idx", "nodes", List.of("node_name varchar_pattern_ops"))),
            true
    ),

    /**
     * Index on nodes (path) concurrently
     */
    v153(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_node_path_idx", "nodes", List.of("node_path varchar_pattern_ops"),
            dbSpecific(POSTGRESQL),
            indexExistsAndInValid("nodes_node_path_idx", "nodes", List.of("node_path varchar_pattern_ops"))),
            true
    ),

    /**
     * Index on node_props (prop_value, prop_key) concurrently
     */
    v154(SEQ_ASYNC, new SafeIndexConcurrentCreator("node_props_prop_value_key_idx", "node_props", List.of("prop_value varchar_pattern_ops", "prop_key varchar_pattern_ops"),
            dbSpecific(POSTGRESQL),
            indexExistsAndInValid("node_props_prop_value_key_idx", "node_props", List.of("prop_value varchar_pattern_ops", "prop_key varchar_pattern_ops"))),
            true
    ),
    /**
     * Index on node_props (prop_key, prop_value) concurrently
     */
    v155(SEQ_ASYNC, new SafeIndexConcurrentCreator("node_props_prop_key_value_idx", "node_props", List.of("prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops"),
            dbSpecific(POSTGRESQL),
            indexExistsAndInValid("node_props_prop_key_value_idx", "node_props", List.of("prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops"))),
            true
    ),

    /**
     * Index on node_props (node_id, prop_key, prop_value) concurrently
     */
    v156(SEQ_ASYNC, new SafeIndexConcurrentCreator("node_props_node_prop_value_idx", "node_props", List.of("node_id", "prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops"),
            dbSpecific(POSTGRESQL),
            indexExistsAndInValid("node_props_node_prop_value_idx", "node_props", List.of("node_id", "prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops"))),
            true
    ),

    /**
     * create extension pg_trgm
     */
    v157(SEQ_ASYNC, new SkipOnFailsDBConvertor("v157_create_pg_trgm_extension", true, dbSpecific(DbType.POSTGRESQL),
            extensionNotExists("pg_trgm")), true),

    /**
     * Create gin(lower(node_name)) index concurrently
     */
    v158(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_lower_node_name_gin_idx", "nodes", List.of("node_name"),
            "CREATE INDEX CONCURRENTLY IF NOT EXISTS nodes_lower_node_name_gin_idx ON nodes USING gin(LOWER (node_name) gin_trgm_ops) WHERE node_type = 1;",
            dbSpecific(POSTGRESQL),
            extensionExists("pg_trgm")),
            true
    ),

    /**
     * drop old pattern index
     * for node_props table
     */
    v159(SEQ_ASYNC, dropIndex("node_props", "pattern_node_props_node_prop_value_idx",
                    List.of("node_id", "prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops"),
                    new BiPredicate[]{
                            dbSpecific(DbType.POSTGRESQL),
                            indexExists("node_props", "node_props_node_prop_value_idx",
                                    List.of("node_id", "prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops")),
                            indexValid("node_props_node_prop_value_idx")
                    }),
            true),

    /**
     * drop old pattern index
     * for node_props table
     */
    v160(SEQ_ASYNC, dropIndex("node_props", "pattern_node_props_prop_key_value_idx",
                    List.of("prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops"),
                    new BiPredicate[]{
                            dbSpecific(DbType.POSTGRESQL),
                            indexExists("node_props", "node_props_prop_key_value_idx",
                                    List.of("prop_key varchar_pattern_ops", "prop_value varchar_pattern_ops")),
                            indexValid("node_props_prop_key_value_idx")
                    }),
            true),

    /**
     * drop old pattern index
     * for node_props table
     */
    v161(SEQ_ASYNC, dropIndex("node_props", "pattern_node_props_prop_value_key_idx",
                    List.of("prop_value varchar_pattern_ops", "prop_key varchar_pattern_ops"),
                    new BiPredicate[]{
                            dbSpecific(DbType.POSTGRESQL),
                            indexExists("node_props", "node_props_prop_value_key_idx",
                                    List.of("prop_value varchar_pattern_ops", "prop_key varchar_pattern_ops")),
                            indexValid("node_props_prop_value_key_idx")
                    }),
            true),

    /**
     * create pattern index for bundle_files.repo_path field
     * for bundle_files table (part 1)
     */
    v162(SEQ_ASYNC, new SafeIndexConcurrentCreator("pattern_bundle_files_repo_path_idx", "bundle_files",
            List.of("repo_path varchar_pattern_ops"),
            dbSpecific(POSTGRESQL)),
            true),

    /**
     * drop old index
     * for bundle_files table (part 2)
     */
    v163(SEQ_ASYNC, dropIndex("bundle_files", "repo_path_bundle_files_idx",
                    List.of("repo_path"),
                    new BiPredicate[]{
                            dbSpecific(POSTGRESQL),
                            indexExists("bundle_files", "pattern_bundle_files_repo_path_idx",
                                    List.of("repo_path varchar_pattern_ops")),
                            indexExists("bundle_files", "repo_path_bundle_files_idx",
                                    List.of("repo_path"))
                    }),
            true),

    /**
     * Create primary key constraint to (tmp_event_id) instead of index
     */
    v164(SEQ_SYNC, addConstraintPrimaryKey("node_events_tmp", "node_events_tmp_pk", "tmp_event_id", new BiPredicate[]{
                    primaryKeyNotExists("node_events_tmp", "node_events_tmp_pk"),
                    tableNotExists("node_events_tmp_p0_5")}),
            true),

    /**
     * Drop old node_events_tmp_event_id_idx index from node_events_tmp table
     */
    v165(SEQ_ASYNC, dropIndex("node_events_tmp", "node_events_tmp_event_id_idx",
                    List.of("tmp_event_id"),
                    new BiPredicate[]{
                            dbSpecific(DbType.POSTGRESQL, DERBY, MSSQL, MYSQL, MARIADB),
                            primaryKeyExists("node_events_tmp", "node_events_tmp_pk"),
                            indexExists("node_events_tmp", "node_events_tmp_event_id_idx",
                                    List.of("tmp_event_id"))
                    }),
            true),

    v166(SEQ_ASYNC, new ScriptFileDbConverter("v166_set_repository_created_date"), true),
    v167(SEQ_ASYNC, new ScriptFileDbConverter("v167_rename_retention_restore_prefix"), true),

    /**
     * create the storage_events table
     */
    v168(SEQ_SYNC, new ScriptFileDbConverter("v168_storage_events_table", tableNotExists("storage_events")), true),
    /**
     * create sha1_type_idx index for storage_events table
     */
    v169(SEQ_SYNC, createIndex("storage_events", "storage_events_sha1_type_idx",
            List.of("sha1", "event_type"), new BiPredicate[]{}), true),
    /**
     * create bin_size_idx index for storage_events table
     */
    v170(SEQ_SYNC, createIndex("storage_events", "storage_events_bin_size_idx",
            List.of("bin_length"), new BiPredicate[]{}), true),

    v171(SEQ_SYNC, new ScriptFileDbConverter("v171_rename_retention_archive_prefix"), true),

    /**
     * add column `artifactory_product_version`
     */
    v172(SEQ_SYNC, addColumn(ColumnDefinition
                    .builder()
                    .tableName("db_properties")
                    .columnName("artifactory_product_version")
                    .type(DbColumnType.VARCHAR)
                    .size(128)
                    .build(),
            new BiPredicate[]{}),
            true),

    v173(SEQ_ASYNC, new CleanUpTasksTableDBConvertor("v173_cleanup_tasks_table",
            tableExists("tasks"), columnNotExists("tasks", "task_id")),
            true),
    v174(SEQ_ASYNC, new ScriptFileDbConverter("v174_add_new_column_on_tasks_with_pk",
            columnNotExists("tasks", "task_id")),
            true),

    v175(SEQ_ASYNC, new SkipOnFailsDBConvertor("v175_create_primary_key_on_build_promotion", true,
            indexExists("build_promotions", "build_promotions_created_idx", List.of("build_id", "created"))),
            true),
    v176(SEQ_ASYNC, dropIndex("build_promotions", "build_promotions_created_idx",
                    List.of("build_id", "created"),
                    new BiPredicate[]{dbSpecific(DERBY, MSSQL, MYSQL, MARIADB), primaryKeyExists("build_promotions", "build_promotions_builds_pk")}),
            true),

    /**
     * Index on nodes (name, path) concurrently
     */
    v177(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_name_path_idx", "nodes", List.of("node_name varchar_pattern_ops", "node_path varchar_pattern_ops"),
            dbSpecific(POSTGRESQL)),
            true
    ),

    /**
     * Drop nodes_node_name_idx swiftly and concurrently
     */
    v178(SEQ_ASYNC, new DropIndexConcurrentlyConvertor("nodes_node_name_idx", "nodes",
            List.of("node_name varchar_pattern_ops"), indexExists("nodes", "nodes_name_path_idx", List.of("node_name varchar_pattern_ops", "node_path varchar_pattern_ops")),
            indexValid("nodes_name_path_idx"), dbSpecific(POSTGRESQL)),
            true),

    /**
     * create "name_path_idx" index on nodes table
     */
    v179(SEQ_ASYNC, createIndex("nodes", "nodes_name_path_idx", List.of("node_name", "node_path"),
            Map.of(
                    MYSQL, List.of("node_name", "node_path(255)"),
                    MARIADB, List.of("node_name", "node_path(255)"),
                    DERBY, List.of("node_name", "node_path"),
                    MSSQL, List.of("node_name", "node_path"),
                    ORACLE, List.of("node_name", "node_path")),
            new BiPredicate[]{dbSpecific(MYSQL, MARIADB, ORACLE, DERBY, MSSQL)}),
            true),

    /**
     * drop "node_name_idx" index from nodes table
     * It must be executed only after creation of 'name_path_idx' index (v179)
     */
    v180(SEQ_ASYNC, dropIndex("nodes", "nodes_node_name_idx", List.of("node_name"),
            new BiPredicate[]{indexExists("nodes", "nodes_name_path_idx", List.of("node_name", "node_path")),
                    dbSpecific(DERBY, MSSQL, MYSQL, ORACLE, MARIADB)}),
            true),
    /**
     * skip version
     */
    v181(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),

    /**
     * create partitions by event type instead of default one,
     * event_type column should be mapped to prepared by default partitions (only for postgres 10.0+)
     */
    v182(SEQ_ASYNC, new SuspendOnConditionPsqlDbConvertor(
            "v182_create_partitions_for_node_events_tmp",
            ValidPsqlConversionVersion.PSQL_10,
            dbSpecific(POSTGRESQL),
            tableNotExists("node_events_tmp_p0_5")),
            true),

    /**
     * adjust partitions if the optimization was already done in v182 migration
     * recreate indices, primary keys, add not null constraints for newly created partitions
     */
    v183(SEQ_ASYNC, new SuspendOnConditionPsqlDbConvertor(
            "v183_adjust_partitions_for_replications",
            ValidPsqlConversionVersion.PSQL_10,
            dbSpecific(POSTGRESQL),
            tableExists("node_events_tmp_p0_5"),
            indexNotExists("node_events_tmp_p0_5", "node_events_tmp_p0_5_idx_time_id",
                    List.of("timestamp", "tmp_event_id")),
            primaryKeyNotExists("node_events_tmp_p0_5", "node_events_tmp_partition_0_5_pk")),
            true),

    /**
     * Create quartz_task_history table
     */
    v184(SEQ_SYNC, new ScriptFileDbConverter("v184_quartz_task_history_table",
            tableNotExists("quartz_task_history")),
            true),

    v185(SEQ_ASYNC, new IncreaseNodePropsStaticsConvertor(
            "v185_alter_prop_value_column",
            "prop_value",
            dbSpecific(POSTGRESQL),
            tableExists("node_props"),
            columnExists("node_props", "prop_value")),
            true),

    /**
     * alter prop_key column in node_props table (PostgreSQL)
     */
    v186(SEQ_ASYNC, new IncreaseNodePropsStaticsConvertor(
            "v186_alter_prop_key_column",
            "prop_key",
            dbSpecific(POSTGRESQL),
            tableExists("node_props"),
            columnExists("node_props", "prop_key")),
            true),

    v187(SEQ_ASYNC, new SuspendOnConditionOracleConvertor(
            "v187_alter_node_events_sequence",
            ValidOracleConversionVersion.RAC,
            dbSpecific(ORACLE)),
            true
    ),

    v188(SEQ_SYNC, new ScriptFileDbConverter("v188_file_list_tasks_table", tableNotExists("file_list_tasks")), true),

    v189(SEQ_SYNC, new ScriptFileDbConverter("v189_add_service_id_column_to_artifact_bundles",
            tableExists("artifact_bundles"), columnNotExists("artifact_bundles", "source_service_id")), true),

    v190(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("storage_events")
                    .columnName("data")
                    .type(DbColumnType.VARCHAR)
                    .size(1024)
                    .build(),
            new BiPredicate[]{}),
            true),

    v191(SEQ_SYNC, new ScriptFileDbConverter("v191_create_cleanup_run_summary_table", tableNotExists("cleanup_run_summary")), true),

    v192(SEQ_SYNC, new ScriptFileDbConverter("v192_create_nodes_cleaned_table", tableNotExists("nodes_cleaned")), true),

    v193(SEQ_SYNC, new ScriptFileDbConverter("v193_recreate_quartz_task_history_table", columnExists("quartz_task_history", "execution_id")), true),

    v194(SEQ_SYNC, new ScriptFileDbConverter("v194_storage_multipart_uploads_table", tableNotExists("storage_multipart_uploads")), true),

    v195(SEQ_SYNC, new ScriptFileDbConverter("v195_update_node_event_cursor_status"), true),

    v196(SEQ_ASYNC, new SafeIndexConcurrentCreator("node_prop_nuget_partial_idx", "node_props",
            List.of("prop_value"), "CREATE INDEX CONCURRENTLY node_prop_nuget_partial_idx ON node_props ((lower(prop_value))) WHERE lower(prop_key)='nuget.id';",
            dbSpecific(POSTGRESQL),
            indexNotExists("node_props", "node_prop_nuget_partial_idx", List.of("prop_value"))
    ), true),

    v197(SEQ_SYNC, new ScriptFileDbConverter("v197_alter_cleanup_run_summary_table", columnExists("cleanup_run_summary", "estimated_packages_count")), true),

    v198(SEQ_SYNC, new ScriptFileDbConverter("v198_create_policies_table", tableNotExists("policy")), true),

    v199(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("cleanup_run_summary")
                    .columnName("total_binary_size")
                    .type(DbColumnType.BIGINT)
                    .defaultValue(0)
                    .notNull(true)
                    .build(),
            new BiPredicate[]{}), true),

    v200(SEQ_SYNC, alterColumnSize("node_event_priorities", "path", 1344), true),

    v201(SEQ_SYNC, new ScriptFileDbConverter("v201_create_config_history_table",
            tableNotExists("config_history")), false),

    v202(SEQ_SYNC, new ScriptFileDbConverter("v202_create_version_history_table",
            tableNotExists("version_history")), false),
    v203(SEQ_SYNC, new ScriptFileDbConverter("v203_alter_version_history_table",
            columnNotExists("version_history", "active")), true),
    v204(SEQ_SYNC, new ScriptFileDbConverter("v204_metadata_service_rollback_blocker"), false),
    v205(SEQ_SYNC, new ScriptFileDbConverter("v205_alter_trusted_keys_table",
            columnNotExists("trusted_keys", "key_type")), true),

    v206(SEQ_ASYNC, new ScriptFileDbConverter("v206_nodes_add_index_repo_created",
            dbSpecific(ORACLE, MARIADB, MYSQL, DERBY),
            indexNotExists("nodes", "nodes_repo_created_idx", List.of("repo", "created"))), true),

    v207(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_repo_created_idx", "nodes", List.of("repo", "created"),
            dbSpecific(POSTGRESQL)), true),

    v226(SEQ_ASYNC, new ScriptFileDbConverter("v226_nodes_add_index_repo_created_for_mssql_enterprise",
            dbSpecific(MSSQL), indexNotExists("nodes", "nodes_repo_created_idx", List.of("repo", "created")),
            enterpriseEdition()), true),

    v227(SEQ_ASYNC, new ScriptFileDbConverter("v227_nodes_add_index_repo_created_for_mssql_non_enterprise",
            dbSpecific(MSSQL), indexNotExists("nodes", "nodes_repo_created_idx", List.of("repo", "created")),
            enterpriseEdition().negate()), true),

    v208(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),
    v209(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),

    v210(SEQ_ASYNC, new ScriptFileDbConverter("v210_alter_nodes_cleaned_table",
        foreignKeyExists("nodes_cleaned", "nodes_cleaned_cleanup_run_summary_fk")), true),

    v211(SEQ_ASYNC, new ScriptFileDbConverter("v211_alter_nodes_cleaned_table",
        dbSpecific(ORACLE, MYSQL, MARIADB, DERBY), indexNotExists("nodes_cleaned", "nodes_cleaned_policy_key_policy_run_id_idx", List.of("policy_key", "policy_run_id"))), true),

    v212(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_cleaned_policy_key_policy_run_id_idx", "nodes_cleaned", List.of("policy_key", "policy_run_id"),
        dbSpecific(POSTGRESQL)), true),

    v228(SEQ_ASYNC, new ScriptFileDbConverter("v228_alter_nodes_cleaned_table_for_mssql_enterprise",
        dbSpecific(MSSQL), indexNotExists("nodes_cleaned", "nodes_cleaned_policy_key_policy_run_id_idx", List.of("policy_key", "policy_run_id")),
        enterpriseEdition()), true),

    v229(SEQ_ASYNC, new ScriptFileDbConverter("v229_alter_nodes_cleaned_table_for_mssql_non_enterprise",
        dbSpecific(MSSQL), indexNotExists("nodes_cleaned", "nodes_cleaned_policy_key_policy_run_id_idx", List.of("policy_key", "policy_run_id")),
        enterpriseEdition().negate()), true),

    v213(SEQ_SYNC, new ScriptFileDbConverter("v213_create_retention_run_summary_table", tableNotExists("retention_run_summary")), true),

    v214(SEQ_SYNC, new ScriptFileDbConverter("v214_create_ui_session_v2_table",
            tableNotExists("UI_SESSION_V2")), true),
    v215(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("cleanup_run_summary")
            .columnName("run_config")
            .type(DbColumnType.BLOB)
            .notNull(false)
            .build(), new BiPredicate[]{})
    , true),

    v216(SEQ_ASYNC, new ScriptFileDbConverter("skip_version"), true),

    v217(SEQ_SYNC, new ScriptFileDbConverter("v204_metadata_service_rollback_blocker"), false),

    v218(SEQ_SYNC, addColumn(ColumnDefinition.builder()
            .tableName("retention_run_summary")
            .columnName("run_config")
            .type(DbColumnType.BLOB)
            .notNull(false)
            .build(), new BiPredicate[]{})
    , true),

    /**
     * delete 'nodes_repo_path_checksum' index
     * Sync with script created in v30
     */
    v219(SEQ_ASYNC, dropIndex("nodes", "nodes_repo_path_checksum", List.of("repo_path_checksum"),
                        new BiPredicate[]{indexExists("nodes", "nodes_repo_path_checksum", List.of("repo_path_checksum"))}),
            true),

    v220(SEQ_SYNC, new ScriptFileDbConverter("v220_create_build_release_bundles_table",
            tableNotExists("build_release_bundles")), true),

    v221(SEQ_SYNC, alterColumnSize("build_dependencies", "dependency_scopes", 4000),
            true
    ),

    /* ================== Artifactory Archive Index cleanup converters  ================== */

    v222(SEQ_ASYNC, new ArchiveIndexCleanupDBConvertor("v222_cleanup_archive_index_tables",
            tableExists("indexed_archives_entries"), tableExists("indexed_archives"),
            tableExists("archive_paths"), tableExists("archive_names")),
            true),

    v223(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("builds")
                    .columnName("immutable")
                    .type(DbColumnType.SMALLINT)
                    .defaultValue(null)
                    .build(),
            new BiPredicate[]{}),
            true
    ),

    v224(SEQ_SYNC, new ScriptFileDbConverter("v204_metadata_service_rollback_blocker"), false),

    v225(SEQ_SYNC, alterColumnSize("artifact_bundles", "version", 255), true),

    /**
     * create new repository_stats table
     */
    v230(SEQ_SYNC, new ScriptFileDbConverter("v230_create_repository_stats_table", tableNotExists("repository_stats")), true),

    v231(SEQ_SYNC, dropTable("repository_stats", new BiPredicate[]{}), true),

    v232(SEQ_SYNC, new ScriptFileDbConverter("v232_create_repository_stats_table",
            tableNotExists("repository_stats")), true),

    v233(SEQ_SYNC, new ScriptFileDbConverter("v233_create_traffic_summary_table",
            tableNotExists("traffic_summary")), true),

    v234(SEQ_ASYNC, new SafeIndexConcurrentCreator("repo_build_name_date_idx", "builds",
            List.of("repo", "build_name", "build_date"),
            dbSpecific(POSTGRESQL),
            indexNotExists("builds", "repo_build_name_date_idx", List.of("repo", "build_name", "build_date"))), true),

    v235(SEQ_ASYNC, new ScriptFileDbConverter("v235_builds_add_index_build_name_repo_date",
            dbSpecific(ORACLE, MARIADB, MYSQL, MSSQL), indexNotExists("builds", "repo_build_name_date_idx", List.of("repo", "build_name", "build_date"))), true),

    v236(SEQ_ASYNC, createIndex("builds", "repo_build_name_date_idx",
            List.of("repo", "build_name", "build_date"), new BiPredicate[]{dbSpecific(DERBY), indexNotExists("builds", "repo_build_name_date_idx", List.of("repo", "build_name", "build_date"))}), true),

    /**
     * create distributed_blocking_locks
     */
    v237(SEQ_SYNC, new ScriptFileDbConverter("v237_create_distributed_blocking_locks_table",
            tableNotExists("distributed_blocking_locks")), true),

    v238(SEQ_SYNC, addColumn(ColumnDefinition.builder()
                    .tableName("nodes_cleaned")
                    .columnName("metadata")
                    .type(DbColumnType.BLOB)
                    .notNull(false)
                    .build(),
            new BiPredicate[]{}),
            true
    ),

    /**
     * Create grid_topology table
     */
    v239(SEQ_SYNC, new ScriptFileDbConverter("v239_create_grid_topology_table",
            tableNotExists("grid_topology")), true),

    v240(SEQ_SYNC, new ScriptFileDbConverter("v240_create_project_storage_cache_table",
            tableNotExists("storage_cache")), true),

    v241(SEQ_ASYNC, new SafeIndexConcurrentCreator("nodes_pom_files_idx", "nodes",
            List.of("repo", "depth", "node_path varchar_pattern_ops"),
            "CREATE INDEX CONCURRENTLY nodes_pom_files_idx ON nodes (repo, depth, node_path varchar_pattern_ops) WHERE node_name LIKE '%.pom' ;",
            dbSpecific(POSTGRESQL),
            indexNotExists("nodes", "nodes_pom_files_idx", List.of("repo", "depth", "node_path varchar_pattern_ops"))), true),

    v242(SEQ_SYNC, new ScriptFileDbConverter("v242_create_nodes_view",
            dbSpecific(POSTGRESQL), viewNotExists("nodes_view")), true),

    v243(SEQ_SYNC, new ScriptFileDbConverter("v243_create_repos_view",
            dbSpecific(POSTGRESQL), viewNotExists("repos_view")), true),

    v244(SEQ_ASYNC, new SafeIndexConcurrentCreator("node_events_timestamp_event_id_type_idx", "node_events",
            List.of("timestamp", "event_id", "event_type"),
            dbSpecific(POSTGRESQL),
            indexNotExists("node_events", "node_events_timestamp_event_id_type_idx", List.of("timestamp", "event_id", "event_type"))), true),

    v245(SEQ_ASYNC, new DropIndexConcurrentlyConvertor("node_events_full_idx", "node_events",
            List.of("timestamp", "event_id", "event_type", "path"), indexExists("node_events", "node_events_full_idx", List.of("timestamp", "event_id", "event_type", "path")),
            dbSpecific(POSTGRESQL)), true),

    v246(SEQ_ASYNC, new ScriptFileDbConverter("v246_create_optimized_node_events_index",
            indexNotExists("node_events", "node_events_timestamp_event_id_type_idx", List.of("timestamp", "event_id", "event_type")),
            dbSpecific(MYSQL, MARIADB, ORACLE, DERBY, MSSQL)), true),

    v247(SEQ_ASYNC, dropIndex("node_events", "node_events_full_idx", List.of("timestamp", "event_id", "event_type", "path"),
            new BiPredicate[]{indexExists("node_events", "node_events_full_idx", List.of("timestamp", "event_id", "event_type", "path")),
            dbSpecific(MYSQL, MARIADB, ORACLE, DERBY, MSSQL)}), true),

    v248(SEQ_SYNC, new StatementDbConverter("DROP VIEW nodes_view;",
            "removes old view before recreating a fixed one in the next converter",
            new BiPredicate[]{dbSpecific(POSTGRESQL),
                    viewExists("nodes_view")}),
            true),

    v249(SEQ_SYNC, new ScriptFileDbConverter("v249_fix_nodes_view_dot_path",
            dbSpecific(POSTGRESQL), viewNotExists("nodes_view")), true),

    v250(SEQ_SYNC, new ScriptFileDbConverter("v250_create_remote_repo_stats_hourly_table",
            tableNotExists("remote_repo_stats_hourly")), true),

    v251(SEQ_SYNC, new ScriptFileDbConverter("v251_create_remote_repo_stats_daily_table",
            tableNotExists("remote_repo_stats_daily")), true),

    v252(SEQ_SYNC, new ScriptFileDbConverter("v252_create_remote_repo_stats_status_table",
            tableNotExists("remote_repo_stats_status")), true),
    v253(SEQ_SYNC, new ScriptFileDbConverter("v253_create_repo_traffic_hourly_table",
            tableNotExists("repo_traffic_hourly")), true),
    v254(SEQ_SYNC, new ScriptFileDbConverter("v254_create_repo_traffic_daily_table",
            tableNotExists("repo_traffic_daily")), true),
    ;

    @VisibleForTesting
    final ArtifactoryServiceVersionProvider applyFromVersion;
    private final ConverterExecutionType type;
    private final DbConverter converter;
    @Getter
    private final boolean backwardCompatible;

    ArtifactoryDBVersion(ConverterExecutionType type, DbConverter converter, boolean backwardCompatible) {
        this(type, converter, null, backwardCompatible);
    }

    ArtifactoryDBVersion(ConverterExecutionType type, DbConverter converter, ArtifactoryServiceVersionProvider artifactoryVersion, boolean backwardCompatible) {
        this.type = type;
        this.converter = converter;
        this.applyFromVersion = artifactoryVersion;
        this.backwardCompatible = backwardCompatible;
    }

    public static DbVersion[] get(ConverterExecutionType... execTypes) {
        Set<ConverterExecutionType> filter = execTypes.length > 0 ? Stream.of(execTypes).collect(Collectors.toSet()) :
                Stream.of(ConverterExecutionType.values()).collect(Collectors.toSet());
        return Stream.of(values())
                .filter(version -> filter.contains(version.type()))
                .sorted(Comparator.comparing(Enum::ordinal))
                .toArray(DbVersion[]::new);
    }

    public static DbVersion[] getAlreadyApplied(CompoundVersionDetails sourceArtifactory, ConverterExecutionType... execTypes) {
        Set<ConverterExecutionType> filter = execTypes.length > 0 ? Stream.of(execTypes).collect(Collectors.toSet()) :
                Stream.of(ConverterExecutionType.values()).collect(Collectors.toSet());
        return Stream.of(ArtifactoryDBVersion.values())
                .filter(version -> filter.contains(version.type()))
                .filter(version -> version.isAlreadyApplied(sourceArtifactory))
                .sorted(Comparator.comparing(Enum::ordinal))
                .toArray(DbVersion[]::new);
    }

    @Override
    public String version() {
        return name();
    }

    public String description() {
        return converter.description();
    }

    public ConverterExecutionType type() {
        return type;
    }

    @Override
    public DbConverter converter() {
        return converter;
    }

    public boolean isAlreadyApplied(CompoundVersionDetails sourceArtifactory) {
        return applyFromVersion != null && sourceArtifactory.getVersion().after(applyFromVersion.get());
    }

    public String systemVersion() {
        return Optional.ofNullable(applyFromVersion)
                .map(ArtifactoryServiceVersionProvider::get)
                .map(ArtifactoryServiceVersion::getVersion).orElse("");
    }

    public static List<ArtifactoryDBVersion> getByVersions(List<String> versions) {
        return Arrays.stream(values())
                .filter(dbVersion -> versions.contains(dbVersion.version()))
                .toList();
    }
}
