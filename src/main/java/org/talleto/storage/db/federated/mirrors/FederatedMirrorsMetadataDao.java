/*
 * Stores and reads cached metadata blobs in the mirrors_metadata table, one row per metadata type
 * and member URL, each with a cache time. Writes are plain inserts through addMetadataForMember,
 * so replacing an entry means calling deleteCacheByTypeAndMember first. Reads either fetch one
 * fresh entry for a type and URL or load every row. All SQL goes through the injected jdbc helper,
 * with values passed as bound parameters.
 */
package org.talleto.storage.db.federated.mirrors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class FederatedMirrorsMetadataDao {

    protected final ArtifactoryJdbcHelper jdbcHelper;
    private final String TABLE_NAME = "mirrors_metadata";

    @Autowired
    public FederatedMirrorsMetadataDao(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * Only rows whose cache_time is at or after time qualify, so the caller passes the oldest time
     * it will still accept. With no match, the returned module is empty (null type, url and blob,
     * cacheTime 0) rather than null. When several rows match, only the first one the database
     * returns is used.
     */
    public MirrorsMetadataModule getDbCacheForType(String type, String url, long time) throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect("SELECT * FROM " + TABLE_NAME +
                " WHERE metadata_type = ? AND member_url = ? AND cache_time >= ?", type, url, time)) {
            MirrorsMetadataModule mirrorsMetadataModule = new MirrorsMetadataModule();
            if (resultSet.next()) {
                mirrorsMetadataModule.setType(resultSet.getString("metadata_type"));
                mirrorsMetadataModule.setUrl(resultSet.getString("member_url"));
                mirrorsMetadataModule.setCacheTime(resultSet.getLong("cache_time"));
                mirrorsMetadataModule.setBlob(resultSet.getBytes("metadata_blob"));
            }
            return mirrorsMetadataModule;
        }
    }

    /**
     * Each row's blob is read too, so memory use grows with the whole table.
     */
    public List<MirrorsMetadataModule> getAllMembers() throws SQLException {
        List<MirrorsMetadataModule> membersUrls = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect("SELECT * FROM " + TABLE_NAME)) {
            while (resultSet.next()) {
                MirrorsMetadataModule mirrorsMetadataModule = new MirrorsMetadataModule();
                mirrorsMetadataModule.setType(resultSet.getString("metadata_type"));
                mirrorsMetadataModule.setUrl(resultSet.getString("member_url"));
                mirrorsMetadataModule.setCacheTime(resultSet.getLong("cache_time"));
                mirrorsMetadataModule.setBlob(resultSet.getBytes("metadata_blob"));
                membersUrls.add(mirrorsMetadataModule);
            }
        }
        return membersUrls;
    }

    public void deleteCacheByTypeAndMember(String type, String memberUrl) throws SQLException {
        jdbcHelper.executeUpdate("DELETE FROM " + TABLE_NAME + " WHERE metadata_type = ? AND member_url = ?", type, memberUrl);
    }

    public void addMetadataForMember(String type, String memberUrl, long time, byte[] blob) throws SQLException {
        jdbcHelper.executeUpdate("INSERT into " + TABLE_NAME +
                " (metadata_type, member_url, cache_time, metadata_blob) VALUES (?, ?, ?, ?)", type, memberUrl, time, blob);
    }

    public void deleteAllMembers() throws SQLException {
        jdbcHelper.executeUpdate("DELETE FROM " + TABLE_NAME);
    }
}
