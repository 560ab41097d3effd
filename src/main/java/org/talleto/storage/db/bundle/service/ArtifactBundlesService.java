/*
 * Lookup contract for artifact bundles: one call finds a bundle by name, version and bundle type,
 * the other lists the nodes of a bundle by its numeric id.
 */
package org.talleto.storage.db.bundle.service;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;

import org.talleto.bundle.BundleType;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;

public interface ArtifactBundlesService {

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    DBArtifactsBundle getArtifactsBundle(@NonNull String bundleName,
                                         @NonNull String bundleVersion, @NonNull BundleType source);

    @NonNull
    List<BundleNode> getBundleNodes(long artifactsBundleId);
}
