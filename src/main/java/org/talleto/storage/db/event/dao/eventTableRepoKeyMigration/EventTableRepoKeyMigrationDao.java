package org.talleto.storage.db.event.dao.eventTableRepoKeyMigration;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.query.AddColumnHandler;
import org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.query.AddIndexOnRepoAndEventHandler;
import org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.query.UpdateRepoColumnHandler;
import org.talleto.storage.db.event.service.EventsServiceImpl;
import org.talleto.storage.db.init.migration.MarkerMigrationInfoBlob;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.talleto.storage.db.init.migration.service.MigrationStatusStorageService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.common.ClockUtils;
import org.jfrog.converter.util.PreDefinedConditions;
import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;
import org.jfrog.storage.util.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/*
* This class is in charge of the backfill process.
* in order to not disrupt the services in the middle of this process
* The process:
*       1. add no lock column repo to node events table
*       2. update the node event table that this column has been added
*       3. back fill the column in batches, sleeping between each batch
*       4. update the node event table that the backfill process has been finished for all the node events will use the new
*          column
* */
@Repository
public class EventTableRepoKeyMigrationDao extends BaseDao {
    private final MigrationStatusStorageService migrationStatusStorageService;
    private EventsServiceImpl eventService;
    private AddColumnHandler addColumnHandler;
    private AddIndexOnRepoAndEventHandler addIndexOnRepoAndEventHandler;
    private UpdateRepoColumnHandler updateRepoColumnHandler;
    private DbProperties dbProperties;
    private DbType dbType;


    private static final Logger log = LoggerFactory.getLogger(EventTableRepoKeyMigrationDao.class);
    /**
     * Set once the migration is seen as finished and never reset, so later checks skip the
     * migration_status lookup. It is volatile so other threads see the change.
     */
    private volatile boolean isEventTableRepoKeyMigrationFinished = false;

    public static final String REPO_COLUMN_NAME = "repo";
    public static final String EVENT_ID_COLUMN_NAME = "event_id";
    public static final String EVENTS_TABLE = "node_events";
    public static final String EVENTS_INDEX_NAME = "node_events_repo_event_id";

    public EventTableRepoKeyMigrationDao(MigrationStatusStorageService migrationStatusStorageService,
            ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
        this.migrationStatusStorageService = migrationStatusStorageService;
    }

    @Autowired
    public void setEventService(EventsServiceImpl eventsService) {
        this.eventService = eventsService;
    }

