package org.talleto.storage.db;

import java.sql.SQLException;

import org.jfrog.config.db.DbChannel;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds a transactional update to the plain DbChannel operations.
 */
public interface DBChannelService extends DbChannel {

    /**
     * Executes the given update statement with its arguments inside a transaction.
     */
    @Transactional
    int executeUpdateInternal(String sql, Object... args) throws SQLException;
}
