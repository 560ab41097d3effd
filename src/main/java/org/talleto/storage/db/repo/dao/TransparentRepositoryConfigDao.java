/*
 * Reads and writes repository config rows in the transparent_repo_config table through a shared
 * JDBC helper. Single-row methods bind their parameters by position into fixed SQL strings. Bulk
 * methods build one parameter array per item for a batched update. findByKeys hands an IN-clause
 * lookup to a generic helper that the constructor builds. Full-row reads map through
 * fromResultSet, while the streaming read uses a four-column projection with its own mapper.
 * findByKey, getAll and findAllKeysLowerCase close their result sets with try-with-resources,
 * whereas the stream leaves its result set open for the consumer.
 */
package org.talleto.storage.db.repo.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.repo.entity.DbRepoKeyConfigBlob;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.util.ArtifactoryDbUtils;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.common.ResultSetStream;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO for transparent repository configs, stored in the transparent_repo_config table.
 */
@Slf4j
@Repository
public class TransparentRepositoryConfigDao {
    /**
     * The column order here fixes the order of the values that insert and bulkInsert pass.
     * Changing one without the other would bind values to the wrong columns.
     */
    private static final String INSERT_SQL =
            "INSERT INTO transparent_repo_config " +
                    "(repository_key, type, package_type, revision, created, modified, config_blob) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?)";

    private static final String SELECT_BY_KEY_SQL =
            "SELECT repository_key, type, package_type, revision, created, modified, config_blob " +
                    "FROM transparent_repo_config WHERE repository_key = ?";

    private static final String SELECT_ALL_SQL =
            "SELECT repository_key, type, package_type, revision, created, modified, config_blob " +
                    "FROM transparent_repo_config";

    // Same projection as SELECT_ALL_SQL minus created/modified/revision.
    private static final String SELECT_KEY_AND_BLOB_SQL =
            "SELECT repository_key, type, package_type, config_blob " +
                    "FROM transparent_repo_config";

    /**
     * Lowercasing happens in the database, so findAllKeysLowerCase does no case conversion in
     * Java.
     */
    private static final String SELECT_ALL_KEYS_LOWER_SQL =
            "SELECT LOWER(repository_key) FROM transparent_repo_config";

    /**
     * Counts rows instead of selecting them, which lets existsByKey detect and log more than one
     * row for a key.
     */
    private static final String EXISTS_SQL =
            "SELECT count(1) FROM transparent_repo_config WHERE repository_key = ?";

    private static final String EXISTS_IGNORE_CASE_SQL =
            "SELECT count(1) FROM transparent_repo_config WHERE LOWER(repository_key) = LOWER(?)";

    /**
     * The key is the last placeholder because it sits in the WHERE clause, so update passes
     * config.getKey() last. The key itself is never changed.
     */
    private static final String UPDATE_SQL =
            "UPDATE transparent_repo_config " +
                    "SET type = ?, package_type = ?, revision = ?, modified = ?, config_blob = ? " +
                    "WHERE repository_key = ?";

    private static final String DELETE_SQL =
            "DELETE FROM transparent_repo_config WHERE repository_key = ?";

    /**
     * The table and key column names are shared with the generic helper and findByKeys. The key
     * column is also read by both row mappers.
     */
    private static final String TRANSPARENT_REPO_CONFIG_TABLE = "transparent_repo_config";

    private static final String REPO_KEY_COLUMN = "repository_key";

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbRepositoryConfig> daoHelper;
    /**
     * Query controls used only by streamKeyAndConfigBlob and built once in the constructor.
     */
    private final QueryControls gridStreamingControls;

