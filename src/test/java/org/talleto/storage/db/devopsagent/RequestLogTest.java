/*
 * Tests the inbound and outbound request-log services and DAOs against the test database: queued
 * capture with a scheduled flush, queue overflow, filtered and paged search, trace lookup, chunked
 * retention, the startup log line and error statuses. The feature flag is switched on for the
 * whole class and cleared afterwards. Every row uses a trace id that starts with "rlt-", so the
 * per-test cleanup removes exactly these rows. Tests that change queue settings call restart() so
 * the beans pick up the new properties, then restore the defaults and restart again in a finally
 * block.
 */
package org.talleto.storage.db.devopsagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.LongStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.devopsagent.requestlog.dao.OutboundRequestLogDao;
import org.talleto.storage.db.devopsagent.requestlog.dao.RequestLogDao;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogIdentifiable;
import org.talleto.storage.db.devopsagent.requestlog.entity.RequestLogRow;
import org.talleto.storage.db.devopsagent.requestlog.model.Cursor;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.requestlog.model.SearchResult;
import org.talleto.storage.db.devopsagent.requestlog.model.TraceResult;
import org.talleto.storage.db.devopsagent.requestlog.service.OutboundRequestLogService;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogException;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogService;
import org.talleto.storage.db.devopsagent.requestlog.service.SearchQueryTokenizer;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class RequestLogTest extends StorageTestBase {

    /**
     * Property name of the troubleshooting switch; set for the class, cleared after it, and
     * briefly turned off in errorPaths.
     */
    private static final String FLAG = ConstantValues.devopsTroubleshootingEnabled.getPropertyName();
    /**
     * Fixed base time in milliseconds; tests add small offsets to it so ordering and window bounds
     * can be checked exactly.
     */
    private static final long T = 2_000_000_000_000L;

    @BeforeAll
    static void featureOn() {
        System.setProperty(FLAG, "true");
    }

    @AfterAll
    static void featureDefault() {
        System.clearProperty(FLAG);
    }

    @AfterEach
    void deleteRows() throws Exception {
        for (String table : List.of("request_logs", "outbound_request_logs")) {
            // Deletes only rows whose trace id matches the prefix every helper call in this class
            // uses.
            bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM " + table + " WHERE trace_id LIKE 'rlt-%'");
        }
    }

    @Test
    void captureReachesTheTablesThroughTheScheduledFlush() throws Exception {
        RequestLogService inbound = bean(RequestLogService.class);
        inbound.enqueueInbound(in(System.currentTimeMillis(), "rlt-cap", "GET", "/a", 404, 5));
        inbound.enqueueInbound(in(System.currentTimeMillis(), "rlt-cap", "GET", "/ok", 200, 5));
        inbound.enqueueInbound(in(System.currentTimeMillis(), "rlt-cap", "FETCH", "/bad-method", 500, 5));
        inbound.enqueueInbound(in(System.currentTimeMillis(), "rlt-cap", null, "/no-method", 500, 5));
        inbound.enqueueInbound(in(System.currentTimeMillis(), "rlt-cap", "GET", "/bad-status", 700, 5));
        OutboundRequestLogService outbound = bean(OutboundRequestLogService.class);
        outbound.enqueueOutbound(out(System.currentTimeMillis(), "rlt-cap", "central", "GET", "http://r/x", 502));
        outbound.enqueueOutbound(out(System.currentTimeMillis(), "rlt-cap", "central", "GET", "http://r/y", 301));
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls until the scheduler has written one row per table, so the scheduled path is tested
        // rather than an explicit flush; the test fails after 10 seconds.
        while (count("request_logs", "rlt-cap") + count("outbound_request_logs", "rlt-cap") < 2) {
            assertTrue(System.currentTimeMillis() < deadline, "rows not flushed in time");
            Thread.sleep(50);
        }
        // Flushing again drains anything still queued, so the counts of exactly 1 prove the other
        // rows were filtered, not just delayed.
        inbound.flush();
        outbound.flush();
        assertEquals(1, count("request_logs", "rlt-cap"));
        assertEquals(1, count("outbound_request_logs", "rlt-cap"));
    }

    @Test
    void fullQueueDropsTheNewestRow() throws Exception {
        // Capacity 2 with an hour-long flush interval keeps the scheduler from draining the queue
        // while three rows are enqueued.
        System.setProperty(ConstantValues.devopsAgentRequestLogQueueCapacity.getPropertyName(), "2");
        System.setProperty(ConstantValues.devopsAgentRequestLogFlushIntervalMs.getPropertyName(), "3600000");
        try {
            restart();
            RequestLogService service = bean(RequestLogService.class);
            for (String path : List.of("/first", "/second", "/third")) {
                service.enqueueInbound(in(T, "rlt-full", "PUT", path, 500, 1));
            }
            service.flush();
            // The third enqueue finds the queue full and is dropped, so only the first two paths
            // come back; the window T..T is inclusive at both ends.
            assertEquals(List.of("/first", "/second"), bean(RequestLogDao.class)
                    .findByTraceId("rlt-full", T, T, 10).stream().map(RequestLogRow::requestPath).toList());
        } finally {
            System.clearProperty(ConstantValues.devopsAgentRequestLogQueueCapacity.getPropertyName());
            System.clearProperty(ConstantValues.devopsAgentRequestLogFlushIntervalMs.getPropertyName());
            // Restarting after clearing the properties gives later tests the default capacity and
            // interval.
            restart();
        }
    }

    @Test
    void searchFiltersAndPages() throws Exception {
        List<RequestLogRow> rows = List.of(
                in(T, "rlt-s", "GET", "/api/repos/libs-release/a.jar", 404, 10),
                in(T + 1, "rlt-s", "GET", "/api/repos/libs-snapshot/b.jar", 500, 200),
                in(T + 2, "rlt-s", "GET", "/api/repos/libs-release/c.jar", 403, 300),
                in(T + 3, "rlt-s", "POST", "/api/system/ping", 503, 400),
                in(T + 4, "rlt-s", "GET", "/api/repos/libs-release/d.jar", 404, 500));
        bean(RequestLogDao.class).insertBatch(rows);
        RequestLogService service = bean(RequestLogService.class);
        // Window T..T+3 excludes the T+4 row, and the 100 ms minimum excludes the 10 ms row at T.
        // That leaves T+1, T+2 and T+3, returned newest first, two per page.
        Supplier<SearchCriteria.SearchCriteriaBuilder> base =
                () -> SearchCriteria.builder().timeFrom(T).timeTo(T + 3).minDurationMs(100).limit(2);

        SearchResult<RequestLogRow> first = service.searchInbound(base.get().build());
        assertEquals(List.of(T + 3, T + 2), times(first.rows()));
        assertTrue(first.hasMore());
        // The cursor is encoded and decoded as a client would send it back.
        Cursor cursor = Cursor.decode(first.nextCursor().encode());
        // With a cursor, offset 50 has no effect: the page holds the one remaining row, T+1.
        SearchResult<RequestLogRow> next = service.searchInbound(base.get().cursor(cursor).offset(50).build());
        assertEquals(List.of(T + 1), times(next.rows()));
        assertFalse(next.hasMore());
        assertNull(next.nextCursor());
        // Without a cursor, offset 2 skips T+3 and T+2 and returns T+1.
        assertEquals(List.of(T + 1), times(service.searchInbound(base.get().offset(2).build()).rows()));
        String query = SearchQueryTokenizer.tokenize("libs-release", false);
        // Among T+1..T+3, only the T+2 path contains libs-release.
        assertEquals(List.of(T + 2), times(service.searchInbound(base.get().searchQuery(query).build()).rows()));

        bean(OutboundRequestLogDao.class).insertBatch(List.of(
                out(T, "rlt-s", "jcenter", "HEAD", "https://jc.example/org/z.jar", 502),
                out(T + 1, "rlt-s", "central", "GET", "https://c.example/org/y.jar", 404),
                out(T + 2, "rlt-s", "central", "HEAD", "https://c.example/org/z.jar", 500)));
        // The builder is reused and mutated, so the repo filter set at the first search stays in
        // place for the second.
        SearchCriteria.SearchCriteriaBuilder outbound = SearchCriteria.builder().timeFrom(T).timeTo(T + 4).limit(10);
        OutboundRequestLogService outService = bean(OutboundRequestLogService.class);
        assertEquals(List.of(T + 2, T + 1),
                times(outService.searchOutbound(outbound.repoNames(List.of("central")).build()).rows()));
        outbound.searchQuery(SearchQueryTokenizer.tokenize("head z.jar", true));
        // The jcenter HEAD z.jar row at T matches the text but is excluded by the central filter
        // still set on the builder, leaving only T+2.
        assertEquals(List.of(T + 2), times(outService.searchOutbound(outbound.build()).rows()));
    }

    @Test
    void traceReturnsBothDirectionsInTimeOrder() throws Exception {
        // Rows are inserted out of time order, and the rlt-other row checks that the trace filter
        // excludes other traces.
        bean(RequestLogDao.class).insertBatch(List.of(in(T + 5, "rlt-t", "GET", "/b", 500, 1),
                in(T, "rlt-t", "GET", "/a", 404, 1), in(T + 1, "rlt-other", "GET", "/c", 404, 1)));
        List<OutboundRequestLogRow> outRows = new ArrayList<>();
        // 10,001 outbound rows at T+1..T+10001, one more than the expected outbound cap.
        LongStream.rangeClosed(1, 10_001).forEach(i -> outRows.add(out(T + i, "rlt-t", "r", "GET", "u", 502)));
        bean(OutboundRequestLogDao.class).insertBatch(outRows);

        // The window covers every row. Inbound rows come back in ascending time, and outbound rows
        // are cut to the oldest 10,000 with the truncation flag set.
        TraceResult trace = bean(RequestLogService.class).findTrace("rlt-t", T, T + 20_000);
        assertEquals(List.of(T, T + 5), times(trace.inbound()));
        assertFalse(trace.truncatedInbound());
        assertEquals(10_000, trace.outbound().size());
        assertEquals(T + 1, trace.outbound().get(0).requestTime());
        assertTrue(trace.truncatedOutbound());

        long now = System.currentTimeMillis();
        bean(RequestLogDao.class).insertBatch(List.of(in(now - 3_600_000, "rlt-w", "GET", "/in", 500, 1),
                in(now - 90_000_000, "rlt-w", "GET", "/old", 500, 1)));
        // With a null window, a row one hour old is found but one 25 hours old is not, so the
        // default window starts somewhere between these two ages.
        assertEquals(List.of(now - 3_600_000), times(bean(RequestLogService.class).findTrace("rlt-w", null, null)
                .inbound()));
    }

    @Test
    void retentionDeletesOlderRowsInChunks() throws Exception {
        bean(RequestLogDao.class).insertBatch(LongStream.rangeClosed(1, 5)
                .mapToObj(t -> in(t, "rlt-r", "GET", "/r", 500, 1)).toList());
        bean(OutboundRequestLogDao.class).insertBatch(LongStream.rangeClosed(1, 5)
                .mapToObj(t -> out(t, "rlt-r", "r", "GET", "u", 500)).toList());
        // Cutoff 5 removes times 1 to 4 and keeps time 5. The expected total of 4 is the same for
        // both pairs of trailing arguments used here.
        assertEquals(4, bean(RequestLogDao.class).deleteOlderThanChunked(5, 2, 1));
        assertEquals(4, bean(OutboundRequestLogDao.class).deleteOlderThanChunked(5, 3, 0));
        assertEquals(1, count("request_logs", "rlt-r"));
        assertEquals(1, count("outbound_request_logs", "rlt-r"));
    }

    @Test
    void readyLineIsLoggedOnceAfterTheStart() {
        // The original stderr is kept so it is restored even if restart throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(captured, true));
            restart();
        } finally {
            System.setErr(err);
        }
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one
        // equals the number of occurrences even when the line ends the output.
        assertEquals(1, captured.toString().split("agentic_api.request_logs.ready dbType=POSTGRESQL", -1).length - 1);
    }

    @Test
    void errorPaths() throws Exception {
        RequestLogService service = bean(RequestLogService.class);
        // With the flag off, enqueue writes nothing, and search and trace fail with 501. The flag
        // is set back on in finally.
        System.setProperty(FLAG, "false");
        try {
            service.enqueueInbound(in(T, "rlt-off", "GET", "/off", 500, 1));
            service.flush();
            assertEquals(0, count("request_logs", "rlt-off"));
            // Limit 0 would otherwise be a 400, so the disabled check runs before validation.
            assertEquals(501, status(() -> service.searchInbound(SearchCriteria.builder().limit(0).build())));
            assertEquals(501, status(() -> bean(OutboundRequestLogService.class)
                    .searchOutbound(SearchCriteria.builder().limit(1).build())));
            assertEquals(501, status(() -> service.findTrace(null, null, null)));
        } finally {
            System.setProperty(FLAG, "true");
        }
        // Each case must give 400: a reversed window, a negative minimum duration, a 257-character
        // query, limit 0 and a negative offset.
        for (SearchCriteria bad : List.of(SearchCriteria.builder().timeFrom(2L).timeTo(1L).limit(1).build(),
                SearchCriteria.builder().minDurationMs(-1).limit(1).build(),
                SearchCriteria.builder().searchQuery("x".repeat(257)).limit(1).build(),
                SearchCriteria.builder().limit(0).build(),
                SearchCriteria.builder().limit(1).offset(-1).build())) {
            assertEquals(400, status(() -> service.searchInbound(bad)));
        }
        // Offset 10,001 is rejected with a message that names 'cursor', so deep paging has to use
        // cursors.
        RequestLogException deep = assertThrows(RequestLogException.class,
                () -> service.searchInbound(SearchCriteria.builder().limit(1).offset(10_001).build()));
        assertTrue(deep.getMessage().contains("'cursor'"));
        // An untokenized "(" passes validation and fails with 500 rather than 400.
        assertEquals(500, status(() -> service.searchInbound(SearchCriteria.builder().searchQuery("(").limit(1)
                .build())));
        // Null, text that is not base64, and the given base64 token all fail with the same
        // message.
        for (String token : new String[]{null, "not base64!", "bm90IGpzb24"}) {
            assertEquals("'cursor' is malformed",
                    assertThrows(IllegalArgumentException.class, () -> Cursor.decode(token)).getMessage());
        }
        // Blank trace ids and reversed windows give 400.
        assertEquals(400, status(() -> service.findTrace(" ", T, T)));
        assertEquals(400, status(() -> service.findTrace("rlt-x", T + 1, T)));
        // Spaces, commas and slashes separate tokens, which are joined with '|', and '&' and '!'
        // are dropped, so "a&b" becomes "ab".
        assertEquals("ab|c|x", SearchQueryTokenizer.tokenize(" a&b, !c /x ", false));
        assertEquals("", SearchQueryTokenizer.tokenize("!() ,", true));
    }

    /**
     * Fails the test unless the call throws RequestLogException, and returns that exception's
     * status code.
     */
    private static int status(Runnable call) {
        return assertThrows(RequestLogException.class, call::run).getStatusCode();
    }

    /**
     * Reduces rows to their request times so order and membership can be compared as one list.
     */
    private static List<Long> times(List<? extends RequestLogIdentifiable> rows) {
        return rows.stream().map(RequestLogIdentifiable::requestTime).toList();
    }

    /**
     * The trace id is a bound parameter; the table name is concatenated only from literals in this
     * class.
     */
    private static int count(String table, String traceId) throws Exception {
        try (ResultSet rs = bean(ArtifactoryJdbcHelper.class)
                .executeSelect("SELECT count(*) FROM " + table + " WHERE trace_id = ?", traceId)) {
            // count(*) always yields one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Inbound row with a fixed username; method and status are free so the rejection rules can be
     * tested.
     */
    private static RequestLogRow in(long time, String trace, String method, String path, int status, long duration) {
        return RequestLogRow.builder().requestTime(time).traceId(trace).username("alice").httpMethod(method)
                .requestPath(path).statusCode(status).durationMs(duration).build();
    }

    /**
     * Outbound row with a fixed 1 ms duration.
     */
    private static OutboundRequestLogRow out(long time, String trace, String repo, String method, String url,
                                             int status) {
        return OutboundRequestLogRow.builder().requestTime(time).traceId(trace).repoKey(repo).httpMethod(method)
                .requestUrl(url).statusCode(status).durationMs(1).build();
    }
}
