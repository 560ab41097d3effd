/*
 * Reads, deletes and bulk-inserts rows of the binaries_tasks table as PersistedRemoteTask objects.
 * The database type is read once from the properties at construction and is used only to build the
 * dialect-specific limited select. Deletes and inserts use fixed SQL.
 */
package org.talleto.storage.db.tasks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbType;
import org.jfrog.storage.binstore.providers.base.PersistedRemoteTask;
import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class BinariesTasksMigrationDao extends BaseDao {
    private final DbType dbType;

    @Autowired
    public BinariesTasksMigrationDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        super(jdbcHelper);
        this.dbType = dbProperties.getDbType();
    }

    public List<PersistedRemoteTask> getTasks() throws SQLException {
        List<PersistedRemoteTask> tasks = new ArrayList<>();
        QueryWriter queryWriter = new QueryWriter(dbType);
        // At most 500 rows are read per call, and no ORDER BY is given, so rows come back in
        // whatever order the database returns them.
        queryWriter.select("id, local_repo_key, sha1")
                .from("binaries_tasks")
                .limit(500L);
        try (ResultSet rs = jdbcHelper.executeSelect(queryWriter.build())) {
            while (rs.next()) {
                // The constructor takes id, sha1 and then repo key, while the select lists
                // local_repo_key before sha1. Columns are read by name, so that difference does
                // not matter.
                tasks.add(new PersistedRemoteTask(rs.getLong("id"), rs.getString("sha1"), rs.getString("local_repo_key")));
            }
        }
        return tasks;
    }

    public int deleteTasksByIds(Set<Long> ids) throws SQLException {
        // The whole id set is passed as the single argument for the # marker, and the return value
        // is the number of rows removed.
        return jdbcHelper.executeUpdate("DELETE FROM binaries_tasks WHERE id IN (#)", new Object[]{ids});
    }

    public void createTasks(List<PersistedRemoteTask> tasks) throws SQLException {
        List<Object[]> params = preparePersistedTasksParamsForInsertion(tasks);
        jdbcHelper.executeBulkUpdate(INSERT_SQL, params);
    }

    private List<Object[]> preparePersistedTasksParamsForInsertion(List<PersistedRemoteTask> binariesTasks) {
        List<Object[]> params = new ArrayList<>();
        for (PersistedRemoteTask task : binariesTasks) {
            // Each array holds eight values in the column order of INSERT_SQL. The time is read
            // separately for each task, so tasks in one batch can get slightly different times.
            // Count starts at 0 and the other three columns are left null.
            Object[] paramSet = new Object[8];
            paramSet[0] = task.getId();
            paramSet[1] = task.getSha1();
            paramSet[2] = System.currentTimeMillis();
            paramSet[3] = task.getRepoKey();
            paramSet[4] = null; // remote_url_hash
            paramSet[5] = null; // start_time
            paramSet[6] = 0;    // count
            paramSet[7] = null; // server_id

            log.debug("About to created RemoteBinaryTask sha1: {}, localRepoKey: {}", task.getSha1(), task.getRepoKey());

            params.add(paramSet);
        }
        return params;
    }

    private static final String INSERT_SQL =
            "INSERT INTO binaries_tasks (id, sha1, time, local_repo_key, remote_url_hash, start_time, count, server_id)\n" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n"
            ;
}
