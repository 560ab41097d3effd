/*
 * Stores and reads rows of the storage_events table: single and batched inserts, counts, reads
 * ordered by event_id, the latest event per SHA-1, and several kinds of delete. The insert SQL,
 * and for MySQL/MariaDB the dedupe delete, are chosen in init from the database type.
 * getQueryParameters has to match that choice. For Derby it adds an explicit event_id from
 * dbService.nextId(), so setDbService must run before the first insert. Bulk inserts, SHA-1
 * deletes and SHA-1 lookups are split into chunks of dbOperationsBulkSize.
 */
package org.talleto.storage.db.event.dao;

import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.talleto.storage.event.StorageEventInfo;
import org.jfrog.common.ClockUtils;
import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Data access for binary provider changes
 */
@Slf4j
@Repository
public class StorageEventsDao extends BaseDao {
    private final DbProperties dbProperties;
    private DbService dbService;

    /**
     * Sequence expressions placed into the VALUES list so the database fills event_id on insert.
     */
    private static final String SEQ_PG = ", NEXTVAL('storage_events_event_id_seq')";
    private static final String SEQ_ORA = ", storage_events_event_id_seq.NEXTVAL";

    private String insertStorageEventSql;

    /**
     * %1$s adds the event_id column and %2$s adds its value. For PostgreSQL this ends in "data,
     * event_id) VALUES(?, ?, ?, ?, ?, ? , NEXTVAL('storage_events_event_id_seq'))". With both
     * empty, event_id is left for the database to generate.
     */
    private static final String INSERT_QUERY_TEMPLATE = "INSERT INTO storage_events (timestamp, event_type, sha1, sha256, bin_length, data%1$s)\n" +
            "VALUES(?, ?, ?, ?, ?, ? %2$s)\n";

    private static final String SELECT_COUNT = "SELECT COUNT(*) FROM storage_events";
    private static final String DELETE_BY_SHA = "DELETE FROM storage_events WHERE sha1 IN (#)";
    private static final String DELETE_BY_EVENT_ID = "DELETE FROM storage_events WHERE event_id <= ?";
    private static final String DELETE_ALL = "DELETE FROM storage_events";

    /**
     * Deletes every row for one SHA-1 except the one with the highest event_id. The same SHA-1 is
     * bound to both placeholders.
     */
    private String deleteEventsExceptLatestBySha1 = """
         DELETE
         FROM storage_events
         WHERE sha1 = ?
           AND event_id NOT IN (
             SELECT MAX(event_id)
             FROM storage_events
             WHERE sha1 = ?
             )""";

    private static final String GET_LATEST_EVENTS_BY_SHA1 = """
            SELECT *
            FROM storage_events
            WHERE event_id IN (
                SELECT MAX(event_id)
                FROM storage_events
                WHERE sha1 IN (#)
                GROUP BY sha1
                )
            """;

    @Autowired
    public StorageEventsDao(ArtifactoryJdbcHelper jdbcHelper, DbProperties dbProperties) {
        super(jdbcHelper);
        this.dbProperties = dbProperties;
    }

