/*
 * Tests the DAOs that record configuration snapshots and installed versions. The first test stores
 * two configuration rows through ConfigsDao, snapshots them into config_history, records a version
 * and checks that the version points at that snapshot. The second seeds db_converter_log to show
 * how backward compatibility is derived, and that bad inserts and missing rows fail. Version names
 * start with "t-" and the latest snapshot id is noted first, so the finally blocks remove only
 * this test's rows from the shared tables.
 */
package org.talleto.storage.db.fs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.Test;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.entity.ConfigHistoryRecord;
import org.talleto.storage.db.fs.entity.VersionHistoryRecord;
import org.talleto.version.CompoundVersionDetails;

class VersionHistoryTest extends StorageTestBase {

    private static final String CONFIG_XML = "artifactory.config.xml";
    private static final String REPO_CONFIG = ConfigHistoryDao.ARTIFACTORY_REPO_CONFIG_FILE_NAME;

    @Test
    void versionsAreRecordedWithTheConfigurationStoredAtTheTime() throws Exception {
        JdbcHelper jdbc = bean(JdbcHelper.class);
        // The history DAOs are built over the JdbcHelper bean, while VersionConfigDao comes from
        // the context.
        ConfigHistoryDao configHistory = new ConfigHistoryDao(jdbc);
        VersionHistoryDao versionHistory = new VersionHistoryDao(jdbc, ArtifactoryHome.get());
        VersionConfigDao versionConfig = bean(VersionConfigDao.class);
        // the start stored the running version of the new installation with an empty configuration
        assertEquals("", versionConfig.getConfigByVersion(CompoundVersionDetails.running().getVersionName()));
        // Snapshots above this id are the ones this test adds, which the finally block deletes.
        int configBefore = configHistory.getLatestId();
        bean(ConfigsDao.class).createConfig(CONFIG_XML, "<config/>", 1L);
        bean(ConfigsDao.class).createConfig(REPO_CONFIG, "{\"repos\":[]}", 1L);
        try {
            // Three names are asked for, but only the two stored above exist, so "missing" adds
            // nothing.
            assertEquals(2, configHistory.loadConfig(List.of(CONFIG_XML, REPO_CONFIG, "missing")).size());
            assertTrue(configHistory.saveConfigHistory(ArtifactoryHome.get()));
            int configId = configHistory.getLatestId();
            // The snapshot pairs the XML and the repository JSON under the id that getLatestId now
            // reports.
            assertEquals(new ConfigHistoryRecord(configId, "<config/>", "{\"repos\":[]}", ""),
                    configHistory.get(configId));

            assertTrue(versionHistory.insert("t-9.0.0", "t-9.0.0"));
            VersionHistoryRecord latest = versionHistory.getLatestActive();
            // The new version points at the snapshot just saved, and is recorded as both backward
            // compatible and active.
            assertEquals(List.of("t-9.0.0", configId, true, true), List.of(latest.version(),
                    latest.configVersionId(), latest.backwardCompatible(), latest.active()));
            // The lookup follows the version's link to its snapshot and returns the XML stored
            // there.
            assertEquals("<config/>", versionConfig.getConfigByVersion("t-9.0.0"));
            assertTrue(versionHistory.update("t-9.0.0"));
            // After update, t-9.0.0 is no longer the latest active version.
            assertNotEquals("t-9.0.0", versionHistory.getLatestActive().version());

            assertTrue(versionHistory.insert("t-9.1.0", "t-9.1.0"));
            assertTrue(versionConfig.update("t-9.1.0"));
            versionConfig.deleteHistoryByVersion("t-9.1.0");
            // Once its history is deleted, the lookup throws instead of returning an empty result.
            assertThrows(SQLException.class, () -> versionConfig.getConfigByVersion("t-9.1.0"));
        } finally {
            bean(ConfigsDao.class).deleteConfig(CONFIG_XML, Long.MAX_VALUE);
            bean(ConfigsDao.class).deleteConfig(REPO_CONFIG, Long.MAX_VALUE);
            // The LIKE pattern matches only the versions this test created.
            jdbc.executeUpdate("DELETE FROM version_history WHERE version LIKE 't-%'");
            jdbc.executeUpdate("DELETE FROM config_history WHERE id > ?", configBefore);
        }
    }

    @Test
    void compatibilityComesFromTheCompletedConvertersOfTheVersionAndMissingRowsAreErrors() throws Exception {
        JdbcHelper jdbc = bean(JdbcHelper.class);
        ConfigHistoryDao configHistory = new ConfigHistoryDao(jdbc);
        VersionHistoryDao versionHistory = new VersionHistoryDao(jdbc, ArtifactoryHome.get());
        int configBefore = configHistory.getLatestId();
        // The rows are chosen so each version has a different mix of converters and statuses.
        jdbc.executeUpdate("INSERT INTO db_converter_log (version, status, product_version, created) VALUES "
                + "('v201', 'COMPLETED', 't-9.1.0', 0), ('v203', 'COMPLETED', 't-9.2.0', 0), "
                + "('v204', 'SKIPPED', 't-9.2.0', 0), ('v204', 'COMPLETED', 't-9.3.0', 0)");
        try {
            // Only completed rows count. A completed v201 or v204 makes 9.1.0 and 9.3.0
            // incompatible, while 9.2.0's v204 is only SKIPPED and its completed v203 alone leaves
            // it compatible.
            assertTrue(versionHistory.nonBackwardCompatible("t-9.1.0"));
            assertFalse(versionHistory.nonBackwardCompatible("t-9.2.0"));
            assertTrue(versionHistory.nonBackwardCompatible("t-9.3.0"));
            assertTrue(versionHistory.insert("t-9.3.0", "t-9.3.0"));
            // insert takes its compatibility flag from the same converter log, so 9.3.0 is stored
            // as not compatible.
            assertFalse(versionHistory.getLatestActive().backwardCompatible());
            // Updating a version with no row returns false.
            assertFalse(versionHistory.update("t-unknown"));

            // A null repository config or a null third argument makes insert return false, and the
            // unchanged latest id shows no row was added.
            assertFalse(configHistory.insert("<config/>", null, "log"));
            assertFalse(configHistory.insert("<config/>", "{}", null));
            assertEquals(configBefore, configHistory.getLatestId());
            // An id far past the latest throws instead of returning null.
            assertThrows(SQLException.class, () -> configHistory.get(configBefore + 1000));
        } finally {
            jdbc.executeUpdate("DELETE FROM version_history WHERE version LIKE 't-%'");
            jdbc.executeUpdate("DELETE FROM db_converter_log WHERE product_version LIKE 't-%'");
        }
    }
}
