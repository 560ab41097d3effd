/*
 * Spring service that delegates bundle blob lookups to BundleBlobsDao. Any SQLException is
 * rethrown as an unchecked StorageException with the bundle name and version in its message and
 * the original exception as its cause.
 */
package org.talleto.storage.db.bundle.service;

import jakarta.annotation.Nullable;

import java.sql.SQLException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.bundle.BundleType;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.bundle.dao.BundleBlobsDao;
import org.talleto.storage.db.bundle.model.DBBundleBlobsResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BundleBlobsServiceImpl implements BundleBlobsService {

    private final BundleBlobsDao bundleBlobsDao;

    @Autowired
    public BundleBlobsServiceImpl(@NonNull BundleBlobsDao bundleBlobsDao) {
        this.bundleBlobsDao = bundleBlobsDao;
    }

    @Nullable
    @Override
    public DBBundleBlobsResult getBundleBlobData(@NonNull String bundleName,
                                                 @NonNull String bundleVersion, @NonNull BundleType bundleType) {
        // A null from the DAO passes straight through; only SQL errors are converted, so callers
        // need no checked-exception handling.
        try {
            return bundleBlobsDao.getBundleBlobData(bundleName, bundleVersion, bundleType);
        } catch (SQLException e) {
            String errorMessage = String.format("Error while getting bundle blob data for %s/%s",
                    bundleName, bundleVersion);
            throw new StorageException(errorMessage, e);
        }
    }
}
