/*
 * Spring service that forwards artifact bundle lookups to ArtifactBundlesDao and turns each
 * checked SQLException into an unchecked StorageException, keeping the original exception as its
 * cause. The constructor-injected DAO is its only state. Results, including a null bundle, pass
 * through unchanged, so callers never handle SQL exceptions directly.
 */
package org.talleto.storage.db.bundle.service;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.bundle.BundleType;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ArtifactBundlesServiceImpl implements ArtifactBundlesService {

    private final ArtifactBundlesDao artifactBundlesDao;

    @Autowired
    public ArtifactBundlesServiceImpl(@NonNull ArtifactBundlesDao artifactBundlesDao) {
        this.artifactBundlesDao = artifactBundlesDao;
    }

    @Nullable
    @Override
    public DBArtifactsBundle getArtifactsBundle(@NonNull String bundleName,
                                                @NonNull String bundleVersion,
                                                @NonNull BundleType source) {
        // A null from the DAO is returned as is; only SQL failures become StorageException, e.g.
        // name "core" and version "1.2" give the message "Error while getting artifacts bundle for
        // core/1.2".
        try {
            return artifactBundlesDao.getArtifactsBundle(bundleName, bundleVersion, source);
        } catch (SQLException e) {
            String errorMessage = String.format("Error while getting artifacts bundle for %s/%s",
                    bundleName, bundleVersion);
            throw new StorageException(errorMessage, e);
        }
    }

    @NonNull
    @Override
    public List<BundleNode> getBundleNodes(long artifactsBundleId) {
        // The list comes straight from the DAO; on failure the id goes into the message, e.g. 42
        // yields "Error while getting bundle nodes for 42".
        try {
            return artifactBundlesDao.getBundleNodes(artifactsBundleId);
        } catch (SQLException e) {
            String errorMessage = String.format("Error while getting bundle nodes for %d",
                    artifactsBundleId);
            throw new StorageException(errorMessage, e);
        }
    }
}
