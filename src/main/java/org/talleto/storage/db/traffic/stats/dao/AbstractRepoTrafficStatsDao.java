/*
 * Shared data access for repo traffic statistics tables: a subclass supplies the table name, and
 * every statement is built by concatenating that name into fixed SQL. Rows are written either by a
 * plain insert or by an additive merge keyed on update_time, action, actor, redirect_target,
 * origin_repo_key and repo_key, which adds request counts and transferred sizes onto an existing
 * row. The PostgreSQL flag, read once at construction, selects a single ON CONFLICT statement.
 * Other databases insert first and fall back to an UPDATE on a duplicate key. Reads filter on an
 * inclusive update_time range and return rows newest first, and every SQLException reaching a
 * public method is rethrown as StorageException.
 */
package org.talleto.storage.db.traffic.stats.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.traffic.stats.entity.RepoTrafficStatsEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;

@Slf4j
public abstract class AbstractRepoTrafficStatsDao extends BaseDao {

    // Columns returned by the SELECT queries
    private static final String SELECT_COLUMNS = "id, update_time, action, actor, redirect_target, origin_repo_key, origin_repo_type, origin_package_type, repo_key, repo_type, package_type, request_count, total_transferred_size";

    /**
     * The table name is inserted verbatim into every statement rather than bound as a parameter,
     * so it must be a plain table name. The subclasses pass fixed constants.
     */
    protected final String tableName;
    /**
     * Fixed for the DAO's lifetime; this flag alone decides which additive merge path runs.
     */
    private final boolean postgres;

    protected AbstractRepoTrafficStatsDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties, String tableName) {
        super(jdbcHelper);
        this.tableName = tableName;
        this.postgres = dbProperties.isPostgres();
    }

    /**
     * A null entity is ignored with no error. The id column is not listed, so its value comes from
     * the table definition, and the twelve values are bound in the same order as the column list.
     * A duplicate-key failure surfaces as a StorageException wrapping the SQLException, which
     * tryInsert relies on.
     */
    public void insert(RepoTrafficStatsEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            String sql = "INSERT INTO " + tableName + " " +
                    "(update_time, action, actor, redirect_target, origin_repo_key, origin_repo_type, origin_package_type, repo_key, repo_type, package_type, request_count, total_transferred_size) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            jdbcHelper.executeUpdate(sql,
                    entity.updateTime(),
                    entity.action(),
                    entity.actor(),
                    entity.redirectTarget(),
                    entity.originRepoKey(),
                    entity.originRepoType(),
                    entity.originPackageType(),
                    entity.repoKey(),
                    entity.repoType(),
                    entity.packageType(),
                    entity.requestCount(),
                    entity.totalTransferredSize());
        } catch (SQLException e) {
            throw new StorageException("Failed to insert record into " + tableName, e);
        }
    }

    /**
     * Inserts a new record or additively merges into an existing row matching the key:
     * (update_time, action, actor, redirect_target, origin_repo_key, repo_key).
     * On conflict: request_count and total_transferred_size are ADDED to existing values.
     * For PostgreSQL: uses native ON CONFLICT upsert. For other DBs: INSERT-then-fallback-UPDATE.
     *
     * @param entity the entity to merge into the table
     */
    public void additiveMerge(RepoTrafficStatsEntity entity) {
        // A null entity is ignored, matching insert.
        if (entity == null) {
            return;
        }
        if (postgres) {
            postgresUpsert(entity);
        } else {
            fallbackAdditiveMerge(entity);
        }
    }

    private void postgresUpsert(RepoTrafficStatsEntity entity) {
        // EXCLUDED is the row that failed to insert, so an existing row with request_count 5 and
        // size 100, merged with 3 and 40, ends at 8 and 140. Descriptive columns such as repo_type
        // keep their stored values. PostgreSQL needs a unique constraint or index over exactly the
        // six conflict columns for this statement to run.
        String sql = "INSERT INTO " + tableName + " " +
                "(update_time, action, actor, redirect_target, origin_repo_key, origin_repo_type, origin_package_type, repo_key, repo_type, package_type, request_count, total_transferred_size) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT (update_time, action, actor, redirect_target, origin_repo_key, repo_key) DO UPDATE SET " +
                "request_count = " + tableName + ".request_count + EXCLUDED.request_count, " +
                "total_transferred_size = " + tableName + ".total_transferred_size + EXCLUDED.total_transferred_size";
        try {
            jdbcHelper.executeUpdate(sql,
                    entity.updateTime(),
                    entity.action(),
                    entity.actor(),
                    entity.redirectTarget(),
                    entity.originRepoKey(),
                    entity.originRepoType(),
                    entity.originPackageType(),
                    entity.repoKey(),
                    entity.repoType(),
                    entity.packageType(),
                    entity.requestCount(),
                    entity.totalTransferredSize());
        } catch (SQLException e) {
            throw new StorageException("Failed to upsert record in " + tableName, e);
        }
    }

    private void fallbackAdditiveMerge(RepoTrafficStatsEntity entity) {
        try {
            // The insert is tried first, so a new key costs one statement; the UPDATE runs only
            // when the insert failed on a duplicate key.
            if (!tryInsert(entity)) {
                additiveUpdate(entity);
            }
        } catch (SQLException e) {
            // Only SQLExceptions from additiveUpdate reach this catch. Insert failures already
            // arrive as StorageException and pass through unchanged.
            throw new StorageException("Failed to additive-merge record in " + tableName, e);
        }
    }

    /**
     * Attempts to insert the entity. Returns true on success, false if a unique constraint
     * violation indicates the row already exists. Non-conflict StorageExceptions are rethrown.
     */
    private boolean tryInsert(RepoTrafficStatsEntity entity) {
        try {
            this.insert(entity); // Use existing insert() which wraps SQLException in StorageException
            return true;
        } catch (StorageException e) {
            // The wrapped SQLException is checked, not the StorageException itself. Any other
            // failure, for example a missing table, propagates unchanged.
            if (!isUniqueConstraintViolation(e.getCause())) {
                throw e;
            }
            log.debug("Unique constraint violation on insert into {}; falling back to additive update", tableName);
            return false;
        }
    }

    /**
     * Performs an additive UPDATE: request_count = request_count + ?, total_transferred_size = total_transferred_size + ?
     * matching the key columns in the WHERE clause.
     *
     * @throws SQLException if 0 rows are affected
     */
    private void additiveUpdate(RepoTrafficStatsEntity entity) throws SQLException {
        // As in the PostgreSQL path, only the two counters change. Example: an incoming
        // requestCount of 2 and size of 50 on a row holding 10 and 500 give 12 and 550.
        String sql = "UPDATE " + tableName + " " +
                "SET request_count = request_count + ?, total_transferred_size = total_transferred_size + ? " +
                "WHERE update_time = ? AND action = ? AND actor = ? AND redirect_target = ? AND origin_repo_key = ? AND repo_key = ?";
        // The bind order is the two increments first and then the six key values, following the
        // placeholder order of the SQL.
        int updated = jdbcHelper.executeUpdate(sql,
                entity.requestCount(),
                entity.totalTransferredSize(),
                entity.updateTime(),
                entity.action(),
                entity.actor(),
                entity.redirectTarget(),
                entity.originRepoKey(),
                entity.repoKey());
        if (updated == 0) {
            throw new SQLException("Additive update in " + tableName + " matched 0 rows for origin_repo_key="
                    + entity.originRepoKey() + " repo_key=" + entity.repoKey() + " update_time=" + entity.updateTime());
        }
    }

    /**
     * Checks if the given throwable is or wraps a unique constraint violation SQLException.
     * Covers duplicate key errors across MySQL (1062), MariaDB (1062), PostgreSQL (23505),
     * H2 (23505), Oracle (1) and SQL Server (2627, 2601).
     */
    private static boolean isUniqueConstraintViolation(Throwable cause) {
        Throwable t = cause;
        // Walks the whole cause chain, so a duplicate-key SQLException wrapped by the driver or
        // another layer is still found. The walk stops when a cause is null, and the SQL state is
        // checked before the vendor error code.
        while (t != null) {
            if (t instanceof SQLException sqlEx) {
                String state = sqlEx.getSQLState();
                if (state != null && "23505".equals(state)) {
                    return true;
                }
                int code = sqlEx.getErrorCode();
                // MySQL/MariaDB: 1062, Oracle: 1, SQL Server: 2627 (constraint) / 2601 (duplicate key)
                if (code == 1062 || code == 1 || code == 2627 || code == 2601) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Both bounds are inclusive: with startTime 100 and endTime 200, rows at 100 and at 200 are
     * returned. This method matches on origin_repo_key, not on the resolved repo_key.
     */
    public List<RepoTrafficStatsEntity> getByOriginRepoKeyAndDateRange(String originRepoKey, long startTime, long endTime) {
        try {
            String sql = "SELECT " + SELECT_COLUMNS + " FROM " + tableName +
                    " WHERE origin_repo_key = ? AND update_time >= ? AND update_time <= ? ORDER BY update_time DESC";
            // Try-with-resources closes the result set once every row has been mapped, including
            // when mapping throws.
            try (ResultSet rs = jdbcHelper.executeSelect(sql, originRepoKey, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve records from " + tableName + " for origin_repo_key=" + originRepoKey, e);
        }
    }

    /**
     * Uses the same inclusive range and newest-first order with no key filter, so every row in the
     * window is returned.
     */
    public List<RepoTrafficStatsEntity> getByDateRange(long startTime, long endTime) {
        try {
            String sql = "SELECT " + SELECT_COLUMNS + " FROM " + tableName +
                    " WHERE update_time >= ? AND update_time <= ? ORDER BY update_time DESC";
            try (ResultSet rs = jdbcHelper.executeSelect(sql, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve records from " + tableName + " by time range", e);
        }
    }

    /**
     * Filters on actor with the same inclusive range and ordering.
     */
    public List<RepoTrafficStatsEntity> getByActorAndDateRange(String actor, long startTime, long endTime) {
        try {
            String sql = "SELECT " + SELECT_COLUMNS + " FROM " + tableName +
                    " WHERE actor = ? AND update_time >= ? AND update_time <= ? ORDER BY update_time DESC";
            try (ResultSet rs = jdbcHelper.executeSelect(sql, actor, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve records from " + tableName + " for actor=" + actor, e);
        }
    }

    /**
     * Matches repo_key, the resolved repository, rather than the origin_repo_key used by
     * getByOriginRepoKeyAndDateRange.
     */
    public List<RepoTrafficStatsEntity> getByResolvedRepoKey(String repoKey, long startTime, long endTime) {
        try {
            String sql = "SELECT " + SELECT_COLUMNS + " FROM " + tableName +
                    " WHERE repo_key = ? AND update_time >= ? AND update_time <= ? ORDER BY update_time DESC";
            try (ResultSet rs = jdbcHelper.executeSelect(sql, repoKey, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve records from " + tableName + " for repo_key=" + repoKey, e);
        }
    }

    public void deleteByThresholdTime(long thresholdTime) {
        try {
            // The comparison is strict: with a threshold of 1000, a row at 999 is deleted and a
            // row at 1000 is kept. The deleted row count is not returned.
            String sql = "DELETE FROM " + tableName + " WHERE update_time < ?";
            jdbcHelper.executeUpdate(sql, thresholdTime);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete records from " + tableName + " before threshold time", e);
        }
    }

    /**
     * Columns are read by name, so the order in SELECT_COLUMNS does not matter. An empty result
     * yields an empty list, and per JDBC a NULL numeric column is read as 0.
     */
    private List<RepoTrafficStatsEntity> mapToEntityList(ResultSet rs) throws SQLException {
        List<RepoTrafficStatsEntity> results = new ArrayList<>();
        while (rs.next()) {
            results.add(RepoTrafficStatsEntity.builder()
                    .id(rs.getLong("id"))
                    .updateTime(rs.getLong("update_time"))
                    .action(rs.getString("action"))
                    .actor(rs.getString("actor"))
                    .redirectTarget(rs.getString("redirect_target"))
                    .originRepoKey(rs.getString("origin_repo_key"))
                    .originRepoType(rs.getString("origin_repo_type"))
                    .originPackageType(rs.getString("origin_package_type"))
                    .repoKey(rs.getString("repo_key"))
                    .repoType(rs.getString("repo_type"))
                    .packageType(rs.getString("package_type"))
                    .requestCount(rs.getLong("request_count"))
                    .totalTransferredSize(rs.getLong("total_transferred_size"))
                    .build());
        }
        return results;
    }
}
