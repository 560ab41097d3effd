/*
 * Data access for the storage_events table, which queues checksum events for cleanup. At startup
 * the insert statement is built for the database type: the event_id column comes from a sequence
 * on PostgreSQL and Oracle, from a bound id on Derby, and is left out on other databases. Single
 * and bulk inserts bind the current time plus the event's type code, checksums and size. Reads
 * page forward by event_id, and deletes remove events by sha1 or everything up to a cursor id.
 */
package org.talleto.storage.db.binstore.service.cleanup.events;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.db.util.JdbcHelper;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.jfrog.common.ClockUtils;
import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class StorageEventsDao extends BaseDao {
    private final DbProperties dbProperties;
    private DbService dbService;

    /**
     * Appended to the VALUES list so the database draws event_id from the sequence inside the
     * insert.
     */
    private static final String SEQ_PG = ", NEXTVAL('storage_events_event_id_seq')";
    private static final String SEQ_ORA = ", storage_events_event_id_seq.NEXTVAL";
    /**
     * Set only in init, so the insert methods need init to have run first.
     */
    private String insertStorageEventSql;

    /**
     * %1$s adds the event_id column and %2$s adds its matching value; both are empty when the
     * column is left out.
     */
    private static final String INSERT_QUERY_TEMPLATE =
            """
                    INSERT INTO storage_events (timestamp, event_type, sha1, sha256, bin_length %1$s)
                    VALUES(?, ?, ?, ?, ? %2$s)
                    """;


    private static final String SELECT_COUNT = "SELECT COUNT(*) FROM storage_events";
    private static final String DELETE_BY_SHA = "DELETE FROM storage_events WHERE sha1 IN (#)";
    private static final String DELETE_BY_EVENT_ID = "DELETE FROM storage_events WHERE event_id <= ?";
    private static final String DELETE_ALL = "DELETE FROM storage_events";

    @Autowired
    public StorageEventsDao(JdbcHelper jdbcHelper, DbProperties dbProperties) {
        super(jdbcHelper);
        this.dbProperties = dbProperties;
    }

    @PostConstruct
    public void init() {
        final String EVENT_ID = ", event_id";
        switch (dbProperties.getDbType()) {
            case POSTGRESQL ->
                    insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, EVENT_ID, SEQ_PG);
            case ORACLE ->
                    insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, EVENT_ID, SEQ_ORA);
            // Derby gets a bind placeholder, which the insert methods fill with dbService.nextId()
            // as the sixth parameter.
            case DERBY ->
                    insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, EVENT_ID, ", ?");
            // event_id is omitted from the insert, so this code never sets its value.
            default ->
                    insertStorageEventSql = String.format(INSERT_QUERY_TEMPLATE, "", "");
        }
    }

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    public void create(StorageEventInfo e) throws SQLException {
        // The Derby branch binds one more value than the others, matching the extra placeholder
        // built in init.
        if (DbType.DERBY.equals(dbProperties.getDbType())) {
            jdbcHelper.executeUpdate(insertStorageEventSql
                    , ClockUtils.epochMillis()
                    , e.type().code()
                    , e.sha1(), e.sha256()
                    , e.size()
                    , dbService.nextId());
        } else {
            jdbcHelper.executeUpdate(insertStorageEventSql
                    , ClockUtils.epochMillis()
                    , e.type().code()
                    , e.sha1()
                    , e.sha256()
                    , e.size());
        }
    }

    /**
     * Splits the list into chunks of dbOperationsBulkSize so that each batch sent to the database
     * stays bounded. For example, 2500 events with a size of 1000 are sent as batches of 1000,
     * 1000 and 500.
     */
    public void createBulk(@NonNull List<StorageEventInfo> events) throws SQLException {
        List<List<StorageEventInfo>> partitions = Lists.partition(events, ConstantValues.dbOperationsBulkSize.getInt());
        for (List<StorageEventInfo> eventsPartition : partitions) {
            List<Object[]> params = calculateBulkParams(eventsPartition);
            jdbcHelper.executeBulkUpdate(insertStorageEventSql, params);
        }
    }

    @NonNull
    private List<Object[]> calculateBulkParams(@NonNull List<StorageEventInfo> eventsPartition) {
        List<Object[]> params = new ArrayList<>();
        for (StorageEventInfo e : eventsPartition) {
            Object[] eventParams;
            if (DbType.DERBY.equals(dbProperties.getDbType())) {
                eventParams = new Object[]{
                        ClockUtils.epochMillis()
                        , e.type().code()
                        , e.sha1()
                        , e.sha256()
                        , e.size()
                        , dbService.nextId()
                };
                params.add(eventParams);
            } else {
                eventParams = new Object[]{
                        ClockUtils.epochMillis()
                        , e.type().code()
                        , e.sha1()
                        , e.sha256()
                        , e.size()
                };
                params.add(eventParams);
            }
        }
        return params;
    }

    public long getEventsCount() throws SQLException {
        return jdbcHelper.executeSelectLong(SELECT_COUNT);
    }

    /**
     * Returns up to limit events with event_id strictly greater than eventId, in ascending order.
     * Passing the last id that was read fetches the next page.
     */
    public @Nonnull
    List<StorageEventInfo> loadEventsByParams(long eventId, long limit) throws SQLException {
        try (ResultSet rs = getResultSet(eventId, limit, false)) {
            List<StorageEventInfo> entries = Lists.newArrayList();
            while (rs.next()) {
                entries.add(eventFromResultSet(rs));
            }
            return entries;
        }
    }

    /**
     * Each partition is passed as a single parameter for the # in DELETE_BY_SHA, and splitting the
     * list keeps each IN list to at most the bulk size.
     */
    public void deleteEventsBySha1(List<String> shaToDelete) throws SQLException {
        List<List<String>> partitions = Lists.partition(shaToDelete, ConstantValues.dbOperationsBulkSize.getInt());
        for (List<String> eventsPartition : partitions) {
            jdbcHelper.executeUpdate(DELETE_BY_SHA, eventsPartition);
        }
    }

    /**
     * Removes every event up to and including cursorId. It pairs with the paging in
     * loadEventsByParams, which starts after that id.
     */
    public void deleteByCursor(long cursorId) throws SQLException {
        jdbcHelper.executeUpdate(DELETE_BY_EVENT_ID, cursorId);
    }

    private @NonNull
    ResultSet getResultSet(long eventId, Long limit, boolean count) throws SQLException {
        ArtifactoryQueryWriter queryWriter = new ArtifactoryQueryWriter()
                .from("storage_events")
                .select((count) ? "count(1)" : "*")
                .where("event_id > ?")
                .limit(limit == null ? Long.MAX_VALUE : limit)
                .orderBy(count ? null : "event_id ASC");
        String sql = queryWriter.build();
        return jdbcHelper.executeSelect(sql, eventId);
    }

    private StorageEventInfo eventFromResultSet(ResultSet rs) throws SQLException {
        return new StorageEventInfo(rs.getLong("event_id"),
                rs.getLong("timestamp"),
                EventType.fromCode(rs.getShort("event_type")),
                rs.getString("sha1"),
                rs.getString("sha256"),
                rs.getLong("bin_length")
        );
    }

    /**
     * Counts the events after eventId and returns 0 if the query yields no row.
     */
    public int countEventsByParams(long eventId) throws SQLException {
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
