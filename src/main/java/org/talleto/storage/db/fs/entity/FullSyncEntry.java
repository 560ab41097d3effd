/*
 * One node entry for a full sync, serializable and written by Jackson with nodeId hidden and sha2
 * and props renamed. The builder adds props one at a time through prop.
 */
package org.talleto.storage.db.fs.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Singular;

import org.talleto.aql.model.AqlItemTypeEnum;

@Builder
public record FullSyncEntry(
        @JsonIgnore
        long nodeId,
        AqlItemTypeEnum type,
        String repo,
        String path,
        String name,
        short depth,
        String modified,
        @JsonProperty("sha256")
        String sha2,
        @JsonProperty("item.infos")
        @Singular("prop") List<FullSyncProps> props
) implements Serializable {

    @JsonIgnore
    public static FullSyncEntry EOF_MARKER = FullSyncEntry.builder().nodeId(-1).build();

    @JsonIgnore
    public boolean isEofMarker() {
        return nodeId == -1;
    }

}
