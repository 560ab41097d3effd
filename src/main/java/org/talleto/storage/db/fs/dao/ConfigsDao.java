/*
 * Reads, inserts and deletes configuration documents by name and modification time in table
 * configs, all through the shared JdbcHelper; data is written as a blob and read back as UTF-8
 * text.
 */
package org.talleto.storage.db.fs.dao;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jfrog.storage.wrapper.BlobWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;

/**
 * Named configuration documents in table {@code configs}.
 */
@Repository
public class ConfigsDao extends BaseDao {

    @Autowired
    public ConfigsDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    public List<String> loadConfigDataByPrefix(String prefix, long modifiedSinceMs) throws SQLException {
        List<String> result = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(
                "SELECT data FROM configs WHERE config_name LIKE ? AND last_modified >= ?",
                prefix.replace("_", "\\_").replace("%", "\\%") + "%", modifiedSinceMs)) {
            while (rs.next()) {
                // Decoded as UTF-8, matching the text createConfig stores.
                result.add(new String(rs.getBytes(1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    public int createConfig(String name, String data, long lastModified) throws SQLException {
        return jdbcHelper.executeUpdate("INSERT INTO configs (config_name, last_modified, data) VALUES (?, ?, ?)",
                name, lastModified, new BlobWrapper(data));
    }

    public int deleteConfig(String likePattern, long olderThanMs) throws SQLException {
        // The pattern is passed unescaped, so the caller's wildcards apply. The time bound is
        // strict, so a row modified exactly at olderThanMs stays.
        return jdbcHelper.executeUpdate("DELETE FROM configs WHERE config_name LIKE ? AND last_modified < ?",
                likePattern, olderThanMs);
    }
}
