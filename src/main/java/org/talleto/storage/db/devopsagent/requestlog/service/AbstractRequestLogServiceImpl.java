package org.talleto.storage.db.devopsagent.requestlog.service;

import jakarta.annotation.PreDestroy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogIdentifiable;
import org.talleto.storage.db.devopsagent.requestlog.model.Cursor;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Shared inbound/outbound base. Owns the bounded queue, drain-and-batch-
 * insert flush loop, criteria validation, internal-error wrapping, and the
 * keyset cursor wrapper. Subclasses supply the concrete {@code insertBatch}
 * + {@code direction()}.
 *
 * <p><strong>Overflow policy:</strong> drop-newest (a single
 * {@code agentic_api.request_logs.queue_full direction=<dir> dropped=1}
 * warn line per rejection, no counter, no metrics alerting).
 */
@Slf4j
public abstract class AbstractRequestLogServiceImpl<R extends RequestLogIdentifiable>
        implements RequestLogFlushable {

    // Hard caps
    static final int LIMIT_MAX = 2000;
    /**
     * Offset paging stops at 10000; deeper pages must use the cursor, as the error message tells
     * the caller.
     */
    static final int OFFSET_MAX = 10000;
    static final int SEARCH_MAX_LEN = 256;

    static final String FEATURE_DISABLED_MESSAGE = "request log API is disabled by configuration";

    static final String TIME_FROM_AFTER_TIME_TO_MESSAGE = "'time_from' must be <= 'time_to'";
    static final String MIN_DURATION_MS_NEGATIVE_MESSAGE = "'min_duration_ms' must be >= 0";
    static final String SEARCH_QUERY_TOO_LONG_MESSAGE = "'search' length exceeds " + SEARCH_MAX_LEN;
    static final String LIMIT_OUT_OF_RANGE_MESSAGE = "'limit' must be between 1 and " + LIMIT_MAX;
    static final String OFFSET_EXCEEDS_MAX_MESSAGE =
            "'offset' exceeds maximum " + OFFSET_MAX + " — use 'cursor' parameter to page deeper";
    static final String OFFSET_OUT_OF_RANGE_MESSAGE =
            "'offset' must be between 0 and " + OFFSET_MAX;
    static final String MALFORMED_CURSOR_MESSAGE = "'cursor' is malformed";

    /** Hard cap on inbound/outbound trace fetch size. */
    static final int TRACE_PER_DIRECTION_CAP = 10000;

    static final String INTERNAL_ERROR_MESSAGE = "Internal error in request log API";

    /**
     * Replaceable after construction; every feature check reads the supplier on each call, so a
     * swap takes effect immediately.
     */
    @Setter
    private BooleanSupplier flagEnabledSupplier;

    /**
     * Parsed once at class load from the constant's default, and used only while ArtifactoryHome
     * is not bound.
     */
    private static final int DEFAULT_QUEUE_CAPACITY =
            Integer.parseInt(ConstantValues.devopsAgentRequestLogQueueCapacity.getDefValue());

    /**
     * Resolve the configured queue capacity, falling back to the default
     * while {@code ArtifactoryHome} is not bound.
     */
    protected static int resolveQueueCapacity() {
        if (!ArtifactoryHome.isBound()) {
            return DEFAULT_QUEUE_CAPACITY;
        }
        return ConstantValues.devopsAgentRequestLogQueueCapacity.getInt();
    }

    private final LinkedBlockingQueue<R> queue;

    /**
     * Creates the bounded queue and sets the initial feature-flag supplier
     * used by the per-row check inside {@link #enqueue}.
     */
    protected AbstractRequestLogServiceImpl(int queueCapacity, BooleanSupplier defaultFlag) {
        // Bounded so that enqueue never blocks: when full, offer fails and the newest row is
        // dropped.
        this.queue = new LinkedBlockingQueue<>(queueCapacity);
        this.flagEnabledSupplier = defaultFlag;
    }

    /** Batch insert of the rows drained from the queue. */
    protected abstract void insertBatch(List<R> rows) throws SQLException;

    /** Direction tag for warn/error log lines: {@code "inbound"} or {@code "outbound"}. */
    protected abstract String direction();

    @Override
    public boolean isFeatureEnabled() {
        return flagEnabledSupplier.getAsBoolean();
    }

    /**
     * Reject search/trace calls when the feature is globally disabled.
     */
    public void assertFeatureEnabled() {
        if (!flagEnabledSupplier.getAsBoolean()) {
            throw new RequestLogException(501, FEATURE_DISABLED_MESSAGE);
        }
    }

    /**
     * Per-row enqueue: feature-flag check, method/status validation and
     * drop-newest overflow back-pressure into the bounded queue.
     */
    protected void enqueue(R row) {
        // A disabled feature drops rows silently, with no warn line, unlike the invalid and
        // queue-full cases below.
        if (!isFeatureEnabled()) return;
        if (!RequestLogValidation.isValidMethod(row.httpMethod())) {
            log.warn("agentic_api.request_logs.invalid_method method={}", row.httpMethod());
            return;
        }
        if (!RequestLogValidation.isValidStatus(row.statusCode())) {
            log.warn("agentic_api.request_logs.invalid_status code={}", row.statusCode());
            return;
        }
        // 2xx/3xx never reach the queue or insert.
        if (row.statusCode() < 400) return;
        // Non-blocking offer; false means the queue is at capacity, and this row is the one lost.
        if (!queue.offer(row)) {
            log.warn("agentic_api.request_logs.queue_full direction={} dropped=1", direction());
        }
    }

    /** Bounded drain: ≤ {@code batch.size} per call, loop until empty. */
    @Override
    @Scheduled(fixedDelayString = "${artifactory.devopsAgent.requestLog.flushIntervalMs}",
            initialDelayString = "${artifactory.devopsAgent.requestLog.flushIntervalMs}")
    public void flush() {
        flushBatch(ConstantValues.devopsAgentRequestLogBatchSize.getInt());
    }

    @PreDestroy
    void shutdown() {
        // Drains whatever is still queued at bean destruction so those rows get an insert attempt
        // instead of being discarded.
        flush();
    }

    private void flushBatch(int batchSize) {
        // drainTo moves at most batchSize rows and the loop ends on the first pass that moves
        // none. With 2500 queued and batch size 1000 the passes insert 1000, 1000, 500, then stop.
        // Each pass gets a fresh list, so a batch handed to insertBatch is never refilled.
        for (List<R> batch = new ArrayList<>(batchSize);
             queue.drainTo(batch, batchSize) > 0;
             batch = new ArrayList<>(batchSize)) {
            try {
                insertBatch(batch);
            } catch (SQLException e) {
                log.error("agentic_api.request_logs.flush_error direction={} rows={}",
                        direction(), batch.size(), e);
            }
        }
    }

    void validate(SearchCriteria c) {
        // Either bound may be null for an open range; their order is checked only when both are
        // set.
        if (c.timeFrom() != null && c.timeTo() != null && c.timeFrom() > c.timeTo()) {
            throw new RequestLogException(400, TIME_FROM_AFTER_TIME_TO_MESSAGE);
        }
        if (c.minDurationMs() < 0L) {
            throw new RequestLogException(400, MIN_DURATION_MS_NEGATIVE_MESSAGE);
        }
        if (c.searchQuery() != null && c.searchQuery().length() > SEARCH_MAX_LEN) {
            throw new RequestLogException(400, SEARCH_QUERY_TOO_LONG_MESSAGE);
        }
        if (c.limit() < 1 || c.limit() > LIMIT_MAX) {
            throw new RequestLogException(400, LIMIT_OUT_OF_RANGE_MESSAGE);
        }
        // Checked before the negative case so an oversized offset gets the message that points to
        // cursor paging.
        if (c.offset() > OFFSET_MAX) {
            throw new RequestLogException(400, OFFSET_EXCEEDS_MAX_MESSAGE);
        }
        if (c.offset() < 0) {
            throw new RequestLogException(400, OFFSET_OUT_OF_RANGE_MESSAGE);
        }
    }

    /**
     * Validate criteria, run the search closure, wrap SQLExceptions in a 500.
     * The {@code daoSearch} closure runs inside the {@code try} so SQL
     * exceptions thrown during execution are uniformly wrapped.
     *
     * @param operation short tag for the {@code agentic_api.request_logs.internal_error}
     *     error line (e.g., {@code "search_inbound"}).
     */
    protected SearchResult<R> doSearch(SearchCriteria criteria,
                                       SqlSearch<R> daoSearch,
                                       String operation) {
        // The feature check comes before validation, so a disabled feature answers 501 even for
        // invalid criteria.
        assertFeatureEnabled();
        validate(criteria);
        try {
            // Only SQLException becomes a 500; runtime exceptions from daoSearch pass through
            // unchanged.
            return shapeResult(daoSearch.get(), criteria.limit());
        } catch (SQLException e) {
            log.error("agentic_api.request_logs.internal_error endpoint={}", operation, e);
            throw new RequestLogException(500, INTERNAL_ERROR_MESSAGE, e);
        }
    }

    /**
     * Derive {@code SearchResult<T>}: if {@code rows.size() > limit}, keep only
     * the first {@code limit} rows, set {@code hasMore=true}, and build the
     * cursor from the *last kept* row. The id/time reads on {@code T} cross
     * to the {@link RequestLogIdentifiable} interface — which every concrete
     * row POJO implements.
     */
    protected static <T extends RequestLogIdentifiable> SearchResult<T> shapeResult(List<T> rows, int limit) {
        // Null and empty both yield an empty list, hasMore false and no cursor.
        if (rows == null || rows.isEmpty()) {
            return new SearchResult<>(Collections.emptyList(), false, null);
        }
        // hasMore is true only when the search returned more than limit rows. With limit 50 and 51
        // rows, 50 are kept and the cursor comes from row 50.
        boolean hasMore = rows.size() > limit;
        // subList is a view backed by the list the search returned, not a copy.
        List<T> trimmed = hasMore ? rows.subList(0, limit) : rows;
        T last = trimmed.get(trimmed.size() - 1);
        // The cursor is taken from the last kept row, never the extra row; it is null when no
        // further page exists.
        Cursor next = hasMore ? new Cursor(last.requestTime(), last.id()) : null;
        return new SearchResult<>(trimmed, hasMore, next);
    }

    /** Functional shape wrapping a DAO search call. */
    @FunctionalInterface
    interface SqlSearch<T> {
        List<T> get() throws SQLException;
    }
}
