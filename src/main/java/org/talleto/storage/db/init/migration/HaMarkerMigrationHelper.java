package org.talleto.storage.db.init.migration;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.talleto.storage.db.init.migration.service.MigrationStatusStorageService;
import org.jfrog.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The helper class for marker based migrations. This class inherits from the default non-HA
 * marker helper, managing insert, get, reset, finish of a marker-based migration.
 * The difference between the inherited marker helper and the HA marker helper is that the first doesn't
 * check the migration's server-id.
 * Extra fields:
 * - server id: The server that executed the migration, optional (field is inside infoBlob json).
 */
public class HaMarkerMigrationHelper extends MarkerMigrationHelper {

    private static final Logger log = LoggerFactory.getLogger(MarkerMigrationHelper.class);

    HaMarkerMigrationHelper(MigrationStatusStorageService migrationStatusStorageService,
                            ArtifactoryHome artifactoryHome) {
        super(migrationStatusStorageService, artifactoryHome);
    }

    /**
     * Insert a migration marker that is not finished yet. will add server id to the entry.
     *
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     */
    @Override
    public void insertMigrationOfIdentifier(String identifierName) {
        log.debug("Insert Migration of identifier '{}'", identifierName);
        // Without HA node properties the id falls back to an empty string; shouldConvert uses the
        // same fallback, so the comparison stays consistent.
        String serverId = artifactoryHome.getHaNodeProperties() != null ? artifactoryHome.getHaNodeProperties().getServerId() : "";
        log.debug("Insert Migration of identifier '{}' with server id '{}'", identifierName, serverId);
        // A finished time of 0 marks the entry as pending; isFinished treats only positive values
        // as done.
        MigrationStatus migrationStatus = new MigrationStatus(identifierName, ClockUtils.epochMillis(), 0, new MarkerMigrationInfoBlob(serverId));
        migrationStatusStorageService.insertMigrationWithInfoBlob(migrationStatus);
    }

    /**
     * Get marker entry from db. will add infoBlob.
     *
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     * @return MigrationStatus containing (if exist) entry from db with additional infoBlob field.
     */
    @Override
    public MigrationStatus findByUniqueIdentifier(String identifierName) {
        log.debug("getting Migration of identifier '{}'", identifierName);
        // The blob is read as MarkerMigrationInfoBlob, which is what the cast in shouldConvert
        // relies on.
        return migrationStatusStorageService.findMigrationByIdWithInfoBlob(identifierName, MarkerMigrationInfoBlob.class);
    }

    /**
     * Check if a migration should be executed. The migration must not be finished and the current server must
     * be the same server that tried to execute the migration (relevant for HA).
     *
     * @param identifierName the id/name of the marker entry to be inserted,
     *                       must be unique for all markers and it's recommended to add MarkerMigrationHelper.IDENTIFIER_PREFIX
     * @return true if migration should be executed.
     */
    @Override
    public boolean shouldConvert(String identifierName) {
        MigrationStatus migrationStatus = this.findByUniqueIdentifier(identifierName);
        // Missing or finished markers are never rerun, whichever node asks.
        if (migrationStatus == null || isFinished(migrationStatus)) {
            log.debug("");
            return false;
        }
        String serverId = artifactoryHome.getHaNodeProperties() != null ? artifactoryHome.getHaNodeProperties().getServerId() : "";
        MarkerMigrationInfoBlob markerMigrationInfoBlob = (MarkerMigrationInfoBlob) migrationStatus.getMigrationInfoBlob();
        // A pending HA marker with no info blob cannot be tied to a node, so fail instead of
        // guessing who owns it.
        if (markerMigrationInfoBlob == null) {
            throw new IllegalStateException("Missing info blog of marker migration with identifier " + identifierName);
        }
        // Only the node that inserted the marker resumes it; other nodes skip it.
        // StringUtils.equals treats two nulls as equal.
        return StringUtils.equals(markerMigrationInfoBlob.getServerId(), serverId);
    }

}
