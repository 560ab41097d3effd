/*
 * Collects storage events during one storage transaction and writes them just before commit.
 * Updated files record their original info and deleted files record theirs, each as a delete
 * event, and only when gcEventsCleanupEnabled is on. If appending succeeds and the transaction
 * commits, the storage events trigger is scheduled afterwards. A failed append is logged and does
 * not block the commit.
 */
package org.talleto.storage.db.binstore.service.cleanup.events;

import com.google.common.collect.Sets;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventsService;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventsTriggerService;
import org.talleto.storage.db.fs.model.DbMutableFile;
import org.talleto.storage.event.EventServiceBase;
import org.talleto.storage.tx.SessionEventHandler;
import org.talleto.storage.tx.SessionResourceAdapter;

@Slf4j
public class StorageEventsSessionResource extends SessionResourceAdapter implements SessionEventHandler {
    /**
     * The linked set drops duplicate events and keeps them in the order they were added.
     */
    private final Set<StorageEventInfo> storageEvents = Sets.newLinkedHashSet();
    /**
     * Set only after a successful append, and it gates the trigger in afterCompletion.
     */
    private boolean shouldTriggerQ = false;

    /**
     * Exceptions are logged and swallowed, so the transaction still commits without the events,
     * and no trigger follows.
     */
    public void beforeCommit() {
        EventServiceBase<StorageEventInfo> eventsService =
                (EventServiceBase) ContextHelper.get().beanForType(StorageEventsService.class);
        if (!storageEvents.isEmpty()) {
            try {
                eventsService.appendEvents(storageEvents.stream().toList());
                shouldTriggerQ = true;
            } catch (Exception e) {
                log.error("Failed to append new storage events {}", e.getMessage());
                log.debug("", e);
            }
        }
    }

    public void afterCompletion(boolean commit) {
        // Rolled-back transactions and failed appends do not schedule the trigger.
        if (commit && shouldTriggerQ) {
            StorageEventsTriggerService storageEventsTrigger =
                    ContextHelper.get().beanForType(StorageEventsTriggerService.class);
            storageEventsTrigger.scheduleTrigger();
        }
    }

    @Override
    public void itemCreated(VfsItem item) { }

    @Override
    public void itemUpdated(VfsItem item) {
        if (!ConstantValues.gcEventsCleanupEnabled.getBoolean()) {
            return;
        }
        if (item instanceof DbMutableFile dbMutableFile) {
            // Uses the original info, so the content being replaced is what gets recorded as a
            // delete.
            addItemInfo(dbMutableFile.getOriginalInfo());
        }
    }

    @Override
    public void itemDeleted(VfsItem item) {
        if (!ConstantValues.gcEventsCleanupEnabled.getBoolean()) {
            return;
        }
        addItemInfo(item.getInfo());
    }

    private void addItemInfo(ItemInfo itemInfo) {
        // Only files carry checksums; folders and other items are ignored.
        if (itemInfo instanceof FileInfo info) {
            ChecksumsInfo checksumsInfo = info.getChecksumsInfo();
            storageEvents.add(new StorageEventInfo(EventType.delete, checksumsInfo.getSha1(), checksumsInfo.getSha256(),
                    info.getSize()));
        }
    }

    @Override
    public void propertiesModified(VfsItem item) { }
}
