/*
 * Keeps per-repository last download and last upload times in repository_stats, one row per
 * repository key, and reads them back as RepoStatDto objects. upsert checks for a row with exists
 * and then calls update or save. Every write also stamps last_statistics_updated from
 * currentTimeSupplier, and getAllByDelta uses that column to find rows changed after a given time.
 * The update statements only move a timestamp forward, never back.
 */
package org.talleto.storage.db.fs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import lombok.Setter;

import org.talleto.repo.RepoStatDto;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.springframework.stereotype.Repository;

/**
 * Responsible to work on repository_stats table.
 *
 */
@Repository
public class RepoStatsDao extends BaseDao {

    private static final String TABLE_NAME = "repository_stats";
    private static final String REPO_KEY_COLUMN = "repository_key";
    private static final String LAST_STATISTICS_MODIFIED_COLUMN = "last_statistics_updated";
    private static final String LAST_DOWNLOADED_COLUMN = "last_downloaded";
    private static final String LAST_UPLOADED_COLUMN = "last_uploaded";

    private static final String GET_QUERY = "SELECT * FROM " + TABLE_NAME +
            " WHERE " + REPO_KEY_COLUMN + " = ?";
    private static final String GET_ALL_BY_DELTA_QUERY = "SELECT * FROM " + TABLE_NAME +
            " WHERE " + LAST_STATISTICS_MODIFIED_COLUMN + " > ?";
    /**
     * The "last_downloaded < ?" guard makes the write conditional: with 1000 stored, a new value
     * of 900 matches no row and nothing changes, not even last_statistics_updated, while 1200
     * replaces it.
     */
    private static final String UPDATE_LAST_DOWNLOADED = "UPDATE " + TABLE_NAME +
            " SET " + LAST_DOWNLOADED_COLUMN + " = ?, " +
            LAST_STATISTICS_MODIFIED_COLUMN + " = ? " +
            "WHERE " + REPO_KEY_COLUMN + " = ? " +
            "AND " + LAST_DOWNLOADED_COLUMN + " < ?";
    private static final String UPDATE_LAST_UPLOADED = "UPDATE " + TABLE_NAME +
            " SET " + LAST_UPLOADED_COLUMN + " = ?, " +
            LAST_STATISTICS_MODIFIED_COLUMN + " = ? " +
            " WHERE " + REPO_KEY_COLUMN + " = ?" +
            " AND " + LAST_UPLOADED_COLUMN + " < ?";
    private static final String INSERT_QUERY = "INSERT INTO " + TABLE_NAME +
            "(" + REPO_KEY_COLUMN + ", " +
            LAST_DOWNLOADED_COLUMN + ", " +
            LAST_UPLOADED_COLUMN + ", " +
            LAST_STATISTICS_MODIFIED_COLUMN + ") " +
            "VALUES (?, ?, ?, ?)";

    /**
     * Source of the last_statistics_updated value on insert and update; the setter allows a fixed
     * clock in its place.
     */
    @Setter
    private LongSupplier currentTimeSupplier = System::currentTimeMillis;

    public RepoStatsDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Inserts a new row without checking for an existing one; upsert is the entry point when the
     * key may already be present.
     */
    public void save(String repoKey, RepoStatDto stat) throws SQLException {
        jdbcHelper.executeUpdate(INSERT_QUERY, repoKey,
                stat.getLastDownloaded(), stat.getLastUploaded(),
                currentTimeSupplier.getAsLong());
    }

    /**
     * Returns null when the key has no row.
     */
    public RepoStatDto get(String repoKey) throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(GET_QUERY, repoKey)) {
            if (resultSet.next()) {
                return mapRepoStat(resultSet);
            } else {
                return null;
            }
        }
    }

    /**
     * The argument is a lower bound: only rows whose last_statistics_updated is strictly greater
     * than it are returned.
     */
    public List<RepoStatDto> getAllByDelta(Long currentTime) throws SQLException {
        List<RepoStatDto> stats = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(GET_ALL_BY_DELTA_QUERY, currentTime)) {
            while (resultSet.next()) {
                stats.add(mapRepoStat(resultSet));
            }
            return stats;
        }
    }

    /**
     * Each timestamp is written only if it is positive, so zero or negative values in the DTO mean
     * no change. The two columns go through separate statements, and when no row exists for the
     * key neither statement changes anything.
     */
    public void update(String repoKey, RepoStatDto stat) throws SQLException {
        if (stat.getLastDownloaded() > 0) {
            jdbcHelper.executeUpdate(UPDATE_LAST_DOWNLOADED,
                    stat.getLastDownloaded(), currentTimeSupplier.getAsLong(),
                    repoKey, stat.getLastDownloaded());
        }

        if (stat.getLastUploaded() > 0) {
            jdbcHelper.executeUpdate(UPDATE_LAST_UPLOADED,
                    stat.getLastUploaded(), currentTimeSupplier.getAsLong(), repoKey, stat.getLastUploaded());
        }
    }

    /**
     * Selects a constant with a limit of one row and only checks whether any row came back.
     */
    public boolean exists(String repoKey) throws SQLException {
        final String columnName = "keyExists";
        String query = new ArtifactoryQueryWriter()
                .select("1 as " + columnName).from(TABLE_NAME).where(REPO_KEY_COLUMN + "=?")
                .limit(1).build();

        try (ResultSet resultSet = jdbcHelper.executeSelect(query, repoKey)) {
            return resultSet.next();
        }
    }

    /**
     * The existence check and the following write are two separate statements.
     */
    public void upsert(String repoKey, RepoStatDto repoStat) throws SQLException {
        if (exists(repoKey)) {
            update(repoKey, repoStat);
        } else {
            save(repoKey, repoStat);
        }
    }

    public void deleteAll() throws SQLException {
        String query = "DELETE FROM " + TABLE_NAME;
        jdbcHelper.executeUpdate(query);
    }

    /**
     * Reads each field by column name from a SELECT * row.
     */
    private RepoStatDto mapRepoStat(ResultSet resultSet) throws SQLException {
        return RepoStatDto.builder()
                .repoKey(resultSet.getString(REPO_KEY_COLUMN))
                .lastStatisticsModified(resultSet.getLong(LAST_STATISTICS_MODIFIED_COLUMN))
                .lastDownloaded(resultSet.getLong(LAST_DOWNLOADED_COLUMN))
                .lastUploaded(resultSet.getLong(LAST_UPLOADED_COLUMN))
                .build();
    }
}
