/*
 * Checks that the schema DAO reports sizes only for indexes that exist, each with its owning table
 * and, for storage_cache_pk, a positive byte size.
 */
package org.talleto.storage.db.postgresql.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.postgresql.entity.IndexSizeEntity;

class PgSchemaDaoTest extends StorageTestBase {

    @Test
    void returnsTheSizesOfExistingIndexes() throws SQLException {
        // Collecting into a map keyed by index name makes the result order irrelevant, and toMap
        // would throw on a repeated name, so each index must come back once.
        Map<String, IndexSizeEntity> sizes = bean(PgSchemaDao.class)
                .getIndexSizes(Set.of("storage_cache_pk", "system_states_uc_ts_idx", "no_such_idx")).stream()
                .collect(Collectors.toMap(IndexSizeEntity::indexName, Function.identity()));
        assertEquals(Set.of("storage_cache_pk", "system_states_uc_ts_idx"), sizes.keySet());
        assertEquals("storage_cache", sizes.get("storage_cache_pk").tableName());
        assertEquals("system_states", sizes.get("system_states_uc_ts_idx").tableName());
        assertTrue(sizes.get("storage_cache_pk").indexSize() > 0);
    }
}
