/*
 * Maps each cache column constant to its lowercase snake_case database column name, which toString
 * returns.
 */
package org.talleto.storage.db.hqc.enums;

public enum HeavyQueryCacheFields {
    ID("id"),
    CACHE_KEY("cache_key"),
    CACHE_TIME("cache_time"),
    EXPIRY_TIME("expiry_time"),
    DATA("data");

    HeavyQueryCacheFields(String value) {
        this.value = value;
    }

    private final String value;

    @Override
    public String toString() {
        return value;
    }
}
