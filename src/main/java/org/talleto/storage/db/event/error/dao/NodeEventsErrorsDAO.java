/*
 * Reads and writes rows of the node_events_errors table, which record errors per event category,
 * event type, path and operation key. Most calls go through a SqlDaoHelper built once in the
 * constructor with getRowMapper as its row mapper. Queries that return aggregates or
 * dialect-specific SQL use the raw JdbcHelper instead. The database type captured at construction
 * selects the SQL dialect in substr and selectWithLimitQuery. The COLUMNS array fixes the column
 * order that both the insert header and the value stream in insert must follow.
 */
package org.talleto.storage.db.event.error.dao;

import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.event.EventType;
import org.talleto.storage.db.event.error.model.NodeEventsErrorsDBO;
import org.talleto.storage.db.event.error.model.RepoAndCategory;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.talleto.storage.event.EventErrorStatusInfo;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class NodeEventsErrorsDAO {
    public static final String TABLE_NODE_EVENTS_ERRORS = "node_events_errors";
    /**
     * Takes the earliest event_time among rows that carry an event id; rows with a null event_id
     * are ignored.
     */
    private static final String SELECT_MIN_TIME_WITH_EVENT_ID =
            "SELECT MIN(event_time) FROM " + TABLE_NODE_EVENTS_ERRORS + " WHERE event_id IS NOT NULL";
    /**
     * Order matters: insert emits values in exactly this order, eleven in all. The trailing comma
     * adds no element.
     */
    private static final String[] COLUMNS = {
            "error_id", "first_error_time", "last_error_time", "error_count", "error_message",
            "operation_key", "event_id", "event_time", "event_type", "event_category", "path",
    };

    /**
     * Removes only rows strictly older than the bound that also have an event id; rows with a null
     * event_id survive any call.
     */
    private static final String DELETE_BEFORE_SQL_WITH_EVENT_ID =
            "DELETE FROM " + TABLE_NODE_EVENTS_ERRORS + " WHERE event_time < ? " + "AND event_id IS NOT NULL";

    /**
     * Produces the table name followed by the parenthesised, comma-joined COLUMNS list, used as
     * the insert target header.
     */
    private static final String PAGINATION_CREATE =
            TABLE_NODE_EVENTS_ERRORS + " (" + String.join(",", COLUMNS) + ')';

    /**
     * Shared helper for the CRUD-style calls; it maps rows back through getRowMapper.
     */
    private final SqlDaoHelper<NodeEventsErrorsDBO> daoHelper;
    /**
     * Used directly for the DISTINCT, GROUP BY and MIN queries that return values other than whole
     * rows.
     */
    private final JdbcHelper jdbcHelper;
    private DbType dbType;

    @Autowired
    public NodeEventsErrorsDAO(JdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(), TABLE_NODE_EVENTS_ERRORS, this::getRowMapper, 100);
        this.jdbcHelper = jdbcHelper;
        // Kept so per-call SQL can branch on the dialect without consulting the properties again.
        this.dbType = dbProperties.getDbType();
    }

    /**
     * Retrieves the distinct repositories (the path part before the first '/') and event categories
     * of the error entries that have an event id.
     *
     * @return A set of repository and event category pairs
     */
    @Nonnull
    public Set<RepoAndCategory> getErroneousRepos() throws SQLException {
        // Returns the text before the first '/' of each path, e.g. "libs-release/org/a.jar"
        // becomes "libs-release". For a path with no '/', the computed length is -1, and the
        // result then depends on the database.
        final String query = new ArtifactoryQueryWriter()
                .select(substr(dbType, "nee.path", "/") + ", nee.event_category")
                .distinct()
                .from("node_events_errors nee ")
                .where("nee.event_id IS NOT NULL")
                .build();
        final Set<RepoAndCategory> results = new HashSet<>();
        // try-with-resources closes the result set even when reading a row throws.
        try (final ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            while (resultSet.next()) {
                // Columns are read by position: 1 is the path prefix, 2 is the category.
                results.add(new RepoAndCategory(resultSet.getString(1), resultSet.getString(2)));
            }
        }
        return results;
    }

    /**
     * Inserts a new entry into the "node events error" table.
     *
     * @param dbo Object to insert
     */
    public int insert(NodeEventsErrorsDBO dbo) throws SQLException {
        // Wraps the single object so it goes through the same batch insert, returning that call's
        // count.
        return insert(Collections.singletonList(dbo));
    }

    public int insert(List<NodeEventsErrorsDBO> dbos) throws SQLException {
        // The stream must list values in COLUMNS order; for example, swapping event id and event
        // time here would store each in the other's column.
        return daoHelper.paginationCreate(PAGINATION_CREATE,
                COLUMNS.length,
                dbo -> Stream.of(dbo.getErrorId(), dbo.getFirstErrorTime(),
                        dbo.getLastErrorTime(), dbo.getErrorCount(), dbo.getErrorMessage(), dbo.getOperationKey(),
                        dbo.getEventId(), dbo.getEventTime(), dbo.getEventType(), dbo.getEventCategory(), dbo.getPath()),
                dbos.toArray(new NodeEventsErrorsDBO[0]));
    }

    /**
     * The bound is compared with event_time, not with the error times; the return value is the
     * number of rows removed.
     */
    public int deleteBeforeWithEventId(long endExclusive) throws SQLException {
        return daoHelper.executeUpdate(DELETE_BEFORE_SQL_WITH_EVENT_ID, endExclusive);
    }

    public List<NodeEventsErrorsDBO> selectAll(String eventCategory) throws SQLException {
        // Copies the helper's result into a new mutable list.
        return Lists.newArrayList(daoHelper.findAllByProperty("event_category", eventCategory));
    }

    public NodeEventsErrorsDBO select(String eventCategory, EventType eventType, String path) throws SQLException {
        // Passing null means no operation_key condition is added, so a row with any key can match.
        return select(eventCategory, eventType, path, null);
    }

    public NodeEventsErrorsDBO select(String eventCategory, EventType eventType, String path, String operationKey)
            throws SQLException {
        String query = "SELECT * FROM " + TABLE_NODE_EVENTS_ERRORS + " WHERE event_category = ? " +
                "AND event_type = ? " +
                "AND path = ?";
        // A blank key such as "" is treated like null here. The delete overload below only checks
        // for null, so there "" becomes a filter.
        if (StringUtils.isNotBlank(operationKey)) {
            query = query + " AND operation_key = ?";
            // Returns the first matching row when several exist and null when none match. The
            // event type is bound by its numeric code.
            Optional<NodeEventsErrorsDBO> optionalDBO = daoHelper.findFirstByQuery(query, eventCategory, eventType.code(), path, operationKey);
            return optionalDBO.orElse(null);
        }
        Optional<NodeEventsErrorsDBO> optionalDBO = daoHelper.findFirstByQuery(query, eventCategory, eventType.code(), path);
        return optionalDBO.orElse(null);
    }

    /**
     * Selects a collection of {@link NodeEventsErrorsDBO} from the database.
     *
     * @param eventCategory The event category to filter on.
     * @param operationKey  The operation key to filter on.
     * @param batchSize     The maximum number of records to fetch.
     * @return A list of records matching the filter criteria.
     * @throws SQLException If there is a database access error.
     */
    public List<NodeEventsErrorsDBO> select(String eventCategory, String operationKey, int batchSize)
            throws SQLException {
        // Dispatches to the dialect-specific row-limit syntax for the current database.
        return selectWithLimitQuery(dbType, eventCategory, operationKey, batchSize);
    }

    public List<NodeEventsErrorsDBO> select(String eventCategory, String operationKey) throws SQLException {
        String query = "SELECT * FROM " + TABLE_NODE_EVENTS_ERRORS + " WHERE event_category = ? " +
                "AND operation_key = ?";
        // No row limit; every row with this category and key is loaded.
        return daoHelper.findAllByQuery(query, eventCategory, operationKey);
    }

    public Map<String, EventErrorStatusInfo> countEventErrorsByOperationKey(List<String> operationKeys, Long currentTime)
            throws SQLException {
        Map<String, EventErrorStatusInfo> mappedOperationKeyToErrorEvent = new HashMap<>();
        StringBuilder condition = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // An empty key list returns an empty map without touching the database. It also avoids
        // building an invalid "()" condition.
        if (operationKeys.size() == 0) {
            return mappedOperationKeyToErrorEvent;
        }

        // Parameters are collected in placeholder order. Keys ["a","b"] give "nee.first_error_time
        // <= ? AND (nee.operation_key = ? OR nee.operation_key = ? )" with params [currentTime,
        // "a", "b"]. The parentheses keep the time bound applied to every key.
        condition.append("nee.first_error_time <= ? AND (nee.operation_key = ? ");
        params.add(currentTime);
        params.add(operationKeys.get(0));
        for (int i = 1; i < operationKeys.size(); i++) {
            condition.append("OR nee.operation_key = ? ");
            params.add(operationKeys.get(i));
        }
        condition.append(")");

        String sql = new ArtifactoryQueryWriter()
                .select("nee.operation_key, SUM(nee.error_count)")
                .from("node_events_errors nee")
                .where(condition.toString())
                .groupBy("nee.operation_key")
                .build();

        // Column 2 is the summed error_count of rows at or before currentTime. Keys with no such
        // rows produce no row and so no map entry.
        try (final ResultSet resultSet = jdbcHelper.executeSelect(sql, params.toArray())) {
            while (resultSet.next()) {
                EventErrorStatusInfo eventErrorStatusInfo = new EventErrorStatusInfo(resultSet.getString(1),
                        resultSet.getLong(2));
                // Each grouped row yields one entry, so duplicate keys in the input still give one
                // entry.
                mappedOperationKeyToErrorEvent.put(eventErrorStatusInfo.getCursor(), eventErrorStatusInfo);
            }
        }
        return mappedOperationKeyToErrorEvent;
    }

    public boolean delete(String eventCategory, EventType eventType, String path) throws SQLException {
        // A null key omits the operation_key condition, deleting matches under any key.
        return delete(eventCategory, eventType, path, null);
    }

    public boolean delete(String eventCategory, EventType eventType, String path, String operationKey)
            throws SQLException {
        String query = "DELETE FROM " + TABLE_NODE_EVENTS_ERRORS + " WHERE event_category = ? " +
                "AND event_type = ? " +
                "AND path = ?";
        // Only null skips the key filter; an empty string is bound as a value and filters on it.
        if (operationKey != null) {
            query = query + " AND operation_key = ?";
            // Reports true when at least one row was removed, false when nothing matched.
            return daoHelper.executeUpdate(query, eventCategory, eventType.code(), path, operationKey) > 0;
        }
        return daoHelper.executeUpdate(query, eventCategory, eventType.code(), path) > 0;
    }

    public boolean delete(long errorId) throws SQLException {
        String query = "DELETE FROM " + TABLE_NODE_EVENTS_ERRORS + " WHERE error_id = ?";
        // Deletes by primary identifier; false means no row had that id.
        return daoHelper.executeUpdate(query, errorId) > 0;
    }

    public int delete(String eventCategory, String operationKey) throws SQLException {
        // Deletes every row with both values and returns the count removed.
        return daoHelper.deleteByProperties(
                Lists.newArrayList(
                        Pair.of("event_category", eventCategory),
                        Pair.of("operation_key", operationKey)));
    }

    /**
     * Narrows the previous delete to one event type, bound by its numeric code.
     */
    public int delete(String eventCategory, String operationKey, EventType eventType) throws SQLException {
        return daoHelper.deleteByProperties(
                Lists.newArrayList(
                        Pair.of("event_category", eventCategory),
                        Pair.of("operation_key", operationKey),
                        Pair.of("event_type", eventType.code())));
    }

    /**
     * Update the error_count, error_message and last_error_time of the event error entry matching the
     * event category, event type, path and, if set, operation key of the provided object.
     *
     * @param dbo The {@link NodeEventsErrorsDBO} object to update
     * @throws SQLException if there was an error updating the DB
     */
    public int update(NodeEventsErrorsDBO dbo) throws SQLException {
        // Builds the match criteria from the object's own fields. Only category, type and path are
        // always used.
        List<String> findByColumns = Lists.newArrayList("event_category", "event_type", "path");
        List<Object> findByValues = Lists.newArrayList(dbo.getEventCategory(), dbo.getEventType(), dbo.getPath());
        // When the object's key is null, the key is not part of the match, so rows with the same
        // category, type and path under any key are updated.
        if (dbo.getOperationKey() != null) {
            findByColumns.add("operation_key");
            findByValues.add(dbo.getOperationKey());
        }
        // Only these three columns change; first_error_time, event id and the match columns keep
        // their stored values.
        return daoHelper.updateByProperties(findByColumns, findByValues.stream(),
                List.of("error_count", "error_message", "last_error_time"),
                Stream.of(dbo.getErrorCount(), dbo.getErrorMessage(), dbo.getLastErrorTime()));
    }

    /**
     * Update the error_count, error_message and last_error_time of the event error entry with the provided error id.
     *
     * @param dbo The {@link NodeEventsErrorsDBO} object to update
     * @throws SQLException if there was an error updating the DB
     */
    public int updateById(NodeEventsErrorsDBO dbo) throws SQLException {
        // Same three columns as update, but matched solely on error_id, so at most the rows with
        // that id change.
        return daoHelper.updateByProperties(
                List.of("error_id"), Stream.of(dbo.getErrorId()),
                List.of("error_count", "error_message", "last_error_time"),
                Stream.of(dbo.getErrorCount(), dbo.getErrorMessage(), dbo.getLastErrorTime()));
    }

    public long getFirstEventErrorTimestampWithEventId() throws SQLException {
        // Returns the minimum event_time among rows with an event id.
        return jdbcHelper.executeSelectLong(SELECT_MIN_TIME_WITH_EVENT_ID);
    }

    private NodeEventsErrorsDBO getRowMapper(ResultSet rs) throws SQLException {
        return NodeEventsErrorsDBO.builder()
                .errorId(rs.getLong("error_id"))
                .eventCategory(rs.getString("event_category"))
                .firstErrorTime(rs.getLong("first_error_time"))
                .lastErrorTime(rs.getLong("last_error_time"))
                .errorCount(rs.getInt("error_count"))
                .errorMessage(rs.getString("error_message"))
                .operationKey(rs.getString("operation_key"))
                .eventTime(rs.getLong("event_time"))
                .eventId(rs.getObject("event_id", Long.class))
                .eventType(rs.getInt("event_type"))
                .path(rs.getString("path"))
                .build();
    }

    /**
     * Builds a per-dialect expression for the column text before the first occurrence of until.
     * Each variant finds the 1-based position and subtracts one for the length: "a/b" gives
     * position 2, so length 1 and result "a". The until text is placed inside quotes unescaped.
     */
    private String substr(DbType dbType, String column, String until) {
        switch (dbType) {
            case MYSQL, MARIADB:
                return String.format("SUBSTRING(%1$s, 1,  INSTR(%1$s, '%2$s') - 1)", column, until);
            case DERBY:
                return String.format("SUBSTR(%1$s, 1, LOCATE('%2$s', %1$s) - 1)", column, until);
            case MSSQL:
                return String.format("SUBSTRING(%1$s, 1,  CHARINDEX('%2$s', %1$s) - 1)", column, until);
            case ORACLE:
                return String.format("SUBSTR(%1$s, 1, INSTR(%1$s, '%2$s') - 1)", column, until);
            case POSTGRESQL:
                return String.format("SUBSTRING(%1$s, 1,  POSITION('%2$s' in %1$s) - 1)", column, until);
            default:
                // Database types without a branch fail when the query is built, before any SQL
                // runs.
                throw new UnsupportedOperationException(String.valueOf(dbType));
        }
    }

    private List<NodeEventsErrorsDBO> selectWithLimitQuery(DbType dbType, String eventCategory,
                                                           String operationKey, int batchSize) throws SQLException {
        String query;
        Object[] params;
        // Shared prefix for the dialects whose limit clause goes after the WHERE clause.
        String base = "SELECT * FROM " + TABLE_NODE_EVENTS_ERRORS +
                " WHERE event_category = ? AND operation_key = ?";
        // Without ORDER BY, which rows fall inside the limit is left to the database.
        switch (dbType) {
            case MYSQL:
            case MARIADB:
            case POSTGRESQL:
                query = base + " LIMIT ?";
                params = new Object[]{eventCategory, operationKey, batchSize};
                break;
            case DERBY:
                query = base + " FETCH FIRST ? ROWS ONLY";
                params = new Object[]{eventCategory, operationKey, batchSize};
                break;
            case MSSQL:
                // TOP precedes FROM, so the limit placeholder comes first. The parameter array is
                // reordered to match.
                query = "SELECT TOP (?) * FROM " + TABLE_NODE_EVENTS_ERRORS +
                        " WHERE event_category = ? AND operation_key = ?";
                params = new Object[]{batchSize, eventCategory, operationKey};
                break;
            case ORACLE:
                // Oracle limits through a ROWNUM condition added to the WHERE clause instead of a
                // trailing clause.
                query = base + " AND ROWNUM <= ?";
                params = new Object[]{eventCategory, operationKey, batchSize};
                break;
            default:
                throw new UnsupportedOperationException("Unsupported DB type: " + dbType);
        }
        // Parameters are bound in the array order chosen above for the dialect.
        return daoHelper.findAllByQuery(query, params);
    }
}
