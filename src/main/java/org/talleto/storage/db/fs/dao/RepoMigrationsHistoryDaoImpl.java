/*
 * Keeps one history record per job id in repo_migrations_history. upsert checks for the job id and
 * then updates that row or inserts a new one. Lookups by repository name and the filtered query
 * both return rows newest start time first, while findByJobId returns a single row or null.
 * Statuses are written as enum names and parsed back with MigrationStatus.fromString.
 */
package org.talleto.storage.db.fs.dao;

import com.jfrog.ph.acl.model.migration.MigrationStatus;
import com.jfrog.ph.acl.model.migration.RepoMigrationHistory;
import com.jfrog.ph.acl.service.migration.RepoMigrationsHistoryPersistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.util.DbUtils;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class RepoMigrationsHistoryDaoImpl extends BaseDao implements RepoMigrationsHistoryPersistence {

    public static final String TABLE_NAME = "repo_migrations_history";
    private static final String SELECT_FROM_SQL = "SELECT * FROM " + TABLE_NAME;
    /**
     * Default, unconfigured query controls shared by every statement in this class.
     */
    private static final QueryControls DEFAULT_CONTROLS = QueryControls.builder().build();

    public RepoMigrationsHistoryDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    @Override
    public int upsert(RepoMigrationHistory history) throws SQLException {
        // Logs the job id and status before deciding whether to update or insert.
        log.trace("Executing UPSERT for history jobId: {}, status: {}",
                history.getJobId(), history.getMigrationStatus());
        // Database-agnostic approach: Check if exists by job_id, then UPDATE or INSERT
        RepoMigrationHistory existing = findByJobId(history.getJobId());
        // findByJobId returns null when no row exists, which is the only path that inserts.
        if (existing != null) {
            return updateByJobId(history);
        } else {
            return insertHistory(history);
        }
    }

    /**
     * The column order and parameter order match; a null status is stored as NULL.
     */
    private int insertHistory(RepoMigrationHistory history) throws SQLException {
        String sql = "INSERT INTO " + TABLE_NAME + " (job_id, repo_name, target_repo, migration_status, start_time, end_time) VALUES (?, ?, ?, ?, ?, ?)";
        return jdbcHelper.executeUpdate(DEFAULT_CONTROLS, sql, new Object[]{
                history.getJobId(),
                history.getRepoName(),
                history.getTargetRepo(),
                toStatusString(history.getMigrationStatus()),
                history.getStartTime(),
                history.getEndTime()
        });
    }

    private int updateByJobId(RepoMigrationHistory history) throws SQLException {
        // Every non-key column is overwritten with the incoming values, nulls included, so a
        // partial history object clears the fields it leaves unset.
        String sql = "UPDATE " + TABLE_NAME + " SET repo_name = ?, target_repo = ?, migration_status = ?, start_time = ?, end_time = ? WHERE job_id = ?";
        return jdbcHelper.executeUpdate(DEFAULT_CONTROLS, sql, new Object[]{
                history.getRepoName(),
                history.getTargetRepo(),
                toStatusString(history.getMigrationStatus()),
                history.getStartTime(),
                history.getEndTime(),
                history.getJobId()
        });
    }

    @Override
    public RepoMigrationHistory findByJobId(String jobId) throws SQLException {
        log.trace("Querying history by jobId: {}", jobId);
        String sql = SELECT_FROM_SQL + " WHERE job_id = ?";
        ResultSet rs = null;
        try {
            rs = jdbcHelper.executeSelect(DEFAULT_CONTROLS, sql, jobId);
            if (rs.next()) {
                return mapFromResultSet(rs);
            }
            return null;
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public List<RepoMigrationHistory> findByRepoName(String repoName) throws SQLException {
        log.trace("Querying history by repoName: {}", repoName);
        String sql = SELECT_FROM_SQL + " WHERE repo_name = ? ORDER BY start_time DESC";
        ResultSet rs = null;
        try {
            rs = jdbcHelper.executeSelect(DEFAULT_CONTROLS, sql, repoName);
            List<RepoMigrationHistory> history = new ArrayList<>();
            while (rs.next()) {
                history.add(mapFromResultSet(rs));
            }
            return history;
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public List<RepoMigrationHistory> query(String jobId, String repoName, String status) throws SQLException {
        log.trace("Querying history with filters: jobId={}, repoName={}, status={}", jobId, repoName, status);
        // WHERE 1=1 lets each optional filter below append its clause with a uniform " AND".
        StringBuilder sql = new StringBuilder(SELECT_FROM_SQL + " WHERE 1=1");
        List<Object> params = new ArrayList<>();

        if (jobId != null && !jobId.isEmpty()) {
            sql.append(" AND job_id = ?");
            params.add(jobId);
        }

        if (repoName != null && !repoName.isEmpty()) {
            sql.append(" AND repo_name = ?");
            params.add(repoName);
        }

        // Matches one exact string with no splitting or trimming, so it must equal the stored enum
        // name.
        if (status != null && !status.isEmpty()) {
            sql.append(" AND migration_status = ?");
            params.add(status);
        }

        // Order by start_time descending (most recent first)
        sql.append(" ORDER BY start_time DESC");

        ResultSet rs = null;
        try {
            // Parameters are bound in the order the clauses were appended; the result set is
            // closed in finally.
            rs = jdbcHelper.executeSelect(DEFAULT_CONTROLS, sql.toString(), params.toArray());
            List<RepoMigrationHistory> history = new ArrayList<>();
            while (rs.next()) {
                history.add(mapFromResultSet(rs));
            }
            return history;
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Rebuilds the history object column by column; the status goes through
     * MigrationStatus.fromString.
     */
    private RepoMigrationHistory mapFromResultSet(ResultSet rs) throws SQLException {
        return RepoMigrationHistory.builder()
                .jobId(rs.getString("job_id"))
                .repoName(rs.getString("repo_name"))
                .targetRepo(rs.getString("target_repo"))
                .migrationStatus(MigrationStatus.fromString(rs.getString("migration_status")))
                .startTime(rs.getTimestamp("start_time"))
                .endTime(rs.getTimestamp("end_time"))
                .build();
    }

    private String toStatusString(MigrationStatus status) {
        // A null status stays null, so the column is written as NULL.
        return status != null ? status.name() : null;
    }
}
