/*
 * Persists deferred cleanup entries as virtual/child repository key pairs with millisecond created
 * and modified stamps. upsert runs an UPDATE first and issues an INSERT only when no row matched.
 * delete removes rows by the key pair, and findAll reads back every pair. Each call runs one or
 * two statements through the shared jdbc helper from the base DAO.
 */
package org.talleto.storage.db.federation.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.federation.DeferredDanglingRefCleanupDao;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO implementation for the {@code virtual_repo_dangling_refs} table, which holds
 * virtual/child repository key pairs whose cleanup has been deferred.
 *
 * @see DeferredDanglingRefCleanupDao
 */
@Repository
@Slf4j
public class DeferredDanglingRefCleanupDaoImpl extends BaseDao implements DeferredDanglingRefCleanupDao {

    private static final String TABLE = "virtual_repo_dangling_refs";

    /**
     * On insert, created and modified both receive the same timestamp.
     */
    private static final String INSERT_SQL =
            "INSERT INTO " + TABLE
            + " (virtual_repo_key, child_repo_key, created, modified)"
            + " VALUES (?, ?, ?, ?)";

    /**
     * Touches only modified, so a refreshed row keeps its original created value.
     */
    private static final String UPDATE_MODIFIED_SQL =
            "UPDATE " + TABLE
            + " SET modified = ?"
            + " WHERE virtual_repo_key = ? AND child_repo_key = ?";

    private static final String DELETE_SQL =
            "DELETE FROM " + TABLE
            + " WHERE virtual_repo_key = ? AND child_repo_key = ?";

    /**
     * Reads only the key columns; the timestamps are not returned to callers.
     */
    private static final String SELECT_ALL_SQL =
            "SELECT virtual_repo_key, child_repo_key"
            + " FROM " + TABLE;

    @Autowired
    public DeferredDanglingRefCleanupDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Refresh {@code modified} on an existing row, or insert a fresh row if none exists. The
     * fallback INSERT may race under concurrent same-key callers.
     */
    @Override
    public void upsert(String virtualRepoKey, String childRepoKey) throws SQLException {
        // One timestamp serves both statements, so an inserted row has created equal to modified.
        long now = System.currentTimeMillis();
        int updated = jdbcHelper.executeUpdate(
                UPDATE_MODIFIED_SQL, now, virtualRepoKey, childRepoKey);
        // An update count of zero means no row matched the pair, which is the only case that
        // triggers the INSERT.
        if (updated == 0) {
            jdbcHelper.executeUpdate(INSERT_SQL, virtualRepoKey, childRepoKey, now, now);
        }
    }

    /**
     * Remove the row(s) for the given virtual/child repository key pair.
     */
    @Override
    public void delete(String virtualRepoKey, String childRepoKey) throws SQLException {
        // Deleting a pair that has no row affects nothing and raises no error.
        jdbcHelper.executeUpdate(DELETE_SQL, virtualRepoKey, childRepoKey);
    }

    @Override
    public List<DeferredDanglingRefEntry> findAll() throws SQLException {
        List<DeferredDanglingRefEntry> result = new ArrayList<>();
        // Try-with-resources closes the result set even if reading a row fails; an empty table
        // yields an empty list, not null.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_ALL_SQL)) {
            while (rs.next()) {
                result.add(new DeferredDanglingRefEntry(
                        rs.getString("virtual_repo_key"),
                        rs.getString("child_repo_key")));
            }
        }
        return result;
    }

}
