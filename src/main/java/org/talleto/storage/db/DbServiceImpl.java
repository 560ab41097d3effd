package org.talleto.storage.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jfrog.storage.DbType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * Hands out ids from the {@code general} row of {@code unique_ids}, whose {@code current_id} is the last id given.
 */
@Service
public class DbServiceImpl implements DbService {

    private static final String NEXT_ID_SQL =
            "UPDATE unique_ids SET current_id = current_id + 1 WHERE index_type = ? RETURNING current_id";
    private static final String GENERAL_INDEX_TYPE = "general";

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final DbType dbType;

    @Autowired
    public DbServiceImpl(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbProperties.getDbType();
    }

    /**
     * Runs on a connection of its own in auto-commit, so the id row is not kept locked until the caller's transaction
     * ends, and an id is not given twice when that transaction rolls back.
     */
    @Override
    public long nextId() {
        try (Connection con = jdbcHelper.getDataSource().getConnection();
             PreparedStatement stmt = con.prepareStatement(NEXT_ID_SQL)) {
            stmt.setString(1, GENERAL_INDEX_TYPE);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new StorageException("No '" + GENERAL_INDEX_TYPE + "' row in unique_ids");
                }
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to get the next id: " + e.getMessage(), e);
        }
    }

    @Override
    public DbType getDatabaseType() {
        return dbType;
    }
}
