/*
 * Stores one migration record per repository name in repo_migrations. upsert looks the repo name
 * up and then updates or inserts. The single-row finders return the first match or null. query and
 * count build identical filter clauses; query also adds newest-first ordering and a clamped page,
 * whose SQL form depends on the database type reported by DbService. Statuses are written as enum
 * names and read back through MigrationStatus.fromString.
 */
package org.talleto.storage.db.fs.dao;

import com.jfrog.ph.acl.model.migration.MigrationStatus;
import com.jfrog.ph.acl.model.migration.RepoMigration;
import com.jfrog.ph.acl.service.migration.RepoMigrationsPersistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.DbService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.util.DbUtils;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class RepoMigrationsDaoImpl extends BaseDao implements RepoMigrationsPersistence {

    public static final String TABLE_NAME = "repo_migrations";
    /**
     * Default, unconfigured query controls shared by every statement in this class.
     */
    private static final QueryControls DEFAULT_CONTROLS = QueryControls.builder().build();
    private static final String SELECT_ALL_FROM = "SELECT * FROM ";

    // Safety limits to prevent unbounded queries
    private static final int SAFETY_MAX_LIMIT = 1000;  // Maximum rows per query
    private static final int SAFETY_DEFAULT_LIMIT = 100;  // Default if not specified

    /**
     * Used only to choose the pagination syntax for the current database.
     */
    private final DbService dbService;

    public RepoMigrationsDaoImpl(ArtifactoryJdbcHelper jdbcHelper, DbService dbService) {
        super(jdbcHelper);
        this.dbService = dbService;
    }

    /**
     * The parameter order matches the column list exactly; a null status is written as NULL.
     * Returns the affected row count.
     */
    private int insert(RepoMigration migration) throws SQLException {
        log.trace("Executing INSERT for migration jobId: {}, repo: {}, status: {}",
                migration.getJobId(), migration.getRepoName(), migration.getMigrationStatus());
        String sql = "INSERT INTO " + TABLE_NAME + " (repo_name, start_time, end_time, dry_run, " +
                "package_type, migration_status, target_repo, job_id, repository_type, scheduled_time) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        return jdbcHelper.executeUpdate(DEFAULT_CONTROLS, sql, new Object[]{
                migration.getRepoName(),
                migration.getStartTime(),
                migration.getEndTime(),
                migration.getDryRun(),
                migration.getPackageType(),
                toStatusString(migration.getMigrationStatus()),
                migration.getTargetRepo(),
                migration.getJobId(),
                migration.getRepositoryType(),
                migration.getScheduledTime()
        });
    }

    /**
     * Keyed on repo_name, which is therefore bound last; job_id is overwritten, so the row carries
     * whichever job was upserted most recently.
     */
    private int update(RepoMigration migration) throws SQLException {
        log.trace("Executing UPDATE for migration jobId: {}, repo: {}, status: {}",
                migration.getJobId(), migration.getRepoName(), migration.getMigrationStatus());
        String sql = "UPDATE " + TABLE_NAME + " SET start_time = ?, end_time = ?, dry_run = ?, " +
                "package_type = ?, migration_status = ?, target_repo = ?, job_id = ?, " +
                "repository_type = ?, scheduled_time = ? WHERE repo_name = ?";
        return jdbcHelper.executeUpdate(DEFAULT_CONTROLS, sql, new Object[]{
                migration.getStartTime(),
                migration.getEndTime(),
                migration.getDryRun(),
                migration.getPackageType(),
                toStatusString(migration.getMigrationStatus()),
                migration.getTargetRepo(),
                migration.getJobId(),
                migration.getRepositoryType(),
                migration.getScheduledTime(),
                migration.getRepoName()
        });
    }

    @Override
    public int upsert(RepoMigration migration) throws SQLException {
        log.trace("Executing UPSERT for migration jobId: {}, repo: {}, status: {}",
                migration.getJobId(), migration.getRepoName(), migration.getMigrationStatus());
        // The existence check is by repo name, matching the WHERE clause of update.
        RepoMigration existing = findByRepoName(migration.getRepoName());
        if (existing != null) {
            return update(migration);
        }
        return insert(migration);
    }

    @Override
    public RepoMigration findByJobId(String jobId) throws SQLException {
        log.trace("Querying migration by jobId: {}", jobId);
        String sql = SELECT_ALL_FROM + TABLE_NAME + " WHERE job_id = ?";
        ResultSet rs = null;
        try {
            rs = jdbcHelper.executeSelect(
                    DEFAULT_CONTROLS,
                    sql,
                    jobId
            );
            if (rs.next()) {
                return mapFromResultSet(rs);
            }
            return null;
        } finally {
            // The result set is closed in finally, whether mapping succeeds or throws.
            DbUtils.close(rs);
        }
    }

    @Override
    public RepoMigration findByRepoName(String repoName) throws SQLException {
        log.trace("Querying migration by repoName: {}", repoName);
        String sql = SELECT_ALL_FROM + TABLE_NAME + " WHERE repo_name = ?";
        ResultSet rs = null;
        try {
            rs = jdbcHelper.executeSelect(
                    DEFAULT_CONTROLS,
                    sql,
                    repoName
            );
            if (rs.next()) {
                return mapFromResultSet(rs);
            }
            return null;
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public List<RepoMigration> query(String packageType, String migrationStatus, Boolean dryRun, String repoName,
                                      Integer limit, Integer offset) throws SQLException {
        log.trace("Querying migrations with filters: packageType={}, status={}, dryRun={}, repoName={}, limit={}, offset={}",
                packageType, migrationStatus, dryRun, repoName, limit, offset);

        // WHERE 1=1 lets every optional filter append its clause with a uniform " AND".
        StringBuilder sql = new StringBuilder(SELECT_ALL_FROM + TABLE_NAME + " WHERE 1=1");
        List<Object> params = new ArrayList<>();

        // Each helper appends its SQL fragment and its parameter together, so placeholders and
        // values stay aligned whichever filters are skipped.
        addFilter(sql, params, "package_type", packageType);
        addMigrationStatusFilter(sql, params, migrationStatus);
        addBooleanFilter(sql, params, "dry_run", dryRun);
        addFilter(sql, params, "repo_name", repoName);

        // Order by start_time descending (most recent first)
        sql.append(" ORDER BY start_time DESC");

        // Add pagination with safety limits; offset is an absolute number of rows to skip
        addPagination(sql, params, limit, offset);

        return executeQuery(sql.toString(), params);
    }

    // Counts migrations matching the filters, without pagination or ordering.
    @Override
    public long count(String packageType, String migrationStatus, Boolean dryRun, String repoName) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE 1=1");
        List<Object> params = new ArrayList<>();

        addFilter(sql, params, "package_type", packageType);
        addMigrationStatusFilter(sql, params, migrationStatus);
        addBooleanFilter(sql, params, "dry_run", dryRun);
        addFilter(sql, params, "repo_name", repoName);

        ResultSet rs = null;
        try {
            rs = jdbcHelper.executeSelect(DEFAULT_CONTROLS, sql.toString(), params.toArray());
            // Returns 0 if the database yields no row.
            return rs.next() ? rs.getLong(1) : 0;
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * A null or empty value adds no clause, so that filter is ignored.
     */
    private void addFilter(StringBuilder sql, List<Object> params, String column, String value) {
        if (value != null && !value.isEmpty()) {
            sql.append(" AND ").append(column).append(" = ?");
            params.add(value);
        }
    }

    /**
     * Only null means no filter; Boolean.FALSE still restricts the result to dry_run = false.
     */
    private void addBooleanFilter(StringBuilder sql, List<Object> params, String column, Boolean value) {
        if (value != null) {
            sql.append(" AND ").append(column).append(" = ?");
            params.add(value);
        }
    }

    /**
     * A comma-separated value becomes an IN list: "a, b" binds "a" and "b". A single value uses
     * equality after trimming. Empty segments are kept, so "a,,b" binds three values, one of them
     * empty.
     */
    private void addMigrationStatusFilter(StringBuilder sql, List<Object> params, String migrationStatus) {
        if (migrationStatus != null && !migrationStatus.isEmpty()) {
            String[] statusValues = migrationStatus.split(",");
            if (statusValues.length == 1) {
                sql.append(" AND migration_status = ?");
                params.add(statusValues[0].trim());
            } else {
                sql.append(" AND migration_status IN (");
                for (int i = 0; i < statusValues.length; i++) {
                    if (i > 0) {
                        sql.append(", ");
                    }
                    sql.append("?");
                    params.add(statusValues[i].trim());
                }
                sql.append(")");
            }
        }
    }

    private void addPagination(StringBuilder sql, List<Object> params, Integer limit, Integer offset) {
        // Apply safety limits
        int effectiveLimit = limit != null && limit > 0
                ? Math.min(limit, SAFETY_MAX_LIMIT)
                : SAFETY_DEFAULT_LIMIT;
        // A null or negative offset becomes 0.
        int effectiveOffset = offset != null && offset >= 0 ? offset : 0;

        DbType dbType = dbService.getDatabaseType();

        // MySQL, MariaDB, and PostgreSQL use LIMIT/OFFSET
        if (dbType == DbType.POSTGRESQL || dbType == DbType.MYSQL || dbType == DbType.MARIADB) {
            sql.append(" LIMIT ?");
            params.add(effectiveLimit);
            if (effectiveOffset > 0) {
                sql.append(" OFFSET ?");
                params.add(effectiveOffset);
            }
        } else {
            // Other databases use the standard form, which always includes OFFSET; the offset is
            // therefore bound before the limit, the reverse of the branch above.
            sql.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
            params.add(effectiveOffset);
            params.add(effectiveLimit);
        }
    }

    /**
     * Returns an empty list when nothing matches; the result set is closed in finally.
     */
    private List<RepoMigration> executeQuery(String sql, List<Object> params) throws SQLException {
        ResultSet rs = null;
        try {
            rs = jdbcHelper.executeSelect(DEFAULT_CONTROLS, sql, params.toArray());
            List<RepoMigration> migrations = new ArrayList<>();
            while (rs.next()) {
                migrations.add(mapFromResultSet(rs));
            }
            return migrations;
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * A NULL dry_run column maps to false, because ResultSet.getBoolean returns false for SQL
     * NULL.
     */
    private RepoMigration mapFromResultSet(ResultSet rs) throws SQLException {
        return RepoMigration.builder()
                .repoName(rs.getString("repo_name"))
                .startTime(rs.getTimestamp("start_time"))
                .endTime(rs.getTimestamp("end_time"))
                .dryRun(rs.getBoolean("dry_run"))
                .packageType(rs.getString("package_type"))
                .migrationStatus(MigrationStatus.fromString(rs.getString("migration_status")))
                .targetRepo(rs.getString("target_repo"))
                .jobId(rs.getString("job_id"))
                .repositoryType(rs.getString("repository_type"))
                .scheduledTime(rs.getTimestamp("scheduled_time"))
                .build();
    }

    private String toStatusString(MigrationStatus status) {
        // Stores the enum constant name, which mapFromResultSet later parses back via
        // MigrationStatus.fromString.
        return status != null ? status.name() : null;
    }
}
