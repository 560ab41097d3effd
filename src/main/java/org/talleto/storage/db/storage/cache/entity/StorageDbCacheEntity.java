package org.talleto.storage.db.storage.cache.entity;

import lombok.Builder;

/**
 * DTO record that represents a row of the storage DB cache.
 */
@Builder(toBuilder = true)
public record StorageDbCacheEntity(long id, String key, String type, String value, long calculationTimestamp) {
}
