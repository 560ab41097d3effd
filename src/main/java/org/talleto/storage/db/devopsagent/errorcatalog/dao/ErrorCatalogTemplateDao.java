package org.talleto.storage.db.devopsagent.errorcatalog.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.devopsagent.errorcatalog.entity.TemplateRow;
import org.talleto.storage.db.devopsagent.errorcatalog.model.AgenticSearchCriteria;
import org.talleto.storage.db.devopsagent.errorcatalog.model.KeysetCursor;
import org.talleto.storage.db.devopsagent.errorcatalog.model.SearchCriteria;
import org.talleto.storage.db.devopsagent.errorcatalog.model.TemplateUpsertRequest;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;
import org.springframework.stereotype.Repository;

/**
 * DAO for the {@code error_catalog_templates} table.
 * <p>
 * Stores one row per unique {@code signature_hash} value, with a
 * running occurrence count and the first/last occurrence timestamps.
 * <p>
 * <b>UPSERT strategy per DB</b>:
 * <ul>
 *   <li>PG: {@code INSERT … ON CONFLICT (signature_hash) DO UPDATE … GREATEST(…) …}.</li>
 *   <li>MySQL/MariaDB: {@code INSERT … ON DUPLICATE KEY UPDATE … GREATEST(…) …}.</li>
 *   <li>Oracle: {@code MERGE … WHEN MATCHED … WHEN NOT MATCHED …} against {@code DUAL}.</li>
 *   <li>MSSQL: MERGE against a {@code VALUES(…)} subquery.</li>
 *   <li>Derby: no native UPSERT is used.
 *       Falls back to {@code UPDATE} → if zero rows, {@code INSERT}.
 *       A duplicate-key {@link SQLException} on the INSERT is caught
 *       explicitly and retried as UPDATE rather than swallowed.</li>
 * </ul>
 * <p>
 * <b>Recency</b>: {@code last_occurrence_at} stores the
 * <em>latest</em>-occurrence wall-clock supplied by the caller
 * ({@link TemplateUpsertRequest#latestOccurrenceAt()}). The UPDATE
 * branch writes {@code GREATEST(stored, new)} so the row converges
 * on the newest wall-clock for the template.
 * <p>
 * <b>Increment</b>: the UPDATE branch increments
 * {@code occurrence_count} in SQL
 * ({@code occurrence_count = occurrence_count + ?}) without an
 * application-side read-modify-write.
 */
@Slf4j
@Repository
public class ErrorCatalogTemplateDao extends BaseDao {

    public static final String TABLE = "error_catalog_templates";

    private static final String SELECT_COLUMNS =
            "id, signature_hash, severity, logger_class, exception_class, template_message, " +
            "first_occurrence_at, last_occurrence_at, occurrence_count, created_at, updated_at";

    private final DbType dbType;

