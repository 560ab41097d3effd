package org.talleto.storage.db.fs.model;

import java.io.Serializable;

/**
 * Metadata download statistics
 *
 */
public record MetadataStats(long downloadCount, long lastDownloaded, long remoteLastDownloaded,
                            boolean force) implements Serializable {
}
