/*
 * Keeps one federated file list task per repository in the file_list_tasks table and tracks
 * whether it is alive through a heartbeat column. A task is created with a NULL heartbeat and then
 * stamped through updateInactiveTask or update. It counts as active or inactive by comparing the
 * heartbeat with a cutoff of now minus the configured expiry minutes. The database type comes from
 * the setter-injected DbProperties in init after construction, and only getInactiveTasks uses it.
 */
package org.talleto.storage.db.filelist;

import jakarta.annotation.PostConstruct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.DbProperties;
import org.jfrog.storage.DbType;
import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class FileListTasksDao extends BaseDao {

    private static final String TABLE_NAME = "file_list_tasks";
    private DbProperties dbProperties;
    private DbType dbType;

    @Autowired
    public FileListTasksDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    @Autowired
    public void setDbProperties(DbProperties dbProperties) {
        this.dbProperties = dbProperties;
    }

    @PostConstruct
    public void init() {
        dbType = dbProperties.getDbType();
    }

    /**
     * The heartbeat starts NULL, so a new task is already listed by getInactiveTasks and can be
     * stamped by updateInactiveTask.
     */
    private static final String INSERT_FILE_LIST_TASK = """
                INSERT INTO %s (repo, path, heartbeat) VALUES (?, ?, NULL)
                """.formatted(TABLE_NAME);

    private static final String GET_FILE_LIST_TASK = "select * from " + TABLE_NAME + " WHERE repo = ?";

    public void create(FileListInfo fileListInfo) throws SQLException {
        log.debug("Creating new file list task for repo {}", fileListInfo.getRepo());
        jdbcHelper.executeUpdate(INSERT_FILE_LIST_TASK, fileListInfo.getRepo(), fileListInfo.getPath());
    }

    /**
     * Sets the heartbeat only if it is NULL or older than the cutoff. It returns 0 when no task
     * exists for the repo or its heartbeat is still recent. With now at 1,000,000 and a setting of
     * 1 (minute), the cutoff is 940,000.
     */
    public int updateInactiveTask(String repo, Long currentHeartBeat) throws SQLException {
        long limit = Instant.now().minus(ConstantValues.federatedFileListTaskHeartbeatExpiredMinutes.getLong() , ChronoUnit.MINUTES).toEpochMilli();
        log.trace("About to update hb {} for repo {}", currentHeartBeat, repo);
        return jdbcHelper.executeUpdate("UPDATE " + TABLE_NAME + " SET heartbeat = ? WHERE repo = ? AND (heartbeat IS NULL OR heartbeat < " + limit + ")", currentHeartBeat, repo);
    }

    /**
     * Sets the heartbeat whatever its current value; the returned row count is 0 when the repo has
     * no task.
     */
    public int update(String repo, Long currentHeartBeat) throws SQLException {
        log.trace("About to update hb {} for repo {}", currentHeartBeat, repo);
        return jdbcHelper.executeUpdate("UPDATE " + TABLE_NAME + " SET heartbeat = ? WHERE repo = ?", currentHeartBeat, repo);
    }

    public void delete(String repo) throws SQLException {
        log.debug("Deleting file list task for repo {}", repo);
        jdbcHelper.executeUpdate("DELETE FROM " + TABLE_NAME + " WHERE repo = ?", repo);
    }

    /**
     * Returns null when the repo has no task. A NULL heartbeat comes back as 0, because getLong
     * maps SQL NULL to 0, so the nullable field never holds null here.
     */
    public FileListInfo retrieveFileListTask(String repoKey) throws SQLException {
        FileListInfo fileListInfo = null;
        try (ResultSet resultSet = jdbcHelper.executeSelect(GET_FILE_LIST_TASK, repoKey)){
            if (resultSet.next()) {
                fileListInfo = new FileListInfo(resultSet.getString("repo"), resultSet.getString("path"), resultSet.getLong("heartbeat"));
            }
            return fileListInfo;
        }
    }

    public int getActiveTasksCount() throws SQLException {
        long limit = Instant.now().minus(ConstantValues.federatedFileListTaskHeartbeatExpiredMinutes.getLong() , ChronoUnit.MINUTES).toEpochMilli();
        // The test is strictly greater than the cutoff, while inactive tasks are strictly less.
        // With a cutoff of 500,000, a heartbeat of exactly 500,000 is counted in neither.
        return jdbcHelper.executeSelectCount("select count(*) from " + TABLE_NAME + " WHERE heartbeat IS NOT NULL AND heartbeat > " + limit);
    }

    public List<FileListInfo> getInactiveTasks() throws SQLException {
        List<FileListInfo> inactiveTasks = new ArrayList<>();
         long limit = Instant.now().minus(ConstantValues.federatedFileListTaskHeartbeatExpiredMinutes.getLong() , ChronoUnit.MINUTES).toEpochMilli();
        // dbType is assigned only in init, so this query relies on the container having run it.
        String query = new QueryWriter(dbType)
                .select("repo, path, heartbeat")
                .from(TABLE_NAME)
                .where("heartbeat IS null OR heartbeat < " + limit).build();

        try (ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            while (resultSet.next()) {
                // As in retrieveFileListTask, a NULL heartbeat is read as 0 here.
                inactiveTasks.add(new FileListInfo(resultSet.getString("repo"), resultSet.getString("path"), resultSet.getLong("heartbeat")));
            }
            return inactiveTasks;
        }
    }
}
