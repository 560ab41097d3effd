/*
 * Reads federation status data from the database: per-status repository counts, per-mirror lag,
 * and per-operator event-type counts with lag for one repository. Each query's SQL comes from a
 * handler built in init for the configured database type. The method then walks the JDBC result
 * set and turns rows into maps or info objects. The DbProperties setter has to run before init,
 * and init has to run before any query method, because the handlers stay null until then. Both lag
 * methods return lagging entries first and non-lagging ones after.
 */
package org.talleto.storage.db.event.dao;

import jakarta.annotation.PostConstruct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.event.dao.query.MirrorsLagQueryHandler;
import org.talleto.storage.db.event.dao.query.QueueEventsTypesQueryHandler;
import org.talleto.storage.db.event.dao.query.RepoStatusQueryHandler;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.event.EventsTypesStatusInfo;
import org.talleto.storage.event.cursor.RawMirrorLagInfo;
import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class NodeEventsAndNodeEventCursorDao extends BaseDao {

    static final String STATUS_COL = "status";

    /**
     * Read once when the bean is constructed and passed to the mirror-lag query, so later changes
     * to the constant are not seen.
     */
    private int LAG_LIMIT = ConstantValues.federatedStatusMirrorsLagLimit.getInt();

    private DbProperties dbProperties;
    private DbType dbType;
    private MirrorsLagQueryHandler mirrorsLagQueryHandler;
    private QueueEventsTypesQueryHandler queueEventsTypesQueryHandler;
    private RepoStatusQueryHandler repoStatusQueryHandler;


    @Autowired
    public NodeEventsAndNodeEventCursorDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    public DbType getDbType() {
        return dbType;
    }

    @Autowired
    public void setDbProperties(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    /**
     * Runs after injection, so dbProperties is set by this point; the handlers built here are
     * shared by all later queries.
     */
    @PostConstruct
    public void init() {
        dbType = dbProperties.getDbType();
        mirrorsLagQueryHandler = new MirrorsLagQueryHandler(dbType);
        queueEventsTypesQueryHandler = new QueueEventsTypesQueryHandler(dbType);
        repoStatusQueryHandler = new RepoStatusQueryHandler();
    }


    /**
     * Get federated repo statuses
     *
     * @return key value pairs of statuses and corresponding repos count
     */
    public Map<String, Integer> getFederatedRepoStatuses() throws SQLException {
        Map<String, Integer> federatedRepoStatuses = new HashMap<>();

        // Every known status starts at zero, so a status with no rows still shows up in the result
        // with a count of 0.
        for (NodeEventCursorStatus status : NodeEventCursorStatus.values()) {
            federatedRepoStatuses.put(status.name(), 0);
        }
        String sqlQuery = repoStatusQueryHandler.getQueryByDBType();

        log.debug("Executing the federated repo statuses query: {}", sqlQuery);
        try (ResultSet resultSet = jdbcHelper.executeSelect(sqlQuery)) {
            log.debug("Finished executing the repo statuses query");

            while (resultSet.next()) {
                String currentStatus = resultSet.getString(STATUS_COL);
                int currentCount = resultSet.getInt("count");
                try {
                    log.debug("Validating validity of repo status: " + currentStatus);
                    // Used only as a check: valueOf throws IllegalArgumentException for a name
                    // that is not a NodeEventCursorStatus constant. That row is then logged and
                    // skipped, so the map keeps only known status names.
                    NodeEventCursorStatus.valueOf(currentStatus);
                    federatedRepoStatuses.put(currentStatus, currentCount);
                } catch (IllegalArgumentException e) {
                    log.error("Invalid status returned for repo statuses query, status: " + currentStatus);
                }
            }
        }

        return federatedRepoStatuses;
    }

    public List<RawMirrorLagInfo> getMirrorsLag() throws SQLException {

        List<RawMirrorLagInfo> mirrorsWithLag = new ArrayList<>();
        List<RawMirrorLagInfo> mirrorsWithoutLag = new ArrayList<>();

        String sqlQuery = mirrorsLagQueryHandler.getQueryByDBType(LAG_LIMIT);

        log.debug("The mirror lag query defined like this: {}", sqlQuery);

        try (ResultSet resultSet = jdbcHelper.executeSelect(sqlQuery)) {
            // Taken once after the query runs, so every row's lag is measured against the same
            // reference time.
            long currentTimeStamp = System.currentTimeMillis();
            log.debug("Finished executing the mirror lag query");

            while (resultSet.next()) {
                mirrorsLagQueryHandler.createMirrorLagFromResultSet(resultSet, currentTimeStamp,
                        mirrorsWithLag, mirrorsWithoutLag);

            }
        }
        log.debug("mirrors without lag: {}, with lag before adding: {}", mirrorsWithoutLag.size(), mirrorsWithLag.size());
        // The order is lagging mirrors first, then the non-lagging ones appended after them.
        mirrorsWithLag.addAll(mirrorsWithoutLag);
        log.debug("mirrors with lag after adding: {}", mirrorsWithLag.size());

        return mirrorsWithLag;
    }

    private void eventTypesInfoFromResultSet(ResultSet rs, long currentTimeStamp, List<EventsTypesStatusInfo> withLagCursors, List<EventsTypesStatusInfo> noLagCursors)
            throws SQLException {

        // getLong returns 0 for SQL NULL. A zero timestamp, or one later than currentTimeStamp,
        // goes to the no-lag list with lag and timestamp both set to 0. For example, current 10000
        // and next event 9400 gives a lag of 600 ms. Next event 10500 gives -500, which counts as
        // no lag.
        long timeStampForNextEvent = rs.getLong("tsnextevent");
        long lagInMS = currentTimeStamp - timeStampForNextEvent;

        if (timeStampForNextEvent != 0 && lagInMS >= 0) {
            withLagCursors.add(new EventsTypesStatusInfo(rs.getString("operator_id"),
                    rs.getString(STATUS_COL),
                    rs.getLong("type_1"),
                    rs.getLong("type_2"),
                    rs.getLong("type_3"),
                    rs.getLong("type_4"),
                    lagInMS, timeStampForNextEvent));
        } else {
            noLagCursors.add(new EventsTypesStatusInfo(rs.getString("operator_id"),
                    rs.getString(STATUS_COL),
                    rs.getLong("type_1"),
                    rs.getLong("type_2"),
                    rs.getLong("type_3"),
                    rs.getLong("type_4"),
                    0L,
                    0L));
        }

    }

    /**
     * currentTime is passed both into the query parameters and into the lag calculation for each
     * row, so the two agree. The result lists lagging operators first.
     */
    public List<EventsTypesStatusInfo> getEventsTypesStatus(String repoKey, long currentTime) throws SQLException {
        List<EventsTypesStatusInfo> mirrorsWithLag = new ArrayList<>();
        List<EventsTypesStatusInfo> mirrorsWithoutLag = new ArrayList<>();
        String sqlQuery = queueEventsTypesQueryHandler.getQueryByDBType();

        try (ResultSet rs = jdbcHelper.executeSelect(sqlQuery,
                queueEventsTypesQueryHandler.fillStatementParams(repoKey, currentTime))) {
            while (rs.next()) {
                eventTypesInfoFromResultSet(rs, currentTime, mirrorsWithLag, mirrorsWithoutLag);
            }
        }


        mirrorsWithLag.addAll(mirrorsWithoutLag);

        return mirrorsWithLag;
    }


}
