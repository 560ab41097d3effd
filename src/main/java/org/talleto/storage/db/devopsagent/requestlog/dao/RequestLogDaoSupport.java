package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.talleto.storage.db.devopsagent.requestlog.model.SearchCriteria;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.storage.DbType;

/**
 * Stateless helper for the two log DAOs. Houses the dialect-dispatched search clauses,
 * pagination helpers, and chunked DELETE — the bits that differ between
 * {@code request_logs} and {@code outbound_request_logs} only in the set of columns they interpolate.
 *
 * <p>Package-private: all consumers live inside this {@code dao} package.
 */
final class RequestLogDaoSupport {

    private RequestLogDaoSupport() {
    }

    /**
     * Append a search predicate for the inbound request-log table. Column list is fixed (request_path /
     * username / status_code).
     *
     * <p>Empty / blank {@link SearchCriteria#rawSearchText()} and {@link SearchCriteria#searchQuery()} are
     * no-ops.
     */
    static void appendInboundSearchClause(DbType dbType, AbstractRequestLogDao.WhereClause where, List<Object> params,
                                  SearchCriteria criteria) {
        // Only when both searchQuery and rawSearchText are null or blank is no predicate added.
        if (!hasSearch(criteria)) {
            return;
        }
        switch (dbType) {
            // PostgreSQL binds only searchQuery, while every other dialect binds only
            // rawSearchText. hasSearch passes if either is set, so callers must fill the one this
            // dialect reads.
            case POSTGRESQL -> appendPostgresFtsClause(where, params, criteria);
            // MATCH ... AGAINST needs a FULLTEXT index covering exactly these columns.
            case MYSQL, MARIADB -> {
                where.append("MATCH(request_path, username) AGAINST(? IN NATURAL LANGUAGE MODE)");
                params.add(criteria.rawSearchText());
            }
            // status_code is turned into text so a search such as "404" can match it. Both sides
            // are lowercased for case-insensitive matching.
            case ORACLE -> {
                where.append("LOWER(NVL(request_path, '') || ' ' || NVL(username, '')"
                    + " || ' ' || NVL(TO_CHAR(status_code), '')) LIKE ? ESCAPE '\\'");
                params.add(likePattern(criteria.rawSearchText()));
            }
            case MSSQL -> {
                where.append("LOWER(CONCAT(ISNULL(request_path, ''), ' ',"
                    + " ISNULL(username, ''), ' ', ISNULL(CAST(status_code AS VARCHAR(10)), ''))) LIKE ? ESCAPE '\\'");
                params.add(likePattern(criteria.rawSearchText()));
            }
            case DERBY -> {
                where.append("LOWER(COALESCE(request_path, '') || ' '"
                    + " || COALESCE(username, '') || ' '"
                    + " || COALESCE(CAST(status_code AS VARCHAR(10)), '')) LIKE ? ESCAPE '\\'");
                params.add(likePattern(criteria.rawSearchText()));
            }
            default -> throw new IllegalStateException(
                "Unsupported DB type for request_logs search: " + dbType);
        }
    }

    /**
     * Append a search predicate for the outbound request-log table. Searches across URL / repo / method /
     * trace / status.
     */
    static void appendOutboundSearchClause(DbType dbType, AbstractRequestLogDao.WhereClause where, List<Object> params,
                                   SearchCriteria criteria) {
        if (!hasSearch(criteria)) {
            return;
        }
        switch (dbType) {
            case POSTGRESQL -> appendPostgresFtsClause(where, params, criteria);
            case MYSQL, MARIADB -> {
                where.append("MATCH(request_url, repo_key, http_method, trace_id) AGAINST(? IN NATURAL LANGUAGE MODE)");
                params.add(criteria.rawSearchText());
            }
            case ORACLE -> {
                where.append("LOWER(NVL(request_url, '') || ' ' || NVL(repo_key, '')"
                    + " || ' ' || NVL(http_method, '') || ' ' || NVL(trace_id, '')"
                    + " || ' ' || NVL(TO_CHAR(status_code), '')) LIKE ? ESCAPE '\\'");
                params.add(likePattern(criteria.rawSearchText()));
            }
            case MSSQL -> {
                where.append("LOWER(CONCAT(ISNULL(request_url, ''), ' ',"
                    + " ISNULL(repo_key, ''), ' ',"
                    + " ISNULL(http_method, ''), ' ',"
                    + " ISNULL(trace_id, ''), ' ',"
                    + " ISNULL(CAST(status_code AS VARCHAR(10)), ''))) LIKE ? ESCAPE '\\'");
                params.add(likePattern(criteria.rawSearchText()));
            }
            case DERBY -> {
                where.append("LOWER(COALESCE(request_url, '') || ' '"
                    + " || COALESCE(repo_key, '') || ' '"
                    + " || COALESCE(http_method, '') || ' '"
                    + " || COALESCE(trace_id, '') || ' '"
                    + " || COALESCE(CAST(status_code AS VARCHAR(10)), '')) LIKE ? ESCAPE '\\'");
                params.add(likePattern(criteria.rawSearchText()));
            }
            default -> throw new IllegalStateException(
                "Unsupported DB type for outbound_request_logs search: " + dbType);
        }
    }

