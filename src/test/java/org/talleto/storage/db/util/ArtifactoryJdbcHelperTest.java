/*
 * Exercises the JDBC helper on a scratch table that is created once before the tests and dropped
 * after all of them. The tests share its rows, so each one deletes what it inserts. The tests
 * cover binding of null, byte arrays and BlobWrapper parameters, bulk updates, count and long
 * selects, and the '#' marker expanded into the elements of a collection. They also cover streamed
 * selects with a fetch size, the universal query limit set through system properties, and telling
 * unique-constraint violations apart from other SQL errors.
 */
package org.talleto.storage.db.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jfrog.storage.QueryControls;
import org.jfrog.storage.wrapper.BlobWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.StorageTestBase;

class ArtifactoryJdbcHelperTest extends StorageTestBase {

    /**
     * Set once in createTable before any test runs, and used by the tests and by selectName.
     */
    private static ArtifactoryJdbcHelper jdbcHelper;

    @BeforeAll
    static void createTable() throws SQLException {
        jdbcHelper = bean(ArtifactoryJdbcHelper.class);
        // BYTEA is a PostgreSQL type, so this table exists only on the PostgreSQL test database.
        jdbcHelper.executeUpdate("CREATE TABLE jdbc_helper_test (id INT PRIMARY KEY, name VARCHAR(64), payload BYTEA)");
    }

    @AfterAll
    static void dropTable() throws SQLException {
        jdbcHelper.executeUpdate("DROP TABLE jdbc_helper_test");
    }

    @Test
    void selectUpdateBulkCountLongCollectionsAndStream() throws SQLException {
        assertEquals(1, jdbcHelper.executeUpdate("INSERT INTO jdbc_helper_test VALUES (?, ?, ?)", 1, null,
                "one".getBytes(StandardCharsets.UTF_8)));
        jdbcHelper.executeUpdate("INSERT INTO jdbc_helper_test VALUES (?, ?, ?)", 2, "##two", new BlobWrapper("two"));
        // Each Object[] holds the parameters of one row, giving three rows in one batch.
        jdbcHelper.executeBulkUpdate("INSERT INTO jdbc_helper_test (id, name) VALUES (?, ?)",
                List.of(new Object[]{3, "three"}, new Object[]{4, null}, new Object[]{5, "five"}));
        assertEquals(5, jdbcHelper.executeSelectCount("SELECT count(*) FROM jdbc_helper_test"));
        // 1+2+3+4+5=15.
        assertEquals(15, jdbcHelper.executeSelectLong("SELECT SUM(id) FROM jdbc_helper_test"));
        // SUM over no rows is SQL NULL, and the helper returns 0 for it.
        assertEquals(0, jdbcHelper.executeSelectLong("SELECT SUM(id) FROM jdbc_helper_test WHERE id > ?", 99));

        // '#' becomes one placeholder for each of 1, 2 and 5, then 1 binds to "id > ?". Row 1
        // fails id > 1, so rows 2 and 5 remain.
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT id, name, payload FROM jdbc_helper_test WHERE id IN (#) AND id > ? ORDER BY id", List.of(1, 2, 5), 1)) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt("id"));
            assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), rs.getBytes("payload"));
            assertTrue(rs.next());
            assertEquals(5, rs.getInt("id"));
            assertFalse(rs.next());
        }
        // '#' and '?' inside quoted text are not markers.
        assertEquals(1, jdbcHelper.executeSelectCount(
                "SELECT count(*) FROM jdbc_helper_test WHERE name LIKE '##%' AND name <> '?'"));
        assertNull(selectName(1));

        List<Integer> streamed = new ArrayList<>();
        // A fetch size of 2 makes the rows arrive in batches of two; all five are still read, in
        // order.
        try (ResultSet rs = jdbcHelper.executeSelectStreamed(QueryControls.builder().fetchSize(2).build(),
                "SELECT id FROM jdbc_helper_test ORDER BY id")) {
            while (rs.next()) {
                streamed.add(rs.getInt(1));
            }
        }
        assertEquals(List.of(1, 2, 3, 4, 5), streamed);
        // The streamed select gave its connection back in auto-commit: this delete is seen at once.
        assertEquals(5, jdbcHelper.executeUpdate("DELETE FROM jdbc_helper_test"));
        assertEquals(0, jdbcHelper.executeSelectCount("SELECT count(*) FROM jdbc_helper_test"));
    }

    @Test
    void universalLimitTruncatesOrBlocks() throws SQLException {
        // generate_series yields five rows, more than the limit of 2 set below.
        String sql = "SELECT x FROM generate_series(1, 5) AS x";
        // With only the limit set, the plain select stops after two rows without an error.
        System.setProperty(ConstantValues.universalQueryLimit.getPropertyName(), "2");
        try {
            try (ResultSet rs = jdbcHelper.executeSelect(sql)) {
                assertTrue(rs.next());
                assertTrue(rs.next());
                assertFalse(rs.next());
            }
            // With blocking on, reading past the limit throws instead of ending quietly.
            System.setProperty(ConstantValues.universalQueryLimitBlock.getPropertyName(), "true");
            try (ResultSet rs = jdbcHelper.executeSelect(sql)) {
                rs.next();
                rs.next();
                assertThrows(SQLException.class, rs::next);
            }
            // The small-results path is not limited.
            try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql)) {
                int rows = 0;
                while (rs.next()) {
                    rows++;
                }
                assertEquals(5, rows);
            }
        } finally {
            // Both properties are cleared in finally, so the limit does not leak into other tests
            // in the same JVM.
            System.clearProperty(ConstantValues.universalQueryLimit.getPropertyName());
            System.clearProperty(ConstantValues.universalQueryLimitBlock.getPropertyName());
        }
    }

    @Test
    void uniqueViolationIsToldFromOtherErrors() throws SQLException {
        // Row 10 is inserted first so the next insert collides on the primary key.
        jdbcHelper.executeUpdate("INSERT INTO jdbc_helper_test (id) VALUES (?)", 10);
        try {
            SQLException duplicate = assertThrows(SQLException.class,
                    () -> jdbcHelper.executeUpdate("INSERT INTO jdbc_helper_test (id) VALUES (?)", 10));
            assertTrue(BaseDao.isUniqueConstraintViolation(duplicate));
            // A null id breaks the primary key's NOT NULL rule, an error that must not count as a
            // unique violation.
            SQLException notNull = assertThrows(SQLException.class,
                    () -> jdbcHelper.executeUpdate("INSERT INTO jdbc_helper_test (id) VALUES (?)", (Object) null));
            assertFalse(BaseDao.isUniqueConstraintViolation(notNull));
            // The outer exception has a connection-class SQL state; the result is true because of
            // the nested cause, so causes are inspected as well as the outer exception.
            assertTrue(BaseDao.isUniqueConstraintViolation(new SQLException("wrapped", "08000", 0,
                    new SQLException("duplicate", "HY000", 1062))));
        } finally {
            // Runs even when an assertion fails, so row 10 is not left for the other tests.
            jdbcHelper.executeUpdate("DELETE FROM jdbc_helper_test WHERE id = ?", 10);
        }
    }

    /**
     * Ignores the result of next(), so the id must exist; it reads the first column of that row.
     */
    private static String selectName(int id) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT name FROM jdbc_helper_test WHERE id = ?", id)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
