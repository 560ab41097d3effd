/*
 * Builds a per-database SQL query that lists healthy FEDERATED_REPLICATION cursors from
 * node_event_cursor, and turns each returned row into a lag record. The caller gets the query from
 * getQueryByDBType with a row limit and executes it. It then calls createMirrorLagFromResultSet
 * once per row, passing its current time and two lists it owns. Each row pairs a cursor's
 * operator_id with the timestamp of one unhinted node_events row for the same repository past the
 * cursor's event_marker, and rows are ordered by that timestamp.
 */
package org.talleto.storage.db.event.dao.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.talleto.storage.event.cursor.RawMirrorLagInfo;
import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorsLagQueryHandler {
    private static final Logger log = LoggerFactory.getLogger(MirrorsLagQueryHandler.class);
    private DbType dbType;
    /**
     * Each dialect takes local_repo as the part of operator_id before '-federated_replication'.
     * For "libs-federated_replication", LOCATE gives 5 and SUBSTR(operator_id, 1, 4) yields
     * "libs". The %s receives the row limit.
     */
    private static final String SELECT_LAG_FEDERATED_CURSORS_DERBY =
            "select federated_cursors.*, " +
                    "(select timestamp  " +
                    "from node_events ne where repo = federated_cursors.local_repo and federated_cursors.event_marker " +
                    "< ne.event_id and ne.hints is null fetch first 1 rows only) as tsNextEvent, " +
                    "federated_cursors.local_repo " +
                    "from (select operator_id, event_marker, SUBSTR(operator_id, 1, LOCATE('-federated_replication', " +
                    "operator_id)-1) local_repo " +
                    "from node_event_cursor where type = 'FEDERATED_REPLICATION' and status = 'HEALTHY') " +
                    "federated_cursors order by tsNextEvent " +
                    "fetch first %s rows only";
    private static final String SELECT_LAG_FEDERATED_CURSORS_POSTGRES =
            "select federated_cursors.*, " +
                    "(select timestamp  from node_events ne where repo = federated_cursors.local_repo and " +
                    "federated_cursors.event_marker < ne.event_id and ne.hints is null LIMIT 1) as tsNextEvent, " +
                    "federated_cursors.local_repo " +
                    "from (select operator_id, event_marker, substr(operator_id, 0, " +
                    "POSITION('-federated_replication' IN operator_id)) " +
                    "local_repo from node_event_cursor where type = 'FEDERATED_REPLICATION' " +
                    "and status = 'HEALTHY') federated_cursors order by tsNextEvent LIMIT %s";
    /**
     * Ordering by "tsNextEvent is null" first puts rows with a pending event (0) ahead of rows
     * without one (1), and only then sorts by timestamp.
     */
    private static final String SELECT_LAG_FEDERATED_MYSQL_MARIA = "select federated_cursors.*, " +
            "(select timestamp from node_events ne where repo = federated_cursors.local_repo" +
            " and federated_cursors.event_marker < ne.event_id and ne.hints is null limit 1 ) tsNextEvent, " +
            "federated_cursors.local_repo " +
            "from (select operator_id, event_marker, SUBSTR(operator_id, 1, INSTR(operator_id, '-federated_replication') - 1) " +
            "local_repo from node_event_cursor where type = 'FEDERATED_REPLICATION' and status = 'HEALTHY' ) " +
            "federated_cursors order by tsNextEvent is null, tsNextEvent limit %s";
    /**
     * SQL Server takes the row limit in "top %s" over the wrapped cursor query, and "top 1" picks
     * the single next-event timestamp.
     */
    private static final String SELECT_LAG_FEDERATED_CURSORS_MSSQL = "Select top %s * From " +
            "(select federated_cursors.*, (Select top 1 * From (select timestamp from node_events ne where " +
            "repo = federated_cursors.local_repo and federated_cursors.event_marker < ne.event_id and ne.hints " +
            "is null ) aa ) tsNextEvent from (select operator_id, event_marker, SUBSTRING(operator_id, 1, " +
            "CHARINDEX('-federated_replication', operator_id) - 1) local_repo from node_event_cursor " +
            "where type = 'FEDERATED_REPLICATION' and status = 'HEALTHY') federated_cursors ) aa order by tsNextEvent";
    private static final String SELECT_LAG_FEDERATED_CURSORS_ORACLE =
                    "select * from " +
                    "(select federated_cursors.*, (select timestamp from node_events ne where repo = " +
                    "SUBSTR(operator_id, 0, INSTR(operator_id, '-federated_replication')-1) " +
                    "and federated_cursors.event_marker < ne.event_id and ne.hints is null and ROWNUM <=1) tsNextEvent " +
                    "from (select operator_id, event_marker, SUBSTR(operator_id, 0, INSTR(operator_id, '-federated_replication')) " +
                    "local_repo from node_event_cursor where type = 'FEDERATED_REPLICATION' " +
                    "and status = 'HEALTHY' ) " +
                    "federated_cursors order by tsNextEvent) where ROWNUM <=%s";



    public MirrorsLagQueryHandler(DbType dbType) {
        this.dbType = dbType;
    }


    /**
     * mirrorsNumber fills the %s, e.g. 10 gives "fetch first 10 rows only" on Derby or "top 10" on
     * SQL Server. MARIADB and MYSQL share one query. Any other type is logged and rejected with an
     * IllegalArgumentException, and a null dbType throws a NullPointerException at the switch.
     */
    public String getQueryByDBType(int mirrorsNumber) {

        String sqlQuery;
        switch (dbType) {
            case DERBY:
                sqlQuery = String.format(SELECT_LAG_FEDERATED_CURSORS_DERBY, mirrorsNumber);
                break;
            case POSTGRESQL:
                sqlQuery = String.format(SELECT_LAG_FEDERATED_CURSORS_POSTGRES, mirrorsNumber);
                break;
            case ORACLE:
                sqlQuery = String.format(SELECT_LAG_FEDERATED_CURSORS_ORACLE, mirrorsNumber);
                break;
            case MARIADB:
            case MYSQL:
                sqlQuery = String.format(SELECT_LAG_FEDERATED_MYSQL_MARIA, mirrorsNumber);
                break;
            case MSSQL:
                sqlQuery = String.format(SELECT_LAG_FEDERATED_CURSORS_MSSQL, mirrorsNumber);
                break;
            default:
                log.info("Data base is not supported: {}", dbType);
                throw new IllegalArgumentException();
        }

        return sqlQuery;
    }

    /**
     * Reads the row the ResultSet is positioned on and appends exactly one entry to one of the
     * caller's two lists. JDBC column labels are case-insensitive, so "tsnextevent" finds the
     * tsNextEvent alias. getLong returns 0 for SQL NULL, which is how a cursor with no pending
     * event shows up.
     */
    public void createMirrorLagFromResultSet(ResultSet resultSet, long currentTimeStamp, List<RawMirrorLagInfo> withLagCursors, List<RawMirrorLagInfo> noLagCursors) throws SQLException {

        String operatorId = resultSet.getString("operator_id");
        long timeStampForNextEvent = resultSet.getLong("tsnextevent");
        long lagInMS = currentTimeStamp - timeStampForNextEvent;

        log.debug("Returned result from mirror lag: operator id: {}, timeStampForNextEvent: {}, lagInMS: {}",
                operatorId, timeStampForNextEvent, lagInMS);

        // Example: current 10000 and next event 7500 give lag 2500 in withLagCursors. A null
        // timestamp (read as 0), or an event at 12000 (lag -2000), goes to noLagCursors with lag
        // and timestamp both 0.
        if (timeStampForNextEvent == 0 || lagInMS < 0) {
            noLagCursors.add(new RawMirrorLagInfo(operatorId, 0, 0));
        } else {
            withLagCursors.add(new RawMirrorLagInfo(operatorId, lagInMS, timeStampForNextEvent));
        }
    }
}
