/*
 * Domain-side view of a migration run, holding the info blob as a typed object rather than bytes.
 */
package org.talleto.storage.db.init.migration.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MigrationStatus {

    private String identifier;
    private long started;
    private long finished;
    private MigrationInfoBlob migrationInfoBlob;

    public boolean isFinished() {
        // A finish time of zero means the migration has not completed; any other value counts as
        // finished.
        return finished != 0;
    }
}
