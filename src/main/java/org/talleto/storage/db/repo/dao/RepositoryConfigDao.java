/*
 * Reads and writes rows of the repository_config table. Insert, update and select statements are
 * built once as static strings from the column-name constants, so each parameter array must follow
 * COLUMNS order. Generic paging, finding and deleting go through SqlDaoHelper, which maps rows
 * with the full-row mapper. Direct statements go through ArtifactoryJdbcHelper. Most key and
 * summary selects also pass QueryControls, which carry a network timeout and an optional fetch
 * size. Dialect-specific queries, such as the check against the nodes table, are assembled with
 * QueryWriter for the configured database type.
 */
package org.talleto.storage.db.repo.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.storage.DbType;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.SqlDaoHelper;
import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class RepositoryConfigDao {
    /**
     * Bound to this table, the full-row mapper and the configured batch size, so every row it
     * returns carries all seven columns.
     */
    private final SqlDaoHelper<DbRepositoryConfig> daoHelper;
    private final ArtifactoryJdbcHelper jdbcHelper;
    /**
     * Built once in the constructor. The basic-config listing, both key listings, findKeysFromSet
     * and findAllReposThatDoNotExistInNodes pass it, but getAllReleaseBundlesV2RepoKeys does not.
     */
    private final QueryControls controls;
    private final ArtifactoryDbProperties dbProperties;

    public static final String REPO_CONFIG_TABLE = "repository_config";
    public static final String REPO_KEY_COLUMN = "repository_key";
    public static final String TYPE_COLUMN = "type";
    public static final String PACKAGE_TYPE_COLUMN = "package_type";
    public static final String REVISION_COLUMN = "revision";
    public static final String CREATED_COLUMN = "created";
    public static final String MODIFIED_COLUMN = "modified";
    public static final String CONFIG_BLOB_COLUMN = "config_blob";

    /**
     * The order here fixes the parameter order for insert, bulkInsert and the update statement,
     * and its length (7) must match the placeholder count in INSERT_REPO_SQL.
     */
    private static final String[] COLUMNS = new String[]{
            REPO_KEY_COLUMN,
            TYPE_COLUMN,
            PACKAGE_TYPE_COLUMN,
            REVISION_COLUMN,
            CREATED_COLUMN,
            MODIFIED_COLUMN,
            CONFIG_BLOB_COLUMN
    };

    /**
     * This yields "repository_config
     * (repository_key,type,package_type,revision,created,modified,config_blob)", which serves as
     * the target of both single and paginated inserts.
     */
    private static final String TABLE_NAME_AND_FIELDS = REPO_CONFIG_TABLE + " (" + String.join(",", COLUMNS) + ")";

    /**
     * The created column is dropped, so an update never overwrites the creation time. That leaves
     * six "column = ?" entries.
     */
    private static final List<String> COLUMNS_AS_UPDATE_SET = Arrays.stream(COLUMNS)
            .filter(column -> !column.equals(CREATED_COLUMN))
            .map(column -> column + " = ?")
            .collect(Collectors.toList());

    private static final String INSERT_REPO_SQL = "INSERT INTO " + TABLE_NAME_AND_FIELDS + " VALUES(?, ?, ?, ?, ?, ?, ?)";

    /**
     * This gives seven placeholders: six SET values in COLUMNS order without created, then the key
     * again for the WHERE clause.
     */
    private static final String UPDATE_REPO_CONFIG_SQL = "UPDATE " + REPO_CONFIG_TABLE + " SET " + String.join(", ", COLUMNS_AS_UPDATE_SET) +
            " WHERE " + REPO_KEY_COLUMN + " = ?";

    private static final String DELETE_REPO_SQL = "DELETE FROM " + REPO_CONFIG_TABLE + " WHERE " + REPO_KEY_COLUMN + " = ?";
    private static final String REPO_EXISTS_SQL = "SELECT count(1) FROM " + REPO_CONFIG_TABLE + " WHERE " + REPO_KEY_COLUMN + " = ?";
    /**
     * The IN list holds a single '#' token rather than '?' placeholders, and findKeysFromSet
     * passes the whole key set as its one argument.
     */
    private static final String REPO_KEYS_EXISTS_SQL = "SELECT " + REPO_KEY_COLUMN + " FROM " + REPO_CONFIG_TABLE + " WHERE repository_key IN (#)";

    /**
     * This lighter projection leaves out revision, created and the config blob, so listings avoid
     * reading blobs.
     */
    private static final String[] BASIC_COLUMNS = new String[]{
            REPO_KEY_COLUMN,
            TYPE_COLUMN,
            PACKAGE_TYPE_COLUMN,
            MODIFIED_COLUMN
    };

    private static final String SELECT_BASIC_REPO_SQL = "SELECT " + String.join(",", BASIC_COLUMNS) + " FROM " + REPO_CONFIG_TABLE;

    @Autowired
    public RepositoryConfigDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
        // The batch size read here also bounds how many rows bulkInsert hands to the helper per
        // paginated step.
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(), REPO_CONFIG_TABLE,
                this::getFullDbRepoConfigFromResultSet, ConstantValues.repoConfigDbBatchSize.getInt());

        QueryControls.QueryControlsBuilder controlsBuilder = QueryControls.builder()
                .networkTimeout(ConstantValues.repoConfigCacheSyncKeysDbQueryTimeout.getInt());

        // The fetch size is set only when the configured value is positive. At 0 or below the
        // builder keeps its own default.
        if (ConstantValues.repositoryDbFetchFetchSize.getInt() > 0) {
            controlsBuilder.fetchSize(ConstantValues.repositoryDbFetchFetchSize.getInt());
        }

        this.controls = controlsBuilder.build();
        this.dbProperties = dbProperties;
    }

    /**
     * Inserts a single repo config
     *
     * @param dbRepositoryConfig entity to insert
     */
    public void insert(DbRepositoryConfig dbRepositoryConfig) throws SQLException {
        // Arguments follow COLUMNS order, and the created and modified values are stored as given.
        jdbcHelper.executeUpdate(INSERT_REPO_SQL, dbRepositoryConfig.getKey(), dbRepositoryConfig.getType(),
                dbRepositoryConfig.getPackageType(), dbRepositoryConfig.getRevision(), dbRepositoryConfig.getCreated(),
                dbRepositoryConfig.getModified(), dbRepositoryConfig.getRepositoryInfoBlob());
    }

    /**
     * Insert list of configs (bulk insert)
     *
     * @param dbRepositoryConfigs list of configs to insert
     */
    public void bulkInsert(List<DbRepositoryConfig> dbRepositoryConfigs) throws SQLException {
        // Each config becomes a stream of seven values in COLUMNS order. COLUMNS.length tells the
        // helper how many values make up one row.
        daoHelper.paginationCreate(
                TABLE_NAME_AND_FIELDS,
                COLUMNS.length,
                dbRepositoryConfig ->
                        Stream.of(
                                dbRepositoryConfig.getKey(),
                                dbRepositoryConfig.getType(),
                                dbRepositoryConfig.getPackageType(),
                                dbRepositoryConfig.getRevision(),
                                dbRepositoryConfig.getCreated(),
                                dbRepositoryConfig.getModified(),
                                dbRepositoryConfig.getRepositoryInfoBlob()
                        ),
                dbRepositoryConfigs.toArray(new DbRepositoryConfig[0])
        );
    }

    /**
     * Update list of configs (bulk update)
     *
     * @param dbRepositoryConfigs list of configs to update
     */
    public void bulkUpdate(List<DbRepositoryConfig> dbRepositoryConfigs) throws SQLException {
        // Each config gets one parameter array, and all of them go into a single bulk execution of
        // the update statement. A key with no existing row matches nothing and is not inserted.
        List<Object[]> listOfParams = new ArrayList<>();
        for (DbRepositoryConfig dbRepositoryConfig : dbRepositoryConfigs) {
            Object[] params = dbRepositoryConfigToUpdateParams(dbRepositoryConfig);
            listOfParams.add(params);
        }
        jdbcHelper.executeBulkUpdate(UPDATE_REPO_CONFIG_SQL, listOfParams);
    }

    /**
     * Fetches a repository config by its key
     *
     * @param repoKey repo key
     * @return repository config whose repository key matches the one specified
     */
    public Optional<DbRepositoryConfig> findRepositoryByKey(String repoKey) throws SQLException {
        // Only the first matching row is returned, mapped with the full-row mapper. With no match
        // the Optional is empty.
        return daoHelper.findFirstByProperty(REPO_KEY_COLUMN, repoKey);
    }

    /**
     * Updates a single repository config
     *
     * @param dbRepositoryConfig the repository config object to update
     */
    public void update(DbRepositoryConfig dbRepositoryConfig) throws SQLException {
        // This uses the same parameter layout as bulkUpdate, so the created column stays
        // untouched.
        jdbcHelper.executeUpdate(UPDATE_REPO_CONFIG_SQL, dbRepositoryConfigToUpdateParams(dbRepositoryConfig));
    }

    /**
     * Deletes a single repository config
     *
     * @param repoKey repository key (id) to delete
     * @return number of deleted
     */
    public int delete(String repoKey) throws SQLException {
        return daoHelper.deleteByProperty(REPO_KEY_COLUMN, repoKey);
    }

    /**
     * Delete list of configs (bulk delete)
     *
     * @param repoKeys keys of the repositories to delete
     */
    public void bulkDelete(List<String> repoKeys) throws SQLException {
        // Each key is wrapped in its own one-element array, so the bulk call runs the delete once
        // per key.
        List<Object[]> listOfParams = new ArrayList<>();
        for (String repoKey : repoKeys) {
            Object[] params = new Object[]{repoKey};
            listOfParams.add(params);
        }
        jdbcHelper.executeBulkUpdate(DELETE_REPO_SQL, listOfParams);
    }

    /**
     * Checks whether a repository configuration row exists
     *
     * @param repoKey repo key
     * @return true if repo exists
     */
    public boolean exists(String repoKey) throws SQLException {
        // Keys are expected to be unique. A count above 1 is only logged, and the method still
        // returns true.
        int count = jdbcHelper.executeSelectCount(REPO_EXISTS_SQL, repoKey);
        if (count > 1) {
            log.warn("Unexpected repositories count for repository key: '{}' - {}", repoKey, count);
        }
        return count > 0;
    }

    /**
     * Fetches all repository configs
     *
     * @return all repository config objects
     */
    public List<DbRepositoryConfig> getAll() throws SQLException {
        return daoHelper.getAll();
    }

    /**
     * Find all the repositories that match the given repository keys with pagination.
     *
     * @param repoKeys Repository keys to verify against
     * @return Set of repositories that match the given keys
     * @throws SQLException any errors
     */
    public Set<DbRepositoryConfig> findByKeysWithPagination(Set<String> repoKeys) throws SQLException {
        // This selects every column for keys in the set and maps them with the full-row mapper.
        // Set.copyOf returns an unmodifiable set.
        return Set.copyOf(daoHelper.findByMultiColumnAndInClauseWithPagination("*", REPO_CONFIG_TABLE, List.of(), List.of(), REPO_KEY_COLUMN, repoKeys));
    }

    /**
     * Delete all rows from repository_config table
     *
     * @return num of deleted rows
     */
    public int deleteAll() throws SQLException {
        return daoHelper.deleteAll();
    }

    /**
     * Counts the number of config rows
     *
     * @return number of rows in the table
     */
    public int countAll() throws SQLException {
        return daoHelper.executeCount("SELECT COUNT(*) FROM " + REPO_CONFIG_TABLE);
    }

    /**
     * Rows are mapped by column name, so this works whatever column order the select uses. It is
     * the mapper for every SqlDaoHelper lookup.
     */
    private DbRepositoryConfig getFullDbRepoConfigFromResultSet(ResultSet resultSet) throws SQLException {
        DbRepositoryConfig dbRepositoryConfig = new DbRepositoryConfig();
        dbRepositoryConfig.setKey(resultSet.getString(REPO_KEY_COLUMN));
        dbRepositoryConfig.setType(resultSet.getString(TYPE_COLUMN));
        dbRepositoryConfig.setPackageType(resultSet.getString(PACKAGE_TYPE_COLUMN));
        dbRepositoryConfig.setRevision(resultSet.getLong(REVISION_COLUMN));
        dbRepositoryConfig.setCreated(resultSet.getLong(CREATED_COLUMN));
        dbRepositoryConfig.setModified(resultSet.getLong(MODIFIED_COLUMN));
        dbRepositoryConfig.setRepositoryInfoBlob(resultSet.getBytes(CONFIG_BLOB_COLUMN));

        return dbRepositoryConfig;
    }

    /**
     * Only the four BASIC_COLUMNS are read. Revision, created and the blob are left unset, so
     * these objects must not be saved back as full configs.
     */
    private DbRepositoryConfig getBasicDbRepoConfigFromResultSet(ResultSet resultSet) throws SQLException {
        DbRepositoryConfig dbRepositoryConfig = new DbRepositoryConfig();
        dbRepositoryConfig.setKey(resultSet.getString(REPO_KEY_COLUMN));
        dbRepositoryConfig.setType(resultSet.getString(TYPE_COLUMN));
        dbRepositoryConfig.setPackageType(resultSet.getString(PACKAGE_TYPE_COLUMN));
        dbRepositoryConfig.setModified(resultSet.getLong(MODIFIED_COLUMN));

        return dbRepositoryConfig;
    }

    /**
     * Values follow UPDATE_REPO_CONFIG_SQL: six SET values, then the key a second time for the
     * WHERE clause.
     */
    private Object[] dbRepositoryConfigToUpdateParams(DbRepositoryConfig dbRepositoryConfig) {
        return new Object[]{
                dbRepositoryConfig.getKey(),
                dbRepositoryConfig.getType(),
                dbRepositoryConfig.getPackageType(),
                dbRepositoryConfig.getRevision(),
                // the created date is left unchanged on update
                dbRepositoryConfig.getModified(),
                dbRepositoryConfig.getRepositoryInfoBlob(),
                dbRepositoryConfig.getKey()};
    }

    /**
     * The result is a HashSet, so order is lost, and rows that compare equal are stored once.
     */
    public Set<DbRepositoryConfig> getAllBasicRepoConfigs() throws SQLException {
        Set<DbRepositoryConfig> data = new HashSet<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(controls, SELECT_BASIC_REPO_SQL)) {
            while (resultSet.next()) {
                data.add(getBasicDbRepoConfigFromResultSet(resultSet));
            }
        }
        return data;
    }

    /**
     * The type column must match exactly. Matching rows come back fully mapped.
     */
    public Collection<DbRepositoryConfig> findRepositoriesByDetailsType(String type) throws SQLException {
        return daoHelper.findAllByProperty(TYPE_COLUMN, type);
    }

    /**
     * @param repoKeys A set of repo keys to verify against db
     * @return A subset of parameter that exists in the database.
     * @throws SQLException any errors
     */
    public Set<String> findKeysFromSet(Set<String> repoKeys) throws SQLException {
        Set<String> keys = new HashSet<>();
        // Keys absent from the table are simply missing from the result. An input key that is not
        // found raises no error.
        try (ResultSet resultSet = jdbcHelper.executeSelect(controls, REPO_KEYS_EXISTS_SQL, repoKeys)) {
            while (resultSet.next()) {
                keys.add(resultSet.getString(1));
            }
        }
        return keys;
    }

    public Set<String> getAllRepoKeys() throws SQLException {
        Set<String> keys = new HashSet<>();
        // This reads column 1 by index, which is the key column of this single-column select.
        try (ResultSet resultSet = jdbcHelper.executeSelect(controls, "SELECT " + REPO_KEY_COLUMN + " FROM " + REPO_CONFIG_TABLE)) {
            while (resultSet.next()) {
                keys.add(resultSet.getString(1));
            }
        }
        return keys;
    }

    /**
     * This returns keys whose type is not the release-bundle details type but whose package type
     * is the release-bundles repo type. It runs without the shared QueryControls.
     */
    public Set<String> getAllReleaseBundlesV2RepoKeys() throws SQLException {
        DbType dbType = dbProperties.getDbType();
        QueryWriter query = new QueryWriter(dbType);
        query.select(REPO_KEY_COLUMN)
                .from(REPO_CONFIG_TABLE)
                .where(TYPE_COLUMN + " != ? AND " + PACKAGE_TYPE_COLUMN + " = ?");

        Set<String> keys = new HashSet<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query.build(), RepoDetailsType.RELEASE_BUNDLE.typeNameLowercase(),
                RepoType.ReleaseBundles.getType())) {
            while (resultSet.next()) {
                keys.add(resultSet.getString(1));
            }
        }
        return keys;
    }

    /**
     * An inner UNION collects two sets of names from configs whose modified value is strictly
     * greater than modifiedInRange. The first set is the keys of non-remote configs. The second is
     * a name built from each remote key and "-cache". For example, with modifiedInRange 1000, a
     * row modified at 1000 is skipped and one at 1001 is kept. The outer query then keeps only
     * names with no nodes row whose repo equals the name and whose node_path and node_name are
     * both '.'. UNION drops duplicate names.
     */
    public Set<String> findAllReposThatDoNotExistInNodes(long modifiedInRange) throws SQLException {
        DbType dbType = dbProperties.getDbType();
        QueryWriter query = new QueryWriter(dbType);

        query.select(REPO_KEY_COLUMN)
                .from(" ( " + getSelectAllReposQuery(dbType, modifiedInRange) + " UNION " + getSelectCacheReposQuery(dbType, modifiedInRange) + " ) inner_query")
                .where("NOT EXISTS ( " + new QueryWriter(dbType).select("1").from("nodes").where("inner_query.repository_key = nodes.repo AND node_path = '.' AND node_name = '.'").build() + " )");

        Set<String> keys = new HashSet<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(controls, query.build())) {
            while (resultSet.next()) {
                keys.add(resultSet.getString(1));
            }
        }
        return keys;
    }

    /**
     * The derived column must stay named repository_key, because the outer NOT EXISTS clause
     * refers to inner_query.repository_key.
     */
    private String getSelectCacheReposQuery(DbType dbType, long modifiedInRange) {
        return new QueryWriter(dbType).select(REPO_KEY_COLUMN).concat("-cache", REPO_KEY_COLUMN)
                .from(REPO_CONFIG_TABLE)
                .where(TYPE_COLUMN + " = '" + RepoDetailsType.REMOTE.typeNameLowercase() + "' AND " + MODIFIED_COLUMN + " > " + modifiedInRange).build();
    }

    /**
     * This complements the cache query: it uses <> on the same remote type name, so each config
     * row feeds exactly one half of the UNION.
     */
    private String getSelectAllReposQuery(DbType dbType, long modifiedInRange) {
        return new QueryWriter(dbType).select(REPO_KEY_COLUMN).from(REPO_CONFIG_TABLE)
                .where(TYPE_COLUMN + " <> '" + RepoDetailsType.REMOTE.typeNameLowercase() + "' AND " + MODIFIED_COLUMN + " > " + modifiedInRange).build();
    }
}
