/*
 * Builds a per-database SQL query that reports, for the cursors of one repository, their next
 * pending event and how many pending events of each type wait behind them; it also supplies the
 * matching bind values. The caller takes the query from getQueryByDBType, binds the array from
 * fillStatementParams positionally, and executes it. The two must stay in step, since all five
 * dialects use the same eight placeholders in the same order. For each node_event_cursor row of
 * the given type whose operator_id prefix equals the repo key, the query returns the cursor's
 * columns, one next-event timestamp and four counts of events past its event_marker and older than
 * the given time.
 */
package org.talleto.storage.db.event.dao.query;

import org.talleto.mirror.DeleteEventHintType;
import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueEventsTypesQueryHandler {
    private static final Logger log = LoggerFactory.getLogger(QueueEventsTypesQueryHandler.class);
    private final DbType dbType;
    /**
     * Event type 3 is counted when hints is null or contains either delete hint description as a
     * substring, through LIKE '%...%'. The text is built once at class load from
     * DeleteEventHintType and concatenated into every query rather than bound, so it adds no
     * placeholders. Its trailing space keeps the following "and" separate.
     */
    private static final String DELETE_EVENT_TYPE_HINT_CRITERIA =  "(ne.hints is null or ne.hints LIKE '%" + DeleteEventHintType.File.getDescription() + "%' " +
            "or ne.hints LIKE '%" + DeleteEventHintType.Folder.getDescription() + "%') ";

    /**
     * Placeholders in order: first four timestamps, one per type_1..type_4 count, where only
     * events strictly below that time are counted. Then come the marker used to compute
     * local_repo, the cursor type, the marker again, and the repo key the computed prefix must
     * equal. Unlike the lag query, cursors are not filtered by status, status is returned, and
     * there is no row limit.
     */
    private static final String SELECT_QUEUE_EVENT_SUMMARY_DERBY = "select * from (select nec.*, (select timestamp " +
            "from node_events ne where repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.hints is null fetch first 1 rows only) tsNextEvent, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 1 and ne.hints is null and ne.timestamp < ?) type_1, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and nec.event_marker < ne.event_id " +
            "and ne.event_type = 2 and ne.hints is null and ne.timestamp < ?) type_2, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and nec.event_marker < ne.event_id " +
            "and ne.event_type = 3 and "+DELETE_EVENT_TYPE_HINT_CRITERIA+ "and ne.timestamp < ?) type_3, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and nec.event_marker < ne.event_id " +
            "and ne.event_type = 4 and ne.hints is null and ne.timestamp < ?) type_4 " +
            "from (select operator_id, status, event_marker, " +
            "SUBSTR(operator_id, 1, LOCATE(?, operator_id)-1)  " +
            "local_repo from node_event_cursor where type = ? " +
            "and SUBSTR(operator_id, 1, LOCATE(?, operator_id) - 1) = ?) " +
            "nec) mirrors_status_before_order_by " +
            "order by tsNextEvent";
    /**
     * Same columns and placeholder order as the Derby query; here the prefix is taken with substr
     * from position 0 up to the POSITION of the marker.
     */
    private static final String SELECT_QUEUE_EVENT_SUMMARY_POSTGRES = "select * from (select nec.*, " +
            "(select timestamp  from node_events ne where repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.hints is null LIMIT 1) as tsNextEvent, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 1 and ne.hints is null and ne.timestamp < ?) type_1, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 2 and ne.hints is null and ne.timestamp < ?) type_2, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 3 and "+DELETE_EVENT_TYPE_HINT_CRITERIA +
            "and ne.timestamp < ?) type_3, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 4 and ne.hints is null and ne.timestamp < ?) type_4 " +
            "from (select operator_id, status, event_marker, " +
            "substr(operator_id, 0, " +
            "POSITION(? IN operator_id)) local_repo " +
            "from node_event_cursor where type = ? and " +
            "substr(operator_id, 0, POSITION(? IN operator_id)) = ?) " +
            "nec) mirrors_status_before_order_by " +
            "order by tsNextEvent";

    /**
     * Shared by MariaDB and MySQL. INSTR takes the marker as its second argument, whereas LOCATE
     * and CHARINDEX take it first.
     */
    private static final String SELECT_QUEUE_EVENT_SUMMARY_MARIA =  "select * from (select nec.*, " +
            "(select timestamp from node_events ne where repo = nec.local_repo " +
            "and nec.event_marker < ne.event_id and ne.hints is null limit 1 ) tsNextEvent, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 1 and ne.hints is null and ne.timestamp < ?) type_1, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 2 and ne.hints is null and ne.timestamp < ?) type_2, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 3 and " + DELETE_EVENT_TYPE_HINT_CRITERIA +
            "and ne.timestamp < ?) type_3, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 4 and ne.hints is null and ne.timestamp < ?) type_4 " +
            "from (select operator_id, status, event_marker, " +
            "SUBSTRING(operator_id, 1, " +
            "INSTR(operator_id,?)-1) " +
            "local_repo from node_event_cursor where type = ? and " +
            "SUBSTRING(operator_id, 1, INSTR(operator_id,?)-1) = ?) " +
            "nec) mirrors_status_before_order_by " +
            "order by tsNextEvent";

    /**
     * SQL Server has no LIMIT, so the next-event timestamp is taken with "top 1" over a derived
     * table of matching events.
     */
    private static final String SELECT_QUEUE_EVENT_SUMMARY_MSSQL = "select * from " +
            "(select nec.*, " +
            "(Select top 1 * " +
            "From (select timestamp from node_events ne where repo = nec.local_repo " +
            "and nec.event_marker < ne.event_id and ne.hints is null) aa) tsNextEvent, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 1 and ne.hints is null and ne.timestamp < ?) type_1, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 2 and ne.hints is null and ne.timestamp < ?) type_2, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 3 and " + DELETE_EVENT_TYPE_HINT_CRITERIA +
            "and ne.timestamp < ?) type_3, " +
            "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
            "nec.event_marker < ne.event_id and ne.event_type = 4 and ne.hints is null and ne.timestamp < ?) type_4 " +
            "from (select operator_id, status, event_marker, " +
            "SUBSTRING(operator_id, 1, " +
            "CHARINDEX(?, operator_id) - 1)  " +
            "local_repo from node_event_cursor where type = ? and " +
            "SUBSTRING(operator_id, 1, CHARINDEX(?, operator_id) - 1) = ?) " +
            "nec) mirrors_status_before_order_by " +
            "order by tsNextEvent";
    /**
     * Oracle caps the next-event subquery with ROWNUM <= 1, and the outer select sorts the derived
     * table mirrors_status_before_order_by by tsNextEvent.
     */
    private static final String SELECT_QUEUE_EVENT_SUMMARY_ORACLE =
                    "select * from " +
                    "(select nec.*, (select timestamp from node_events ne where repo = " +
                    "nec.local_repo and nec.event_marker < ne.event_id and ne.hints is null and ROWNUM <=1) tsNextEvent, " +
                    "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
                    "nec.event_marker < ne.event_id and ne.event_type = 1 and ne.hints is null and ne.timestamp < ?) type_1, " +
                    "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
                    "nec.event_marker < ne.event_id and ne.event_type = 2 and ne.hints is null and ne.timestamp < ?) type_2, " +
                    "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
                    "nec.event_marker < ne.event_id and ne.event_type = 3 and " + DELETE_EVENT_TYPE_HINT_CRITERIA +
                    "and ne.timestamp < ?) type_3, " +
                    "(select count(*) from node_events ne where ne.repo = nec.local_repo and " +
                    "nec.event_marker < ne.event_id and ne.event_type = 4 and ne.hints is null and ne.timestamp < ?) type_4 " +
                    "from (select operator_id, status, event_marker, " +
                    "SUBSTR(operator_id, 1, INSTR(operator_id, ?)-1) " +
                    "local_repo from node_event_cursor where type = ? and " +
                    "SUBSTR(operator_id, 1, INSTR(operator_id, ?)-1) = ?) " +
                    "nec) mirrors_status_before_order_by " +
                    "order by tsNextEvent";


    public QueueEventsTypesQueryHandler(DbType dbType) {
        this.dbType = dbType;
    }

    /**
     * Returns a fixed string per dialect with nothing formatted in, and MARIADB and MYSQL share
     * one query. Any other type is logged together with this handler and rejected with an
     * IllegalArgumentException.
     */
    public String getQueryByDBType(){

        String sqlQuery;
        switch (dbType) {
            case DERBY:
                sqlQuery = SELECT_QUEUE_EVENT_SUMMARY_DERBY;
                break;
            case POSTGRESQL:
                sqlQuery = SELECT_QUEUE_EVENT_SUMMARY_POSTGRES;
                break;
            case ORACLE:
                sqlQuery = SELECT_QUEUE_EVENT_SUMMARY_ORACLE;
                break;
            case MARIADB:
            case MYSQL:
                sqlQuery = SELECT_QUEUE_EVENT_SUMMARY_MARIA;
                break;

            case MSSQL:
                sqlQuery = SELECT_QUEUE_EVENT_SUMMARY_MSSQL;
                break;
            default: {
                log.info("Database is not supported: {}, {}", this, dbType);
                throw new IllegalArgumentException();
            }
        }
        return sqlQuery;

    }

    /**
     * The order matches the placeholders: the four timestamps bind to type_1..type_4, then come
     * the marker, the cursor type, the marker again and the repo key. Example: repoKey "libs" with
     * currentTime 1000 selects the cursor "libs-federated_replication" and counts only its events
     * stamped below 1000. The same values serve every dialect.
     */
    public Object[] fillStatementParams(String repoKey, long currentTime) {
        return  new Object[] {currentTime,
                currentTime,
                currentTime,
                currentTime,
                "-federated_replication",
                "FEDERATED_REPLICATION",
                "-federated_replication",
                repoKey};
    }

}
