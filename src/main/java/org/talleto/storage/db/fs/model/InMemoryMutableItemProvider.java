/*
 * Supplies a mutable database-backed file or folder built from an already-loaded in-memory item,
 * carrying over its id, info and properties along with the original info and properties passed in.
 * The constructor hands the repository, path and both vaults to DbFsItemProvider and checks that
 * the item belongs to the given repository. fetchMutableVfsItem then creates ancestors, wraps the
 * item and records it on the lock entry.
 */
package org.talleto.storage.db.fs.model;

import jakarta.annotation.Nullable;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.fs.FileInfo;
import org.talleto.fs.FolderInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.lock.FsItemLockEntry;
import org.talleto.storage.fs.lock.FsItemsVault;
import org.talleto.storage.fs.repo.StoringRepo;

/**
 * An item model provider that uses regular in-memory mutable item.
 *
 */
public class InMemoryMutableItemProvider extends DbFsItemProvider {

    private final VfsItem<?> vfsItem;
    private final StoringRepo storingRepo;
    private final Properties originalProperties;
    private final ItemInfo originalItemInfo;

    InMemoryMutableItemProvider(StoringRepo storingRepo,
            VfsItem<?> vfsItem,
            FsItemsVault fileVault,
            FsItemsVault folderVault,
            ItemInfo originalItemInfo,
            Properties originalProperties) {
        super(storingRepo, vfsItem.getRepoPath(), fileVault, folderVault);
        this.originalProperties = originalProperties;
        this.originalItemInfo = originalItemInfo;
        // The item's repo key must equal storingRepo's key; a mismatch throws before any of the
        // fields below are set.
        if (!storingRepo.getKey().equals(vfsItem.getRepoPath().getRepoKey())) {
            throw new IllegalArgumentException(
                    "Attempt to lock '" + vfsItem.getRepoPath() + "' with repository '" + storingRepo.getKey());
        }
        this.storingRepo = storingRepo;
        this.vfsItem = vfsItem;
    }

    @Nullable
    @Override
    protected MutableVfsItem<?> fetchMutableVfsItem(RepoPath repoPath, FsItemLockEntry lockEntry) {
        try {
            // Ancestor folders are created first; a RepoRejectException there is rethrown as
            // IllegalArgumentException, so no mutable item is built or registered.
            createAncestors();
        } catch (RepoRejectException e) {
            throw new IllegalArgumentException("Could not create file system item " + e.getMessage(), e);
        }
        MutableVfsItem<?> mutableItem;
        // The folder flag picks both the wrapper type and the cast of getInfo, so a folder must
        // carry a FolderInfo and a file a FileInfo.
        if (vfsItem.isFolder()) {
            mutableItem = new DbMutableFolder(storingRepo, vfsItem.getId(),
                    (FolderInfo) vfsItem.getInfo(), originalItemInfo, originalProperties, vfsItem.getProperties());
        } else {
            mutableItem = new DbMutableFile(storingRepo, vfsItem.getId(),
                    (FileInfo) vfsItem.getInfo(), originalItemInfo, originalProperties, vfsItem.getProperties());
        }
        // Ties the new item to lockEntry as its write item before returning it.
        lockEntry.setWriteFsItem(mutableItem);
        return mutableItem;
    }
}
