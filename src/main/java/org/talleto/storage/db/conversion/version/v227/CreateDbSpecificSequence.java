/*
 * One-time database conversion that creates the generator for node_events event ids, seeded above
 * the current general id in unique_ids. executeConverter skips the work when the sequence already
 * exists. Otherwise it turns off auto-commit, reads the start value through start, and hands it to
 * createSequence, which picks the SQL for the database type and runs it. Failures roll back, and
 * SQL errors surface as DbConverterExecutionException. Auto-commit is restored once the work has
 * been attempted.
 */
package org.talleto.storage.db.conversion.version.v227;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.jfrog.converter.AbstractDbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.util.PreDefinedConditions;
import org.jfrog.storage.DbType;
import org.jfrog.storage.util.DbUtils;

/**
 * Creates a database sequence (or auto increment column on MySQL/MariaDB) for node_events event ids,
 * starting after the last id stored in table 'unique_ids' plus a configurable margin.
 */

@Slf4j
public class CreateDbSpecificSequence extends AbstractDbConverter {

    private static final String SEQ_NAME = "node_events_event_id_seq";
    private static final String CREATE_SEQ_AUTO_INC_MYSQL = "ALTER TABLE node_events MODIFY COLUMN event_id BIGINT AUTO_INCREMENT";
    private static final String CREATE_SEQ_AUTO_INC_INITIAL_VALUE_MYSQL = "ALTER TABLE node_events AUTO_INCREMENT=%d";
    /**
     * Derby and SQL Server share this form; %1$s receives the computed start value.
     */
    private static final String CREATE_SEQ_MSSQL_DERBY = "CREATE SEQUENCE node_events_event_id_seq AS BIGINT START WITH %1$s";
    private static final String CREATE_SEQ_PG = "CREATE SEQUENCE node_events_event_id_seq START WITH %1$s";
    private static final String CREATE_SEQ_ORA = "CREATE SEQUENCE node_events_event_id_seq START WITH %1$s MAXVALUE 9999999999999999999";
    /**
     * SQL Server only: makes the sequence the column default, so inserts that omit event_id take
     * their value from it.
     */
    private static final String ALTER_NODE_EVENTS_EVENT_ID_DEF_AS_SEQ_MSSQL = "ALTER TABLE node_events ADD DEFAULT NEXT VALUE FOR node_events_event_id_seq FOR event_id";

    public static final String CURRENT_ID_QUERY = "SELECT current_id FROM unique_ids WHERE index_type = 'general'";

    public CreateDbSpecificSequence() {
        super("Create dynamic sequence for node events", PreDefinedConditions.executeUnconditional());
    }

    /**
     * Builds the statement list for the database type and runs it in order on the caller's
     * statement, committing on success and rolling back before rethrowing on SQLException. An
     * unlisted DbType throws UnsupportedOperationException before any SQL runs.
     */
    private void createSequence(DbType dbType, long lastId, Statement statement, Connection conn) throws SQLException {
        List<String> sqlSequence;

        switch (dbType) {
            case DERBY:
                sqlSequence = Collections.singletonList(String.format(CREATE_SEQ_MSSQL_DERBY, lastId));
                break;
            case MSSQL:
                sqlSequence = Arrays.asList(String.format(CREATE_SEQ_MSSQL_DERBY, lastId), ALTER_NODE_EVENTS_EVENT_ID_DEF_AS_SEQ_MSSQL);
                break;
            case POSTGRESQL:
                sqlSequence = Collections.singletonList(String.format(CREATE_SEQ_PG, lastId));
                break;

            case ORACLE:
                sqlSequence = Collections.singletonList(String.format(CREATE_SEQ_ORA, lastId));
                break;
            case MYSQL:
            case MARIADB:
                // MySQL and MariaDB get no sequence object: event_id is first made AUTO_INCREMENT,
                // then the table's counter is set to the start value.
                sqlSequence = Arrays.asList(CREATE_SEQ_AUTO_INC_MYSQL, String.format(CREATE_SEQ_AUTO_INC_INITIAL_VALUE_MYSQL, lastId));
                break;
            default:
                throw new UnsupportedOperationException("dbType: " + dbType + " not supported");
        }
        // execute
        try {
            for (String sql : sqlSequence) {
                statement.executeUpdate(sql);
            }
            conn.commit();
        } catch (SQLException se) {
            conn.rollback();
            throw se;
        }

    }

    @VisibleForTesting
    boolean sequenceExists(Connection connection, DbType dbType) throws SQLException {
        // Checked before anything else, so rerunning the converter leaves an existing sequence
        // untouched.
        return DbUtils.sequenceExists(connection, dbType, SEQ_NAME);
    }

    /**
     * Reads current_id from the 'general' row and adds the configured margin; with no row the base
     * is 1. Example: current_id 5000 and margin 1000 give 6000, while no row and margin 1000 give
     * 1001.
     */
    private long start(Statement statement) throws SQLException {
        long firstInit = 1L;
        try (ResultSet resultSet = statement.executeQuery(CURRENT_ID_QUERY)) {
            if (resultSet.next()) {
                firstInit = resultSet.getLong(1);
            }
        }
        return firstInit + ConstantValues.nodeEventsEventIdMigrationMargin.getLong();
    }


    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        Connection conn;
        try {
            conn = context.getConnection();
            DbType dbType = context.getDbType();
            if (sequenceExists(conn, dbType)) {
                log.info("Sequence '{}' already exists - Skipping upgrade.", SEQ_NAME);
                return;
            }
            // Auto-commit is switched off so commits and rollbacks are explicit in this method and
            // in createSequence.
            conn.setAutoCommit(false);
            try {
                log.info("Creating sequence '{}'", SEQ_NAME);
                try (Statement statement = conn.createStatement()) {
                    long start = start(statement);
                    createSequence(dbType, start, statement, conn);
                }
                conn.commit();
                log.info("Sequence '{}' created", SEQ_NAME);
            } catch (Exception e) {
                // Runs for any exception, including UnsupportedOperationException from an unlisted
                // DbType. Only SQLException is wrapped below; other exceptions propagate
                // unchanged.
                conn.rollback();
                throw e;
            } finally {
                // Puts the connection back into auto-commit mode whether or not creation
                // succeeded.
                conn.setAutoCommit(true);
            }
        } catch (SQLException se) {
            // The same message is logged with the cause and then carried by the thrown
            // DbConverterExecutionException.
            String msg = "Could not convert DB: CREATE SEQUENCE " + SEQ_NAME;
            log.error("{} due to {}", msg, se.getMessage(), se);
            throw new DbConverterExecutionException(msg, se);
        }
    }
}
