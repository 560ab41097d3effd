/*
 * Runs the SQL for migration_status through a JdbcHelper. The finders share one select helper,
 * which turns each row into a DbMigrationStatus by column position; the updates return the count
 * of rows changed.
 */
package org.talleto.storage.db.init.migration.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.init.migration.entity.DbMigrationStatus;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.wrapper.BlobWrapper;
import org.springframework.stereotype.Repository;

/**
 * Rows of table migration_status: one per migration identifier; finished 0 means pending.
 */
@Repository
public class MigrationStatusDao {

    /**
     * The select helper reads columns by position, so their order here must match the constructor
     * arguments there.
     */
    private static final String COLUMNS = "identifier, started, finished, migration_info_blob";

    private final JdbcHelper jdbcHelper;

    public MigrationStatusDao(JdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
    }

    public DbMigrationStatus findById(String identifier) throws SQLException {
        List<DbMigrationStatus> rows = select("SELECT " + COLUMNS + " FROM migration_status WHERE identifier = ?",
                identifier);
        // Null when no row exists; only the first row is used.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<DbMigrationStatus> findAllUnfinishedIn(List<String> identifiers) throws SQLException {
        // Identifiers are given as the list value for the # of the IN clause; a finished value of
        // 0 marks a migration as still pending.
        return select("SELECT " + COLUMNS + " FROM migration_status WHERE identifier IN (#) AND finished = 0",
                identifiers);
    }

    public int insert(DbMigrationStatus migrationStatus) throws SQLException {
        return jdbcHelper.executeUpdate("INSERT INTO migration_status (" + COLUMNS + ") VALUES (?, ?, ?, ?)",
                migrationStatus.getIdentifier(), migrationStatus.getStarted(), migrationStatus.getFinished(),
                new BlobWrapper(migrationStatus.getMigrationInfoBlob()));
    }

    public int updateFinished(String identifier, long finished) throws SQLException {
        // Returns 0 when no row has the identifier; no row is created.
        return jdbcHelper.executeUpdate("UPDATE migration_status SET finished = ? WHERE identifier = ?", finished,
                identifier);
    }

    public int delete(String identifier) throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM migration_status WHERE identifier = ?", identifier);
    }

    private List<DbMigrationStatus> select(String sql, Object... params) throws SQLException {
        List<DbMigrationStatus> rows = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(sql, params)) {
            while (rs.next()) {
                // Positions follow COLUMNS: identifier, started, finished, then the blob as raw
                // bytes.
                rows.add(new DbMigrationStatus(rs.getString(1), rs.getLong(2), rs.getLong(3), rs.getBytes(4)));
            }
        }
        return rows;
    }
}
