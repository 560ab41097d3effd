package org.talleto.storage.db.util.limit;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

/**
 * A result set that gives at most {@code limit} rows: past the limit it ends the rows (truncate) or, when
 * {@code toBlock}, refuses with an SQLException.
 */
@Slf4j
public class LimitedResultSet implements ResultSet {

    private interface Next {
        boolean next() throws SQLException;
    }

    @Delegate(excludes = Next.class)
    private final ResultSet delegate;
    private final int limit;
    private final boolean toBlock;
    private final String query;
    private int rows;

    public LimitedResultSet(ResultSet delegate, int limit, boolean toBlock, String query) {
        this.delegate = delegate;
        this.limit = limit;
        this.toBlock = toBlock;
        this.query = query;
    }

    @Override
    public boolean next() throws SQLException {
        if (rows < limit) {
            if (delegate.next()) {
                rows++;
                return true;
            }
            return false;
        }
        if (!delegate.next()) {
            return false;
        }
        if (toBlock) {
            throw new SQLException("Query result exceeds the limit of " + limit + " rows: " + query);
        }
        log.warn("Query result truncated at the limit of {} rows: {}", limit, query);
        return false;
    }
}
