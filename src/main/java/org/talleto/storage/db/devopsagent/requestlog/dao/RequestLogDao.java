/*
 * Fits the inbound request-log table onto the shared DAO base by supplying the table name, select
 * list, insert SQL, per-row insert binding and row mapping. It does not override
 * appendExtraFilters, so searches use only the shared time, duration, text and cursor predicates.
 */
package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Data-access layer for the {@code request_logs} table (inbound requests).
 *
 * <p>Shared machinery (batch insert, search dispatch, trace lookup, chunked DELETE) lives in
 * {@link AbstractRequestLogDao}. This class supplies the inbound-specific column list, row mapping, and
 * search predicate via {@link RequestLogDaoSupport#appendInboundSearchClause}.
 */
@Repository
public class RequestLogDao extends AbstractRequestLogDao<RequestLogRow> {

    public static final String TABLE_NAME = "request_logs";

    // Inbound columns: 7 data columns, starting with the (requestTime, traceId) header.
    private static final String SELECT_COLUMNS =
        "id, request_time, trace_id, username, http_method, request_path, status_code, duration_ms";
    /**
     * Order must match the slots that bindInsertParams fills, since values bind by position; id is
     * never bound.
     */
    private static final String INSERT_COLUMN_LIST =
        "(request_time, trace_id, username, http_method, request_path, status_code, duration_ms)";
    private static final String INSERT_SQL =
        "INSERT INTO " + TABLE_NAME + " " + INSERT_COLUMN_LIST + " VALUES (?,?,?,?,?,?,?)";

    public RequestLogDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper, dbProperties, TABLE_NAME, SELECT_COLUMNS, INSERT_SQL);
    }

    @Override
    void bindInsertParams(RequestLogRow row, Object[] params, int base) {
        // With base 0, requestTime binds to JDBC parameter 1 and durationMs to parameter 7.
        params[base] = row.requestTime();
        params[base + 1] = row.traceId();
        params[base + 2] = row.username();
        params[base + 3] = row.httpMethod();
        params[base + 4] = row.requestPath();
        params[base + 5] = row.statusCode();
        params[base + 6] = row.durationMs();
    }

    @Override
    RequestLogRow mapRow(ResultSet rs) throws SQLException {
        // Every label read here must appear in SELECT_COLUMNS; SQL NULL numbers read back as 0.
        return RequestLogRow.builder()
            .id(rs.getLong("id"))
            .requestTime(rs.getLong("request_time"))
            .traceId(rs.getString("trace_id"))
            .username(rs.getString("username"))
            .httpMethod(rs.getString("http_method"))
            .requestPath(rs.getString("request_path"))
            .statusCode(rs.getInt("status_code"))
            .durationMs(rs.getLong("duration_ms"))
            .build();
    }

    @Override
    void appendSearchClause(WhereClause where, List<Object> params, SearchCriteria criteria) {
        // On MySQL or MariaDB the MATCH covers only request_path and username, while the Oracle,
        // MSSQL and Derby LIKE forms also search status_code; Postgres uses search_vector.
        RequestLogDaoSupport.appendInboundSearchClause(dbType, where, params, criteria);
    }
}
