/*
 * Immutable holder of a folder size and file count fixed at construction.
 */
package org.talleto.storage.db.fs.entity;

public class FolderSummaryNodeInfoImpl implements FolderSummaryNodeInfo {

    private final long folderSize;
    private final long filesCount;

    /**
     * Arguments come as count then size, the reverse of the field order, so swapping them silently
     * mixes the two values.
     */
    public FolderSummaryNodeInfoImpl(long filesCount, long folderSize) {
        this.folderSize = folderSize;
        this.filesCount = filesCount;
    }

    @Override
    public long getFolderSize() {
        return folderSize;
    }

    @Override
    public long getFileCount() {
        return filesCount;
    }
}
