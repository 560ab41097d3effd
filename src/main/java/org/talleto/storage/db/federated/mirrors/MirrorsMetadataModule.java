/*
 * Holds one cached metadata row (type, member URL, cache time and blob), with Lombok supplying the
 * accessors.
 */
package org.talleto.storage.db.federated.mirrors;

import java.util.Objects;

import lombok.Data;

@Data
public class MirrorsMetadataModule {
    private String type;
    private String url;
    private long cacheTime;
    private byte[] blob;

    /**
     * Equality uses type and URL only, so rows for the same pair with different times or blobs are
     * equal and collapse in a hash set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MirrorsMetadataModule that = (MirrorsMetadataModule) o;
        return Objects.equals(type, that.type) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, url);
    }
}
