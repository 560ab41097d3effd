/*
 * Deletes rows of blob_infos by checksum, batched in groups of the configured bulk size, and wraps
 * SQL failures in StorageException.
 */
package org.talleto.storage.db.binstore.service;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.blob.infos.BlobInfosDBService;
import org.talleto.common.ConstantValues;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

import com.google.common.collect.Lists;

/**
 * The blob infos in {@code blob_infos}.
 */
@Service
public class BlobInfosDBServiceImpl implements BlobInfosDBService {

    private static final String DELETE_BY_CHECKSUMS = "DELETE FROM blob_infos WHERE checksum IN (#)";

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Autowired
    public BlobInfosDBServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * One statement per {@code dbOperationsBulkSize} checksums.
     */
    @Override
    public void deleteBlobInfos(List<String> checksums) {
        try {
            // Guava partitioning: an empty list runs no statement, and 2500 checksums with a bulk
            // size of 1000 run three deletes of 1000, 1000 and 500. A bulk size of zero or less
            // makes partition throw IllegalArgumentException.
            for (List<String> partition : Lists.partition(checksums, ConstantValues.dbOperationsBulkSize.getInt())) {
                jdbcHelper.executeUpdate(DELETE_BY_CHECKSUMS, partition);
            }
        } catch (SQLException e) {
            // Partitions deleted before the failure are not undone here.
            throw new StorageException("Failed to delete blob infos: " + e.getMessage(), e);
        }
    }
}
