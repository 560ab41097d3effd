/*
 * Stores and reads raw event rows in the error_catalog table over plain JDBC, building SQL text
 * for the database dialect taken from the configured DbType at construction. Writes go through one
 * batched prepared insert, and the three reads share the same column list, newest-first ordering
 * on (occurred_at, id), a dialect-specific row limit and mapRow. Keyset cursors continue a read
 * after the last (occurred_at, id) pair already returned. Old rows are removed by repeating a
 * bounded DELETE until none match or the thread is interrupted. Every SQLException is wrapped in a
 * StorageException naming the table.
 */
package org.talleto.storage.db.devopsagent.errorcatalog.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.devopsagent.errorcatalog.entity.RawEventRow;
import org.talleto.storage.db.devopsagent.errorcatalog.model.KeysetCursor;
import org.talleto.storage.db.devopsagent.errorcatalog.model.RawEventInsertRequest;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;
import org.springframework.stereotype.Repository;

/**
 * Plain-JDBC DAO for the {@code error_catalog} table.
 *
 * <p><b>Insert API:</b> {@link #insertBatch} takes a
 * {@link RawEventInsertRequest} record.
 */
@Slf4j
@Repository
public class ErrorCatalogDao extends BaseDao {

    public static final String TABLE = "error_catalog";
    /**
     * Must list the same columns that mapRow reads by name.
     */
    private static final String SELECT_COLUMNS = "id, template_id, occurred_at, raw_message";

    /**
     * Fixed once from the configuration; it decides both the row-limit syntax in appendLimit and
     * the form of the chunked DELETE.
     */
    private final DbType dbType;

