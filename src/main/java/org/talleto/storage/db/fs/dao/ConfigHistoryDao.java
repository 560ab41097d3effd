/*
 * Keeps a history of configuration snapshots in the config_history table, each row holding the
 * main config, the repository config and the logback config as blobs. saveConfigHistory reads the
 * first two by name from the configs table through loadConfig, takes the third from the home, and
 * stores all three with insert. getLatestId finds the newest row id, and get reads a row back into
 * a ConfigHistoryRecord.
 */
package org.talleto.storage.db.fs.dao;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.fs.entity.ConfigHistoryRecord;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.util.DbUtils;
import org.jfrog.storage.wrapper.BlobWrapper;

@Slf4j
@AllArgsConstructor(onConstructor_ = @ConstructorProperties("jdbcHelper"))
public class ConfigHistoryDao {
    private final JdbcHelper jdbcHelper;
    private static final String CONFIG_HISTORY_TABLE = "config_history";
    private static final String ID_COLUMN = "id";
    private static final String CONFIG_DATA_COLUMN = "config_data";
    private static final String REPO_CONFIG_DATA_COLUMN = "repo_config_data";
    private static final String LOG_CONFIG_DATA_COLUMN = "log_config_data";
    /**
     * This column order must match the three placeholders and the argument order in insert.
     */
    private static final String COLUMNS = String.join(",",CONFIG_DATA_COLUMN, REPO_CONFIG_DATA_COLUMN, LOG_CONFIG_DATA_COLUMN);
    public static final String ARTIFACTORY_REPO_CONFIG_FILE_NAME = "artifactory/config/artifactory.repository.config.latest.json";
    private static final String INSERT_QUERY = "INSERT INTO " + CONFIG_HISTORY_TABLE + " (" + COLUMNS +  ") VALUES(?, ?, ?)";
    private static final String SELECT_QUERY = "SELECT * FROM " + CONFIG_HISTORY_TABLE + " where id =?";
    private static final String SELECT_ID_QUERY = "SELECT id from " + CONFIG_HISTORY_TABLE + " order by id DESC";

    public boolean  saveConfigHistory(ArtifactoryHome home) throws SQLException, IOException {
        List<ConfigHistoryDao.Config> configs = loadConfig(List.of("artifactory.config.xml", ConfigHistoryDao.ARTIFACTORY_REPO_CONFIG_FILE_NAME));
        // Collectors.toMap throws if the same config name comes back twice. A name missing from
        // the configs table leaves its value null, which insert then rejects for the repository
        // config.
        Map<String, String> configMap = configs.stream().collect(Collectors.toMap(ConfigHistoryDao.Config::name, ConfigHistoryDao.Config::data));
        String configData = configMap.get("artifactory.config.xml");
        String repoConfigData = configMap.get(ConfigHistoryDao.ARTIFACTORY_REPO_CONFIG_FILE_NAME);
        String logConfig = home.getLogbackFile();
       return insert(configData,repoConfigData,logConfig);
    }

    /**
     * Returns false without writing when the repository or log config is null, and returns true
     * only when exactly one row was inserted.
     */
    public boolean insert(String configData, String repoConfigData, String logConfigData) throws SQLException {
        BlobWrapper config = new BlobWrapper(configData);
        if (repoConfigData == null) {
            log.warn("repoConfigData is null");
            return false;
        }
        if (logConfigData == null) {
            log.warn("logConfigData is null");
            return false;
        }
        BlobWrapper repo = new BlobWrapper(repoConfigData);
        BlobWrapper logConfig = new BlobWrapper(logConfigData);
        return jdbcHelper.executeUpdate(INSERT_QUERY,
                config,
                repo,
                logConfig) == 1;
    }

    /**
     * Reads every id and returns the largest from the sorted set, so the result does not depend on
     * the query's ordering. An empty table raises SQLException.
     */
    public int getLatestId() throws SQLException {
        SortedSet<Integer> ids = new TreeSet<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_ID_QUERY)) {
            while (resultSet.next()) {
                ids.add(resultSet.getInt(ID_COLUMN));
            }
            if (ids.isEmpty()) {
                throw new SQLException("Can't get config id for version ");
            }
            return ids.last();
        }
    }

    /**
     * Only the first matching row is used. When no row matches, an SQLException naming the id is
     * raised.
     */
    public ConfigHistoryRecord get(int id) throws SQLException, IOException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_QUERY, id)) {
            if (resultSet.next()) {
                return toConfigHistory(resultSet);
            }
            throw new SQLException("Can't get config for id " + id);
        }
    }

    public record Config(String name, String data) {
    }

    /**
     * Names with no row in configs are simply absent from the result, and each data blob is
     * decoded as UTF-8 text. An IOException while reading is rethrown as SQLException carrying the
     * names, and the result set is closed in every case.
     */
    public List<Config> loadConfig(List<String> names) throws SQLException {
        ResultSet resultSet = null;
        List<ConfigHistoryDao.Config> configs = new ArrayList<>();
        try {
            // The whole names list is passed as the one argument for the IN (#) placeholder.
            // Columns 1 and 2 below follow this select order.
            resultSet = jdbcHelper.executeSelect("SELECT config_name, data FROM configs WHERE config_name IN (#)", names);
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                InputStream binaryStream = resultSet.getBinaryStream(2);
                configs.add(new ConfigHistoryDao.Config(name, IOUtils.toString(binaryStream, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            throw new SQLException("Failed to read config '" + names + "' due to: " + e.getMessage(), e);
        } finally {
            DbUtils.close(resultSet);
        }
        return configs;
    }

    /**
     * Each blob column is read as a stream and decoded as UTF-8 into the matching builder field,
     * alongside the integer id.
     */
    private ConfigHistoryRecord toConfigHistory(ResultSet resultSet) throws SQLException, IOException {
        return ConfigHistoryRecord.builder().id(resultSet.getInt(ID_COLUMN))
                .configData(IOUtils.toString(resultSet.getBinaryStream(CONFIG_DATA_COLUMN), StandardCharsets.UTF_8))
                .repoConfigData(IOUtils.toString(resultSet.getBinaryStream(REPO_CONFIG_DATA_COLUMN), StandardCharsets.UTF_8))
                .logConfigData(IOUtils.toString(resultSet.getBinaryStream(LOG_CONFIG_DATA_COLUMN), StandardCharsets.UTF_8))
                .build();
    }

}