    @Autowired
    public void setDbProperties(final DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    /**
     * Runs after setter injection, so dbProperties is set here. The handlers only store the type.
     * An unsupported type fails later, with IllegalArgumentException, when a query is asked for.
     */
    @PostConstruct
    public void init() {
        this.dbType = this.dbProperties.getDbType();
        this.addColumnHandler = new AddColumnHandler(this.dbType);
        this.addIndexOnRepoAndEventHandler =  new AddIndexOnRepoAndEventHandler(this.dbType);
        this.updateRepoColumnHandler = new UpdateRepoColumnHandler(this.dbType);
    }

    /*
    * this function checks if the migration that add the
    * repo column to the node events table has been finished.
    * if the migration has not been started in the first place to the method insert new
    * row to the migration_status table about eventTableRepoKeyMigration with not finish status
    * such that the next servers when run the function would wait for finished.
    * @return boolean if the migration is done
    * @return boolean if the migration is in progress
    * */
    public boolean checkIfMigrationFinished(String serverID) {
        if (isEventTableRepoKeyMigrationFinished) {
            return true;
        }

        // A null result means no server has started the migration yet.
        MigrationStatus eventTableRepoKeyMigration = migrationStatusStorageService.findMigrationById(eventService.getMonitorMigrationName());

        //if not exist start migration
        if (eventTableRepoKeyMigration == null) {
            // The first server to get here inserts the row with its own id in the info blob. The
            // row stays unfinished until finishedMigration marks it done, so later servers find it
            // instead of inserting a second one.
            MigrationStatus migrationStatus = new MigrationStatus(eventService.getMonitorMigrationName(), ClockUtils.epochMillis(), 0L, new MarkerMigrationInfoBlob(serverID));
            migrationStatusStorageService.insertMigrationWithInfoBlob(migrationStatus);

            log.info("start execute events table repo key migration in the first time");
            return false;
        } else if (!eventTableRepoKeyMigration.isFinished()) {
            // if exists but no finished start migration again
            log.info("start execute events table repo key again because its finished unsuccessfully");
            // An unfinished row returns false whether it was left by a failed run or is still in
            // progress. The steps can be rerun because each one checks state first: the column
            // check, the index check and the null-only backfill.
            return false;
            //else if exists and was finished before return true
        }

        isEventTableRepoKeyMigrationFinished = true;
        return true;
    }

    /**
     * The column must exist before the event service is told it has been added.
     */
    public void handleAddRepoColumn() throws SQLException {
        //2.1.Create the column repo
        log.debug("start to add columnrepo to node_events");
        addRepoColumn();
        log.debug("finish to add columnrepo to node_events");
        //update the Dao service that the table has been added
        log.debug("update event dao that therepo has been added to node_events");
        updateDaoRepoColumnAddedToEventTable();
    }


    private void addRepoColumn() throws SQLException {
        // The existence check lets this step run again after a partial run without failing on a
        // duplicate column.
        if(!checkIfColumnExist()) {
            String sqlQuery = this.addColumnHandler.getQueryByDBType();
            sqlQuery = String.format(sqlQuery);
            jdbcHelper.executeUpdate(sqlQuery);
        }

    }
    public Boolean checkIfColumnExist() throws SQLException {
            return DbUtils.columnExists(jdbcHelper, dbType, EVENTS_TABLE, REPO_COLUMN_NAME);

    }
    public void updateDaoRepoColumnAddedToEventTable() {
        eventService.updateMonitorMigrationFinished();
    }

    /**
     * The suffix is computed only when the index is created. When the index already exists, the
     * final log shows an empty suffix.
     */
    public void addIndexOnRepoAndEventId() throws SQLException {
        log.debug("start to add index on " + EVENTS_TABLE);
        List<String> columnNames = List.of(REPO_COLUMN_NAME, EVENT_ID_COLUMN_NAME);
        String sqlQueryOnlineSuffix="";
        if(!checkIfIndexExist(columnNames)) {
            sqlQueryOnlineSuffix = getSqlQueryOnlineSuffix();

            String sqlQuery = this.addIndexOnRepoAndEventHandler.getQueryAddIndexByDBType();
            jdbcHelper.executeUpdate(sqlQuery + sqlQueryOnlineSuffix);
        }

        log.info("finish to add {} index on {}", sqlQueryOnlineSuffix, EVENTS_TABLE);
    }

    /**
     * Only Oracle has a check query; every other type returns "" and gets no suffix. A failed
     * check is logged and also yields "", so the index is built without ONLINE. Example: a count
     * of 1 gives " ONLINE", and the statement ends "(repo, event_id) ONLINE".
     */
    public String getSqlQueryOnlineSuffix() {
        String sqlQueryOnlineSuffix="";
        /*
              check if online is supported by current DB edition
         */
        String checkOnlineQuery = this.addIndexOnRepoAndEventHandler.getQueryCheckOnlineIndexSupportedByDBType();
        if (StringUtils.isNotEmpty(checkOnlineQuery)) {
            try (ResultSet resultSet = jdbcHelper.executeSelect(checkOnlineQuery)) {
                while(resultSet.next()) {
                    sqlQueryOnlineSuffix = resultSet.getLong("cnt") > 0 ? " " + this.addIndexOnRepoAndEventHandler.getQueryOnlineIndexCmdByDBType(): "";
                }
            } catch (Exception e) {
                log.warn("failed to read indication whether online index is supported");
            }
        }
        return sqlQueryOnlineSuffix;
    }
    /**
     * Looks up the index by the same name the create statements use, so a rerun skips creating it.
     */
    private Boolean checkIfIndexExist(List<String> columnNames) throws SQLException {
        Connection connection = jdbcHelper.getDataSource().getConnection();
        try {
            return PreDefinedConditions.indexExists(EVENTS_TABLE ,EVENTS_INDEX_NAME , columnNames).test(connection, dbType);
        } finally {
            DbUtils.close(connection);
        }
    }
    /**
     * Waits for the event service's shift to end before backfilling. The loop stops at the first
     * batch that updates zero rows. Example: batch 1000 and 2500 null rows gives updates of 1000,
     * 1000, 500 and 0, with three sleeps. This holds as long as every updated row gets a non-null
     * repo.
     */
    public void updateRepoInNodeEvent()  {
        try {
            //3.We will update the batches and sleep between them
            //3.1 Loop through the eventTableRepoKeyMigrationUpdateBatches until no more result
            eventService.waitForShiftToEnd();
            log.debug("Local error-threshold exclusive lock acquired");
            //update the Dao service that the table has been added
            log.debug("update event dao that therepo has been added to node_events");

            String sqlQuery = this.updateRepoColumnHandler.getQueryByDBType();
            // Puts the batch size into the query's single %s.
            sqlQuery = String.format(sqlQuery, ConstantValues.eventTableRepoKeyMigrationUpdateBatches.getInt());
            log.debug(sqlQuery);

            int countUpdatedRows = jdbcHelper.executeUpdate(sqlQuery);
            while (countUpdatedRows != 0) {
                //3.1 Sleep between batches
                Thread.sleep(ConstantValues.eventTableRepoKeyMigrationUpdateSleepIntervalMillis.getLong());
                countUpdatedRows = jdbcHelper.executeUpdate(sqlQuery);

                log.debug("number of rows that was updated:"+countUpdatedRows);
            }
            log.debug("finished update the all nodes about the new column repo to node_events");

        } catch (Exception e) {
            // Any failure, including InterruptedException from the sleep, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }



    /**
     * Must be the last step, after the backfill. It marks the row done and sets the cached flag,
     * so both finished checks return true from then on.
     */
    public void finishedMigration() {
        //4.The backfill process had been finished
        // 4 update the Dao service that the events table has finished process
        migrationStatusStorageService.migrationDone(eventService.getMonitorMigrationName());

        isEventTableRepoKeyMigrationFinished = true;
        log.info("successfully finished execute events table repo key migration");

    }

    /**
     * Same check as checkIfMigrationFinished, but read-only: it never inserts a migration row. A
     * missing or unfinished row returns false.
     */
    public boolean getIsEventTableRepoKeyMigrationFinished() {
        if (isEventTableRepoKeyMigrationFinished) {
            return true;
        }

        MigrationStatus eventTableRepoKeyMigration = migrationStatusStorageService.findMigrationById(eventService.getMonitorMigrationName());
        if (eventTableRepoKeyMigration == null) {
            log.debug("Monitoring is unavailable - event repo migration not found in the DB");
            return false;
        }
        //Monitoring is up and running only when the migration is successfully completed.
        boolean migrationFinished = eventTableRepoKeyMigration.isFinished();
        if (!migrationFinished) {
            log.debug("Monitoring is unavailable, migration in progress");
            return false;
        }

        isEventTableRepoKeyMigrationFinished = true;
        return true;
    }
}
