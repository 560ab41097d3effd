/*
 * Runs a caller-supplied slow-query SQL statement and turns each result row into a
 * DatabaseActivity, reading the columns by position. The database type decides the row layout.
 * PostgreSQL rows carry seven columns, including two wait-event columns. Other databases carry
 * five, and their wait-event fields are set to null. SQL errors are logged, and whatever rows were
 * read before the failure are returned.
 */
package org.talleto.storage.db.support.database.dao;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.db.support.database.model.DatabaseActivity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.util.DbUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class DatabaseActivityDao extends BaseDao {
    /**
     * One default QueryControls instance is built once and reused for every select this DAO runs.
     */
    private final QueryControls controls = QueryControls.builder().build();

    @Autowired
    public DatabaseActivityDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    public List<DatabaseActivity> getSlowQueriesFromDatabase(String slowQuerySqlStatement, DbType databaseType) {
        ResultSet resultSet = null;
        List<DatabaseActivity> databaseActivity = Lists.newArrayList();
        try {
            resultSet = jdbcHelper.executeSelect(controls, slowQuerySqlStatement);
            while (resultSet.next()) {
                databaseActivity.add(activityFromResultSet(resultSet, databaseType));
            }
        } catch (SQLException e) {
            log.error("Exception occurred while collecting Database Slow Queries file, - {}", e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Cause: ", e);
            }
        } finally {
            // Closing the result set in finally releases it whether the loop ended normally or on
            // an SQLException.
            DbUtils.close(resultSet);
        }
        return databaseActivity;
    }

    /**
     * Example: a PostgreSQL row (42, '00:05', 'app', 'active', 'Lock', 'relation', 'SELECT …')
     * fills all seven fields. A five-column row from another database maps column 5 to query and
     * leaves both wait-event fields null.
     */
    private DatabaseActivity activityFromResultSet(ResultSet rs, DbType databaseType) throws SQLException {
        // POSTGRESQL LOADING, INCLUDES WAIT EVENT COLUMNS
        if (databaseType == DbType.POSTGRESQL) {
            return new DatabaseActivity(rs.getInt(1),
                    rs.getString(2),
                    rs.getString(3),
                    rs.getString(4),
                    rs.getString(5),
                    rs.getString(6),
                    rs.getString(7));
        }

        // OTHER DATABASES, NO WAIT EVENT COLUMNS
        return new DatabaseActivity(rs.getInt(1),
                rs.getString(2),
                rs.getString(3),
                rs.getString(4),
                null,
                null,
                rs.getString(5));
    }
}
