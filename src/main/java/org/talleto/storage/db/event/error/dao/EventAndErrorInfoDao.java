package org.talleto.storage.db.event.error.dao;

import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.talleto.event.EventType;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.db.event.entity.EventRecordHints;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.jfrog.storage.util.DbUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class EventAndErrorInfoDao  extends BaseDao {
    /**
     * The list of fields to select from the joined node_events (ne) and node_events_errors (nee) tables.
     * Each field is prefixed with the table identifier.
     */
    public static final String FIELDS = "ne.event_id, ne.timestamp, ne.event_type, ne.path, ne.hints, nee.error_id, " +
            "nee.first_error_time, nee.error_count";

    @Autowired
    public EventAndErrorInfoDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }


    /**
     * Load the error events for a given category and operation key.
     * @param category - an error occurred while processing an event of this category
     * @param operationKey - an error occurred while processing an event with this operation key
     * @param limit - the maximum number of error events to load
     * @return a list of error events
     */
    public List<EventAndErrorInfo> loadErrorEvents(@Nonnull String category, @Nonnull String operationKey,
                                                   int limit) throws SQLException {
        // A limit of zero or below means no limit, so Long.MAX_VALUE is passed. Rows are requested
        // in ascending event_id order.
        String sql = new ArtifactoryQueryWriter()
                .select(FIELDS)
                .from("node_events ne ")
                .innerJoin("node_events_errors nee", "ne.event_id = nee.event_id")
                .where("nee.event_category = ? AND nee.operation_key = ?")
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .orderBy("event_id ASC")
                .build();
        ResultSet rs = null;
        // The result set is closed in finally, so it is released even if mapping a row throws.
        try {
            rs = jdbcHelper.executeSelect(sql, category, operationKey);
            List<EventAndErrorInfo> entries = Lists.newArrayList();
            while (rs.next()) {
                EventInfo eventInfo = eventFromResultSet(rs);
                // Through getLong/getInt, a SQL NULL in error_id, error_count or first_error_time
                // reads as 0.
                EventAndErrorInfo errorInfoDBO = EventAndErrorInfo.builder()
                        .eventInfo(eventInfo)
                        .errorId(rs.getLong("error_id"))
                        .errorCount(rs.getInt("error_count"))
                        .firstErrorTime(rs.getLong("first_error_time"))
                        .build();
                entries.add(errorInfoDBO);
            }
            return entries;
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Returns the number of error events with a given category and operation key.
     * @param category - an error occurred while processing an event of this category
     * @param operationKey - an error occurred while processing an event with this operation key
     * @return the number of error events
     */
    public int getErrorCount(@Nonnull String category, @Nonnull String operationKey) throws SQLException {
        // Inner join: error entries with no matching node_events row are not counted, the same as
        // in loadErrorEvents.
        String sql = new ArtifactoryQueryWriter()
                .select("COUNT(*)")
                .from("node_events ne ")
                .innerJoin("node_events_errors nee", "ne.event_id = nee.event_id")
                .where("nee.event_category = ? AND nee.operation_key = ?")
                .build();
        return jdbcHelper.executeSelectCount(sql, category, operationKey);
    }

    /**
     * Reads only the ne columns. event_type is stored as a short code and hints as JSON.
     */
    private EventInfo eventFromResultSet(ResultSet rs) throws SQLException {
        return new EventInfo(rs.getLong("event_id"), rs.getLong("timestamp"),
                EventType.fromCode(rs.getShort("event_type")), rs.getString("path"),
                EventRecordHints.fromJson(rs.getString("hints")));
    }
}
