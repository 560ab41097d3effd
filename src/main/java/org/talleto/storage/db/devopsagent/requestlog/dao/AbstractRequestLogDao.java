package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogIdentifiable;
import org.talleto.storage.db.devopsagent.requestlog.model.Cursor;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;

/**
 * Common DAO machinery for paired-log tables ({@code request_logs} inbound and {@code outbound_request_logs}
 * outbound). Subclasses supply schema-specific pieces (column list, row mapping, type-specific search) and the
 * base class provides the shared lifecycle (dbType detection), batch insert, search dispatch, trace-id lookup,
 * and chunked retention DELETE.
 *
 * <p><b>Subclass responsibilities</b>:
 * <ul>
 *   <li>Supply the table name, select column list and insert SQL.</li>
 *   <li>Implement {@link #bindInsertParams(RequestLogIdentifiable, Object[], int)} — bind all seven insert
 *       columns of the row into the params array starting at {@code base}.</li>
 *   <li>Implement {@link #mapRow(ResultSet)}.</li>
 *   <li>Implement {@link #appendSearchClause(WhereClause, java.util.List, SearchCriteria)}.</li>
 *   <li>Optionally override {@link #appendExtraFilters(WhereClause, java.util.List, SearchCriteria)} for
 *       subclass-specific filter predicates applied alongside the shared ones.</li>
 * </ul>
 *
 * <p>The base class is package-private; only the two concrete subclasses ({@link RequestLogDao},
 * {@link OutboundRequestLogDao}) are public.
 */
abstract class AbstractRequestLogDao<R extends RequestLogIdentifiable> extends BaseDao {

    /**
     * Read once at construction; it picks the dialect for pagination, search and chunked delete
     * for this DAO's lifetime.
     */
    protected final DbType dbType;
    protected final String tableName;
    private final String selectColumns;
    private final String insertSql;

    AbstractRequestLogDao(ArtifactoryJdbcHelper jdbcHelper,
                          ArtifactoryDbProperties dbProperties,
                          String tableName,
                          String selectColumns,
                          String insertSql) {
        super(jdbcHelper);
        this.dbType = dbProperties.getDbType();
        this.tableName = tableName;
        this.selectColumns = selectColumns;
        this.insertSql = insertSql;
    }

    /**
     * Bind the row's seven insert columns into the params array starting at {@code base}
     * ({@code base .. base + 6}).
     */
    abstract void bindInsertParams(R row, Object[] params, int base);

    abstract R mapRow(ResultSet rs) throws SQLException;

    /**
     * Push the type-specific search predicate into {@code where} and append the matching values to
     * {@code params}.
     */
    abstract void appendSearchClause(WhereClause where, List<Object> params, SearchCriteria criteria);

    /** Hook for subclass-specific filters (e.g., {@code repo_key IN (...)} on outbound). Default is no-op. */
    void appendExtraFilters(WhereClause where, List<Object> params, SearchCriteria criteria) {
        // no-op
    }

    /**
     * A null or empty list returns 0 before any connection is opened. All rows go through one
     * statement as a single JDBC batch.
     */
    public int insertBatch(List<R> rows) throws SQLException {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int inserted = 0;
        try (Connection conn = jdbcHelper.getDataSource().getConnection();
             PreparedStatement ps = conn.prepareStatement(insertSql)) {
            // The array is reused across rows, so bindInsertParams must write all seven slots on
            // every call, or a previous row's value stays in a slot. Its length must match the
            // seven placeholders in the insert SQL.
            Object[] rowParams = new Object[7];
            for (R row : rows) {
                bindInsertParams(row, rowParams, 0);
                for (int j = 0; j < rowParams.length; j++) {
                    ps.setObject(j + 1, rowParams[j]);
                }
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            for (int count : counts) {
                // SUCCESS_NO_INFO means the driver ran the row but gave no count, so it counts as
                // 1. EXECUTE_FAILED and other negative values clamp to 0. For example, counts [1,
                // -2, -3] give 2.
                inserted += count == Statement.SUCCESS_NO_INFO ? 1 : Math.max(0, count);
            }
        }
        return inserted;
    }

    public List<R> search(SearchCriteria criteria) throws SQLException {
        RequestLogDaoSupport.QueryParts parts = buildSearchQuery(criteria);
        try (ResultSet rs = jdbcHelper.executeSelect(parts.sql(), parts.params().toArray())) {
            return readRows(rs);
        }
    }

    /**
     * Both time bounds are inclusive (BETWEEN). Offset is always 0, so only the first limit rows
     * in ascending time come back.
     */
    public List<R> findByTraceId(String traceId, long timeFrom, long timeTo, int limit) throws SQLException {
        StringBuilder sql = new StringBuilder(256);
        List<Object> params = new ArrayList<>();

        sql.append("SELECT ").append(selectColumns).append(" FROM ").append(tableName);
        sql.append(" WHERE trace_id = ? AND request_time BETWEEN ? AND ?");
        // id ASC breaks ties between rows with the same request_time so the order stays deterministic.
        sql.append(" ORDER BY request_time ASC, id ASC");

        params.add(traceId);
        params.add(timeFrom);
        params.add(timeTo);

        RequestLogDaoSupport.appendPagination(dbType, sql, limit, 0);

        try (ResultSet rs = jdbcHelper.executeSelect(sql.toString(), params.toArray())) {
            return readRows(rs);
        }
    }

    public int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) throws SQLException {
        return RequestLogDaoSupport.deleteOlderThanChunked(
            jdbcHelper, dbType, tableName, cutoffMs, batchSize, perBatchSleepMs);
    }

