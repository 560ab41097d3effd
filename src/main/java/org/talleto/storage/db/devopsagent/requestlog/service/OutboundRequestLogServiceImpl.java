/*
 * Adapts the shared request-log base to outbound rows. Each row passes the base's enqueue filter
 * (feature flag, method and status checks, status 400 and up only) into the bounded queue, and the
 * scheduled flush drains it in batches into the outbound DAO. Search goes through doSearch for
 * validation and cursor shaping, while trace lookup calls the DAO directly and maps SQL failures
 * to a 500.
 */
package org.talleto.storage.db.devopsagent.requestlog.service;

import java.sql.SQLException;
import java.util.List;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.devopsagent.requestlog.dao.OutboundRequestLogDao;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Outbound request-log service. One row per failed outbound HTTP call. */
@Slf4j
@Service
public class OutboundRequestLogServiceImpl
        extends AbstractRequestLogServiceImpl<OutboundRequestLogRow>
        implements OutboundRequestLogService {

    private final OutboundRequestLogDao dao;

    @Autowired
    public OutboundRequestLogServiceImpl(OutboundRequestLogDao dao) {
        // The flag is a method reference, so it is read again on every enqueue and search check
        // rather than fixed at construction.
        this(dao, resolveQueueCapacity(),
                ConstantValues.devopsTroubleshootingEnabled::getBoolean);
    }

    OutboundRequestLogServiceImpl(OutboundRequestLogDao dao,
                                  int queueCapacity,
                                  BooleanSupplier featureFlag) {
        super(queueCapacity, featureFlag);
        this.dao = dao;
    }

    @Override
    protected void insertBatch(List<OutboundRequestLogRow> rows) throws SQLException {
        // A thrown SQLException is logged by flushBatch, which drops that batch and keeps
        // draining.
        dao.insertBatch(rows);
    }

    @Override
    protected String direction() {
        return "outbound";
    }

    @Override
    public void enqueueOutbound(OutboundRequestLogRow row) {
        // Rows with status below 400 or an invalid method are discarded by the base, not queued.
        enqueue(row);
    }

    @Override
    public SearchResult<OutboundRequestLogRow> searchOutbound(SearchCriteria criteria) {
        // The lambda defers the query until after validation, so its SQLException is caught inside
        // doSearch.
        return doSearch(criteria, () -> dao.search(criteria), "search_outbound");
    }

    /**
     * Outbound trace fetch. Returns up to 10001 rows so the caller can sniff
     * truncation at {@code rows.size() > TRACE_PER_DIRECTION_CAP}.
     */
    @Override
    public List<OutboundRequestLogRow> findOutboundByTrace(String traceId, long timeFrom, long timeTo) {
        try {
            return dao.findByTraceId(traceId, timeFrom, timeTo, TRACE_PER_DIRECTION_CAP + 1);
        } catch (SQLException e) {
            log.error("agentic_api.request_logs.internal_error endpoint=trace_outbound", e);
            throw new RequestLogException(500, INTERNAL_ERROR_MESSAGE, e);
        }
    }
}
