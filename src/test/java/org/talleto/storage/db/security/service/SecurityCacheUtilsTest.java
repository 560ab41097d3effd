/*
 * Checks the static cache helpers. Keys are stored and looked up in lower case, so "Alice",
 * "ALICE" and "aLiCe" all reach one entry. Blank identifiers are not stored, read or invalidated.
 * Each test builds its own unbounded Guava cache, so the tests share no state.
 */
package org.talleto.storage.db.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;

class SecurityCacheUtilsTest extends StorageTestBase {

    @Test
    void putGetAndInvalidateIgnoreCase() {
        Cache<String, Long> cache = CacheBuilder.newBuilder().build();
        SecurityCacheUtils.putInCache("Alice", cache, 42L);
        assertEquals(42L, cache.getIfPresent("alice"));
        assertEquals(42L, SecurityCacheUtils.getFromCache("ALICE", cache));
        SecurityCacheUtils.invalidateFromCache("aLiCe", cache);
        assertNull(SecurityCacheUtils.getFromCache("alice", cache));
    }

    @Test
    void blankIdentifiersAreIgnored() {
        Cache<String, Long> cache = CacheBuilder.newBuilder().build();
        SecurityCacheUtils.putInCache(" ", cache, 1L);
        assertEquals(0, cache.size());
        // The blank key is put straight into the cache so the next two calls can show that get and
        // invalidate pass over it rather than miss it: the entry is still there afterwards.
        cache.put(" ", 2L);
        assertNull(SecurityCacheUtils.getFromCache(" ", cache));
        SecurityCacheUtils.invalidateFromCache(" ", cache);
        assertEquals(2L, cache.getIfPresent(" "));
    }
}
