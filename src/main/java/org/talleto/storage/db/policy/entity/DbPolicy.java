/*
 * Immutable value for one stored policy row, built through a Lombok builder whose toBuilder lets
 * callers copy a row with some fields changed. The record replaces its generated toString, equals
 * and hashCode so that the config byte array is printed and compared by content rather than by
 * array identity.
 */
package org.talleto.storage.db.policy.entity;

import java.util.Arrays;
import java.util.Objects;

import lombok.Builder;

@Builder(toBuilder = true)
public record DbPolicy(
        String key,
        String type,
        String itemType,
        boolean enabled,
        long created,
        String createdBy,
        Long modified,
        String modifiedBy,
        String cronExp,
        String description,
        byte[] config
) {
    @Override
    public String toString() {
        // Arrays.toString prints the config bytes element by element, and a null config prints as
        // null.
        return "DbPolicy{" +
                "key='" + key + '\'' +
                ", type='" + type + '\'' +
                ", itemType='" + itemType + '\'' +
                ", enabled=" + enabled +
                ", created=" + created +
                ", createdBy='" + createdBy + '\'' +
                ", modified=" + modified +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", cronExp='" + cronExp + '\'' +
                ", description='" + description + '\'' +
                ", config=" + Arrays.toString(config) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DbPolicy dbPolicy = (DbPolicy) o;
        // Primitives compare with ==, while config goes through Arrays.equals. Two rows holding
        // equal bytes in separate arrays are therefore equal, and two null configs are equal too.
        return enabled == dbPolicy.enabled &&
                created == dbPolicy.created &&
                Objects.equals(key, dbPolicy.key) &&
                Objects.equals(type, dbPolicy.type) &&
                Objects.equals(itemType, dbPolicy.itemType) &&
                Objects.equals(createdBy, dbPolicy.createdBy) &&
                Objects.equals(modified, dbPolicy.modified) &&
                Objects.equals(modifiedBy, dbPolicy.modifiedBy) &&
                Objects.equals(cronExp, dbPolicy.cronExp) &&
                Objects.equals(description, dbPolicy.description) &&
                Arrays.equals(config, dbPolicy.config);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(key, type, itemType, enabled, created, createdBy, modified, modifiedBy, cronExp, description);
        // Mixes the content hash of config into the field hash in the usual 31-times way, which
        // keeps hashCode consistent with equals on array contents.
        result = 31 * result + Arrays.hashCode(config);
        return result;
    }
}
