package org.talleto.storage.db.init.migration;

import java.util.List;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.init.migration.dao.MigrationStatusDao;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.talleto.storage.db.init.migration.service.MigrationStatusStorageService;
import org.talleto.storage.db.init.migration.service.MigrationStatusStorageServiceImpl;
import org.jfrog.common.ClockUtils;
import org.jfrog.storage.JdbcHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The helper class for marker based migrations. Managing insert, get, reset, finish of a marker-based migration.
 */
public class MarkerMigrationHelper {

    /**
     * Prefix recommended for identifiers so marker entries are kept apart from other migration
     * names.
     */
    public static final String IDENTIFIER_PREFIX = "marker-migration-";

    private static final Logger log = LoggerFactory.getLogger(MarkerMigrationHelper.class);
    /**
     * Set only through bind; createFromArtifactoryHome reuses it only for the very same home
     * instance.
     */
    private static MarkerMigrationHelper current;

    MigrationStatusStorageService migrationStatusStorageService;

    ArtifactoryHome artifactoryHome;

    public MarkerMigrationHelper(MigrationStatusStorageService migrationStatusStorageService,
                                 ArtifactoryHome artifactoryHome) {
        this.artifactoryHome = artifactoryHome;
        this.migrationStatusStorageService = migrationStatusStorageService;
    }

    public List<MigrationStatus> getUnfinished(List<String> migrationNames) {
        return migrationStatusStorageService.findAllUnfinishedIn(migrationNames);
    }

    /**
     * Insert a migration marker that is not finished yet.
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     */
    public void insertMigrationOfIdentifier(String identifierName) {
        log.debug("Insert Migration of identifier '{}'", identifierName);
        // A finished value of 0 means pending. No info blob is stored, because the non-HA helper
        // does not track the server.
        MigrationStatus migrationStatus = new MigrationStatus(identifierName, ClockUtils.epochMillis(), 0, null);
        migrationStatusStorageService.insertMigration(migrationStatus);
    }

    /**
     * Get marker entry from db.
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     * @return MigrationStatus containing (if exist) entry from db.
     */
    public MigrationStatus findByUniqueIdentifier(String identifierName) {
        log.debug("getting Migration of identifier '{}'", identifierName);
        return migrationStatusStorageService.findMigrationById(identifierName);
    }

    /**
     * Mark a marker migration as done.
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     */
    public void finish(String identifierName) {
        log.debug("Marking '{}' as done.", identifierName);
        migrationStatusStorageService.migrationDone(identifierName);
    }

    /**
     * Return the bound instance if it belongs to the given home, else creates new instance.
     * @return MarkerMigrationHelper.
     */
    public static MarkerMigrationHelper createFromArtifactoryHome(ArtifactoryHome artifactoryHome,
                                                                  JdbcHelper jdbcHelper) {
        // The check uses reference identity, not equals, so an equal but distinct home gets a new
        // helper. A newly created helper is not bound here.
        if (current != null && current.getArtifactoryHome() == artifactoryHome) {
            return current;
        }
        MigrationStatusDao migrationStatusDao = new MigrationStatusDao(jdbcHelper, artifactoryHome.getDBProperties());
        // HA setups get the server-id aware subclass, so only the node that inserted a marker will
        // resume it.
        if (artifactoryHome.isHaConfigured()) {
            return new HaMarkerMigrationHelper(new MigrationStatusStorageServiceImpl(migrationStatusDao), artifactoryHome);
        }
        return new MarkerMigrationHelper(new MigrationStatusStorageServiceImpl(migrationStatusDao), artifactoryHome);
    }

    public static void bind(MarkerMigrationHelper markerMigrationHelper) {
        current = markerMigrationHelper;
    }

    /**
     * Check if a migration should be executed. The migration must exist and must not be finished.
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     * @return true if migration should be executed.
     */
    public boolean shouldConvert(String identifierName) {
        MigrationStatus migrationStatus = this.findByUniqueIdentifier(identifierName);
        if (migrationStatus == null || isFinished(migrationStatus)) {
            // No marker or migration already finished, should not convert
            log.debug("");
            return false;
        }
        return true;
    }

    /**
     * Reset a marker (delete, if exists, and create a new entry).
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     */
    public void reset(String identifierName) {
        log.debug("Resenting migration '{}'.", identifierName);
        // Delete first so the new entry does not clash with the old one for the same identifier.
        // The insert is overridable, so in HA mode the reset entry records the current node's
        // server id. It also gets a fresh start time and is unfinished again.
        migrationStatusStorageService.delete(identifierName);
        insertMigrationOfIdentifier(identifierName);
    }

    /**
     * Any positive finished timestamp counts as done. Zero, as written on insert, means the
     * migration is still pending.
     */
    boolean isFinished(MigrationStatus migrationStatus) {
        return migrationStatus.getFinished() > 0;
    }

    public ArtifactoryHome getArtifactoryHome() {
        return artifactoryHome;
    }
}
