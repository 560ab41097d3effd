/*
 * Checks how the activity DAO maps the rows of a query supplied by the caller into
 * DatabaseActivity objects. For PostgreSQL the query has seven columns, including wait event type
 * and wait event. For MySQL it has five, and the two wait fields stay null. A query that fails
 * yields an empty list instead of an exception.
 */
package org.talleto.storage.db.support.database.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jfrog.storage.DbType;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.support.database.model.DatabaseActivity;

class DatabaseActivityDaoTest extends StorageTestBase {

    @Test
    void mapsThePostgresActivityRows() {
        // The query selects only this session's own row, so it returns exactly one row, in state
        // "active", whose query text contains the statement itself.
        List<DatabaseActivity> rows = bean(DatabaseActivityDao.class).getSlowQueriesFromDatabase("""
                SELECT pid, (now() - query_start)::text, usename, state, wait_event_type, wait_event, query
                FROM pg_stat_activity WHERE pid = pg_backend_pid()""", DbType.POSTGRESQL);
        assertEquals(1, rows.size());
        DatabaseActivity row = rows.get(0);
        assertTrue(row.getPid() > 0);
        assertEquals("active", row.getState());
        assertTrue(row.getQuery().contains("pg_stat_activity"));
    }

    @Test
    void otherDatabasesHaveNoWaitColumnsAndFailuresGiveNoRows() {
        DatabaseActivityDao dao = bean(DatabaseActivityDao.class);
        // The literal columns are read in order as pid, duration, user, state and query, with no
        // wait columns in between.
        DatabaseActivity row = dao.getSlowQueriesFromDatabase("SELECT 7, '2s', 'u', 'idle', 'q'", DbType.MYSQL).get(0);
        assertEquals(7, row.getPid());
        assertEquals("u", row.getUserName());
        assertNull(row.getWaitEventType());
        assertNull(row.getWaitEvent());
        assertEquals("q", row.getQuery());
        assertTrue(dao.getSlowQueriesFromDatabase("SELECT * FROM no_such_table", DbType.POSTGRESQL).isEmpty());
    }
}
