/*
 * Records product versions in version_history, each linked to the newest config_history id and
 * flagged as backward compatible or not. insert calls nonBackwardCompatible, which collects the
 * converters logged as COMPLETED for the target product version and checks their DB versions'
 * compatibility flags, then stores the row with the current time in milliseconds. getLatestActive
 * returns the active row with the highest id, or null. update clears a version's active flag and
 * deleteAll empties the table. The one JdbcHelper is shared with the config-history and schema-log
 * DAOs built in the constructor.
 */
package org.talleto.storage.db.fs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.fs.entity.VersionHistoryRecord;
import org.talleto.storage.db.version.ArtifactoryDBVersion;
import org.jfrog.converter.DbSchemaVersionLogDao;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.model.SchemaVersionLog;
import org.jfrog.storage.JdbcHelper;

public class VersionHistoryDao {
    private final JdbcHelper jdbcHelper;
    private final DbSchemaVersionLogDao schemaVersionLogDao;
    private final ConfigHistoryDao configHistoryDao;

    private static final String VERSION_HISTORY_TABLE = "version_history";
    private static final String ID_COLUMN = "id";
    private static final String VERSION_COLUMN = "version";
    private static final String CONFIG_VERSION_ID_COLUMN = "config_version_id";
    private static final String BACKWARD_COMPATIBLE_COLUMN = "backward_compatible";
    private static final String CREATED_COLUMN = "created";
    private static final String ACTIVE_COLUMN = "active";
    /**
     * id and active are not listed, so insert never sets them.
     */
    private static final String COLUMNS = String.join(
            ",",
            VERSION_COLUMN,
            CONFIG_VERSION_ID_COLUMN,
            BACKWARD_COMPATIBLE_COLUMN,
            CREATED_COLUMN
    );
    private static final String INSERT_QUERY = "INSERT INTO " + VERSION_HISTORY_TABLE + "(" + COLUMNS + ") VALUES(?, ?, ?, ?)";
    private static final String SELECT_LATEST_QUERY = "SELECT * FROM " + VERSION_HISTORY_TABLE +
            " where " + ACTIVE_COLUMN + " = 1 order by " + ID_COLUMN + " DESC";
    private static final String UPDATE_ACTIVE_FLAG = "UPDATE " + VERSION_HISTORY_TABLE + " SET " +
            ACTIVE_COLUMN + " = 0 where " + VERSION_COLUMN + " = ?";


    public VersionHistoryDao(JdbcHelper jdbcHelper, ArtifactoryHome home) {
        this.jdbcHelper = jdbcHelper;
        this.configHistoryDao = new ConfigHistoryDao(jdbcHelper);
        // The schema log DAO needs the database type taken from the home's DB properties.
        this.schemaVersionLogDao = new DbSchemaVersionLogDao(jdbcHelper, home.getDBProperties().getDbType());
    }

    public boolean insert(String version, String to) throws SQLException {
        // Stored as 0 or 1, matching the == 1 test toRecord uses when reading it back.
        int backwardCompatible = nonBackwardCompatible(to) ? 0 : 1;
        // The row links to whatever config_history id is newest at call time, so a config saved
        // after this call is not linked.
        int configId = configHistoryDao.getLatestId();
        // True only when exactly one row was inserted.
        return jdbcHelper.executeUpdate(INSERT_QUERY, version, configId, backwardCompatible,
                System.currentTimeMillis()) == 1;
    }

    public VersionHistoryRecord getLatestActive() throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_LATEST_QUERY)) {
            List<VersionHistoryRecord> versionHistoryRecords = new ArrayList<>();
            while (resultSet.next()) {
                versionHistoryRecords.add(toRecord(resultSet));
            }
            // Sorting ascending and taking the last element gives the highest id; for example, ids
            // 3, 7, 5 sort to 3, 5, 7 and the row with 7 is returned.
            versionHistoryRecords.sort(Comparator.comparingLong(VersionHistoryRecord::id));
            // Null when no row has active = 1.
            return versionHistoryRecords.isEmpty() ? null : versionHistoryRecords.get(versionHistoryRecords.size() - 1);
        }
    }

    public boolean update(String version) throws SQLException {
        // Returns false unless exactly one row matched the version.
        return jdbcHelper.executeUpdate(UPDATE_ACTIVE_FLAG, version) == 1;
    }

    public boolean nonBackwardCompatible(String productVersion) throws SQLException {
        // Only COMPLETED converters whose product version equals productVersion count. A null
        // productVersion throws NullPointerException once any completed converter exists.
        List<String> completedConverters = schemaVersionLogDao.getConvertersWithStatus(ConverterApplyStatus.COMPLETED).stream()
                .filter(converter -> productVersion.equals(converter.getProductVersion()))
                .map(SchemaVersionLog::getVersion)
                .toList();

        // A single incompatible DB version makes the result true; when no versions come back, the
        // result is false.
        return ArtifactoryDBVersion.getByVersions(completedConverters).stream()
                .anyMatch(version -> !version.isBackwardCompatible());
    }

    public void deleteAll() throws SQLException {
        jdbcHelper.executeUpdate("DELETE FROM " + VERSION_HISTORY_TABLE);
    }

    /**
     * Integer flags map to true only when they equal 1, and the created column is not read.
     */
    private VersionHistoryRecord toRecord(ResultSet resultSet) throws SQLException {
        return VersionHistoryRecord.builder()
                .id(resultSet.getInt(ID_COLUMN))
                .version(resultSet.getString(VERSION_COLUMN))
                .configVersionId(resultSet.getInt(CONFIG_VERSION_ID_COLUMN))
                .backwardCompatible(resultSet.getInt(BACKWARD_COMPATIBLE_COLUMN) == 1)
                .active(resultSet.getInt(ACTIVE_COLUMN) == 1)
                .build();
    }
}
