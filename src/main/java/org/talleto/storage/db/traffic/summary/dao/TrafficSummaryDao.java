package org.talleto.storage.db.traffic.summary.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.traffic.summary.entity.TrafficSummaryEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.stereotype.Repository;

/**
 * Data Access Object for the traffic_summary table.
 */
@Slf4j
@Repository
public class TrafficSummaryDao extends BaseDao {

    public TrafficSummaryDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Retrieves traffic summary records within a given time range, newest first.
     *
     * @param startTime Start of the range (inclusive).
     * @param endTime   End of the range (inclusive).
     * @return List of TrafficSummaryEntity POJOs.
     */
    public List<TrafficSummaryEntity> getByDateRange(long startTime, long endTime) {
        try {
            String sql = "SELECT id, time, total_request_count, upload_request_count, download_request_count, " +
                         "total_bytes, upload_bytes, download_bytes " +
                         "FROM traffic_summary WHERE time >= ? AND time <= ? ORDER BY time DESC";

            // Both bounds are inclusive, so rows at exactly startTime or endTime are returned. If
            // startTime is after endTime, no row matches and an empty list comes back.
            try (ResultSet rs = jdbcHelper.executeSelect(sql, startTime, endTime)) {
                return mapToEntityList(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve traffic summary records by date range", e);
        }
    }

    /**
     * Inserts a single traffic summary record.
     *
     * @param entity The individual traffic summary record to be inserted
     */
    public void insert(TrafficSummaryEntity entity) {
        // A null entity is ignored without an error, and nothing is written.
        if (entity == null) {
            return;
        }
        try {
            String sql = "INSERT INTO traffic_summary (time, total_request_count, upload_request_count, " +
                         "download_request_count, total_bytes, upload_bytes, download_bytes) " +
                         "VALUES (?, ?, ?, ?, ?, ?, ?)";

            // Values must follow the column order of the INSERT above. The entity's id is not
            // written.
            Object[] params = new Object[]{
                    entity.time(), entity.totalRequests(), entity.uploadRequests(),
                    entity.downloadRequests(), entity.totalBytes(), entity.uploadBytes(),
                    entity.downloadBytes()
            };
            jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Failed to insert traffic summary records in bulk", e);
        } 
    }

    /**
     * Deletes traffic summary records older than the specified threshold time.
     *
     * @param thresholdTime Records with a time before this value are deleted.
     */
    public void deleteByThresholdTime(long thresholdTime) {
        try {
            // The comparison is strict: a row whose time equals thresholdTime is kept. This
            // differs from the inclusive bounds in getByDateRange.
            String sql = "DELETE FROM traffic_summary WHERE time < ?";
            jdbcHelper.executeUpdate(sql, thresholdTime);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete traffic summary records before threshold date", e);
        }
    }

    /**
     * Converts a JDBC ResultSet to a List of TrafficSummaryEntity POJOs.
     */
    private List<TrafficSummaryEntity> mapToEntityList(ResultSet rs) throws SQLException {
        // Every row is read into memory. The result is an empty list, never null, when nothing
        // matches.
        List<TrafficSummaryEntity> results = new ArrayList<>();
        while (rs.next()) {
            results.add(TrafficSummaryEntity.builder()
                    .id(rs.getLong("id"))
                    .time(rs.getLong("time"))
                    .totalRequests(rs.getLong("total_request_count"))
                    .uploadRequests(rs.getLong("upload_request_count"))
                    .downloadRequests(rs.getLong("download_request_count"))
                    .totalBytes(rs.getLong("total_bytes"))
                    .uploadBytes(rs.getLong("upload_bytes"))
                    .downloadBytes(rs.getLong("download_bytes"))
                    .build());
        }
        return results;
    }
}