    public ErrorCatalogDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper);
        this.dbType = dbProperties.getDbType();
    }

    /**
     * Insert (template_id, occurred_at, raw_message) tuples in one batch.
     * {@code id} is assigned by the DB.
     *
     * @return number of rows the DB reported inserted.
     */
    public int insertBatch(List<RawEventInsertRequest> events) {
        // Returns before opening a connection, so an empty request costs no database round trip.
        if (events == null || events.isEmpty()) {
            return 0;
        }
        String sql = "INSERT INTO " + TABLE + " (template_id, occurred_at, raw_message) VALUES (?, ?, ?)";
        try (Connection conn = jdbcHelper.getDataSource().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (RawEventInsertRequest e : events) {
                ps.setLong(1, e.templateId());
                ps.setLong(2, e.occurredAt());
                ps.setString(3, e.rawMessage());
                ps.addBatch();
            }
            // The batch runs as a single executeBatch call.
            int[] counts = ps.executeBatch();
            int total = 0;
            for (int c : counts) {
                // Drivers may report SUCCESS_NO_INFO instead of a real count; that case counts as
                // one row, while other negative codes such as EXECUTE_FAILED count as zero. For
                // example, counts {1, SUCCESS_NO_INFO, EXECUTE_FAILED} give a total of 2.
                total += c == Statement.SUCCESS_NO_INFO ? 1 : Math.max(0, c);
            }
            return total;
        } catch (SQLException e) {
            throw new StorageException("Failed to batch-insert into " + TABLE, e);
        }
    }

    /**
     * Keyset-paginated read of backing rows for one template, newest first.
     * Cursor is {@code (occurred_at, id)} strictly-less-than; {@code null}
     * cursor = first page.
     */
    public List<RawEventRow> findByTemplate(long templateId, KeysetCursor cursor, int limit) {
        // Values are added in the same order as their placeholders are appended, since they are
        // bound by position.
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(SELECT_COLUMNS)
                .append(" FROM ").append(TABLE)
                .append(" WHERE template_id = ?");
        params.add(templateId);
        if (cursor != null) {
            // Picks rows strictly after the cursor in the descending order; for an occurred_at
            // tie, id breaks it, so rows sharing a timestamp are neither skipped nor repeated.
            // With cursor (1000, 42) the page holds rows at 999 or earlier, plus rows at 1000 with
            // id below 42.
            sql.append(" AND (occurred_at < ? OR (occurred_at = ? AND id < ?))");
            // The time value is added twice because the condition uses it in two placeholders.
            params.add(cursor.timeValue());
            params.add(cursor.timeValue());
            params.add(cursor.id());
        }
        // This ordering must match the cursor comparison, or keyset pages would overlap or leave
        // gaps.
        sql.append(" ORDER BY occurred_at DESC, id DESC");
        // The limit is written into the SQL text rather than bound as a parameter.
        appendLimit(sql, limit);

        try (ResultSet rs = jdbcHelper.executeSelect(sql.toString(), params.toArray())) {
            List<RawEventRow> out = new ArrayList<>();
            while (rs.next()) {
                out.add(mapRow(rs));
            }
            return out;
        } catch (SQLException e) {
            throw new StorageException("Failed to query " + TABLE + " by template_id", e);
        }
    }

    /**
     * Read backing rows whose occurred_at is in {@code [fromMs, toMsExclusive)},
     * newest first.
     */
    public List<RawEventRow> findByOccurredBetween(long fromMs, long toMsExclusive, int limit) {
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(SELECT_COLUMNS)
                .append(" FROM ").append(TABLE)
                .append(" WHERE occurred_at >= ? AND occurred_at < ?")
                .append(" ORDER BY occurred_at DESC, id DESC");
        appendLimit(sql, limit);
        // Only the two range bounds are bound, in the order of their placeholders.
        try (ResultSet rs = jdbcHelper.executeSelect(sql.toString(), fromMs, toMsExclusive)) {
            List<RawEventRow> out = new ArrayList<>();
            while (rs.next()) {
                out.add(mapRow(rs));
            }
            return out;
        } catch (SQLException e) {
            throw new StorageException("Failed to query " + TABLE + " by occurred_at range", e);
        }
    }

    /**
     * Multi-template + time-window read with optional keyset cursor.
     *
     * @param templateIds non-empty list of template ids
     * @param fromMs      inclusive lower bound, or null
     * @param toMsExclusive exclusive upper bound, or null
     * @param cursor      keyset continuation, or null for first page
     * @param limit       page size
     */
    public List<RawEventRow> findByTemplatesAndTimeRange(
            List<Long> templateIds, Long fromMs, Long toMsExclusive, KeysetCursor cursor, int limit) {
        // Sized for every template id plus at most five optional values: two time bounds and three
        // cursor values.
        List<Object> params = new ArrayList<>(templateIds.size() + 5);
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(SELECT_COLUMNS)
                .append(" FROM ").append(TABLE)
                .append(" WHERE template_id IN (")
                .append(String.join(",", Collections.nCopies(templateIds.size(), "?")))
                .append(")");
        params.addAll(templateIds);
        // A null bound adds no filter, so that side of the window is open.
        if (fromMs != null) {
            sql.append(" AND occurred_at >= ?");
            params.add(fromMs);
        }
        // The upper bound is exclusive, matching the lower-inclusive window of
        // findByOccurredBetween.
        if (toMsExclusive != null) {
            sql.append(" AND occurred_at < ?");
            params.add(toMsExclusive);
        }
        // The same keyset condition as findByTemplate, applied after the time-window filters.
        if (cursor != null) {
            sql.append(" AND (occurred_at < ? OR (occurred_at = ? AND id < ?))");
            params.add(cursor.timeValue());
            params.add(cursor.timeValue());
            params.add(cursor.id());
        }
        sql.append(" ORDER BY occurred_at DESC, id DESC");
        appendLimit(sql, limit);
        try (ResultSet rs = jdbcHelper.executeSelect(sql.toString(), params.toArray())) {
            List<RawEventRow> out = new ArrayList<>();
            while (rs.next()) {
                out.add(mapRow(rs));
            }
            return out;
        } catch (SQLException e) {
            throw new StorageException("Failed to query " + TABLE + " by template_ids + range", e);
        }
    }

    /**
     * Chunked delete of backing rows older than {@code cutoffMs}. Returns the
     * total deleted.
     */
    public int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) {
        int totalDeleted = 0;
        // The SQL is built once and reused for every chunk, since only the cutoff changes nothing
        // between iterations.
        String sql = buildChunkedDeleteSql(batchSize);
        // Repeats bounded deletes until one removes zero rows or the thread's interrupt flag is
        // set.
        while (!Thread.currentThread().isInterrupted()) {
            int deleted;
            try {
                // Each chunk is its own update call; on failure the message records how many rows
                // earlier chunks had already removed.
                deleted = jdbcHelper.executeUpdate(sql, new Object[] {cutoffMs});
            } catch (SQLException e) {
                throw new StorageException(
                        "Chunked DELETE on " + TABLE + " failed at " + totalDeleted + " rows", e);
            }
            if (deleted == 0) {
                break;
            }
            totalDeleted += deleted;
            // A zero or negative pause skips sleeping and runs chunks back to back.
            if (perBatchSleepMs > 0) {
                try {
                    Thread.sleep(perBatchSleepMs);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag cleared by sleep so callers can still see it,
                    // then returns the partial total.
                    Thread.currentThread().interrupt();
                    log.debug("Chunked DELETE on {} interrupted after {} rows", TABLE, totalDeleted);
                    return totalDeleted;
                }
            }
        }
        return totalDeleted;
    }

    /**
     * PostgreSQL and Derby bound the rows through a subquery of ids, while the other dialects
     * limit the DELETE directly; batchSize is written into the SQL text.
     */
    private String buildChunkedDeleteSql(int batchSize) {
        String condition = "occurred_at < ?";
        return switch (dbType) {
            case POSTGRESQL -> "DELETE FROM " + TABLE +
                    " WHERE id IN (SELECT id FROM " + TABLE + " WHERE " + condition + " LIMIT " + batchSize + ")";
            case MYSQL, MARIADB -> "DELETE FROM " + TABLE +
                    " WHERE " + condition + " LIMIT " + batchSize;
            case ORACLE -> "DELETE FROM " + TABLE +
                    " WHERE " + condition + " AND ROWNUM <= " + batchSize;
            case MSSQL -> "DELETE TOP (" + batchSize + ") FROM " + TABLE +
                    " WHERE " + condition;
            case DERBY -> "DELETE FROM " + TABLE +
                    " WHERE id IN (SELECT id FROM " + TABLE + " WHERE " + condition +
                    " FETCH FIRST " + batchSize + " ROWS ONLY)";
            // Any other DbType fails here before any row is deleted.
            default -> throw new StorageException("Unsupported DB type for chunked DELETE: " + dbType);
        };
    }

    public int deleteAll() {
        try {
            // Returns the row count reported by the helper for the unbounded delete.
            return jdbcHelper.executeUpdate("DELETE FROM " + TABLE);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete all from " + TABLE, e);
        }
    }

    public long count() {
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT COUNT(*) FROM " + TABLE)) {
            // Falls back to 0 if the result set has no row.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            throw new StorageException("Failed to count " + TABLE, e);
        }
    }

    private void appendLimit(StringBuilder sql, int limit) {
        // The MSSQL and Oracle/Derby forms rely on the ORDER BY each caller appends just before
        // this; every other DbType gets LIMIT.
        if (dbType == DbType.MSSQL) {
            sql.append(" OFFSET 0 ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
        } else if (dbType == DbType.ORACLE || dbType == DbType.DERBY) {
            sql.append(" FETCH FIRST ").append(limit).append(" ROWS ONLY");
        } else {
            sql.append(" LIMIT ").append(limit);
        }
    }

    /**
     * Reads columns by name, so it depends on SELECT_COLUMNS containing all four.
     */
    private RawEventRow mapRow(ResultSet rs) throws SQLException {
        return new RawEventRow(
                rs.getLong("id"),
                rs.getLong("template_id"),
                rs.getLong("occurred_at"),
                rs.getString("raw_message"));
    }
}
