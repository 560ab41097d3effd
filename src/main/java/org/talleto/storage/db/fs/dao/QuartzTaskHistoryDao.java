/*
 * Stores and queries task run history rows in quartz_task_history and turns each row into a
 * QuartzTaskHistoryRecord via toRecord. Inserts use a raw JDBC statement so the database-generated
 * run_id can be returned. Reads, deletes and most updates go to a SqlDaoHelper built once in the
 * constructor for this table. The run_id returned by insert is the key that get, update,
 * updateStatus, softDelete and hardDelete take afterwards. Soft deletion only sets the deleted
 * flag. getAllNonDeleted and findByExternalIdAndStatusIsOneOf filter on that flag, while get and
 * findByStatuses return deleted rows too.
 */
package org.talleto.storage.db.fs.dao;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotEmpty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Setter;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.quartz.task.history.QuartzTaskHistoryInfo;
import org.talleto.storage.db.fs.entity.QuartzTaskHistoryRecord;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.jfrog.storage.DbType;
import org.jfrog.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static org.talleto.storage.db.fs.dao.QuartzTaskHistoryTable.Columns.*;
import static org.talleto.storage.db.fs.dao.QuartzTaskHistoryTable.UPDATE_STATUS_WHERE_STATUS_QUERY;

/**
 * Dao class for quartz_task_history table.
 *
 */
@Repository
public class QuartzTaskHistoryDao extends BaseDao {

    /**
     * Shared helper for every table operation except insert; it maps rows with toRecord and is
     * given the table name, the database type and a batch size read from configuration.
     */
    private final SqlDaoHelper<QuartzTaskHistoryRecord> daoHelper;

    /**
     * Clock for the last_modified_date written by updateStatus and softDelete; the setter lets it
     * be replaced, for instance with a fixed value. update takes the date from the record instead
     * of from this clock.
     */
    @Setter
    private Supplier<Long> timeSupplier = System::currentTimeMillis;

