/*
 * Handles inbound request-log rows: it queues them for batched writes and searches them through
 * the inherited base class, and it builds trace views. findTrace first checks the feature flag and
 * validates the trace id. It then resolves a time window from the injected clock, reads inbound
 * rows from the DAO and outbound rows from the outbound service, and trims each list to the
 * per-direction cap while recording whether anything was cut. Any SQLException inside the trace
 * fetch is logged and rethrown as a 500 RequestLogException. Replacing the clock through its
 * setter changes what findTrace treats as now.
 */
package org.talleto.storage.db.devopsagent.requestlog.service;

import java.sql.SQLException;
import java.util.List;
import java.util.function.LongSupplier;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.devopsagent.requestlog.dao.RequestLogDao;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.talleto.storage.db.devopsagent.requestlog.model.TraceResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Inbound request log service. Inbound methods use the inherited
 * {@link AbstractRequestLogServiceImpl} helpers; {@link #findTrace} combines
 * inbound rows with outbound rows from the injected
 * {@link OutboundRequestLogService}.
 */
@Slf4j
@Service
public class RequestLogServiceImpl extends AbstractRequestLogServiceImpl<RequestLogRow> implements RequestLogService {

    /**
     * Window used when a bound is omitted; with now = 100,000,000 and neither bound given,
     * findTrace queries from 13,600,000 to 100,000,000.
     */
    @SuppressWarnings("WeakerAccess")
    static final long   DEFAULT_TRACE_WINDOW_MS     = 86_400_000L; // 24h

    /**
     * Message for the 400 raised when traceId is null, empty or whitespace only.
     */
    @SuppressWarnings("WeakerAccess")
    static final String TRACE_ID_REQUIRED_MESSAGE   = "'traceId' is required";

    private final RequestLogDao requestLogDao;

    /**
     * Injected into the field rather than the constructor, and read only by findTrace.
     */
    @Autowired
    private OutboundRequestLogService outboundRequestLogService;

    /**
     * Defaults to wall-clock milliseconds; findTrace reads it once per call, so both default
     * bounds come from the same instant.
     */
    @Setter
    private LongSupplier clock = System::currentTimeMillis;

    @Autowired
    public RequestLogServiceImpl(RequestLogDao requestLogDao) {
        // The method reference calls getBoolean each time the base invokes it, so the flag is not
        // frozen at construction.
        super(resolveQueueCapacity(), ConstantValues.devopsTroubleshootingEnabled::getBoolean);
        this.requestLogDao = requestLogDao;
    }

    @SuppressWarnings("WeakerAccess")
    RequestLogServiceImpl(RequestLogDao requestLogDao, int queueCapacity) {
        // Same wiring as the public constructor, but with a caller-chosen queue capacity instead
        // of resolveQueueCapacity().
        super(queueCapacity, ConstantValues.devopsTroubleshootingEnabled::getBoolean);
        this.requestLogDao = requestLogDao;
    }

    @Override
    protected void insertBatch(List<RequestLogRow> rows) throws SQLException {
        // Writes one batch through the inbound DAO; an SQLException goes back to the calling code
        // in the base class.
        requestLogDao.insertBatch(rows);
    }

    @Override
    protected String direction() {
        // Fixed label this subclass reports to the base class for the inbound direction.
        return "inbound";
    }

    // --- RequestLogService (inbound) -----------------------------------------

    @Override
    public void enqueueInbound(RequestLogRow row) {
        enqueue(row);
    }

    @Override
    public SearchResult<RequestLogRow> searchInbound(SearchCriteria criteria) {
        // The DAO query is wrapped in a lambda so doSearch decides when to run it, and it is
        // tagged with the "search_inbound" label.
        return doSearch(criteria, () -> requestLogDao.search(criteria), "search_inbound");
    }

    // --- Trace ----------------------------------------------------------------

    @Override
    public TraceResult findTrace(String traceId, Long timeFrom, Long timeTo) {
        // The feature check runs before any input validation, so a disabled feature is reported
        // even for a blank traceId.
        assertFeatureEnabled();
        if (traceId == null || traceId.isBlank()) {
            throw new RequestLogException(400, TRACE_ID_REQUIRED_MESSAGE);
        }

        long now = clock.getAsLong();
        // A caller may give only one bound; for example timeFrom = 5,000 with no timeTo queries
        // from 5,000 up to now.
        long from = timeFrom != null ? timeFrom : now - DEFAULT_TRACE_WINDOW_MS;
        long to = timeTo != null ? timeTo : now;

        // Equal bounds are accepted; time_from = 5,000 with time_to = 4,000 is rejected with 400
        // before any query runs.
        if (from > to) {
            throw new RequestLogException(400, "'time_from' must be <= 'time_to'");
        }

        try {
            // Fetch one row past the cap to detect truncation
            List<RequestLogRow> inbound =
                    requestLogDao.findByTraceId(traceId, from, to, TRACE_PER_DIRECTION_CAP + 1);

            // A result longer than the cap can only come from the extra row requested above; the
            // flag then marks the trace as incomplete and the extra row is dropped.
            boolean truncatedInbound = inbound.size() > TRACE_PER_DIRECTION_CAP;
            if (truncatedInbound) {
                inbound = inbound.subList(0, TRACE_PER_DIRECTION_CAP);
            }

            // No limit is passed here, so truncation is judged on whatever the outbound service
            // returns, using the same cap.
            List<OutboundRequestLogRow> outbound =
                    outboundRequestLogService.findOutboundByTrace(traceId, from, to);
            boolean truncatedOutbound = outbound.size() > TRACE_PER_DIRECTION_CAP;
            if (truncatedOutbound) {
                outbound = outbound.subList(0, TRACE_PER_DIRECTION_CAP);
            }

            return new TraceResult(inbound, truncatedInbound, outbound, truncatedOutbound);
        } catch (SQLException e) {
            log.error("agentic_api.request_logs.internal_error endpoint=trace", e);
            // The SQLException is kept as the cause, while the caller sees only a generic message
            // with status 500.
            throw new RequestLogException(500, "Internal error in request log API", e);
        }
    }
}
