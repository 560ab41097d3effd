/*
 * Reads and writes per-repository remote request statistics in a single table whose name the
 * subclass supplies; rows are identified by repository key, update time and HTTP method. Writes
 * come in three forms: plain insert or update, an upsert that checks for the row first and then
 * replaces its counters, and additiveMerge, which adds the incoming counters onto any existing
 * row. additiveMerge uses one ON CONFLICT statement on PostgreSQL and an insert, then on a
 * duplicate an additive update, on other databases; both recompute the averages from the combined
 * totals. Reads return rows in a time range, newest first, and deleteByThresholdTime removes older
 * rows. SQLExceptions are wrapped in StorageException messages that name the table.
 */
package org.talleto.storage.db.remote.stats.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;

/**
 * Abstract base DAO for remote repository stats tables.
 */
@Slf4j
public abstract class AbstractRemoteRepoStatsDao extends BaseDao {

    /**
     * Spliced into every statement's text rather than bound as a parameter; the shown subclasses
     * pass a fixed constant.
     */
    protected final String tableName;
    /**
     * Read only by additiveMerge, to choose between the PostgreSQL statement and the generic
     * insert-then-update path.
     */
    protected final ArtifactoryDbProperties dbProperties;

    protected AbstractRemoteRepoStatsDao(ArtifactoryJdbcHelper jdbcHelper,
                                         ArtifactoryDbProperties dbProperties,
                                         String tableName) {
        super(jdbcHelper);
        this.dbProperties = dbProperties;
        this.tableName = tableName;
    }

