package org.talleto.storage.db.devopsagent.requestlog.service;

import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.talleto.storage.db.devopsagent.requestlog.model.TraceResult;

/**
 * Domain interface for the inbound request-log API.
 *
 * <p>Implementations apply service-level validation and the keyset cursor.
 */
public interface RequestLogService extends RequestLogFlushable {

    SearchResult<RequestLogRow> searchInbound(SearchCriteria criteria);

    /**
     * Time bounds are boxed here, unlike the outbound trace lookup. The result carries a
     * truncation flag per direction, each capped at 10,000 rows.
     */
    TraceResult findTrace(String traceId, Long timeFrom, Long timeTo);

    void enqueueInbound(RequestLogRow row);
}
