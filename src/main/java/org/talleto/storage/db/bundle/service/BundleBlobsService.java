/*
 * Contract for fetching the stored blob data of a bundle identified by name, version and type; the
 * result may be null, so callers must check it.
 */
package org.talleto.storage.db.bundle.service;

import jakarta.annotation.Nullable;

import lombok.NonNull;

import org.talleto.bundle.BundleType;
import org.talleto.storage.db.bundle.model.DBBundleBlobsResult;

public interface BundleBlobsService {

    @Nullable
    DBBundleBlobsResult getBundleBlobData(@NonNull String bundleName,
                                          @NonNull String bundleVersion, @NonNull BundleType bundleType);
}
