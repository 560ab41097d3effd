package org.talleto.api.blob.infos;

import java.util.List;

/**
 * The stored blob infos, one per binary checksum.
 */
public interface BlobInfosDBService {

    /**
     * Deletes the blob infos of the checksums; checksums without one are skipped.
     */
    void deleteBlobInfos(List<String> checksums);
}
