package org.talleto.federation;

import java.sql.SQLException;
import java.util.List;

/**
 * The virtual/child repository key pairs whose dangling-reference cleanup was deferred.
 */
public interface DeferredDanglingRefCleanupDao {

    /**
     * Records the pair, or refreshes its modification time when it is recorded already.
     */
    void upsert(String virtualRepoKey, String childRepoKey) throws SQLException;

    void delete(String virtualRepoKey, String childRepoKey) throws SQLException;

    List<DeferredDanglingRefEntry> findAll() throws SQLException;

    record DeferredDanglingRefEntry(String virtualRepoKey, String childRepoKey) {
    }
}
