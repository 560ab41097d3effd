package org.talleto.storage.db.devopsagent.requestlog.model;

import java.util.List;

import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;

/** Trace-endpoint result. Server-side caps: 10,000 per direction. */
public record TraceResult(
        List<RequestLogRow> inbound,
        boolean truncatedInbound,
        List<OutboundRequestLogRow> outbound,
        boolean truncatedOutbound) {
}
