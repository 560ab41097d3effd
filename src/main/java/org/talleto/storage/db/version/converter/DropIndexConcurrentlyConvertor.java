/*
 * Drops one named index with PostgreSQL's DROP INDEX CONCURRENTLY IF EXISTS, on the connection the
 * converter context supplies. A missing index is therefore no error. Any SQL failure is logged
 * with its message and rethrown as a converter execution failure, which carries the cause.
 */
package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.AbstractDbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;

/**
 * Drops an index with DROP INDEX CONCURRENTLY, which does not block writes to the table. It must run in auto-commit.
 */
@Slf4j
public class DropIndexConcurrentlyConvertor extends AbstractDbConverter {

    private final String indexName;

    @SafeVarargs
    public DropIndexConcurrentlyConvertor(String indexName, String tableName, List<String> columns,
            BiPredicate<Connection, DbType>... conditions) {
        super("Dropping index: " + indexName + " of " + tableName + " concurrently.", conditions);
        this.indexName = indexName;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        try (Statement statement = context.getConnection().createStatement()) {
            // IF EXISTS lets a rerun succeed after the index is already gone.
            statement.execute("DROP INDEX CONCURRENTLY IF EXISTS " + indexName);
        } catch (SQLException e) {
            log.error("Could not drop index {} concurrently: {}", indexName, e.getMessage());
            throw new DbConverterExecutionException("Could not convert DB: DROP INDEX CONCURRENTLY " + indexName, e);
        }
    }
}
