// Stand-in for the maker's library class org.jfrog.storage.wrapper.ResultSetProxy.
package org.jfrog.storage.wrapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

import lombok.experimental.Delegate;

/**
 * A result set that owns its statement and connection. Closing it closes the statement, undoes the
 * connection changes made for the query and releases the connection.
 */
public class ResultSetProxy implements ResultSet {

    /** Methods implemented here rather than delegated. */
    private interface OwnMethods {
        boolean next() throws SQLException;

        void close() throws SQLException;

        boolean isClosed() throws SQLException;
    }

    @Delegate(types = ResultSet.class, excludes = OwnMethods.class)
    private final ResultSet rs;
    private final DataSource dataSource;
    private final Connection con;
    private final Statement stmt;
    private final boolean resetIsolationLevel;
    private final boolean changedConnectionAutoCommit;
    private boolean closed;

    public ResultSetProxy(ResultSet rs, DataSource dataSource, Connection con, Statement stmt,
                          boolean resetIsolationLevel, String query, boolean isStreaming, String hint,
                          boolean changedConnectionAutoCommit) {
        this.rs = rs;
        this.dataSource = dataSource;
        this.con = con;
        this.stmt = stmt;
        this.resetIsolationLevel = resetIsolationLevel;
        this.changedConnectionAutoCommit = changedConnectionAutoCommit;
    }

    @Override
    public boolean next() throws SQLException {
        return rs.next();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Closes the result set and the statement, commits and turns auto-commit back on when it was
     * turned off for streaming, then resets the isolation level to READ_COMMITTED when it was
     * changed (in this order: the level cannot change inside an open transaction), and finally
     * releases the connection. The connection is released even when an earlier step fails; the
     * first failure is thrown.
     */
    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        SQLException failure = null;
        try {
            rs.close();
        } catch (SQLException e) {
            failure = e;
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                failure = first(failure, e);
            }
        }
        if (con != null) {
            if (changedConnectionAutoCommit) {
                try {
                    con.commit();
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    failure = first(failure, e);
                }
            }
            if (resetIsolationLevel) {
                try {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                } catch (SQLException e) {
                    failure = first(failure, e);
                }
            }
            DataSourceUtils.releaseConnection(con, dataSource);
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static SQLException first(SQLException existing, SQLException next) {
        if (existing == null) {
            return next;
        }
        existing.addSuppressed(next);
        return existing;
    }
}
