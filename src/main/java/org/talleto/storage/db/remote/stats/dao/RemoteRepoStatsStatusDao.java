/*
 * Stores and reads per-status-code request counts for remote repositories in the
 * remote_repo_stats_status table. Writes come in as single entities or lists: insert and
 * insertBatch add new rows, while additiveMerge folds a count into any row with the same key
 * columns. On Postgres that merge is one ON CONFLICT statement; on other databases it tries an
 * insert and, on a key clash, runs an additive UPDATE. The read methods filter by time range and
 * other columns, and all of them turn rows into entities through mapToEntityList.
 * deleteByThresholdTime removes old rows.
 */
package org.talleto.storage.db.remote.stats.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsStatusEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.stereotype.Repository;

/**
 * DAO for {@code remote_repo_stats_status} table.
 * <p>
 * <b>Write modes</b>:
 * <ul>
 *   <li>{@code insertBatch()} — pure INSERT.</li>
 *   <li>{@code additiveMerge()} — MERGE-or-UPDATE. Adds
 *       {@code request_count} to the row at the same
 *       {@code (repository_key, update_time, status_code,
 *       http_method, aggregation_type)} PK.</li>
 * </ul>
 */
@Repository
@Slf4j
public class RemoteRepoStatsStatusDao extends BaseDao {

    /**
     * Used in error messages and in the formatted bulk query; the other statements spell the table
     * name out, so a rename has to touch both.
     */
    private static final String TABLE_NAME = "remote_repo_stats_status";

    /**
     * Read only by additiveMerge to choose between the Postgres upsert and the generic
     * insert-then-update path.
     */
    private final ArtifactoryDbProperties dbProperties;

    public RemoteRepoStatsStatusDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper);
        this.dbProperties = dbProperties;
    }

    /**
     * Pure INSERT for a single record.
     */
    public void insert(RemoteRepoStatsStatusEntity entity) {
        // A null entity is silently skipped, so tryInsert reports success for it; additiveMerge
        // filters null before that happens.
        if (entity == null) {
            return;
        }
        try {
            String sql = """
                    INSERT INTO remote_repo_stats_status
                        (repository_key, repo_package_type, update_time,
                         aggregation_type, status_code, request_count,
                         http_method)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    """;
            // Arguments follow the column list order above; additiveUpdate binds the same values
            // in a different order, so the two must not be edited as one.
            jdbcHelper.executeUpdate(
                    sql,
                    entity.repositoryKey(),
                    entity.repoPackageType(),
                    entity.updateTime(),
                    entity.aggregationType(),
                    entity.statusCode(),
                    entity.requestCount(),
                    entity.httpMethod()
            );
        } catch (SQLException e) {
            // tryInsert inspects this wrapped cause to detect a key clash, so the SQLException
            // must stay attached as the cause.
            throw new StorageException("Failed to insert record into " + TABLE_NAME, e);
        }
    }

    /**
     * Idempotent write that <b>adds</b> {@link RemoteRepoStatsStatusEntity#requestCount()}
     * to an existing row at the same PK, or inserts the row if it
     * doesn't exist. See class javadoc.
     */
    public void additiveMerge(RemoteRepoStatsStatusEntity entity) {
        if (entity == null) {
            return;
        }
        // Both branches leave the row holding the sum of the stored and incoming request_count for
        // the five key columns.
        if (dbProperties.isPostgres()) {
            postgresUpsert(entity);
        } else {
            // Non-Postgres: try INSERT first, fall back to additive
            // UPDATE when the insert fails.
            genericAdditiveMerge(entity);
        }
    }

    private void postgresUpsert(RemoteRepoStatsStatusEntity entity) {
        try {
            // The conflict target must match the unique key on these five columns. EXCLUDED is the
            // row that was proposed. Example: stored count 5 with type "maven", incoming count 3
            // with type "" gives count 8 and keeps "maven", because an empty incoming type never
            // overwrites.
            String sql = """
                    INSERT INTO remote_repo_stats_status
                        (repository_key, repo_package_type, update_time,
                         aggregation_type, status_code, request_count,
                         http_method)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT (repository_key, update_time, status_code,
                                 http_method, aggregation_type)
                    DO UPDATE SET
                        repo_package_type = CASE
                            WHEN EXCLUDED.repo_package_type != ''
                            THEN EXCLUDED.repo_package_type
                            ELSE remote_repo_stats_status.repo_package_type END,
                        request_count = remote_repo_stats_status.request_count
                            + EXCLUDED.request_count
                    """;
            jdbcHelper.executeUpdate(
                    sql,
                    entity.repositoryKey(),
                    entity.repoPackageType(),
                    entity.updateTime(),
                    entity.aggregationType(),
                    entity.statusCode(),
                    entity.requestCount(),
                    entity.httpMethod()
            );
        } catch (SQLException e) {
            throw new StorageException("Failed to upsert record in " + TABLE_NAME, e);
        }
    }

    private void genericAdditiveMerge(RemoteRepoStatsStatusEntity entity) {
        try {
            // Insert is tried first, so a brand-new key costs one statement and an existing key
            // costs two.
            if (!tryInsert(entity)) {
                additiveUpdate(entity);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to additive-merge record in " + TABLE_NAME, e);
        }
    }

    /**
     * Returns {@code true} if INSERT succeeded; {@code false} if it
     * failed on a key clash (caller should call
     * {@link #additiveUpdate(RemoteRepoStatsStatusEntity)}).
     */
    private boolean tryInsert(RemoteRepoStatsStatusEntity entity) {
        try {
            // insert wraps any SQLException in a StorageException, so a clash shows up here rather
            // than as a raw SQLException.
            insert(entity);
            return true;
        } catch (StorageException e) {
            // Only a key clash sends the write to the additive update. Any other failure is
            // rethrown unchanged.
            if (e.getCause() instanceof SQLException sqlException && isUniqueConstraintViolation(sqlException)) {
                log.debug("Duplicate key on insert into {}; falling back to additive update", TABLE_NAME);
                return false;
            }
            throw e;
        }
    }

    private void additiveUpdate(RemoteRepoStatsStatusEntity entity) throws SQLException {
        // Only request_count is changed; unlike the Postgres path, repo_package_type keeps its
        // stored value. The increment is bound first, before the five key columns.
        String sql = """
                UPDATE remote_repo_stats_status SET
                    request_count = request_count + ?
                WHERE repository_key = ? AND update_time = ?
                    AND status_code = ?
                    AND http_method = ? AND aggregation_type = ?
                """;
        jdbcHelper.executeUpdate(
                sql,
                entity.requestCount(),
                entity.repositoryKey(),
                entity.updateTime(),
                entity.statusCode(),
                entity.httpMethod(),
                entity.aggregationType()
        );
    }

    /**
     * Pure INSERT for the batch.
     */
    public void insertBatch(List<RemoteRepoStatsStatusEntity> entities) {
        // Null or empty input does nothing and sends no statements to the database.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Each entity is a separate INSERT, not a JDBC batch. The first failure throws and stops
        // the loop, after earlier rows have already been sent. A duplicate key fails here instead
        // of being merged.
        for (RemoteRepoStatsStatusEntity entity : entities) {
            insert(entity);
        }
    }

    /**
     * Gets status breakdown for a repository within a time range.
     */
    public List<RemoteRepoStatsStatusEntity> getByRepositoryKeyAndTimeRange(
            String repoKey, long startTime, long endTime) {

        try {
            // Both bounds are inclusive, and the newest rows come first, which is the reverse of
            // the bulk query's order.
            String sql = "SELECT id, repository_key, repo_package_type, update_time, " +
                    "aggregation_type, status_code, request_count, http_method " +
                    "FROM remote_repo_stats_status " +
                    "WHERE repository_key = ? AND update_time >= ? AND update_time <= ? " +
                    "ORDER BY update_time DESC";

            try (ResultSet rs = jdbcHelper.executeSelect(sql, repoKey, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve records from " + TABLE_NAME + " for key=" + repoKey, e);
        }
    }

    /**
     * Gets status breakdown for a repository by aggregation type in a time range.
     */
    public List<RemoteRepoStatsStatusEntity> getByAggregationType(
            String repoKey,
            long startTime,
            long endTime,
            String aggregationType) {

        try {
            // Same as the single-repository query plus an exact aggregation_type match; the order
            // stays newest first.
            String sql = "SELECT id, repository_key, repo_package_type, update_time, " +
                    "aggregation_type, status_code, request_count, http_method " +
                    "FROM remote_repo_stats_status " +
                    "WHERE repository_key = ? AND update_time >= ? AND update_time <= ? " +
                    "AND aggregation_type = ? " +
                    "ORDER BY update_time DESC";

            try (ResultSet rs = jdbcHelper.executeSelect(sql, repoKey, startTime, endTime, aggregationType)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve records from " + TABLE_NAME + " by aggregation type", e);
        }
    }

    /**
     * Bulk-loads status-code rows in {@code [startTime, endTime]}
     * with {@code aggregation_type = ?}.
     *
     * @param startTime inclusive lower bound
     * @param endTime inclusive upper bound
     * @param aggregationType exact match
     * @return rows in {@code repository_key, update_time} ascending order
     */
    public List<RemoteRepoStatsStatusEntity> getByTimeRangeAndAggregationType(
            long startTime, long endTime, String aggregationType) {
        // Empty lists turn off both optional filters, so every repository and package type in the
        // range is returned.
        return getByTimeRangeAndAggregationType(startTime, endTime, aggregationType, List.of(), List.of());
    }

    /**
     * Variant of {@link #getByTimeRangeAndAggregationType(long, long, String)}
     * with optional repository-key and package-type filters.
     * Null or empty lists mean "no filter on that dimension".
     */
    public List<RemoteRepoStatsStatusEntity> getByTimeRangeAndAggregationType(
            long startTime,
            long endTime,
            String aggregationType,
            List<String> repoKeys,
            List<String> packageTypes) {
        try {
            // A list counts as a filter only when it has at least one element, so an empty list
            // widens the result instead of matching nothing.
            boolean hasRepoFilter = repoKeys != null && !repoKeys.isEmpty();
            boolean hasPkgFilter = packageTypes != null && !packageTypes.isEmpty();
            // formatted fills in the table name and then each optional clause, or an empty string
            // for it. Example: repository keys only gives "... AND aggregation_type = ? AND
            // repository_key IN (#)". Each "#" takes one list parameter, and the repository clause
            // always comes before the package clause.
            String sql = """
                    SELECT id, repository_key, repo_package_type,
                           update_time, aggregation_type, status_code,
                           request_count, http_method
                    FROM %s
                    WHERE update_time >= ? AND update_time <= ?
                    AND aggregation_type = ?%s%s
                    ORDER BY repository_key, update_time
                    """.formatted(
                    TABLE_NAME,
                    hasRepoFilter ? " AND repository_key IN (#)" : "",
                    hasPkgFilter ? " AND repo_package_type IN (#)" : ""
            );
            // Parameters must follow placeholder order: start, end, type, then the repository
            // list, then the package list. Each list goes in as a single element that lines up
            // with its "#".
            List<Object> params = new ArrayList<>();
            params.add(startTime);
            params.add(endTime);
            params.add(aggregationType);
            if (hasRepoFilter) params.add(repoKeys);
            if (hasPkgFilter) params.add(packageTypes);
            // toArray spreads the list into the varargs, so each whole filter list arrives as one
            // argument.
            try (ResultSet rs = jdbcHelper.executeSelect(sql, params.toArray())) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to retrieve records from " + TABLE_NAME
                    + " by time range and aggregation type", e);
        }
    }

    /**
     * Deletes records older than threshold.
     */
    public void deleteByThresholdTime(long thresholdTime) {
        try {
            // The comparison is strict. With threshold 1000, a row at 999 is deleted and a row at
            // 1000 is kept.
            String sql = "DELETE FROM " + TABLE_NAME + " WHERE update_time < ?";
            jdbcHelper.executeUpdate(sql, thresholdTime);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete records from " + TABLE_NAME + " before threshold time", e);
        }
    }

    private List<RemoteRepoStatsStatusEntity> mapToEntityList(ResultSet rs) throws SQLException {
        // The caller owns and closes the ResultSet. An empty result gives an empty list, never
        // null.
        List<RemoteRepoStatsStatusEntity> results = new ArrayList<>();

        // Rows are appended in the order the query returns them, so each caller's ORDER BY decides
        // the list order.
        while (rs.next()) {
            RemoteRepoStatsStatusEntity entity = RemoteRepoStatsStatusEntity.builder()
                    .id(rs.getLong("id"))
                    .repositoryKey(rs.getString("repository_key"))
                    .repoPackageType(rs.getString("repo_package_type"))
                    .updateTime(rs.getLong("update_time"))
                    .aggregationType(rs.getString("aggregation_type"))
                    .statusCode(rs.getInt("status_code"))
                    .requestCount(rs.getLong("request_count"))
                    .httpMethod(rs.getString("http_method"))
                    .build();
            results.add(entity);
        }

        return results;
    }
}
