package org.talleto.storage.db.monitor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.util.DbUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persists per-node state using the {@code system_states} table. Supports upsert by
 * {@code (use_case_name, id)} &mdash; {@link #upsert}.
 */
@Repository
public class SystemStatesDao extends BaseDao {

    @Autowired
    public SystemStatesDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Insert-or-update by key {@code (use_case_name, id)}: the INSERT is tried first and, when it fails
     * with a unique constraint violation, the existing row is updated instead.
     *
     * @param useCaseName owning use-case identifier
     * @param id          row key within the use case
     * @param timestamp   epoch ms of the transition
     * @param nodeId      HA node identity that owns this row
     * @param actor       component that triggered the upsert
     * @param data        free-form text payload
     */
    public void upsert(String useCaseName, String id, long timestamp, String nodeId, String actor, String data)
            throws SQLException {
        try {
            // Correctness depends on a unique constraint over (use_case_name, id). Without it the
            // INSERT never fails and duplicate rows accumulate. A new row costs a single
            // statement.
            jdbcHelper.executeUpdate(
                    "INSERT INTO system_states (use_case_name, id, timestamp, node_id, actor, data) VALUES (?, ?, ?, ?, ?, ?)",
                    useCaseName, id, timestamp, nodeId, actor, data);
            return;
        } catch (SQLException e) {
            // Only a duplicate-key failure falls through to the UPDATE; connection, syntax and
            // other errors propagate unchanged.
            if (!isUniqueConstraintViolation(e)) {
                throw e;
            }
        }
        // Reached only when the row already exists -- refresh its payload. Any other exception bubbles up.
        jdbcHelper.executeUpdate(
                "UPDATE system_states SET timestamp = ?, node_id = ?, actor = ?, data = ? WHERE use_case_name = ? AND id = ?",
                timestamp, nodeId, actor, data, useCaseName, id);
    }

    /**
     * All rows under {@code useCaseName} whose timestamp is strictly after {@code sinceTimestamp},
     * across all nodes.
     */
    public List<SystemStateRecord> findByUseCaseSince(String useCaseName, long sinceTimestamp)
            throws SQLException {
        ResultSet rs = null;
        try {
            // The comparison is strict, so passing the last timestamp already seen does not return
            // that row again.
            rs = jdbcHelper.executeSelect(
                    "SELECT use_case_name, id, timestamp, node_id, actor, data "
                            + "FROM system_states WHERE use_case_name = ? AND timestamp > ?",
                    useCaseName, sinceTimestamp);
            List<SystemStateRecord> results = new ArrayList<>();
            while (rs.next()) {
                results.add(new SystemStateRecord(
                        rs.getString("use_case_name"),
                        rs.getString("id"),
                        rs.getLong("timestamp"),
                        rs.getString("node_id"),
                        rs.getString("actor"),
                        rs.getString("data")));
            }
            return results;
        } finally {
            // Closes the result set even when reading or mapping a row throws.
            DbUtils.close(rs);
        }
    }

    /**
     * Removes a single row by {@code (use_case_name, id)}.
     */
    public int deleteByUseCaseAndId(String useCaseName, String id) throws SQLException {
        // Returns the number of rows removed, 0 when the key is absent.
        return jdbcHelper.executeUpdate(
                "DELETE FROM system_states WHERE use_case_name = ? AND id = ?",
                useCaseName, id);
    }

    /**
     * Deletes all rows under {@code useCaseName} with {@code timestamp < cutoffMs}.
     */
    public int deleteByUseCaseOlderThan(String useCaseName, long cutoffMs) throws SQLException {
        // Strict comparison: a row whose timestamp equals cutoffMs is kept.
        return jdbcHelper.executeUpdate(
                "DELETE FROM system_states WHERE use_case_name = ? AND timestamp < ?",
                useCaseName, cutoffMs);
    }
}
