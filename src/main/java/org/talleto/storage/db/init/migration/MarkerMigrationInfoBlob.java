/*
 * Holds the server id stored with a marker migration. Snake-case naming writes serverId as
 * server_id in JSON, and getModel, which returns the runtime class, is left out of serialization.
 */
package org.talleto.storage.db.init.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.storage.db.init.migration.model.MigrationInfoBlob;

@Data
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class MarkerMigrationInfoBlob implements MigrationInfoBlob {
    private String serverId;

    public MarkerMigrationInfoBlob(String serverId) {
        this.serverId = serverId;
    }

    @JsonIgnore
    @Override
    public Class getModel() {
        return  this.getClass();
    }
}