    // --------------------------------------------------------------------------------
    // Internal: query building
    // --------------------------------------------------------------------------------

    /** Assemble the SELECT for a given criteria, with filter clauses in stable order. */
    RequestLogDaoSupport.QueryParts buildSearchQuery(SearchCriteria criteria) {
        // Returns up to limit + 1 rows, and the caller must drop the extra one. Parameters are
        // added in the same order their predicates are emitted, so the two must stay in step.
        StringBuilder sql = new StringBuilder(512);
        List<Object> params = new ArrayList<>();

        sql.append("SELECT ").append(selectColumns).append(" FROM ").append(tableName);

        WhereClause where = new WhereClause(sql);
        if (criteria.timeFrom() != null) {
            where.append("request_time >= ?");
            params.add(criteria.timeFrom());
        }
        if (criteria.timeTo() != null) {
            where.append("request_time <= ?");
            params.add(criteria.timeTo());
        }
        // A minDurationMs of zero or less adds no duration predicate.
        if (criteria.minDurationMs() > 0) {
            where.append("duration_ms >= ?");
            params.add(criteria.minDurationMs());
        }
        // Extra filters run before the search clause. Both append to params in place, so their ?
        // placeholders line up with the values.
        appendExtraFilters(where, params, criteria);
        appendSearchClause(where, params, criteria);

        // Keyset cursor: filter strictly less than the (requestTime, id) of the last item on the prior page.
        // A row matches if it's older, or if it's at the exact same requestTime but has a lower id.
        // We fetch limit+1 so the caller can tell whether a next page exists.
        if (criteria.cursor() != null) {
            // The cursor row itself is excluded. For example, cursor (1000, 42) keeps rows with
            // request_time 999 or earlier, plus rows at 1000 with id 41 or lower. This matches the
            // DESC ordering below.
            Cursor cursor = criteria.cursor();
            where.append("(request_time < ? OR (request_time = ? AND id < ?))");
            params.add(cursor.requestTime());
            params.add(cursor.requestTime());
            params.add(cursor.id());
        }

        sql.append(" ORDER BY request_time DESC, id DESC");

        // When keyset cursor is present, use offset 0 + limit+1 — we detect "next page" by over-fetching by one.
        int offset = (criteria.cursor() != null) ? 0 : criteria.offset();
        // For example, limit 50 fetches 51. The limit must stay below Integer.MAX_VALUE, or the +1
        // overflows to a negative value.
        int fetchLimit = criteria.limit() + 1;
        RequestLogDaoSupport.appendPagination(dbType, sql, fetchLimit, offset);

        return new RequestLogDaoSupport.QueryParts(sql.toString(), params);
    }

    /** Tracks whether at least one WHERE predicate has been emitted so subsequent ones use AND. */
    static final class WhereClause {
        private final StringBuilder sql;
        private boolean first = true;

        WhereClause(StringBuilder sql) {
            this.sql = sql;
        }

        void append(String condition) {
            sql.append(first ? " WHERE " : " AND ").append(condition);
            first = false;
        }
    }

    /**
     * Does not close rs; the caller's try-with-resources owns it.
     */
    List<R> readRows(ResultSet rs) throws SQLException {
        List<R> out = new ArrayList<>();
        while (rs.next()) {
            out.add(mapRow(rs));
        }
        return out;
    }
}