    @Autowired
    public QuartzTaskHistoryDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper);
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper,
                dbProperties.getDbType(),
                QuartzTaskHistoryTable.TABLE_NAME,
                QuartzTaskHistoryDao::toRecord,
                ConstantValues.taskHistoryBatchSize.getInt()
        );
    }

    /**
     * Binds the eleven insert columns by their 1-based positions from
     * QuartzTaskHistoryTable.Columns, runs the insert and returns the run_id the database
     * generated; run_id and deleted are not bound here.
     */
    public int insert(@Nonnull QuartzTaskHistoryRecord taskHistoryRecord) throws SQLException {
        try (Connection conn = jdbcHelper.getDataSource().getConnection();
             PreparedStatement stmt = getGenKeysPreparedStmtByDb(QuartzTaskHistoryTable.INSERT_QUERY, conn)) {
            stmt.setString(EXTERNAL_ID.getIndex(), taskHistoryRecord.externalId());
            stmt.setString(TASK_TYPE.getIndex(), taskHistoryRecord.taskType());
            stmt.setLong(STARTED_DATE.getIndex(), taskHistoryRecord.startedDate());
            stmt.setLong(FINISHED_DATE.getIndex(), taskHistoryRecord.finishedDate());
            stmt.setLong(LAST_MODIFIED_DATE.getIndex(), taskHistoryRecord.lastModifiedDate());
            stmt.setString(QuartzTaskHistoryTable.Columns.STATUS.getIndex(), taskHistoryRecord.status().toString());
            stmt.setString(STATUS_MESSAGE.getIndex(), taskHistoryRecord.statusMessage());
            stmt.setString(TASK_ID.getIndex(), taskHistoryRecord.taskId());
            stmt.setString(SERVER_ID.getIndex(), taskHistoryRecord.serverId());
            // manual_trigger is stored as an integer, 1 for true and 0 for false, which toRecord
            // reads back by treating any non-zero value as true.
            stmt.setInt(MANUAL_TRIGGER.getIndex(), taskHistoryRecord.manualTrigger() ? 1 : 0);
            stmt.setString(USERNAME.getIndex(), taskHistoryRecord.username());
            stmt.executeUpdate();
            // Only the first generated key is read; if the driver returns none, the method throws
            // IllegalStateException instead of returning an id.
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                } else {
                    throw new IllegalStateException("Failed to retrieve generated run ID");
                }
            }
        }
    }

    /**
     * Builds a partial UPDATE by run_id: last_modified_date is always set, started_date and
     * finished_date only when not -1, status and status_message only when not null; returns true
     * if at least one row matched. For example startedDate -1, finishedDate 500, status null and
     * statusMessage null give "SET last_modified_date = ?, finished_date = ? WHERE run_id = ?"
     * with parameters lastModifiedDate, 500, runId.
     */
    public boolean update(QuartzTaskHistoryRecord taskHistoryRecord) throws SQLException {
        StringBuilder updateSql = new StringBuilder("UPDATE ")
                .append(QuartzTaskHistoryTable.TABLE_NAME)
                .append(" SET ");
        List<Object> params = new ArrayList<>();

        // Always update lastModifiedDate
        updateSql.append(LAST_MODIFIED_DATE.getName()).append(" = ?, ");
        params.add(taskHistoryRecord.lastModifiedDate());

        if (taskHistoryRecord.startedDate() != -1) {
            updateSql.append(STARTED_DATE.getName()).append(" = ?, ");
            params.add(taskHistoryRecord.startedDate());
        }

        if (taskHistoryRecord.finishedDate() != -1) {
            updateSql.append(FINISHED_DATE.getName()).append(" = ?, ");
            params.add(taskHistoryRecord.finishedDate());
        }

        if (taskHistoryRecord.status() != null) {
            updateSql.append(STATUS.getName()).append(" = ?, ");
            params.add(taskHistoryRecord.status().toString());
        }

        if (taskHistoryRecord.statusMessage() != null) {
            updateSql.append(STATUS_MESSAGE.getName()).append(" = ?");
            params.add(taskHistoryRecord.statusMessage());
        }

        // Remove trailing comma/space if present
        if (updateSql.toString().endsWith(", ")) {
            updateSql.setLength(updateSql.length() - 2);
        }

        updateSql.append(" WHERE ").append(RUN_ID.getName()).append(" = ?");
        params.add(taskHistoryRecord.runId());

        // Parameters were added in the same order as their placeholders, ending with run_id for
        // the WHERE clause.
        return daoHelper.executeUpdate(updateSql.toString(), params.toArray()) > 0;
    }

    @Nullable
    public QuartzTaskHistoryRecord get(int runId) throws SQLException {
        final String selectQuery = new ArtifactoryQueryWriter()
                .select(QuartzTaskHistoryTable.SELECT_JOINED_COLUMNS)
                .from(QuartzTaskHistoryTable.TABLE_NAME)
                .where(RUN_ID.getName() + " = ?").build();
        return daoHelper.findFirstByQuery(selectQuery, runId).orElse(null);
    }

    public Set<QuartzTaskHistoryRecord> getAllNonDeleted() throws SQLException {
        // Selects rows whose deleted column is 0 and copies the resulting list into a HashSet, so
        // no row order is kept.
        return new HashSet<>(daoHelper.findAllByProperty(QuartzTaskHistoryTable.Columns.DELETED.getName(), 0));
    }

    /**
     * Sets status and refreshes last_modified_date from timeSupplier for one run, leaving
     * status_message unchanged; returns false when no row has that run_id.
     */
    public boolean updateStatus(int runId, @Nonnull QuartzTaskHistoryInfo.Status status) throws SQLException {
        int updatedRows = daoHelper.updateByProperties(
                List.of(RUN_ID.getName()),
                Stream.of(runId),
                List.of(STATUS.getName(), LAST_MODIFIED_DATE.getName()),
                Stream.of(status.toString(), timeSupplier.get())
        );
        return updatedRows > 0;
    }

    /**
     * Same as the two-argument form, but also overwrites status_message.
     */
    public boolean updateStatus(int runId, @Nonnull QuartzTaskHistoryInfo.Status status,
                                @Nonnull String statusMessage) throws SQLException {
        int updatedRows = daoHelper.updateByProperties(
                List.of(RUN_ID.getName()),
                Stream.of(runId),
                List.of(STATUS.getName(), STATUS_MESSAGE.getName(), LAST_MODIFIED_DATE.getName()),
                Stream.of(status.toString(), statusMessage, timeSupplier.get())
        );
        return updatedRows > 0;
    }

    /**
     * Fetches a quartz_task_history record by its externalId, only non-deleted entries with statuses in the provided set.
     *
     * @param externalId The external ID to look for.
     * @param statuses   The set of allowed statuses.
     * @return The found QuartzTaskHistoryRecord or null if none found.
     * @throws SQLException if a DB error occurs.
     */
    @Nullable
    public QuartzTaskHistoryRecord findByExternalIdAndStatusIsOneOf(
            @Nonnull String externalId,
            @Nonnull @NotEmpty Set<QuartzTaskHistoryInfo.Status> statuses) throws SQLException {
        // Statuses are stored in their toString form, so the filter values are converted the same
        // way before matching.
        Set<String> statusesStr = convertToStrList(statuses);

        // The status set is passed as one argument for the IN (#) placeholder and deleted rows are
        // excluded; only one record is returned and the query has no ORDER BY, so which match
        // comes back is not fixed.
        final String selectQuery = new ArtifactoryQueryWriter()
                .select(QuartzTaskHistoryTable.SELECT_JOINED_COLUMNS)
                .from(QuartzTaskHistoryTable.TABLE_NAME)
                .where(QuartzTaskHistoryTable.Columns.EXTERNAL_ID.getName() + " = ? AND " +
                        QuartzTaskHistoryTable.Columns.STATUS.getName() + " IN (#) AND " +
                        QuartzTaskHistoryTable.Columns.DELETED.getName() + " = 0")
                .build();

        return daoHelper.findFirstByQuery(selectQuery, externalId, statusesStr).orElse(null);
    }

    /**
     * Removes the row itself; returns true when a row with this run_id existed.
     */
    public boolean hardDelete(int runId) throws SQLException {
        return daoHelper.deleteByProperty(RUN_ID.getName(), runId) > 0;
    }

    /**
     * Marks the row deleted = 1 and refreshes last_modified_date; the row stays readable through
     * get and findByStatuses but is hidden from getAllNonDeleted.
     */
    public boolean softDelete(int runId) throws SQLException {
        int updatedRows = daoHelper.updateByProperties(
                List.of(RUN_ID.getName()),
                Stream.of(runId),
                List.of(QuartzTaskHistoryTable.Columns.DELETED.getName(), LAST_MODIFIED_DATE.getName()),
                Stream.of(1, timeSupplier.get())
        );
        return updatedRows > 0;
    }

    public void deleteAll() throws SQLException {
        daoHelper.deleteAll();
    }

    /**
     * Moves every row in one status to another, deleted or not, and returns the number of rows
     * changed; last_modified_date is not touched.
     */
    public int updateToStatusWhereStatus(QuartzTaskHistoryInfo.Status updateTo, QuartzTaskHistoryInfo.Status whereStatus) throws SQLException {
        return daoHelper.executeUpdate(UPDATE_STATUS_WHERE_STATUS_QUERY,
                updateTo.toString(), whereStatus.toString());
    }

    /**
     * Moves rows whose status is in the set and whose last_modified_date is at or before the given
     * time to updateTo and returns the row count; last_modified_date itself is not updated.
     */
    public int updateToStatusWhereInStatusesAndLastModifiedBefore(
            QuartzTaskHistoryInfo.Status updateTo,
            @NotEmpty Set<QuartzTaskHistoryInfo.Status> statuses,
            long lastModifiedBefore) throws SQLException {
        return daoHelper.executeUpdate(QuartzTaskHistoryTable.UPDATE_STATUS_WHERE_IN_STATUSES_AND_LAST_MODIFIED_BEFORE_QUERY,
                updateTo.toString(), convertToStrList(statuses), lastModifiedBefore);
    }

    /**
     * Returns every row whose status is in the set, including soft-deleted ones.
     */
    public Set<QuartzTaskHistoryRecord> findByStatuses(
            @NotEmpty Set<QuartzTaskHistoryInfo.Status> statuses) throws SQLException {
        String query = new ArtifactoryQueryWriter()
                .select(QuartzTaskHistoryTable.SELECT_JOINED_COLUMNS)
                .from(QuartzTaskHistoryTable.TABLE_NAME)
                .where(QuartzTaskHistoryTable.Columns.STATUS.getName() + " IN (#)")
                .build();
        return new HashSet<>(daoHelper.findAllByQuery(query, convertToStrList(statuses)));
    }

    /**
     * Sets one status on each row whose run_id is in the set, passed as the collection argument
     * for the IN (#) placeholder; returns the number of rows changed.
     */
    public int updateStatusWhereRunIdIn(QuartzTaskHistoryInfo.Status status, @NotEmpty Set<Integer> runIds) throws SQLException {
        return daoHelper.executeUpdate(QuartzTaskHistoryTable.UPDATE_STATUS_WHERE_RUN_ID_IN_QUERY,
                status.toString(), runIds);
    }

    // For oracle, the generated key column has to be named explicitly to get it back
    private static PreparedStatement getGenKeysPreparedStmtByDb(String query, Connection conn) throws SQLException {
        // The database type is read here from the global ArtifactoryHome properties, not from the
        // ArtifactoryDbProperties given to the constructor.
        if (ArtifactoryHome.get().getDBProperties().getDbType() == DbType.ORACLE) {
            return conn.prepareStatement(query, new String[]{RUN_ID.getName()});
        }
        // Other databases report the generated key through the standard RETURN_GENERATED_KEYS
        // flag.
        return conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
    }

    @Nonnull
    private static Set<String> convertToStrList(@Nonnull Set<QuartzTaskHistoryInfo.Status> statuses) {
        // Maps each status to the same toString form that insert and the update methods write.
        return statuses.stream().map(Object::toString).collect(Collectors.toSet());
    }

    /**
     * Reads columns by name, so any select that includes all of SELECT_JOINED_COLUMNS can be
     * mapped. Status.valueOf throws IllegalArgumentException when the stored text is not a
     * constant name, so reading back works only while Status.toString yields that name. Integer
     * flags map to true for any non-zero value.
     */
    private static QuartzTaskHistoryRecord toRecord(ResultSet resultSet) throws SQLException {
        return QuartzTaskHistoryRecord.builder()
                .runId(resultSet.getInt(RUN_ID.getName()))
                .externalId(resultSet.getString(EXTERNAL_ID.getName()))
                .taskType(resultSet.getString(TASK_TYPE.getName()))
                .startedDate(resultSet.getLong(STARTED_DATE.getName()))
                .finishedDate(resultSet.getLong(FINISHED_DATE.getName()))
                .lastModifiedDate(resultSet.getLong(LAST_MODIFIED_DATE.getName()))
                .status(QuartzTaskHistoryInfo.Status.valueOf(resultSet.getString(STATUS.getName())))
                .statusMessage(resultSet.getString(STATUS_MESSAGE.getName()))
                .deleted(resultSet.getInt(DELETED.getName()) != 0)
                .taskId(resultSet.getString(TASK_ID.getName()))
                .serverId(resultSet.getString(SERVER_ID.getName()))
                .manualTrigger(resultSet.getInt(MANUAL_TRIGGER.getName()) != 0)
                .username(resultSet.getString(USERNAME.getName()))
                .build();
    }
}
