/*
 * Reads PostgreSQL catalog statistics for named indexes: each index's size, plus the size and
 * estimated row count of the table it belongs to. getIndexSizes fills the IN list with one
 * placeholder per name, binds the names as parameters, and maps each result row into an
 * IndexSizeEntity. A name with no entry in pg_stat_all_indexes produces no entity.
 */
package org.talleto.storage.db.postgresql.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.talleto.storage.db.postgresql.entity.IndexSizeEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PgSchemaDao extends BaseDao {

    /**
     * pg_relation_size returns sizes in bytes. reltuples is the planner's row estimate cast to
     * bigint, not an exact count. The %s receives only placeholders, never the names themselves.
     */
    private static final String PG_INDEX_SIZES_QUERY = """
            SELECT pgsai.indexrelname                 AS index_name,
                   pg_relation_size(pgsai.indexrelid) AS index_size,
                   pgsai.relname                      AS table_name,
                   pg_relation_size(pgsai.relid)      AS table_size,
                   pgc.reltuples::bigint              AS table_rows
            FROM pg_stat_all_indexes pgsai
                     JOIN pg_class pgc ON pgsai.relid = pgc.oid
            WHERE pgsai.indexrelname IN (%s);""";


    @Autowired
    public PgSchemaDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    public Set<IndexSizeEntity> getIndexSizes(Set<String> indexNames) throws SQLException {
        // For three names this yields ?,?,? and toArray below binds the names in the set's
        // iteration order, one per placeholder.
        String indexNamesIn = String.join(",", Collections.nCopies(indexNames.size(), "?"));
        String query = PG_INDEX_SIZES_QUERY.formatted(indexNamesIn);
        Set<IndexSizeEntity> indexSizes = new HashSet<>();
        try (ResultSet rs = jdbcHelper.executeSelect(query, indexNames.toArray())) {
            while (rs.next()) {
                String indexName = rs.getString("index_name");
                long indexSize = rs.getLong("index_size");
                String tableName = rs.getString("table_name");
                long tableSize = rs.getLong("table_size");
                long tableRows = rs.getLong("table_rows");

                IndexSizeEntity indexSizeEntity = new IndexSizeEntity(indexName, indexSize, tableName, tableSize, tableRows);
                indexSizes.add(indexSizeEntity);
            }
        }
        return indexSizes;
    }
}
