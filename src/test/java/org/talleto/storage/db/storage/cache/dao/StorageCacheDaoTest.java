/*
 * Exercises the cache-row DAO against the test database: save, update by type and key, reads by
 * type and key or by type, counting, and three forms of delete (by age, by a set of keys, by one
 * key). Rows of two types are written so the tests can show that each delete is scoped to its
 * type, while size(null) counts rows of both types. After each test, every row of both types is
 * deleted by passing a null key, so no test sees rows left by another.
 */
package org.talleto.storage.db.storage.cache.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;

class StorageCacheDaoTest extends StorageTestBase {

    private static final String TYPE = "test-type";
    private static final String OTHER = "test-other";

    @AfterEach
    void cleanUp() {
        // The cast picks the single-key overload, and a null key deletes the whole type, as the
        // second test shows.
        bean(StorageCacheDao.class).delete(TYPE, (String) null);
        bean(StorageCacheDao.class).delete(OTHER, (String) null);
    }

    @Test
    void savesUpdatesReadsAndDeletesEntries() {
        StorageCacheDao dao = bean(StorageCacheDao.class);
        dao.save(entry(TYPE, "k1", "v1", 100));
        dao.save(entry(TYPE, "k2", "v2", 200));
        dao.save(entry(TYPE, "k3", "v3", 300));
        assertEquals(1, dao.update(entry(TYPE, "k1", "v1b", 150)));
        StorageDbCacheEntity k1 = dao.getByTypeAndKey(TYPE, "k1");
        assertEquals("v1b", k1.value());
        assertEquals(150, k1.calculationTimestamp());
        // entry() never sets an id, so a positive id here is one assigned when the row was saved.
        assertTrue(k1.id() > 0);
        assertEquals(Set.of("k1", "k2", "k3"),
                dao.getByType(TYPE).stream().map(StorageDbCacheEntity::key).collect(Collectors.toSet()));
        assertEquals(3, dao.size(TYPE));
        // With k1 at 150, k2 at 200 and k3 at 300, only rows strictly older than 200 go, which is
        // k1 alone.
        assertEquals(1, dao.delete(TYPE, 200L));
        // A key with no row is ignored, and the result counts only the rows actually removed.
        assertEquals(1, dao.delete(TYPE, Set.of("k2", "absent")));
        assertEquals(1, dao.delete(TYPE, "k3"));
        assertEquals(0, dao.size(TYPE));
    }

    @Test
    void missingRowsBoundariesAndTypeScopes() {
        StorageCacheDao dao = bean(StorageCacheDao.class);
        assertEquals(0, dao.update(entry(TYPE, "k", "v", 1)));
        assertNull(dao.getByTypeAndKey(TYPE, "k"));
        // An empty key set deletes nothing and returns 0.
        assertEquals(0, dao.delete(TYPE, Set.of()));
        dao.save(entry(TYPE, "old", "v", 999));
        dao.save(entry(TYPE, "edge", "v", 1000));
        dao.save(entry(OTHER, "old", "v", 1));
        assertEquals(3, dao.size(null));
        // Strictly older than since, and only of the given type.
        assertEquals(1, dao.delete(TYPE, 1000L));
        // The row at 999 is gone and the one at exactly 1000 is kept; OTHER's row at 1 survives
        // although it is older, because the delete is limited to TYPE.
        assertEquals("edge", dao.getByType(TYPE).get(0).key());
        assertEquals(1, dao.size(OTHER));
        // A null key deletes the whole type.
        dao.save(entry(TYPE, "more", "v", 5));
        assertEquals(2, dao.delete(TYPE, (String) null));
        assertEquals(1, dao.size(OTHER));
    }

    /**
     * Builds an unsaved entity with no id.
     */
    private static StorageDbCacheEntity entry(String type, String key, String value, long timestamp) {
        return StorageDbCacheEntity.builder().type(type).key(key).value(value).calculationTimestamp(timestamp).build();
    }
}
