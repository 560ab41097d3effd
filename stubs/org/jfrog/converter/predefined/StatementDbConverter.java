// Stand-in for the maker's library class org.jfrog.converter.predefined.StatementDbConverter.
package org.jfrog.converter.predefined;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.BiPredicate;

import org.jfrog.converter.AbstractDbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;

/**
 * Runs one SQL statement as given.
 */
public class StatementDbConverter extends AbstractDbConverter {

    private final String sql;

    @SafeVarargs
    public StatementDbConverter(String sql, String description, BiPredicate<Connection, DbType>... conditions) {
        super(description, conditions);
        this.sql = sql;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        try (Statement statement = context.getConnection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new DbConverterExecutionException("Statement failed: " + sql + ": " + e.getMessage(), e);
        }
    }
}
