/*
 * Read-only view of a folder's total size and file count.
 */
package org.talleto.storage.db.fs.entity;

public interface FolderSummaryNodeInfo {

    long getFolderSize();

    long getFileCount();

}
