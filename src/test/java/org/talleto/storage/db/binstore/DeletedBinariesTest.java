/*
 * Checks that publishing a DeletedBinariesEvent deletes the blob_infos rows of the listed
 * checksums, leaving others untouched and ignoring checksums with no row (zz).
 */
package org.talleto.storage.db.binstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jfrog.storage.events.DeletedBinariesEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class DeletedBinariesTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        // Clears the table after each test, since the database is shared.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM blob_infos");
    }

    @Test
    void publishedDeletionDeletesTheBlobInfos() throws Exception {
        ArtifactoryJdbcHelper jdbcHelper = bean(ArtifactoryJdbcHelper.class);
        for (String checksum : List.of("aa", "bb", "cc")) {
            jdbcHelper.executeUpdate("INSERT INTO blob_infos (checksum, blob_info) VALUES (?, ?)", checksum, "{}");
        }
        // The query right after relies on the handler having finished by the time publishEvent
        // returns.
        context().publishEvent(new DeletedBinariesEvent(this, List.of("aa", "cc", "zz")));
        List<String> left = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT checksum FROM blob_infos")) {
            while (rs.next()) {
                left.add(rs.getString(1));
            }
        }
        assertEquals(List.of("bb"), left);
    }
}
