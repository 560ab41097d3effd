/*
 * Tests the marker helper that records in migration_status whether a conversion, named by a
 * prefixed identifier, still has to run. The first test walks one marker through insert, finish
 * and reset. The second turns on HA so the factory builds the HA helper, which stores the
 * inserting server's id in the row's info blob and lets only that server resume. The finally
 * blocks delete the marker and clear the properties, so later tests start without them.
 */
package org.talleto.storage.db.init.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.talleto.storage.db.init.migration.service.MigrationStatusStorageService;

class MarkerMigrationTest extends StorageTestBase {

    private static final String ID = MarkerMigrationHelper.IDENTIFIER_PREFIX + "test";

    @Test
    void markerIsInsertedFinishedAndReset() {
        MigrationStatusStorageService service = bean(MigrationStatusStorageService.class);
        MarkerMigrationHelper helper = new MarkerMigrationHelper(service, ArtifactoryHome.get());
        try {
            // With no row yet there is nothing to convert.
            assertFalse(helper.shouldConvert(ID));
            helper.insertMigrationOfIdentifier(ID);
            assertTrue(helper.shouldConvert(ID));
            // Only identifiers that have an unfinished row come back, so "other", which has no
            // row, is dropped.
            assertEquals(List.of(ID), helper.getUnfinished(List.of(ID, "other")).stream()
                    .map(MigrationStatus::getIdentifier).toList());
            helper.finish(ID);
            assertFalse(helper.shouldConvert(ID));
            // A finished marker is no longer returned as unfinished.
            assertTrue(helper.getUnfinished(List.of(ID)).isEmpty());
            helper.reset(ID);
            assertTrue(helper.shouldConvert(ID));
            // reset puts finished back to 0, which makes the marker pending again.
            assertEquals(0, helper.findByUniqueIdentifier(ID).getFinished());
        } finally {
            service.delete(ID);
        }
    }

    @Test
    void haMarkerIsResumedOnlyByTheServerThatInsertedIt() throws Exception {
        MigrationStatusStorageService service = bean(MigrationStatusStorageService.class);
        // With HA configured, createFromArtifactoryHome returns the HA variant.
        System.setProperty(ConstantValues.haConfigured.getPropertyName(), "true");
        try {
            MarkerMigrationHelper helper = MarkerMigrationHelper.createFromArtifactoryHome(ArtifactoryHome.get(),
                    bean(JdbcHelper.class));
            assertTrue(helper instanceof HaMarkerMigrationHelper);
            helper.insertMigrationOfIdentifier(ID);
            // convert_from decodes the blob as UTF8 text, so the row can be matched against the
            // JSON naming this server, node1.
            assertEquals(1, bean(JdbcHelper.class).executeSelectCount("SELECT count(*) FROM migration_status "
                    + "WHERE identifier = ? AND convert_from(migration_info_blob, 'UTF8') = ?", ID,
                    "{\"server_id\":\"node1\"}"));
            assertTrue(helper.shouldConvert(ID));
            // With a different node id, the same helper refuses the marker, because it compares
            // the stored id with the current server's id.
            System.setProperty("artifactory.node.id", "node2");
            assertFalse(helper.shouldConvert(ID));

            service.delete(ID);
            // A marker written by the plain helper makes the HA helper throw IllegalStateException
            // rather than answer.
            new MarkerMigrationHelper(service, ArtifactoryHome.get()).insertMigrationOfIdentifier(ID);
            assertThrows(IllegalStateException.class, () -> helper.shouldConvert(ID));
        } finally {
            System.clearProperty(ConstantValues.haConfigured.getPropertyName());
            System.clearProperty("artifactory.node.id");
            service.delete(ID);
        }
    }
}