    /**
     * Writes all fourteen data columns and leaves id to the database; a null entity is ignored. A
     * duplicate key comes back as a StorageException whose cause is the driver's SQLException, and
     * tryInsert relies on that wrapping to spot conflicts.
     */
    public void insert(RemoteRepoStatsEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            // The argument list below must follow this column order one for one; postgresUpsert
            // binds the same fourteen values in the same order.
            String sql = "INSERT INTO " + tableName + " " +
                    "(repository_key, repo_package_type, update_time, total_request_count, " +
                    "total_response_time_ms, max_response_time_ms, ttfb_avg, " +
                    "total_response_size, status_2xx_count, status_3xx_count, " +
                    "status_4xx_count, status_5xx_count, http_method, transfer_rate) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            jdbcHelper.executeUpdate(sql,
                    entity.repositoryKey(),
                    entity.repoPackageType(),
                    entity.updateTime(),
                    entity.totalRequestCount(),
                    entity.totalResponseTimeMs(),
                    entity.maxResponseTimeMs(),
                    entity.ttfbAvg(),
                    entity.totalResponseSize(),
                    entity.status2xxCount(),
                    entity.status3xxCount(),
                    entity.status4xxCount(),
                    entity.status5xxCount(),
                    entity.httpMethod(),
                    entity.transferRate());
        } catch (SQLException e) {
            throw new StorageException("Failed to insert record into " + tableName, e);
        }
    }

    /**
     * Replaces every counter of the row that matches the three key columns with the entity's
     * values; nothing is added. The row count from executeUpdate is discarded, so a missing row
     * passes silently.
     */
    public void update(RemoteRepoStatsEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            // The key columns are the last three placeholders, so the arguments end with
            // repositoryKey, updateTime and httpMethod in that order.
            String sql = "UPDATE " + tableName + " SET repo_package_type = ?, total_request_count = ?, " +
                    "total_response_time_ms = ?, max_response_time_ms = ?, ttfb_avg = ?, " +
                    "total_response_size = ?, status_2xx_count = ?, status_3xx_count = ?, " +
                    "status_4xx_count = ?, status_5xx_count = ?, transfer_rate = ? " +
                    "WHERE repository_key = ? AND update_time = ? AND http_method = ?";
            jdbcHelper.executeUpdate(sql,
                    entity.repoPackageType(),
                    entity.totalRequestCount(),
                    entity.totalResponseTimeMs(),
                    entity.maxResponseTimeMs(),
                    entity.ttfbAvg(),
                    entity.totalResponseSize(),
                    entity.status2xxCount(),
                    entity.status3xxCount(),
                    entity.status4xxCount(),
                    entity.status5xxCount(),
                    entity.transferRate(),
                    entity.repositoryKey(),
                    entity.updateTime(),
                    entity.httpMethod());
        } catch (SQLException e) {
            throw new StorageException("Failed to update record in " + tableName, e);
        }
    }

    /**
     * True as soon as one row with the key triple exists; only the first row of the result is
     * read.
     */
    public boolean exists(String repositoryKey, long updateTime, String httpMethod) {
        try {
            String sql = "SELECT 1 FROM " + tableName +
                    " WHERE repository_key = ? AND update_time = ? AND http_method = ?";
            try (ResultSet rs = jdbcHelper.executeSelect(sql, repositoryKey, updateTime, httpMethod)) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to check existence in " + tableName + " for key=" + repositoryKey, e
            );
        }
    }

    /**
     * A null entity throws here, unlike in insert and update, because its accessors are read
     * before either is called. The existence check and the write are separate statements, and the
     * counters are replaced rather than summed; additiveMerge is the accumulating path.
     */
    public void upsert(RemoteRepoStatsEntity entity) {
        if (exists(entity.repositoryKey(), entity.updateTime(), entity.httpMethod())) {
            update(entity);
        } else {
            insert(entity);
        }
    }

    /**
     * Additive merge: determines the strategy for this DB variant and delegates.
     *
     * <ul>
     *   <li><b>PostgreSQL</b> — single {@code INSERT … ON CONFLICT … DO UPDATE}</li>
     *   <li><b>Non-Postgres</b> — {@code try-INSERT → catch → additive UPDATE}</li>
     * </ul>
     */
    public void additiveMerge(RemoteRepoStatsEntity entity) {
        // A null entity is ignored, which matches insert and update.
        if (entity == null) {
            return;
        }
        if (dbProperties.isPostgres()) {
            postgresUpsert(entity);
        } else {
            genericAdditiveMerge(entity);
        }
    }

    /**
     * PostgreSQL: single {@code INSERT … ON CONFLICT … DO UPDATE} that adds the
     * {@code EXCLUDED.*} values to the existing row.
     */
    private void postgresUpsert(RemoteRepoStatsEntity entity) {
        try {
            // Both %s and %1$s take tableName; %1$s qualifies the existing row's columns and
            // EXCLUDED holds the incoming values. ON CONFLICT needs a unique constraint or index
            // on the three key columns. An empty incoming package type keeps the stored one. The
            // maximum takes the larger value. ttfb_avg is weighted by request count: stored 100
            // over 4 requests plus incoming 200 over 1 gives (400 + 200) / 5 = 120. transfer_rate
            // is the summed size times 1000 divided by the summed milliseconds: 5000 over 250 ms
            // gives 20000; a zero time total gives 0.
            String sql = """
                    INSERT INTO %s (repository_key, repo_package_type,
                        update_time, total_request_count,
                        total_response_time_ms, max_response_time_ms,
                        ttfb_avg, total_response_size,
                        status_2xx_count, status_3xx_count,
                        status_4xx_count, status_5xx_count,
                        http_method, transfer_rate)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT (repository_key, update_time, http_method)
                    DO UPDATE SET
                        repo_package_type = CASE
                            WHEN EXCLUDED.repo_package_type != ''
                            THEN EXCLUDED.repo_package_type
                            ELSE %1$s.repo_package_type END,
                        total_request_count = %1$s.total_request_count
                            + EXCLUDED.total_request_count,
                        total_response_time_ms = %1$s.total_response_time_ms
                            + EXCLUDED.total_response_time_ms,
                        max_response_time_ms = GREATEST(
                            %1$s.max_response_time_ms,
                            EXCLUDED.max_response_time_ms),
                        ttfb_avg = CASE
                            WHEN %1$s.total_request_count
                                + EXCLUDED.total_request_count > 0
                            THEN ((%1$s.ttfb_avg * %1$s.total_request_count)
                                + (EXCLUDED.ttfb_avg
                                    * EXCLUDED.total_request_count))
                                / (%1$s.total_request_count
                                    + EXCLUDED.total_request_count)
                            ELSE %1$s.ttfb_avg END,
                        total_response_size = %1$s.total_response_size
                            + EXCLUDED.total_response_size,
                        status_2xx_count = %1$s.status_2xx_count
                            + EXCLUDED.status_2xx_count,
                        status_3xx_count = %1$s.status_3xx_count
                            + EXCLUDED.status_3xx_count,
                        status_4xx_count = %1$s.status_4xx_count
                            + EXCLUDED.status_4xx_count,
                        status_5xx_count = %1$s.status_5xx_count
                            + EXCLUDED.status_5xx_count,
                        transfer_rate = CASE
                            WHEN (%1$s.total_response_time_ms
                                + EXCLUDED.total_response_time_ms) > 0
                            THEN ((%1$s.total_response_size
                                + EXCLUDED.total_response_size) * 1000)
                                / (%1$s.total_response_time_ms
                                    + EXCLUDED.total_response_time_ms)
                            ELSE 0 END""".formatted(tableName);
            // The parameters are bound in the same order as insert's column list; the SET clause
            // reads its values through EXCLUDED, not through extra placeholders.
            jdbcHelper.executeUpdate(sql,
                    entity.repositoryKey(),
                    entity.repoPackageType(),
                    entity.updateTime(),
                    entity.totalRequestCount(),
                    entity.totalResponseTimeMs(),
                    entity.maxResponseTimeMs(),
                    entity.ttfbAvg(),
                    entity.totalResponseSize(),
                    entity.status2xxCount(),
                    entity.status3xxCount(),
                    entity.status4xxCount(),
                    entity.status5xxCount(),
                    entity.httpMethod(),
                    entity.transferRate());
        } catch (SQLException e) {
            throw new StorageException("Failed to upsert record in " + tableName, e);
        }
    }

    /**
     * Non-Postgres: {@code try-INSERT → catch → additive UPDATE}.
     *
     * <p>Only unique-constraint violations trigger the UPDATE path;
     * other failures are rethrown.</p>
     */
    private void genericAdditiveMerge(RemoteRepoStatsEntity entity) {
        // tryInsert returns false only for a duplicate key. Any other insert failure arrives
        // already wrapped as StorageException. The SQLException caught here comes from
        // additiveUpdate, including the zero-rows case.
        try {
            if (!tryInsert(entity)) {
                additiveUpdate(entity);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to additive-merge record in " + tableName, e);
        }
    }

    /**
     * Attempts an INSERT. On unique-constraint violation only, returns {@code false}.
     * Other failures propagate.
     */
    private boolean tryInsert(RemoteRepoStatsEntity entity) {
        try {
            insert(entity);
            return true;
        } catch (StorageException e) {
            // insert wraps the driver error, so the duplicate check looks at getCause(); any other
            // cause is rethrown as it is.
            if (isUniqueConstraintViolation(e.getCause())) {
                log.debug("Unique constraint violation on insert into {}; falling back to additive update", tableName);
                return false;
            }
            throw e;
        }
    }

    /**
     * Has no EXCLUDED row, so the entity's values are bound once for each place they are used, and
     * the stored columns are referenced without qualification. Weighted ttfb and transfer rate
     * follow the same formulas as the PostgreSQL statement.
     */
    private void additiveUpdate(RemoteRepoStatsEntity entity) throws SQLException {
        String sql = """
                UPDATE %s SET
                    total_request_count = total_request_count + ?,
                    total_response_time_ms = total_response_time_ms + ?,
                    max_response_time_ms = CASE
                        WHEN ? > max_response_time_ms THEN ?
                        ELSE max_response_time_ms END,
                    ttfb_avg = CASE
                        WHEN total_request_count + ? > 0
                        THEN ((ttfb_avg * total_request_count) + ?)
                            / (total_request_count + ?)
                        ELSE ttfb_avg END,
                    total_response_size = total_response_size + ?,
                    status_2xx_count = status_2xx_count + ?,
                    status_3xx_count = status_3xx_count + ?,
                    status_4xx_count = status_4xx_count + ?,
                    status_5xx_count = status_5xx_count + ?,
                    transfer_rate = CASE
                        WHEN (total_response_time_ms + ?) > 0
                        THEN ((total_response_size + ?) * 1000)
                            / (total_response_time_ms + ?)
                        ELSE 0 END
                WHERE repository_key = ?
                    AND update_time = ? AND http_method = ?""".formatted(tableName);
        // The parameters follow the placeholders in order: max twice (one to compare, one to
        // assign), count, the weighted ttfb sum, count, the four status counts, then time, size
        // and time for the transfer-rate CASE, then the key triple. ttfbAvg 50 over 3 requests
        // binds 150 as the weighted sum.
        int updated = jdbcHelper.executeUpdate(sql,
                entity.totalRequestCount(),
                entity.totalResponseTimeMs(),
                entity.maxResponseTimeMs(), entity.maxResponseTimeMs(),
                entity.totalRequestCount(),
                entity.ttfbAvg() * entity.totalRequestCount(),
                entity.totalRequestCount(),
                entity.totalResponseSize(),
                entity.status2xxCount(),
                entity.status3xxCount(),
                entity.status4xxCount(),
                entity.status5xxCount(),
                entity.totalResponseTimeMs(),
                entity.totalResponseSize(), entity.totalResponseTimeMs(),
                entity.repositoryKey(),
                entity.updateTime(),
                entity.httpMethod());
        // The insert reported a duplicate, yet no row with that key triple matched. This is raised
        // as SQLException so that genericAdditiveMerge wraps it like other failures.
        if (updated == 0) {
            throw new SQLException("Additive update in " + tableName + " matched 0 rows for repository_key="
                    + entity.repositoryKey() + " update_time=" + entity.updateTime()
                    + " http_method=" + entity.httpMethod());
        }
    }

    /**
     * Checks whether the given throwable is a SQLException signalling a
     * unique-constraint violation.
     */
    private static boolean isUniqueConstraintViolation(Throwable cause) {
        // A null cause or any non-SQLException returns false. Otherwise the SQLState is checked
        // first and the vendor error code after it, so a driver that only sets the code is still
        // matched.
        if (cause instanceof SQLException sqlEx) {
            // Standard unique-violation SQLState (e.g. PostgreSQL)
            String state = sqlEx.getSQLState();
            if (state != null && "23505".equals(state)) {
                return true;
            }
            // MySQL error 1062 (ER_DUP_ENTRY), Oracle 1, SQL Server 2627 / 2601
            int code = sqlEx.getErrorCode();
            return code == 1062 || code == 1 || code == 2627 || code == 2601;
        }
        return false;
    }

    /**
     * Both ends of the range are inclusive and the rows are newest first; no match gives an empty
     * list.
     */
    public List<RemoteRepoStatsEntity> getByRepositoryKeyAndTimeRange(
            String repoKey, long startTime, long endTime) {
        try {
            String sql = "SELECT id, repository_key, repo_package_type, update_time, " +
                    "total_request_count, total_response_time_ms, max_response_time_ms, " +
                    "ttfb_avg, total_response_size, status_2xx_count, status_3xx_count, " +
                    "status_4xx_count, status_5xx_count, http_method, transfer_rate " +
                    "FROM " + tableName + " " +
                    "WHERE repository_key = ? AND update_time >= ? AND update_time <= ? " +
                    "ORDER BY update_time DESC";
            try (ResultSet rs = jdbcHelper.executeSelect(
                    sql, repoKey, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to retrieve records from " + tableName + " for key=" + repoKey, e
            );
        }
    }

    /**
     * Returns all records in the given time range, without repository or package type filters.
     */
    public List<RemoteRepoStatsEntity> getByTimeRange(long startTime, long endTime) {
        // Empty lists turn both optional filters off.
        return getByTimeRange(startTime, endTime, List.of(), List.of());
    }

    /**
     * @param repoKeys     repository keys to include; null or empty list = no filter
     * @param packageTypes package types to include; null or empty list = no filter
     */
    public List<RemoteRepoStatsEntity> getByTimeRange(long startTime, long endTime,
                                                      List<String> repoKeys, List<String> packageTypes) {
        try {
            boolean hasRepoFilter = repoKeys != null && !repoKeys.isEmpty();
            boolean hasPkgFilter = packageTypes != null && !packageTypes.isEmpty();
            // Each (#) marker is paired with one list-valued parameter, which is added to params
            // below. The repository filter is added before the package filter, so the markers and
            // params stay in the same order.
            String sql = """
                    SELECT id, repository_key, repo_package_type,
                           update_time, total_request_count,
                           total_response_time_ms, max_response_time_ms,
                           ttfb_avg, total_response_size,
                           status_2xx_count, status_3xx_count,
                           status_4xx_count, status_5xx_count,
                           http_method, transfer_rate
                    FROM %s
                    WHERE update_time >= ? AND update_time <= ?%s%s
                    ORDER BY update_time DESC"""
                    .formatted(tableName,
                            hasRepoFilter ? " AND repository_key IN (#)" : "",
                            hasPkgFilter ? " AND repo_package_type IN (#)" : "");
            // The order must match the placeholders: start, end, then the repository key list,
            // then the package type list, each only if its filter is on.
            List<Object> params = new ArrayList<>();
            params.add(startTime);
            params.add(endTime);
            if (hasRepoFilter) {
                params.add(repoKeys);
            }
            if (hasPkgFilter) {
                params.add(packageTypes);
            }
            try (ResultSet rs = jdbcHelper.executeSelect(sql, params.toArray())) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to retrieve records from " + tableName + " by time range", e
            );
        }
    }

    /**
     * The comparison is strict, so rows whose update_time equals the threshold are kept.
     */
    public void deleteByThresholdTime(long thresholdTime) {
        try {
            String sql = "DELETE FROM " + tableName + " WHERE update_time < ?";
            jdbcHelper.executeUpdate(sql, thresholdTime);
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to delete records from " + tableName + " before threshold time", e
            );
        }
    }

    /**
     * Reads each column by name, so the column order in the SELECT does not matter. Callers close
     * the ResultSet through try-with-resources. No rows give an empty list.
     */
    private List<RemoteRepoStatsEntity> mapToEntityList(ResultSet rs) throws SQLException {
        List<RemoteRepoStatsEntity> results = new ArrayList<>();
        while (rs.next()) {
            RemoteRepoStatsEntity entity = RemoteRepoStatsEntity.builder()
                    .id(rs.getLong("id"))
                    .repositoryKey(rs.getString("repository_key"))
                    .repoPackageType(rs.getString("repo_package_type"))
                    .updateTime(rs.getLong("update_time"))
                    .totalRequestCount(rs.getLong("total_request_count"))
                    .totalResponseTimeMs(rs.getLong("total_response_time_ms"))
                    .maxResponseTimeMs(rs.getLong("max_response_time_ms"))
                    .ttfbAvg(rs.getLong("ttfb_avg"))
                    .totalResponseSize(rs.getLong("total_response_size"))
                    .status2xxCount(rs.getLong("status_2xx_count"))
                    .status3xxCount(rs.getLong("status_3xx_count"))
                    .status4xxCount(rs.getLong("status_4xx_count"))
                    .status5xxCount(rs.getLong("status_5xx_count"))
                    .httpMethod(rs.getString("http_method"))
                    .transferRate(rs.getLong("transfer_rate"))
                    .build();
            results.add(entity);
        }
        return results;
    }
}
