/*
 * Persistence-side record of one migration run: identifier, start and finish times, and its info
 * blob held as raw bytes.
 */
package org.talleto.storage.db.init.migration.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DbMigrationStatus {

    private String identifier;
    private long started;
    private long finished;
    private byte[] migrationInfoBlob;
}
