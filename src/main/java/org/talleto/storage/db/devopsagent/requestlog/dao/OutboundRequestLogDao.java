/*
 * Fits the outbound request-log table onto the shared DAO base. The constructor passes in the
 * table name, select list and insert SQL. insertBatch calls bindInsertParams for each row, and
 * search and trace lookup build row objects through mapRow. buildSearchQuery calls
 * appendExtraFilters before appendSearchClause, so the repo_key filter and its values come before
 * any text predicate.
 */
package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Data-access layer for the {@code outbound_request_logs} table.
 *
 * <p>Shared machinery (batch insert, search dispatch, trace lookup, chunked DELETE) lives in
 * {@link AbstractRequestLogDao}. This class supplies the outbound-specific column list, row mapping, and search
 * predicate via {@link RequestLogDaoSupport#appendOutboundSearchClause}.
 */
@Repository
public class OutboundRequestLogDao extends AbstractRequestLogDao<OutboundRequestLogRow> {

    /**
     * Passed to the base as tableName, so search, trace lookup and chunked deletes hit the same
     * table as inserts.
     */
    public static final String TABLE_NAME = "outbound_request_logs";

    // Outbound columns: 7 data columns. Same (requestTime, traceId) header as inbound.
    private static final String SELECT_COLUMNS =
        "id, request_time, trace_id, repo_key, http_method, request_url, status_code, duration_ms";
    /**
     * Order must match the slots that bindInsertParams fills, because values bind by position; id
     * is not listed and is never bound.
     */
    private static final String INSERT_COLUMN_LIST =
        "(request_time, trace_id, repo_key, http_method, request_url, status_code, duration_ms)";
    private static final String INSERT_SQL =
        "INSERT INTO " + TABLE_NAME + " " + INSERT_COLUMN_LIST + " VALUES (?,?,?,?,?,?,?)";

    public OutboundRequestLogDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper, dbProperties, TABLE_NAME, SELECT_COLUMNS, INSERT_SQL);
    }

    @Override
    void bindInsertParams(OutboundRequestLogRow row, Object[] params, int base) {
        // insertBatch passes base 0 and copies slot j into JDBC parameter j+1. So requestTime
        // becomes parameter 1 (request_time) and durationMs becomes parameter 7 (duration_ms).
        params[base] = row.requestTime();
        params[base + 1] = row.traceId();
        params[base + 2] = row.repoKey();
        params[base + 3] = row.httpMethod();
        params[base + 4] = row.requestUrl();
        params[base + 5] = row.statusCode();
        params[base + 6] = row.durationMs();
    }

    @Override
    OutboundRequestLogRow mapRow(ResultSet rs) throws SQLException {
        // Columns are read by label, so their order in SELECT_COLUMNS does not matter, but each
        // must be listed there; getInt and getLong give 0 for SQL NULL.
        return OutboundRequestLogRow.builder()
            .id(rs.getLong("id"))
            .requestTime(rs.getLong("request_time"))
            .traceId(rs.getString("trace_id"))
            .repoKey(rs.getString("repo_key"))
            .httpMethod(rs.getString("http_method"))
            .requestUrl(rs.getString("request_url"))
            .statusCode(rs.getInt("status_code"))
            .durationMs(rs.getLong("duration_ms"))
            .build();
    }

    @Override
    void appendSearchClause(WhereClause where, List<Object> params, SearchCriteria criteria) {
        RequestLogDaoSupport.appendOutboundSearchClause(dbType, where, params, criteria);
    }

    @Override
    void appendExtraFilters(WhereClause where, List<Object> params, SearchCriteria criteria) {
        // A null or empty list adds no predicate, which also avoids an empty IN ().
        if (criteria.repoNames() != null && !criteria.repoNames().isEmpty()) {
            StringBuilder inClause = new StringBuilder("repo_key IN (");
            // Three repo names give repo_key IN (?,?,?), and addAll then fills those placeholders
            // in list order.
            RequestLogDaoSupport.appendPlaceholders(inClause, criteria.repoNames().size());
            inClause.append(")");
            where.append(inClause.toString());
            params.addAll(criteria.repoNames());
        }
    }
}
