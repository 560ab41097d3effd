/*
 * Holds an index's size together with its table's name, size and row count; equals and hashCode
 * compare only the index name, so two entries for one index match whatever their sizes.
 */
package org.talleto.storage.db.postgresql.entity;

import java.util.Objects;

public record IndexSizeEntity(
        String indexName,
        long indexSize,
        String tableName,
        long tableSize,
        long tableRows
) {
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        IndexSizeEntity indexSizeEntity = (IndexSizeEntity) o;
        return Objects.equals(indexName, indexSizeEntity.indexName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(indexName);
    }
}
