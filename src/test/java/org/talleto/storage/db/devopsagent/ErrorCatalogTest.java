/*
 * Checks the error-catalog DAOs on the shared database: the template upsert that merges rows by
 * signature hash, the template searches with keyset paging, and raw events with time queries and
 * retention deletes. Each test empties both tables afterwards.
 */
package org.talleto.storage.db.devopsagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogDao;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogTemplateDao;
import org.talleto.storage.db.devopsagent.errorcatalog.entity.RawEventRow;
import org.talleto.storage.db.devopsagent.errorcatalog.entity.TemplateRow;
import org.talleto.storage.db.devopsagent.errorcatalog.model.AgenticSearchCriteria;
import org.talleto.storage.db.devopsagent.errorcatalog.model.KeysetCursor;
import org.talleto.storage.db.devopsagent.errorcatalog.model.RawEventInsertRequest;
import org.talleto.storage.db.devopsagent.errorcatalog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.errorcatalog.model.TemplateUpsertRequest;

class ErrorCatalogTest extends StorageTestBase {

    @AfterEach
    void deleteRows() {
        bean(ErrorCatalogDao.class).deleteAll();
        bean(ErrorCatalogTemplateDao.class).deleteAll();
    }

    @Test
    void upsertAccumulatesCountsBySignature() {
        ErrorCatalogTemplateDao dao = bean(ErrorCatalogTemplateDao.class);
        // "a" appears twice: the counts add up to 1+2=3, while the severity, logger, message,
        // first and last occurrence (100) and createdAt of the first request stay. The older
        // latest value 50 doesn't lower lastOccurrenceAt; updatedAt takes 2000.
        dao.upsertBatch(List.of(template("a", "ERROR", "L", "Disk full", 1, 100, 1000),
                template("b", "WARN", "L", "Slow query", 1, 100, 1000),
                template("bad", null, "L", "no severity", 1, 100, 1000),
                template("a", "WARN", "M", "other text", 2, 50, 2000)));
        TemplateRow a = dao.findBySignatureHash("a").orElseThrow();
        assertEquals(List.of(3L, 100L, 100L, 1000L, 2000L),
                List.of(a.occurrenceCount(), a.firstOccurrenceAt(), a.lastOccurrenceAt(), a.createdAt(), a.updatedAt()));
        assertEquals(List.of("ERROR", "L", "Disk full"), List.of(a.severity(), a.loggerClass(), a.templateMessage()));
        // A later occurrence (300) moves lastOccurrenceAt forward.
        dao.upsertBatch(List.of(template("a", "ERROR", "L", "Disk full", 1, 300, 3000)));
        assertEquals(300L, dao.findBySignatureHash("a").orElseThrow().lastOccurrenceAt());

        // The map holds only hashes that have a row; "bad", with null severity, was not stored,
        // and "missing" has no row.
        Map<String, Long> ids = dao.findIdsBySignatureHashes(List.of("a", "b", "bad", "missing"));
        assertEquals(Map.of("a", a.id(), "b", dao.findBySignatureHash("b").orElseThrow().id()), ids);
        // Null input gives empty results instead of throwing.
        assertTrue(dao.findIdsBySignatureHashes(null).isEmpty());
        assertTrue(dao.findBySignatureHash(null).isEmpty());
    }