    /** Append the pagination suffix for the given dialect. Caller has already added ORDER BY. */
    static void appendPagination(DbType dbType, StringBuilder sql, int limit, int offset) {
        // SQL Server needs OFFSET before FETCH NEXT, so it is emitted even when the offset is 0.
        if (dbType == DbType.MSSQL) {
            sql.append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
        } else if (dbType == DbType.ORACLE || dbType == DbType.DERBY) {
            // Oracle and Derby share the ANSI / SQL:2008 form FETCH FIRST <n> ROWS ONLY.
            // OFFSET is omitted for offset == 0.
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset).append(" ROWS");
            }
            sql.append(" FETCH FIRST ").append(limit).append(" ROWS ONLY");
        } else {
            sql.append(" LIMIT ").append(limit);
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
        }
    }

    /**
     * Chunked-delete rows strictly older than {@code cutoffMs} from the given table. Loops
     * {@code DELETE ... WHERE request_time < cutoff LIMIT batchSize} until a batch deletes fewer than
     * {@code batchSize} rows (no more rows match). Returns the total across all batches.
     *
     * <p>DB dispatch for {@code LIMIT} on DELETE: PG uses {@code WHERE id IN (subquery)};
     * MySQL/MariaDB accept LIMIT directly; MSSQL uses TOP; Derby uses the SQL-standard
     * {@code FETCH FIRST <n> ROWS ONLY} subquery form. Oracle uses the {@code WHERE id IN (SELECT id FROM tbl WHERE
     * request_time < ? AND ROWNUM <= batchSize)} pattern.
     */
    static int deleteOlderThanChunked(ArtifactoryJdbcHelper jdbcHelper,
                                      DbType dbType,
                                      String tableName,
                                      long cutoffMs,
                                      int batchSize,
                                      long perBatchSleepMs) throws SQLException {
        // The SQL is built once, with batchSize inlined as an int. batchSize must be positive:
        // with 0, each batch deletes nothing, but 0 >= 0 keeps the loop running.
        String deleteSql = buildDeleteSql(dbType, tableName, batchSize);
        int totalDeleted = 0;
        boolean keepRunning = true;
        while (keepRunning) {
            // Each batch is a separate statement, so rows deleted by earlier batches stay deleted
            // even if a later one throws.
            int deleted = jdbcHelper.executeUpdate(deleteSql, new Object[]{cutoffMs});
            totalDeleted += deleted;
            // Keep going as long as we saw the entire batch filled — otherwise we've caught up to the cutoff.
            keepRunning = (deleted >= batchSize);
            if (keepRunning && perBatchSleepMs > 0) {
                try {
                    Thread.sleep(perBatchSleepMs);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the loop stops. The partial total so far
                    // is returned.
                    Thread.currentThread().interrupt();
                    keepRunning = false;
                }
            }
        }
        return totalDeleted;
    }

    private static String buildDeleteSql(DbType dbType, String tableName, int batchSize) {
        // PostgreSQL, Oracle and Derby bound the delete through an id subquery, while MySQL,
        // MariaDB and SQL Server limit the DELETE itself.
        return switch (dbType) {
            case POSTGRESQL -> "DELETE FROM " + tableName
                + " WHERE id IN (SELECT id FROM " + tableName
                + " WHERE request_time < ? LIMIT " + batchSize + ")";
            case MYSQL, MARIADB -> "DELETE FROM " + tableName
                + " WHERE request_time < ? LIMIT " + batchSize;
            case ORACLE -> "DELETE FROM " + tableName
                + " WHERE id IN (SELECT id FROM " + tableName
                + " WHERE request_time < ? AND ROWNUM <= " + batchSize + ")";
            case MSSQL -> "DELETE TOP (" + batchSize + ") FROM " + tableName
                + " WHERE request_time < ?";
            // Derby uses the SQL:2008 FETCH FIRST form instead of TOP.
            case DERBY -> "DELETE FROM " + tableName
                + " WHERE id IN (SELECT id FROM " + tableName
                + " WHERE request_time < ? FETCH FIRST " + batchSize + " ROWS ONLY)";
            default -> throw new IllegalStateException(
                "Unsupported DB type for request_logs chunked DELETE: " + dbType);
        };
    }

    /** Postgres FTS — shared between inbound and outbound tables (same {@code search_vector} column). */
    private static void appendPostgresFtsClause(AbstractRequestLogDao.WhereClause where, List<Object> params,
                                        SearchCriteria criteria) {
        where.append("search_vector @@ to_tsquery('simple', ?)");
        params.add(criteria.searchQuery());
    }

    static boolean hasSearch(SearchCriteria criteria) {
        // Whitespace-only strings count as absent.
        if (criteria.searchQuery() != null && !criteria.searchQuery().isBlank()) {
            return true;
        }
        return criteria.rawSearchText() != null && !criteria.rawSearchText().isBlank();
    }

    /**
     * Append {@code n} comma-separated {@code ?} placeholders to {@code sb}. Used by the outbound
     * {@code repo_key IN (...)} clause in {@link OutboundRequestLogDao}.
     */
    static void appendPlaceholders(StringBuilder sb, int n) {
        // With n of 0 nothing is appended, which would leave "IN ()". The caller checks for an
        // empty list first.
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
    }

    record QueryParts(String sql, List<Object> params) {
    }

    /**
     * Escape a user's raw search input for use in a LIKE pattern, wrap in `%...%` wildcards, and lowercase it
     * for case-insensitive matching. Escapes LIKE meta-characters ({@code \}, {@code %}, {@code _}) with {@code \}.
     */
    private static String likePattern(String rawSearchText) {
        // Lowercasing uses Locale.ROOT so results do not depend on the default locale; this
        // matches the LOWER applied to the columns. Backslash is escaped first, so the escapes
        // added for % and _ are not doubled. For example, "50%_a\b" becomes "%50\%\_a\\b%".
        String escaped = rawSearchText
                .toLowerCase(Locale.ROOT)
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
        return "%" + escaped + "%";
    }
}