    public ErrorCatalogTemplateDao(ArtifactoryJdbcHelper jdbcHelper,
                                   ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper);
        // dbType is read once at construction and selects every SQL dialect branch in this class.
        this.dbType = dbProperties.getDbType();
    }

    /**
     * Batch lookup: returns the {@code id} for every
     * {@code signature_hash} present in the input, in one round-trip.
     * Returns an empty map when {@code hashes} is null or empty so
     * callers don't have to guard.
     * <p>
     * Implementation: {@code SELECT signature_hash, id FROM ... WHERE
     * signature_hash IN (?, ?, ?, ...)} with one plain {@code ?}
     * placeholder per hash.
     */
    public Map<String, Long> findIdsBySignatureHashes(
            Collection<String> hashes) {
        // Hashes missing from the table are simply absent from the returned map. A duplicate hash
        // in the input adds a placeholder but still yields a single map entry.
        if (hashes == null || hashes.isEmpty()) {
            return Collections.emptyMap();
        }
        // Capacity covers "?," for each hash.
        StringBuilder placeholders = new StringBuilder(hashes.size() * 2);
        for (int i = 0; i < hashes.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "SELECT signature_hash, id FROM " + TABLE +
                     " WHERE signature_hash IN (" + placeholders + ")";
        try (ResultSet rs = jdbcHelper.executeSelect(sql, hashes.toArray())) {
            // Twice the input size keeps the map under HashMap's default 0.75 load factor without
            // rehashing.
            Map<String, Long> out = new HashMap<>(hashes.size() * 2);
            while (rs.next()) {
                out.put(rs.getString("signature_hash"), rs.getLong("id"));
            }
            return out;
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to lookup template ids by signature_hash batch", e);
        }
    }

    /**
     * Single lookup by {@code signature_hash}. Returns empty
     * Optional when the hash is unknown or null — not an error.
     */
    public Optional<TemplateRow> findBySignatureHash(String signatureHash) {
        if (signatureHash == null) {
            return Optional.empty();
        }
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT " + SELECT_COLUMNS + " FROM " + TABLE +
                " WHERE signature_hash = ?",
                signatureHash)) {
            // ON CONFLICT (signature_hash) relies on signature_hash being unique, so at most one
            // row can match.
            if (rs.next()) {
                return Optional.of(mapRow(rs));
            }
            return Optional.empty();
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to look up error_catalog_templates by signature_hash", e);
        }
    }

    /**
     * UPSERT a single template row using the DB-specific strategy
     * documented in the class javadoc. Private — only
     * {@link #upsertBatch(List)} reaches the database through it,
     * so the per-row idiom is encapsulated.
     */
    private void upsert(TemplateUpsertRequest req) {
        switch (dbType) {
            case POSTGRESQL -> upsertPostgres(req);
            case MYSQL, MARIADB -> upsertMysql(req);
            case ORACLE -> upsertOracle(req);
            case MSSQL -> upsertMssql(req);
            case DERBY -> upsertDerby(req);
            // This throws for any DbType outside the five listed.
            default -> throw new StorageException(
                    "Unsupported DB type for error_catalog_templates UPSERT: " + dbType);
        }
    }

    /**
     * Per-row UPSERT loop: each row's UPSERT has its own
     * {@link StorageException} scope, so a single bad row doesn't
     * take down the entire batch. The failure is logged once per
     * row and the loop continues.
     */
    public void upsertBatch(List<TemplateUpsertRequest> reqs) {
        // A null or empty list does nothing.
        if (reqs == null || reqs.isEmpty()) {
            return;
        }
        // Each row is a separate statement with no shared transaction here. Only StorageException
        // is caught, so other runtime exceptions still stop the loop. An unsupported dbType
        // therefore shows up as one warning per row, not as a thrown error.
        for (TemplateUpsertRequest req : reqs) {
            try {
                upsert(req);
            } catch (StorageException e) {
                // Log and continue: a failure on one row
                // shouldn't drop the rest of the batch.
                log.warn("Failed to upsert error_catalog_templates for signature '{}', skipping: {}",
                        req.signatureHash(), e.getMessage());
            }
        }
    }

    // ----- DB-specific UPSERT strategies -----

    private void upsertPostgres(TemplateUpsertRequest req) {
        // Inside DO UPDATE the stored columns are qualified with the table name, and EXCLUDED
        // names the proposed row. An unqualified column here would be ambiguous.
        String sql =
                "INSERT INTO " + TABLE + " (signature_hash, severity, logger_class, exception_class, " +
                "  template_message, first_occurrence_at, last_occurrence_at, occurrence_count, " +
                "  created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT (signature_hash) DO UPDATE SET " +
                "  last_occurrence_at = GREATEST(" + TABLE + ".last_occurrence_at, " +
                "                                EXCLUDED.last_occurrence_at), " +
                "  occurrence_count   = " + TABLE + ".occurrence_count + EXCLUDED.occurrence_count, " +
                "  updated_at         = EXCLUDED.updated_at";
        executeUpsert(sql, req);
    }

    private void upsertMysql(TemplateUpsertRequest req) {
        // VALUES(col) in the UPDATE clause refers to the
        // would-be-INSERTed value on duplicate-key.
        String sql =
                "INSERT INTO " + TABLE + " (signature_hash, severity, logger_class, exception_class, " +
                "  template_message, first_occurrence_at, last_occurrence_at, occurrence_count, " +
                "  created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE " +
                "  last_occurrence_at = GREATEST(last_occurrence_at, VALUES(last_occurrence_at)), " +
                "  occurrence_count   = occurrence_count + VALUES(occurrence_count), " +
                "  updated_at         = VALUES(updated_at)";
        executeUpsert(sql, req);
    }

    private void upsertOracle(TemplateUpsertRequest req) {
        // Selecting the binds FROM dual gives MERGE a one-row source. The source columns are
        // aliased so the MATCHED and NOT MATCHED branches can refer to them by name.
        String sql =
                "MERGE INTO " + TABLE + " t " +
                "USING (  SELECT ? AS signature_hash, ? AS severity, ? AS logger_class, ? AS exception_class, " +
                "         ? AS template_message, ? AS first_occurrence_at, ? AS last_occurrence_at, " +
                "         ? AS occurrence_count, ? AS created_at, ? AS updated_at " +
                "         FROM dual) s " +
                "ON (t.signature_hash = s.signature_hash) " +
                "WHEN MATCHED THEN UPDATE SET " +
                "  t.last_occurrence_at = GREATEST(t.last_occurrence_at, s.last_occurrence_at), " +
                "  t.occurrence_count   = t.occurrence_count + s.occurrence_count, " +
                "  t.updated_at         = s.updated_at " +
                "WHEN NOT MATCHED THEN INSERT ( " +
                "  signature_hash, severity, logger_class, exception_class, template_message, " +
                "  first_occurrence_at, last_occurrence_at, occurrence_count, created_at, updated_at) " +
                "VALUES (s.signature_hash, s.severity, s.logger_class, s.exception_class, s.template_message, " +
                "  s.first_occurrence_at, s.last_occurrence_at, s.occurrence_count, s.created_at, s.updated_at)";
        executeUpsert(sql, req);
    }

    private void upsertMssql(TemplateUpsertRequest req) {
        // MSSQL: use CASE WHEN instead of GREATEST().
        String sql =
                "MERGE INTO " + TABLE + " AS t " +
                "USING (  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)) AS s (" +
                "         signature_hash, severity, logger_class, exception_class, template_message, " +
                "         first_occurrence_at, last_occurrence_at, occurrence_count, created_at, updated_at) " +
                "ON t.signature_hash = s.signature_hash " +
                "WHEN MATCHED THEN UPDATE SET " +
                "  t.last_occurrence_at = " +
                "    CASE WHEN s.last_occurrence_at > t.last_occurrence_at " +
                "         THEN s.last_occurrence_at ELSE t.last_occurrence_at END, " +
                "  t.occurrence_count   = t.occurrence_count + s.occurrence_count, " +
                "  t.updated_at         = s.updated_at " +
                "WHEN NOT MATCHED THEN INSERT ( " +
                "  signature_hash, severity, logger_class, exception_class, template_message, " +
                "  first_occurrence_at, last_occurrence_at, occurrence_count, created_at, updated_at) " +
                "VALUES (s.signature_hash, s.severity, s.logger_class, s.exception_class, s.template_message, " +
                "  s.first_occurrence_at, s.last_occurrence_at, s.occurrence_count, s.created_at, s.updated_at);";
        executeUpsert(sql, req);
    }

    /**
     * Derby path, in order: an UPDATE that adds the delta, then an INSERT only when no row
     * matched. A duplicate-key error on that INSERT re-enters this method, so the delta is applied
     * exactly once: either by the INSERT or by the re-run UPDATE. Any other SQLException becomes a
     * StorageException, which upsertBatch logs and skips.
     */
    private void upsertDerby(TemplateUpsertRequest req) {
        // Derby fallback is UPDATE → INSERT.
        // If the INSERT fails because another writer inserted the row
        // in between, the duplicate-key SQLException is caught
        // explicitly and the UPDATE is retried — the SQLException is
        // handled, not swallowed.
        try {
            // The CASE compares and assigns the same value, so latestOccurrenceAt is bound twice.
            // Example: stored 1000 and new 900 keep 1000, while new 1200 writes 1200. Bind order
            // must follow the placeholders: time, time, delta, now, hash.
            int updated = jdbcHelper.executeUpdate(
                    "UPDATE " + TABLE + " SET " +
                    "  last_occurrence_at = CASE WHEN ? > last_occurrence_at " +
                    "                            THEN ? ELSE last_occurrence_at END, " +
                    "  occurrence_count   = occurrence_count + ?, " +
                    "  updated_at         = ? " +
                    "WHERE signature_hash = ?",
                    req.latestOccurrenceAt(),
                    req.latestOccurrenceAt(),
                    req.occurrenceCountDelta(),
                    req.nowEpochMs(),
                    req.signatureHash());
            if (updated == 0) {
                insertDerbyOrRetryOnConflict(req);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to UPSERT into " + TABLE + " (Derby)", e);
        }
    }

    /**
     * Derby INSERT helper. A duplicate-key {@link SQLException} here
     * means another writer inserted the row between our zero-row
     * UPDATE and this INSERT; the UPDATE branch is re-run so the
     * accumulate semantics still hold. Any other
     * {@link SQLException} is propagated to the caller.
     */
    private void insertDerbyOrRetryOnConflict(TemplateUpsertRequest req)
            throws SQLException {
        String insertSql =
                "INSERT INTO " + TABLE + " (signature_hash, severity, logger_class, exception_class, " +
                "  template_message, first_occurrence_at, last_occurrence_at, occurrence_count, " +
                "  created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            // The parameter order matches executeUpsert. A fresh row therefore starts with
            // first_occurrence_at equal to last_occurrence_at, and occurrence_count equal to the
            // delta.
            jdbcHelper.executeUpdate(insertSql,
                    req.signatureHash(),
                    req.severity(),
                    req.loggerClass(),
                    req.exceptionClass(),
                    req.templateMessage(),
                    req.latestOccurrenceAt(),
                    req.latestOccurrenceAt(),
                    req.occurrenceCountDelta(),
                    req.nowEpochMs(),
                    req.nowEpochMs());
        } catch (SQLException insertEx) {
            // Duplicate-key: another writer populated the row between
            // the UPDATE and the INSERT — accept their row, then re-run
            // the UPDATE so our delta still applies. Anything else propagates.
            if (isUniqueConstraintViolation(insertEx)) {
                // The retried UPDATE will hit the row that caused the conflict.
                upsertDerby(req);
            } else {
                throw insertEx;
            }
        }
    }

    private void executeUpsert(String sql, TemplateUpsertRequest req) {
        try {
            // The binds must follow the ten-column order shared by every UPSERT statement.
            // latestOccurrenceAt fills both first_occurrence_at and last_occurrence_at, and
            // nowEpochMs fills both created_at and updated_at. On conflict only
            // last_occurrence_at, occurrence_count and updated_at change. first_occurrence_at,
            // severity, logger_class, exception_class and template_message keep the values of the
            // row that was inserted first.
            jdbcHelper.executeUpdate(sql,
                    req.signatureHash(),
                    req.severity(),
                    req.loggerClass(),
                    req.exceptionClass(),
                    req.templateMessage(),
                    req.latestOccurrenceAt(),
                    req.latestOccurrenceAt(),
                    req.occurrenceCountDelta(),
                    req.nowEpochMs(),
                    req.nowEpochMs());
        } catch (SQLException e) {
            throw new StorageException("Failed to UPSERT into " + TABLE, e);
        }
    }

    // ----- Query side -----

    /**
     * Search across {@code template_message} via DB-native full-text
     * search:
     * <ul>
     *   <li>PG → {@code message_tsv @@ websearch_to_tsquery('english', q)}.</li>
     *   <li>MySQL/MariaDB → {@code MATCH(template_message) AGAINST(q IN NATURAL LANGUAGE MODE)}.</li>
     *   <li>Oracle/MSSQL/Derby → {@code LOWER(template_message) LIKE ?} fallback.</li>
     * </ul>
     * <p>
     * Optional severity / logger-class filters AND onto the query.
     * Pagination is keyset on
     * {@code (last_occurrence_at DESC, id DESC)}; passing a
     * non-{@code null} cursor filters to rows strictly less than
     * the cursor's sort key.
     */
    public List<TemplateRow> searchByMessage(SearchCriteria criteria,
                                             KeysetCursor cursor,
                                             int limit) {
        // A null criteria means no filters: all rows, newest first, limited by the cursor and
        // limit.
        if (criteria == null) {
            criteria = new SearchCriteria(null, null, null);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(SELECT_COLUMNS)
                .append(" FROM ")
                .append(TABLE)
                .append(" WHERE 1 = 1");

        // A null or blank search text adds no text condition. The query then returns every row
        // allowed by the other filters.
        if (criteria.searchText() != null && !criteria.searchText().isBlank()) {
            switch (dbType) {
                case POSTGRESQL -> {
                    sql.append(" AND message_tsv @@ websearch_to_tsquery('english', ?)");
                    params.add(criteria.searchText());
                }
                case MYSQL, MARIADB -> {
                    sql.append(" AND MATCH(template_message) AGAINST(? IN NATURAL LANGUAGE MODE)");
                    params.add(criteria.searchText());
                }
                default -> {
                    sql.append(" AND LOWER(template_message) LIKE ?");
                    // Locale.ROOT keeps the lowercase mapping independent of the JVM default
                    // locale, so it matches how LOWER(template_message) is compared.
                    params.add("%" + criteria.searchText().toLowerCase(Locale.ROOT) + "%");
                }
            }
        }
        if (criteria.severityFilter() != null) {
            sql.append(" AND severity = ?");
            params.add(criteria.severityFilter());
        }
        if (criteria.loggerClassEq() != null) {
            sql.append(" AND logger_class = ?");
            params.add(criteria.loggerClassEq());
        }
        if (cursor != null) {
            // Keyset tiebreaker — seek past the (time, id) pair the caller passed.
            sql.append(" AND (last_occurrence_at < ? OR (last_occurrence_at = ? AND id < ?))");
            params.add(cursor.timeValue());
            params.add(cursor.timeValue());
            params.add(cursor.id());
        }
        sql.append(" ORDER BY last_occurrence_at DESC, id DESC");
        // Keyset paging always passes offset 0. On MSSQL this still emits OFFSET 0 ROWS, because
        // FETCH NEXT cannot appear without OFFSET.
        appendPagination(sql, limit, 0);
        return runQuery(sql.toString(), params);
    }

    /**
     * Filter by exact {@code severity}.
     */
    public List<TemplateRow> findBySeverity(String severity,
                                             KeysetCursor cursor,
                                             int limit) {
        return searchByMessage(new SearchCriteria(null, severity, null), cursor, limit);
    }

    /**
     * Filter by exact {@code logger_class}.
     */
    public List<TemplateRow> findByLoggerClass(String loggerClass,
                                                KeysetCursor cursor,
                                                int limit) {
        return searchByMessage(new SearchCriteria(null, null, loggerClass), cursor, limit);
    }

    /**
     * SQL builder for agentic search. Translates an
     * {@link AgenticSearchCriteria} into a conjunctive {@code WHERE},
     * applies the optional {@code tsquery} match (PostgreSQL only), and pages with OFFSET.
     * <p>
     * Pagination uses OFFSET (not keyset). Oracle and Derby use
     * {@code OFFSET … ROWS} + {@code FETCH FIRST … ROWS ONLY}; MSSQL uses
     * {@code OFFSET … ROWS FETCH NEXT … ROWS ONLY}; the others use
     * {@code LIMIT … OFFSET …}.
     */
    public List<TemplateRow> searchTemplates(AgenticSearchCriteria criteria,
                                              int limitPlusOne,
                                              int offset) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(SELECT_COLUMNS)
                .append(" FROM ")
                .append(TABLE)
                .append(" WHERE 1 = 1");

        // Each list becomes an AND'ed IN clause, and null or empty lists add nothing. Binds are
        // pushed in the same order the placeholders are written.
        appendInClause(sql, params, "id", criteria.ids());
        appendInClause(sql, params, "severity", criteria.severities());
        appendInClause(sql, params, "logger_class", criteria.loggerClasses());
        appendInClause(sql, params, "exception_class", criteria.exceptionClasses());

        appendRange(sql, params, "occurrence_count",
                criteria.occurrenceCountFrom(), criteria.occurrenceCountTo());
        appendRange(sql, params, "first_occurrence_at",
                criteria.firstOccurrenceFrom(), criteria.firstOccurrenceTo());
        appendRange(sql, params, "last_occurrence_at",
                criteria.lastOccurrenceFrom(), criteria.lastOccurrenceTo());

        if (criteria.tsqueryString() != null && dbType == DbType.POSTGRESQL) {
            // PG full-text syntax; only meaningful when a tsquery string was supplied. The
            // message_tsv column and to_tsquery exist on PostgreSQL alone, so other databases
            // apply no text condition here.
            sql.append(" AND message_tsv @@ to_tsquery('english', ?)");
            params.add(criteria.tsqueryString());
        }

        // The same ordering as searchByMessage, so the id tie-break gives a stable row order for
        // OFFSET paging across equal timestamps.
        sql.append(" ORDER BY last_occurrence_at DESC, id DESC");
        // At most limitPlusOne rows are returned, and offset 0 adds no OFFSET clause except on
        // MSSQL.
        appendPagination(sql, limitPlusOne, offset);
        return runQuery(sql.toString(), params);
    }

    /**
     * Append an {@code AND col IN (?, ?, ?, …)} clause for a non-empty list,
     * pushing each element onto {@code params} in order. No-op if the
     * list is null or empty — caller can pass through unconditionally.
     */
    private static void appendInClause(StringBuilder sql,
                                        List<Object> params,
                                        String column,
                                        List<?> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        sql.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("?");
            params.add(values.get(i));
        }
        sql.append(")");
    }

    /**
     * Append {@code AND col >= ?} for {@code from} and/or {@code AND col <=
     * ?} for {@code to} when non-null. Independent bounds — caller may pass
     * only one side.
     */
    private static void appendRange(StringBuilder sql,
                                     List<Object> params,
                                     String column,
                                     Long from,
                                     Long to) {
        if (from != null) {
            sql.append(" AND ").append(column).append(" >= ?");
            params.add(from);
        }
        if (to != null) {
            sql.append(" AND ").append(column).append(" <= ?");
            params.add(to);
        }
    }

    /**
     * Hard retention sweep. DELETE rows whose
     * {@code last_occurrence_at} is older than {@code cutoffMs}
     * (epoch ms).
     * <p>
     * Returns the number of template rows deleted.
     */
    public int deleteOlderThan(long cutoffMs) {
        try {
            // The comparison is strict: a row whose last_occurrence_at equals cutoffMs is kept.
            // Both sides are epoch milliseconds.
            return jdbcHelper.executeUpdate(
                    "DELETE FROM " + TABLE + " WHERE last_occurrence_at < ?",
                    cutoffMs);
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to sweep " + TABLE + " by cutoff", e);
        }
    }

    /**
     * Unconditional hard-delete of all rows in this table.
     * Returns the number of rows deleted.
     */
    public int deleteAll() {
        try {
            return jdbcHelper.executeUpdate("DELETE FROM " + TABLE);
        } catch (SQLException e) {
            throw new StorageException(
                    "Failed to delete all from " + TABLE, e);
        }
    }

    /**
     * Append DB-specific pagination — keeps callers free of dialect
     * branching.
     */
    private void appendPagination(StringBuilder sql, int limit, int offset) {
        // limit and offset are ints concatenated into the SQL text rather than bound. Every caller
        // appends ORDER BY first, which SQL Server requires before OFFSET and FETCH.
        if (dbType == DbType.MSSQL) {
            // SQL Server: OFFSET … ROWS FETCH NEXT … ROWS ONLY.
            sql.append(" OFFSET ").append(offset)
               .append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
        } else if (dbType == DbType.ORACLE || dbType == DbType.DERBY) {
            // Oracle and Derby: ANSI OFFSET … ROWS FETCH FIRST … ROWS ONLY.
            // Both reject LIMIT, so we can't share the PG/MySQL branch.
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset).append(" ROWS");
            }
            sql.append(" FETCH FIRST ").append(limit).append(" ROWS ONLY");
        } else {
            // PG, MySQL, MariaDB: LIMIT … OFFSET ….
            sql.append(" LIMIT ").append(limit);
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
        }
    }

    private List<TemplateRow> runQuery(String sql, List<Object> params) {
        try (ResultSet rs = jdbcHelper.executeSelect(sql, params.toArray())) {
            List<TemplateRow> out = new ArrayList<>();
            while (rs.next()) {
                out.add(mapRow(rs));
            }
            return out;
        } catch (SQLException e) {
            throw new StorageException("Failed to query " + TABLE, e);
        }
    }

    private TemplateRow mapRow(ResultSet rs) throws SQLException {
        // getLong returns 0 for an SQL NULL, so a NULL timestamp or count is read back as 0.
        return new TemplateRow(
                rs.getLong("id"),
                rs.getString("signature_hash"),
                rs.getString("severity"),
                rs.getString("logger_class"),
                rs.getString("exception_class"),
                rs.getString("template_message"),
                rs.getLong("first_occurrence_at"),
                rs.getLong("last_occurrence_at"),
                rs.getLong("occurrence_count"),
                rs.getLong("created_at"),
                rs.getLong("updated_at"));
    }
}