    @Autowired
    public TransparentRepositoryConfigDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
        // The generic helper receives fromResultSet as its row mapper and the configured
        // repo-config batch size, and findByKeys relies on both.
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(),
                TRANSPARENT_REPO_CONFIG_TABLE, this::fromResultSet, ConstantValues.repoConfigDbBatchSize.getInt());
        QueryControls.QueryControlsBuilder gridControlsBuilder = QueryControls.builder();
        // A fetch size is set only for database types that support streaming. For other types the
        // controls keep the builder's defaults.
        if (ArtifactoryDbUtils.isSupportsStreaming(dbProperties.getDbType())) {
            gridControlsBuilder.fetchSize(ConstantValues.gridRepoInventoryStreamFetchSize.getInt());
        }
        this.gridStreamingControls = gridControlsBuilder.build();
    }

    public void insert(DbRepositoryConfig config) throws SQLException {
        jdbcHelper.executeUpdate(INSERT_SQL, config.getKey(), config.getType(), config.getPackageType(),
                config.getRevision(), config.getCreated(), config.getModified(), config.getRepositoryInfoBlob());
    }

    public Optional<DbRepositoryConfig> findByKey(String repoKey) throws SQLException {
        // Only the first matching row is mapped. Try-with-resources closes the result set whether
        // or not a row is found.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_BY_KEY_SQL, repoKey)) {
            if (rs.next()) {
                return Optional.of(fromResultSet(rs));
            }
        }
        return Optional.empty();
    }

    public List<DbRepositoryConfig> getAll() throws SQLException {
        List<DbRepositoryConfig> result = new ArrayList<>();
        // Materializes every row, blobs included, into a single list.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_ALL_SQL)) {
            while (rs.next()) {
                result.add(fromResultSet(rs));
            }
        }
        return result;
    }

    /**
     * Streaming variant of {@link #getAll()}. Returns a {@link Stream} backed by a streamed
     * JDBC result set; a fetch size is set only when the database supports streaming.
     *
     * <p>Selects only repository_key, type, package_type and config_blob, dropping the
     * created/modified/revision columns that {@link #getAll()} also fetches.
     * Caller MUST close the returned stream.</p>
     */
    public Stream<DbRepoKeyConfigBlob> streamKeyAndConfigBlob() throws SQLException {
        // The future is created before the query runs so it can be handed to ResultSetStream as
        // its failure hook.
        CompletableFuture<SQLException> onException = futureBounceSqlExceptionToStorageException();
        ResultSet resultSet = jdbcHelper.executeSelectStreamed(
                gridStreamingControls, SELECT_KEY_AND_BLOB_SQL);
        return ResultSetStream.asStream(resultSet, this::keyAndConfigBlobFromResultSet, onException);
    }

    /**
     * Reads by name only the four columns in SELECT_KEY_AND_BLOB_SQL. fromResultSet cannot be used
     * here because revision, created and modified are not in that projection.
     */
    private DbRepoKeyConfigBlob keyAndConfigBlobFromResultSet(ResultSet resultSet) throws SQLException {
        return new DbRepoKeyConfigBlob(
                resultSet.getString(REPO_KEY_COLUMN),
                resultSet.getString("type"),
                resultSet.getString("package_type"),
                resultSet.getBytes("config_blob"));
    }

    /**
     * When ResultSetStream completes this future with an SQLException, the attached callback
     * throws a StorageException that carries the exception as its cause.
     */
    private CompletableFuture<SQLException> futureBounceSqlExceptionToStorageException() {
        CompletableFuture<SQLException> onException = new CompletableFuture<>();
        onException.thenAccept(e -> {
            throw new StorageException("Failed to stream transparent repository config inventory rows", e);
        });
        return onException;
    }

    /**
     * Returns a lowercase set of all transparent repository keys.
     */
    public Set<String> findAllKeysLowerCase() throws SQLException {
        // The set collapses keys that differ only by case. For example, stored keys "Libs" and
        // "libs" end up as the single entry "libs".
        Set<String> keys = new HashSet<>();
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_ALL_KEYS_LOWER_SQL)) {
            while (rs.next()) {
                keys.add(rs.getString(1));
            }
        }
        return keys;
    }

    public boolean existsByKey(String repoKey) throws SQLException {
        int count = jdbcHelper.executeSelectCount(EXISTS_SQL, repoKey);
        // Any count above 1 is logged but still treated as existing. A count of 2 logs a warning
        // and returns true, and a count of 0 returns false.
        if (count > 1) {
            log.warn("Unexpected transparent repositories count for key: '{}' - {}", repoKey, count);
        }
        return (count > 0);
    }

    public boolean existsByKeyIgnoreCase(String repoKey) throws SQLException {
        // Both sides are lowercased in SQL, so "Libs" matches a stored "libs". No duplicate-count
        // warning is logged here.
        return jdbcHelper.executeSelectCount(EXISTS_IGNORE_CASE_SQL, repoKey) > 0;
    }

    public int update(DbRepositoryConfig config) throws SQLException {
        // Returns the number of rows changed, which is 0 when no row has this key. The created
        // column is left untouched.
        return jdbcHelper.executeUpdate(UPDATE_SQL, config.getType(), config.getPackageType(),
                config.getRevision(), config.getModified(), config.getRepositoryInfoBlob(), config.getKey());
    }

    public int delete(String repoKey) throws SQLException {
        // Returns how many rows were removed, which is 0 if the key was absent.
        return jdbcHelper.executeUpdate(DELETE_SQL, repoKey);
    }

    public void bulkInsert(List<DbRepositoryConfig> configs) throws SQLException {
        // Null or empty input returns early, so no batch is sent.
        if (configs == null || configs.isEmpty()) {
            return;
        }
        List<Object[]> listOfParams = new ArrayList<>(configs.size());
        for (DbRepositoryConfig config : configs) {
            // The order of values in this array must match the column list in INSERT_SQL.
            listOfParams.add(new Object[]{config.getKey(), config.getType(), config.getPackageType(),
                    config.getRevision(), config.getCreated(), config.getModified(), config.getRepositoryInfoBlob()});
        }
        jdbcHelper.executeBulkUpdate(INSERT_SQL, listOfParams);
    }

    public void bulkDelete(List<String> repoKeys) throws SQLException {
        // Uses the same early return as bulkInsert. Each key then becomes a one-element parameter
        // array for DELETE_SQL.
        if (repoKeys == null || repoKeys.isEmpty()) {
            return;
        }
        List<Object[]> listOfParams = new ArrayList<>(repoKeys.size());
        for (String repoKey : repoKeys) {
            listOfParams.add(new Object[]{repoKey});
        }
        jdbcHelper.executeBulkUpdate(DELETE_SQL, listOfParams);
    }

    public List<DbRepositoryConfig> findByKeys(List<String> repoKeys) throws SQLException {
        if (repoKeys == null || repoKeys.isEmpty()) {
            // Null or empty input returns an immutable empty list without querying.
            return List.of();
        }
        // The HashSet drops duplicate keys. The two empty lists add no extra column conditions, so
        // only the IN clause on repository_key filters. The helper maps the rows through
        // fromResultSet.
        return daoHelper.findByMultiColumnAndInClauseWithPagination("*", TRANSPARENT_REPO_CONFIG_TABLE, List.of(), List.of(), REPO_KEY_COLUMN, new HashSet<>(repoKeys));
    }

    private DbRepositoryConfig fromResultSet(ResultSet rs) throws SQLException {
        // Columns are read by name, so any query that returns these seven columns works. getLong
        // yields 0 when revision, created or modified is SQL NULL.
        DbRepositoryConfig config = new DbRepositoryConfig();
        config.setKey(rs.getString(REPO_KEY_COLUMN));
        config.setType(rs.getString("type"));
        config.setPackageType(rs.getString("package_type"));
        config.setRevision(rs.getLong("revision"));
        config.setCreated(rs.getLong("created"));
        config.setModified(rs.getLong("modified"));
        config.setRepositoryInfoBlob(rs.getBytes("config_blob"));
        return config;
    }
}
