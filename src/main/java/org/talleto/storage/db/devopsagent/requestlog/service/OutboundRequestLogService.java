package org.talleto.storage.db.devopsagent.requestlog.service;

import java.util.List;

import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;

/**
 * Outbound request-log service: captures outbound HTTP calls and exposes
 * search and trace lookups over them.
 */
public interface OutboundRequestLogService extends RequestLogFlushable {

    void enqueueOutbound(OutboundRequestLogRow row);

    SearchResult<OutboundRequestLogRow> searchOutbound(SearchCriteria criteria);

    /**
     * OutboundRequestLogServiceImpl returns up to 10001 rows; more than 10000 means the trace was
     * truncated.
     */
    List<OutboundRequestLogRow> findOutboundByTrace(String traceId, long timeFrom, long timeTo);
}
