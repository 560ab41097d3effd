package org.talleto.storage.db.binstore.service;

import java.util.List;

/**
 * Deletes the blob infos of deleted binaries.
 */
public interface DeleteBlobInfosWrapper {

    void deleteBlobInfosAsync(List<String> checksums);
}
