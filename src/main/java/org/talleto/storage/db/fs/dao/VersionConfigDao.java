/*
 * Reads and changes version_history rows, using the helper inherited from BaseDao.
 * getConfigByVersion joins config_history to version_history on the config id and returns the
 * config_data of the first match as UTF-8 text. It throws SQLException when no row matches. update
 * clears the active flag for a version, and deleteHistoryByVersion removes that version's rows.
 */
package org.talleto.storage.db.fs.dao;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.stereotype.Repository;

@Repository
public class VersionConfigDao extends BaseDao {

    private static final String VERSION_HISTORY_TABLE = "version_history";
    private static final String VERSION_HISTORY_TABLE_ALIAS = " vh";
    private static final String CONFIG_HISTORY_TABLE = "config_history";
    private static final String CONFIG_HISTORY_TABLE_ALIAS = " ch";
    private static final String SELECT_BY_VERSION_QUERY = "SELECT * from " + CONFIG_HISTORY_TABLE + " ch join " + VERSION_HISTORY_TABLE + " vh on ch.id = vh.config_version_id where vh.version = ?";
    private static final String DELETE_BY_VERSION_QUERY = "DELETE from " + VERSION_HISTORY_TABLE + " where version = ?";

    private static final String UPDATE_ACTIVE_FLAG = "UPDATE " + VERSION_HISTORY_TABLE + " SET " +
            "active = 0 where version = ? ";

    public VersionConfigDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    public String getConfigByVersion(String version) throws SQLException, IOException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_BY_VERSION_QUERY, version)) {
            if (resultSet.next()) {
                // Only the first joined row is read; any further rows for the same version are
                // ignored.
                return IOUtils.toString(resultSet.getBinaryStream("config_data"), StandardCharsets.UTF_8);
            } else {
                throw new SQLException("Can't get config for version " + version);
            }
        }
    }

    public boolean update(String version) throws SQLException {
        // Returns false when zero or more than one row matched, although every matching row still
        // has its flag cleared.
        return jdbcHelper.executeUpdate(UPDATE_ACTIVE_FLAG, version) == 1;
    }

    public void deleteHistoryByVersion(String version) throws SQLException {
        // The affected-row count is discarded, so deleting a version with no rows passes silently.
        jdbcHelper.executeUpdate(DELETE_BY_VERSION_QUERY, version);
    }
}