    @Test
    void templateSearches() {
        ErrorCatalogTemplateDao dao = bean(ErrorCatalogTemplateDao.class);
        dao.upsertBatch(List.of(template("c1", "ERROR", "net.Client", "Connection refused by upstream host", 5, 300, 1),
                template("c2", "WARN", "net.Client", "Connection timed out waiting for lock", 1, 200, 1),
                template("d1", "ERROR", "fs.Disk", "Disk quota exceeded on volume", 2, 100, 1)));
        SearchCriteria connections = new SearchCriteria("connections", null, null);
        // Page size 1 returns the row with the latest occurrence (c1 at 300). The cursor built
        // from its time and id yields the next page, c2.
        List<TemplateRow> page = dao.searchByMessage(connections, null, 1);
        assertEquals(List.of("c1"), hashes(page));
        KeysetCursor cursor = KeysetCursor.of(page.get(0).lastOccurrenceAt(), page.get(0).id());
        assertEquals(List.of("c2"), hashes(dao.searchByMessage(connections, cursor, 5)));
        // The severity and logger filters narrow the two connection templates to c1.
        assertEquals(List.of("c1"), hashes(dao.searchByMessage(new SearchCriteria("connection", "ERROR", "net.Client"),
                null, 5)));
        // With no criteria, all templates come back, newest occurrence first (300, 200, 100).
        assertEquals(List.of("c1", "c2", "d1"), hashes(dao.searchByMessage(null, null, 5)));
        assertEquals(List.of("c1", "d1"), hashes(dao.findBySeverity("ERROR", null, 5)));
        assertEquals(List.of("d1"), hashes(dao.findByLoggerClass("fs.Disk", null, 5)));

        assertEquals(List.of("c1", "d1"), hashes(dao.searchTemplates(new AgenticSearchCriteria(null,
                List.of("ERROR", "WARN"), null, null, 2L, 5L, null, null, null, 300L, null), 5, 0)));
        assertEquals(List.of("d1"), hashes(dao.searchTemplates(new AgenticSearchCriteria(null, null, null, null,
                null, null, null, null, 100L, null, null), 5, 2)));
        // The criteria above return c1 and d1; here a time range and a text query together select
        // c2 alone.
        assertEquals(List.of("c2"), hashes(dao.searchTemplates(new AgenticSearchCriteria(null, null,
                List.of("net.Client"), null, null, null, 150L, 250L, null, null, "connection & lock"), 5, 0)));
    }

    @Test
    void rawEventsAndRetention() {
        ErrorCatalogDao dao = bean(ErrorCatalogDao.class);
        // insertBatch returns the number of rows inserted.
        assertEquals(4, dao.insertBatch(List.of(event(1, 10), event(1, 20), event(1, 30), event(2, 20))));
        assertEquals(4, dao.count());
        // Newest first, at most 2 rows; the cursor at (20, id) continues with the remaining row at
        // 10.
        List<RawEventRow> first = dao.findByTemplate(1, null, 2);
        assertEquals(List.of(30L, 20L), times(first));
        assertEquals(List.of(10L), times(dao.findByTemplate(1, KeysetCursor.of(20, first.get(1).id()), 5)));
        // The range keeps 10 and 20 but not 30; among the two rows at 20, template 2's row comes
        // first.
        List<RawEventRow> between = dao.findByOccurredBetween(10, 30, 5);
        assertEquals(List.of(2L, 1L, 1L), between.stream().map(RawEventRow::templateId).toList());
        assertEquals(List.of(20L, 20L, 10L), times(between));
        assertEquals(List.of(30L, 20L), times(dao.findByTemplatesAndTimeRange(List.of(1L, 3L), 15L, null, null, 5)));
        // Continues after the cursor of template 2's row at 20, so with a limit of 1 it yields
        // template 1's row at 20.
        assertEquals(List.of(20L), times(dao.findByTemplatesAndTimeRange(List.of(1L, 2L), null, 30L,
                KeysetCursor.of(between.get(0).occurredAt(), between.get(0).id()), 1)));
        assertEquals("raw 1@30", first.get(0).rawMessage());

        // Deletes the three rows older than 25 (10, 20, 20) and returns their total; the row at 30
        // stays.
        assertEquals(3, dao.deleteOlderThanChunked(25, 1, 1));
        assertEquals(1, dao.count());
        assertEquals(1, dao.deleteAll());

        ErrorCatalogTemplateDao templates = bean(ErrorCatalogTemplateDao.class);
        templates.upsertBatch(List.of(template("old", "ERROR", null, "m", 1, 10, 1),
                template("new", "ERROR", null, "m", 1, 20, 1)));
        // Only "old" (latest 10) is removed: the template whose latest occurrence equals the
        // cutoff 20 stays.
        assertEquals(1, templates.deleteOlderThan(20));
        assertEquals(1, templates.deleteAll());
    }

    private static TemplateUpsertRequest template(String hash, String severity, String logger, String message,
                                                  long delta, long latest, long now) {
        // Fills in a fixed exception class, which no assertion checks.
        return new TemplateUpsertRequest(hash, severity, logger, "java.io.IOException", message, delta, latest, now);
    }

    private static RawEventInsertRequest event(long templateId, long occurredAt) {
        return new RawEventInsertRequest(templateId, occurredAt, "raw " + templateId + "@" + occurredAt);
    }

    private static List<String> hashes(List<TemplateRow> rows) {
        return rows.stream().map(TemplateRow::signatureHash).toList();
    }

    private static List<Long> times(List<RawEventRow> rows) {
        return rows.stream().map(RawEventRow::occurredAt).toList();
    }
}