    @PostConstruct
    public void init() {
        final String EVENT_ID = ", event_id";
        switch (dbProperties.getDbType()) {
            case POSTGRESQL:
                // With postgres we insert the sequence value.
                insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, EVENT_ID, SEQ_PG);
                break;
            case ORACLE:
                // With Oracle we insert the sequence value.
                insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, EVENT_ID, SEQ_ORA);
                break;
            case DERBY:
                // With Derby we insert the sequence value.
                insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, EVENT_ID, ",?");
                break;
            case MYSQL:
            case MARIADB:
                // With MySQL we do not insert a value to event_id.
                insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, "", "");
                // MySQL does not allow a DELETE to select from its own target table in a subquery.
                // Wrapping the MAX in the derived table seM gets around that.
                deleteEventsExceptLatestBySha1 = """
                        DELETE
                        FROM storage_events
                        WHERE sha1 = ?
                          AND event_id NOT IN (
                            SELECT seM.event_id FROM (
                                SELECT MAX(event_id) AS event_id
                                FROM storage_events
                                WHERE sha1 = ?
                                GROUP BY sha1
                            ) AS seM
                        )""";
                break;
            default:
                // With remaining DBs we do not insert a value to event_id.
                insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, "", "");
                break;
        }
    }

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    public void create(StorageEventInfo e) throws SQLException {
        // A count other than 1 is only logged at trace level; no exception is raised.
        int inserted = jdbcHelper.executeUpdate(insertStorageEventSql, getQueryParameters(e));
        if (inserted == 1) {
            log.trace("Storage event {} of {} bytes were inserted", e.sha1(), e.size());
        } else {
            log.trace("Unexpected result {} of Storage event {} of {} bytes were insertion", inserted, e.sha1(), e.size());
        }
    }

    public void createBulk(@NonNull List<StorageEventInfo> events) throws SQLException {
        // For example, 2500 events with a bulk size of 1000 run as three batches: 1000, 1000 and
        // 500.
        List<List<StorageEventInfo>> partitions = Lists.partition(events, ConstantValues.dbOperationsBulkSize.getInt());
        for (List<StorageEventInfo> eventsPartition : partitions) {
            List<Object[]> params = calculateBulkParams(eventsPartition);
            jdbcHelper.executeBulkUpdate(insertStorageEventSql, params);
            log.trace("Inserted Storage events {}", params);
        }
    }

    @NonNull
    private List<Object[]> calculateBulkParams(@NonNull List<StorageEventInfo> eventsPartition) {
        List<Object[]> params = new ArrayList<>();
        for (StorageEventInfo e : eventsPartition) {
            params.add(getQueryParameters(e));
        }
        return params;
    }

    private Object[] getQueryParameters(StorageEventInfo e) {
        Object[] eventParams;
        // The parameter order must match the template's column order. The timestamp is the clock
        // value when the parameters are built, not a field of the event.
        if (DbType.DERBY.equals(dbProperties.getDbType())) {
            eventParams = new Object[]{ClockUtils.epochMillis(), e.type().code(), e.sha1(), e.sha256(),
                    e.size(), StorageEventInfo.Data.toJson(e.data()), dbService.nextId()};
        } else {
            eventParams = new Object[]{ClockUtils.epochMillis(), e.type().code(), e.sha1(), e.sha256(),
                    e.size(), StorageEventInfo.Data.toJson(e.data())};
        }
        return eventParams;
    }

    public long getEventsCount() throws SQLException {
        return jdbcHelper.executeSelectLong(
                SELECT_COUNT,
                new Object[0]);
    }

    @Nonnull
    public List<StorageEventInfo> loadEventsByParams(long eventId, long limit) throws SQLException {
        try (ResultSet rs = getResultSet(eventId, limit, false)) {
            List<StorageEventInfo> entries = Lists.newArrayList();
            while (rs.next()) {
                entries.add(eventFromResultSet(rs));
            }
            return entries;
        }
    }

    public void deleteEventsBySha1(List<String> shaToDelete) throws SQLException {
        // Each chunk runs as its own delete statement, one after another.
        List<List<String>> partitions = Lists.partition(shaToDelete, ConstantValues.dbOperationsBulkSize.getInt());
        for (List<String> eventsPartition : partitions) {
            jdbcHelper.executeUpdate(DELETE_BY_SHA, eventsPartition);
        }
    }

    public void deleteByCursor(long cursorId) throws SQLException {
        // Removes every event whose id is less than or equal to cursorId.
        jdbcHelper.executeUpdate(DELETE_BY_EVENT_ID, cursorId);
    }

    /**
     * Returns the number of rows deleted, which is 0 when the SHA-1 has a single event or none.
     */
    public int deleteAllPreviousBySHA1(String sha1) throws SQLException {
        return jdbcHelper.executeUpdate(deleteEventsExceptLatestBySha1, sha1, sha1);
    }

    public List<StorageEventInfo> getLatestEventsBySHA1(@NonNull List<String> sha1s) throws SQLException {
        // An empty input returns at once, with no query run.
        if (sha1s.isEmpty()) {
            return List.of();
        }
        // The list is created only when the first row arrives and is sized for one row per
        // requested SHA-1. If no rows come back, an immutable empty list is returned instead.
        List<StorageEventInfo> res = null;
        List<List<String>> partitions = Lists.partition(sha1s, ConstantValues.dbOperationsBulkSize.getInt());
        for (List<String> eventsPartition : partitions) {
            try (ResultSet rs = jdbcHelper.executeSelect(GET_LATEST_EVENTS_BY_SHA1, eventsPartition)) {
                while (rs.next()) {
                    if (res == null) {
                        res = new ArrayList<>(sha1s.size());
                    }
                    res.add(eventFromResultSet(rs));
                }
            }
        }
        return Objects.requireNonNullElse(res, List.of());
    }

    @NonNull
    private ResultSet getResultSet(long eventId, Long limit, boolean count) throws SQLException {
        String sql = new ArtifactoryQueryWriter()
                .from("storage_events")
                .select(count ? "count(1)" : "*")
                .where("event_id > ?")
                .limit(limit == null ? Long.MAX_VALUE : limit)
                .orderBy(count ? null : "event_id ASC")
                .build();
        return jdbcHelper.executeSelect(sql, eventId);
    }

    private StorageEventInfo eventFromResultSet(ResultSet rs) throws SQLException {
        // event_type is read as a short and mapped through EventType.fromCode. The data column is
        // parsed from JSON.
        return new StorageEventInfo(rs.getLong("event_id"),
                rs.getLong("timestamp"),
                EventType.fromCode(rs.getShort("event_type")),
                rs.getString("sha1"),
                rs.getString("sha256"),
                rs.getLong("bin_length"),
                StorageEventInfo.Data.fromJson(rs.getString("data")));
    }

    public int countEventsByParams(long eventId) throws SQLException {
        // Counts events with event_id greater than eventId, and returns 0 if the count query gives
        // no row.
        try (ResultSet resultSet = getResultSet(eventId, null, true)) {
            int count = 0;
            if (resultSet.next()) {
                count = resultSet.getInt(1);
            }
            return count;
        }
    }

    public void deleteAll() throws SQLException {
        jdbcHelper.executeUpdate(DELETE_ALL);
    }
}
